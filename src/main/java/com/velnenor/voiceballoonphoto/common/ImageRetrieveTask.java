package com.velnenor.voiceballoonphoto.common;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * An asynchronous task retrieving images information from storages.
 *
 * <p>
 * For example, date and path of images.
 * </p>
 */
public class ImageRetrieveTask extends AsyncTask<String, Void, ArrayList<ImageData>> {
    private Context mContext;
    private ImageRetrieveTaskListener mListener;

    /**
     * Listener to notify when the retrieve of image metadata are complete.
     */
    public interface ImageRetrieveTaskListener {

        /**
         * Call at the finish of execution.
         *
         * @param imageDataList image data list.
         */
        public void onImageRetrieveComplete(ArrayList<ImageData> imageDataList);
    }

    /**
     * A constructor.
     *
     * @param context context
     * @param listener listener to notify when the retrieve of image metadata are complete
     */
    public ImageRetrieveTask(Context context, ImageRetrieveTaskListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected ArrayList<ImageData> doInBackground(String... pathList) {
        Logger.d("doInBackground is called");
        ArrayList<ImageData> imageDataList = new ArrayList<ImageData>();

        // Without this return, no selection term would be built and the query would not be limited
        // to the given paths.
        if (pathList.length == 0) {
            return imageDataList;
        }

        StringBuffer buf = new StringBuffer();

        // This builds one placeholder per path. For example, 3 paths give "_data=? OR _data=? OR
        // _data=?". Paths are bound as arguments, so quotes in them need no escaping.
        for (int i = 0; i < pathList.length; ++i) {
            if (i > 0) {
                buf.append(" OR ");
            }

            buf.append(MediaStore.MediaColumns.DATA + "=?");
        }

        String sel = buf.toString();

        String[] cols = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };

        // The sort order is null, so row order is not defined. Paths with no MediaStore row are
        // left out, and a path passed twice still matches its row only once.
        Cursor cur = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, sel, pathList, null);

        // A null cursor gives an empty list rather than an error.
        if (cur != null) {
            while (cur.moveToNext()) {
                imageDataList.add(new ImageData(
                        cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns._ID)),
                        cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA)),
                        cur.getLong(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN))));
            }

            cur.close();
        }

        return imageDataList;
    }

    @Override
    protected void onPostExecute(ArrayList<ImageData> imageDataList) {
        Logger.d("onPostExecute is called");

        // This runs on the main thread, even for an empty list, and the listener must be non-null.
        mListener.onImageRetrieveComplete(imageDataList);
    }

}
