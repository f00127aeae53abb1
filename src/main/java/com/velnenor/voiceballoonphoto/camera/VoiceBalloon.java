package com.velnenor.voiceballoonphoto.camera;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;

/**
 * voice balloon.
 */
public class VoiceBalloon {

    private TextView mBalloon; // voice balloon
    private Context mContext;
    private Resources mResources;
    private int mPosition; // balloon position index
    private int mRecognizeStatusLandX; // landscape X of center of recognize
                                       // status icon.
    private int mRecognizeStatusLandY; // landscape Y of center of recognize
                                       // status icon.
    private int mRecognizeStatusPortX; // portrait X of center of recognize
                                       // status icon.
    private int mRecognizeStatusPortY; // portrait Y of center of recognize
                                       // status icon.

    /**
     * constructor.
     *
     * @param context application context.
     * @param text word text.
     * @param orientation camera screen orientation.
     */
    public VoiceBalloon(Context context, String text, int orientation) {
        mContext = context;
        mResources = mContext.getResources();

        // The status icon centres are read once here. Later calls to setLayout reuse these cached
        // values and never query the layout again.
        RecognizeStatusLayout layout = new RecognizeStatusLayout(mContext);
        mRecognizeStatusLandX = layout.getLandX();
        mRecognizeStatusLandY = layout.getLandY();
        mRecognizeStatusPortX = layout.getPortX();
        mRecognizeStatusPortY = layout.getPortY();
        // Position 0 is the newest balloon, closest to the status icon. Each updatePosision call
        // moves it one step further out and fades it.
        mPosition = 0;

        mBalloon = new TextView(mContext);
        initBalloon(text, orientation);
    }

    /**
     * initialize voice balloon.
     *
     * @param text word text
     * @param orientation camera screen orientation
     */
    private void initBalloon(String text, int orientation) {
        mBalloon.setText(text);
        float textSize = mResources.getDimension(R.dimen.camera_balloon_text_size);
        mBalloon.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mBalloon.setBackgroundResource(R.drawable.voice_cam_voice_balloon_mini_1_icn);
        mBalloon.setTextColor(mResources.getColor(R.color.camera_balloon_text_color));
        mBalloon.setGravity(Gravity.CENTER);
        mBalloon.setWidth(mResources.getDimensionPixelSize(R.dimen.camera_balloon_width));
        mBalloon.setHeight(mResources.getDimensionPixelSize(R.dimen.camera_balloon_height));
        mBalloon.setEllipsize(TextUtils.TruncateAt.END);
        mBalloon.setSingleLine(true);
        mBalloon.setAlpha(getAlpha());

        setLayout(orientation);
    }

    /**
     * set layout of balloon.
     *
     * @param orientation camera screen orientation
     */
    private void setLayout(int orientation) {
        // Only exactly 90 counts as portrait. Every other value, including 0, 180 and 270, is laid
        // out as landscape with no rotation.
        if (orientation == Constants.DEGREE_90) {
            // 270 degrees is a quarter turn. A plain TextView rotates about its centre, so the
            // position maths below must account for the swapped width and height.
            mBalloon.setRotation(Constants.DEGREE_270);
        } else {
            mBalloon.setRotation(Constants.DEGREE_0);
        }

        mBalloon.setX(getPosX(orientation));
        mBalloon.setY(getPosY(orientation));
    }

    /**
     * get X position of balloon.
     *
     * @param orientation camera screen orientation
     * @return X position
     */
    private float getPosX(int orientation) {
        float posX;

        // The view rotates about its centre, so half of (width - height) is taken off to place the
        // rotated box. For example, width 200 and height 80 give a 60 px shift. Position 0 already
        // sits one height_diff step away from the icon.
        if (orientation == Constants.DEGREE_90) {
            // in Portrait
            posX = mRecognizeStatusPortX
                    - mResources.getDimension(R.dimen.camera_balloon_height_diff)
                    * (mPosition + 1)
                    - (mResources.getDimension(R.dimen.camera_balloon_width) - mResources
                            .getDimension(R.dimen.camera_balloon_height)) / 2;
        } else {
            // in Landscape
            posX = mRecognizeStatusLandX
                    - mResources.getDimension(R.dimen.camera_balloon_diff_from_status_icon)
                    - mResources.getDimension(R.dimen.camera_balloon_width_diff)
                    * mPosition;
        }

        return posX;
    }

    /**
     * get Y position of balloon.
     *
     * @param orientation camera screen orientation
     * @return Y position
     */
    private float getPosY(int orientation) {
        float posY;

        if (orientation == Constants.DEGREE_90) {
            // in Portrait
            float difference = mResources
                    .getDimension(R.dimen.camera_balloon_diff_from_status_icon)
                    + mResources.getDimension(R.dimen.camera_recognize_icon_size)
                    - mResources.getDimension(R.dimen.camera_balloon_width);

            // This is the same half (width - height) correction as in getPosX, added on the Y
            // axis. Each older position moves one width_diff step further along Y.
            posY = mRecognizeStatusPortY + difference
                    + mResources.getDimension(R.dimen.camera_balloon_width_diff)
                    * mPosition
                    + (mResources.getDimension(R.dimen.camera_balloon_width) - mResources
                            .getDimension(R.dimen.camera_balloon_height)) / 2;
        } else {
            // in Landscape
            posY = mRecognizeStatusLandY
                    - mResources.getDimension(R.dimen.camera_balloon_height_diff)
                    * (mPosition + 1);
        }

        return posY;
    }

    /**
     * get alpha value of balloon.
     *
     * @return alpha
     */
    private float getAlpha() {
        float alpha = 0.0f; // transparent fixed.

        // Only positions 0 to 2 have an alpha, which is as many as
        // Constants.BALLOON_NUMBER_MAX_ON_CAMERA. Position 3 or more falls to 0.0f, which is fully
        // transparent.
        switch (mPosition) {
            case 0:
                // The integer resource is read as a percentage, so a value of 70 becomes 0.7f.
                alpha = mResources.getInteger(R.integer.camera_balloon_alpha_100) / (float) 100;
                break;

            case 1:
                alpha = mResources.getInteger(R.integer.camera_balloon_alpha_70) / (float) 100;
                break;

            case 2:
                alpha = mResources.getInteger(R.integer.camera_balloon_alpha_20) / (float) 100;
                break;

            default:
                break;
        }

        return alpha;
    }

    /**
     * get balloon.
     *
     * @return balloon
     */
    public TextView getBalloon() {
        return mBalloon;
    }

    /**
     * get layout params of balloon.
     *
     * @return layout params
     */
    public ViewGroup.LayoutParams getLayout() {
        // A new wrap-content params object is made on each call. The visible size comes from
        // setWidth/setHeight and the place from setX/setY.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * update balloon position.
     *
     * @param orientation camera screen orientation
     */
    public void updatePosision(int orientation) {
        // The position has no upper bound. Past 2 the balloon stays at alpha 0 but is still laid
        // out further away.
        mPosition++;
        mBalloon.setAlpha(getAlpha());
        setLayout(orientation);
    }

    /**
     * change balloon orientation.
     *
     * @param orientation camera screen orientation
     */
    public void changeOrientation(int orientation) {
        // This only re-rotates and re-places the balloon. Position and alpha are left as they are.
        setLayout(orientation);
    }

}
