/*
 * Shows a message in a toast-like overlay that is added as its own non-focusable, non-touchable
 * application window over the hosting Activity. The caller inflates it with inflate(), calls
 * makeText() to set the text, duration and position offsets, and can call setSensorOrientation(),
 * then calls show(). show() adds the window and, after a 2.5 s or 4.5 s delay, starts a fade-out
 * animation whose end removes the window. hideImmediately() hides it at once. mIsAddedToWindow
 * lets the animation end and hideImmediately() both try removal without removing the view twice.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;

/**
 * create a same look toast like android system toast.
 */
public class RotatableToast extends FrameLayout
        implements Animation.AnimationListener {

    /**
     * 表示期間(短)
     */
    public static final int LENGTH_SHORT = 0;
    /**
     * 表示期間(長)
     */
    public static final int LENGTH_LONG = 1;

    /**
     * アニメーション終了時間(短)
     */
    private static final long FADEOUT_OFFSET_SHORT = 2500;
    /**
     * アニメーション終了時間(長)
     */
    private static final long FADEOUT_OFFSET_LONG = 4500;
    /**
     * These views are looked up in onFinishInflate(), so they stay null unless the view is created
     * through the layout.
     */
    private ViewGroup mBaseView = null;
    private ViewGroup mBackgroundView = null;
    private TextView mTextView = null;

    /**
     * Only Constants.DEGREE_90 selects the portrait placement in updatePosition(); any other value
     * uses the landscape offsets.
     */
    private int mSensorOrientation = 0;
    private int mDuration = 0;
    private Animation mFadeoutAnimation;
    /**
     * Set after WindowManager.addView() succeeds and cleared in removeFromWindow(), so a second
     * removal request only logs and returns.
     */
    private boolean mIsAddedToWindow = false;

    /**
     * offset for landscape.
     */
    private int mLandOffsetX = 0;
    private int mLandOffsetY = 0;
    /**
     * offset for portrait.
     */
    private int mPortOffsetX = 0;
    private int mPortOffsetY = 0;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs attribute
     */
    public RotatableToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Handler() binds to the Looper of the thread that constructs this view, so the delayed
     * fade-out runs on that thread.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBaseView = (ViewGroup) findViewById(R.id.rotatable_toast_base);
        mBackgroundView = (ViewGroup) findViewById(R.id.rotatable_toast_text_background);
        mTextView = (TextView) findViewById(R.id.rotatable_toast_text);
        mFadeoutAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.rotatable_toast_anim);
    }

    private void init(Context context) {
        Resources res = context.getResources();

        // navigationsize is the width difference between the two sizes Utils.getDisplaySize
        // returns for true and false.
        Point size = Utils.getDisplaySize(context, true);
        Point sizeOrg = Utils.getDisplaySize(context, false);
        int navigationsize = size.x - sizeOrg.x;
        int leftMargin = res.getDimensionPixelOffset(R.dimen.camera_left_area_margin_left)
                + res.getDimensionPixelSize(R.dimen.camera_left_area_icon);
        int rightMargin = res.getDimensionPixelSize(R.dimen.camera_toast_margin_right);
        int leftItemCount = res.getInteger(R.integer.camera_left_area_item);
        // A zero integer resource here would throw ArithmeticException. Example: size.y 1080 with
        // 5 items gives height 216.
        int height = size.y / leftItemCount;
        int TopMarginPort = res.getDimensionPixelOffset(R.dimen.camera_left_area_width);

        // Centers the message between the margins. Example: navigationsize 120, rightMargin 40,
        // leftMargin 100 gives (120 + 40 - 100) / 2 = 30; with height 216, mLandOffsetY is 540 -
        // 108 = 432.
        mLandOffsetX = ((navigationsize + rightMargin - leftMargin) / 2);
        mLandOffsetY = ((size.y / 2) - (height / 2));
        // Portrait placement is measured along size.x because the background is rotated 270
        // degrees in that case.
        mPortOffsetY = ((size.x / 2) - TopMarginPort - (height / 2));
    }

    /**
     *テキストを設定
     * @param context コンテキスト
     * @param resourceId 文字列リソースID
     * @param duration 表示時間
     */
    public void makeText(Context context, int resourceId,
            int duration) {
        String msg = context.getResources().getString(resourceId);
        makeText(context, msg, duration);
    }

    /**
     * テキストを設定
     * @param context コンテキスト
     * @param msg 文字列
     * @param duration 表示時間
     */
    public void makeText(Context context, String msg, int duration) {
        // Any value other than LENGTH_LONG falls back to the short delay in show().
        mDuration = duration;

        mTextView.setText(msg);

        // Offsets are recomputed on every call, so they reflect the display size at that moment.
        init(context);

    }

    /**
     * set sensor orientation.
     * @param degrees rotation
     */
    public void setSensorOrientation(int degrees) {
        mSensorOrientation = degrees;
        updatePosition();
    }

    private void updatePosition() {
        if (mSensorOrientation == Constants.DEGREE_90) {
            mBackgroundView.setRotation(Constants.DEGREE_270);
            // The portrait offsets are passed with Y first because scrollTo works on the unrotated
            // base view.
            mBaseView.scrollTo(mPortOffsetY, mPortOffsetX);
        } else {
            mBackgroundView.setRotation(Constants.DEGREE_0);
            mBaseView.scrollTo(mLandOffsetX, mLandOffsetY);
        }
    }

    /**
     * トーストを表示します.
     */
    public void show() {
        // The content description lets requestSendAccessibilityEvent() announce the text once.
        mBaseView.setContentDescription(mTextView.getText());
        mBaseView.setVisibility(View.VISIBLE);
        addToWindow();

        updatePosition();

        long durationTime;
        if (mDuration == LENGTH_LONG) {
            durationTime = FADEOUT_OFFSET_LONG;
        } else {
            durationTime = FADEOUT_OFFSET_SHORT;
        }

        // The listener must be set before the delayed start so that onAnimationEnd() removes the
        // window.
        mFadeoutAnimation.setAnimationListener(this);
        // The fade-out begins after the delay, so the total visible time is the delay plus the
        // animation length.
        mHandler.postDelayed(mStartAnimation, durationTime);
    }

    /**
     * 即座に消去します.
     */
    public void hideImmediately() {
        mBaseView.setVisibility(View.INVISIBLE);
        Animation currentAnimation = mBaseView.getAnimation();
        if (currentAnimation != null) {
            // When the animation has started or ended, window removal is left to onAnimationEnd().
            if (currentAnimation.hasStarted() || currentAnimation.hasEnded()) {
                mBaseView.clearAnimation();
            } else {
                // If animation has not started yet, remove directly from Window
                // Note that removeFromWindow is invoked from onAnimationEnd().
                mBaseView.clearAnimation();
                removeFromWindow();
            }
        } else {
            // If animation is null, remove directly from Window.
            mHandler.removeCallbacks(mStartAnimation);
            removeFromWindow();
        }
    }

    private void addToWindow() {
        // getContext() must be an Activity, otherwise this cast throws ClassCastException.
        Activity act = (Activity) getContext();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // copy current layout params
        params.copyFrom(act.getWindow().getAttributes());

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        act.getWindowManager().addView(this, params);

        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        mIsAddedToWindow = true;
    }

    private void removeFromWindow() {
        if (!mIsAddedToWindow) {
            Logger.d("removeFromWindow: Already removed.");
            return;
        }

        //CHECKSTYLE:OFF
        Activity act = (Activity) getContext();
        //CHECKSTYLE:ON

        try {
            act.getWindowManager().removeView(this);
        } catch (IllegalArgumentException e) {
            Logger.w("removeFromWindow: no view. WindowManager may update already.");
        }

        mIsAddedToWindow = false;
    }

    private final Runnable mStartAnimation = new Runnable() {
        @Override
        public void run() {
            mBaseView.startAnimation(mFadeoutAnimation);
        }
    };

    @Override
    public void onAnimationEnd(Animation animation) {
        removeFromWindow();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        boolean result = false;
        // Only the first event after show() is sent, as a notification-state change. Clearing the
        // description makes later requests return false.
        if (mBaseView.getContentDescription() != null) {
            event.setEventType(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            result = super.requestSendAccessibilityEvent(child, event);
            mBaseView.setContentDescription(null);
        }
        return result;
    }

    /**
     * create the rotatable toast view.
     * @param inflater LayoutInflater.
     * @return RotatableToast object.
     */
    public static RotatableToast inflate(LayoutInflater inflater) {
        // The layout's root element must be a RotatableToast, or this cast fails.
        return (RotatableToast) inflater.inflate(R.layout.rotatable_toast, null);
    }
}
