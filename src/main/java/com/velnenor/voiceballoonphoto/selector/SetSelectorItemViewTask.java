/*
 * Loads a MediaStore mini thumbnail for one image off the UI thread, rotates it by the image's
 * orientation, rescales it and puts it into an ImageView. The view's tag at construction is
 * remembered, and the result is shown only if the tag is unchanged, so a recycled grid cell never
 * shows another photo's thumbnail. The listener is told once the result has been shown or
 * discarded.
 */
package com.velnenor.voiceballoonphoto.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.velnenor.voiceballoonphoto.common.ImageData;
import com.velnenor.voiceballoonphoto.common.Utils;

public class SetSelectorItemViewTask extends
        AsyncTask<ImageData, Void, Bitmap> {

    private Context mContext;
    private ImageView mImageView;
    private String mTag;
    private SetSelectorItemViewTaskListener mListener;

    protected interface SetSelectorItemViewTaskListener {
        public void onCompleted();
    }

    /**
     * SetSelectorItemViewTask constructor.
     *
     * @param context
     *            Context.
     * @param view
     *            ImageView.
     * @param listener
     *            SetSelectorItemViewTaskListener.
     */
    public SetSelectorItemViewTask(Context context, ImageView view,
            SetSelectorItemViewTaskListener listener) {
        mContext = context;
        mImageView = view;
        // The tag must already hold a non-null String, since onPostExecute calls equals on it.
        mTag = (String)view.getTag();
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(ImageData... data) {
        Bitmap bitmap = null;
        // A task cancelled before it starts returns null without querying MediaStore.
        if (!isCancelled()) {
            // Only the first ImageData is used.
            ImageData imageData = data[0];
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                    imageData.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
            // A null thumbnail skips rotation and scaling and is passed on as null.
            if (null != bitmap) {
                int orientation = Utils.getOrientation(mContext, imageData.getPath());
                if (0 != orientation) {
                    bitmap = Utils.rotateBitmap(bitmap, orientation);
                }
                // shorter side of the thumbnail
                int shorterWidth = (bitmap.getHeight() < bitmap.getWidth() ?
                        bitmap.getHeight() : bitmap.getWidth());
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                //px to dp
                shorterWidth /= metrics.density;
                bitmap = Utils.getRescaledBitmap(mContext, shorterWidth, bitmap);
            }
        }
        return bitmap;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Compares the captured tag with the view's current tag; if they match and the bitmap is
        // null, the placeholder is cleared.
        if (mTag.equals(mImageView.getTag())) {
            mImageView.setImageBitmap(bitmap);
        }
        // The listener runs whether or not the bitmap was shown, so the adapter's map entry is
        // removed either way.
        if (mListener != null) {
            mListener.onCompleted();
        }
    }
}
