/*
 * Queries external MediaStore images on a background thread and hands the resulting list to a
 * listener on the UI thread. doInBackground builds one ImageData per row from the id, file path
 * and taken date, newest first. onPostExecute then passes the list to the listener given at
 * construction. As with any AsyncTask, each instance can be executed only once.
 */
package com.velnenor.voiceballoonphoto.selector;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;

import com.velnenor.voiceballoonphoto.common.ImageData;
import com.velnenor.voiceballoonphoto.common.Logger;

import java.util.ArrayList;

public class AllImageRetrieveTask extends
        AsyncTask<Void, Void, ArrayList<ImageData>> {

    private Context mContext;
    private AllImageRetrieveTaskListener mListener;
    /**
     * Interface definition of a callback to be invoked after taken task.
     */
    public interface AllImageRetrieveTaskListener {
        /**
         * Method to call after taken task.
         *
         * @param images
         *            ArrayList. list of image
         */
        public void onAllImageRetrieveComplete(ArrayList<ImageData> images);
    }

    /**
     * AllImageRetrieveTask constructor.
     *
     * @param context
     *            Context.
     * @param listener
     *            AllImageRetrieveTaskListener. it will be called after taken task.
     */
    public AllImageRetrieveTask(Context context, AllImageRetrieveTaskListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected ArrayList<ImageData> doInBackground(Void... tags) {
        Logger.d("doInBackground is called");
        ArrayList<ImageData> images = new ArrayList<ImageData>();
        // Only these three columns are read back in the loop below.
        final String[] proj = new String[] {
                Media._ID,
                Media.DATA,
                Media.DATE_TAKEN
        };
        // Descending taken date puts the newest photos first in the grid.
        final String order = Media.DATE_TAKEN + " DESC";
        // Keeps only files whose path contains /DCIM/ and drops paths that match two further
        // folder and file-name patterns, so those files never reach the list.
        final String where = "_data LIKE '%/DCIM/%' AND _data NOT LIKE '%/BALLOON_PHOTO_BETA/edited_%'"
                + " AND _data NOT LIKE '%/XPERIA/VOICE_BALLOON_PHOTO/Voice_balloon_photo_%'";
        Cursor cursor = mContext.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, proj, where, null, order);
        // A null cursor yields an empty list rather than an error, and the listener still runs.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(new ImageData(
                        cursor.getLong(cursor.getColumnIndex(Media._ID)),
                        cursor.getString(cursor.getColumnIndex(Media.DATA)),
                        cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN))));
            }
            cursor.close();
        }
        return images;
    }

    @Override
    protected void onPostExecute(ArrayList<ImageData> images) {
        Logger.d("onPostExecute is called");
        // Runs on the UI thread, so the listener may touch views directly.
        mListener.onAllImageRetrieveComplete(images);
    }

}
