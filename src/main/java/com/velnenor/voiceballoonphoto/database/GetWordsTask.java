/*
 * Runs DatabaseUtils.getWords on a background thread and hands the resulting word list to a
 * listener on the main thread. execute must be given two Long values, the start time and then the
 * end time; -1 leaves that side of the range open.
 */
package com.velnenor.voiceballoonphoto.database;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.voiceballoonphoto.common.Logger;
import com.velnenor.voiceballoonphoto.editor.WordData;

import java.util.ArrayList;

/**
 * class GetWordsTask.
 */
public class GetWordsTask extends AsyncTask<Long, Void, ArrayList<WordData>> {

    private Context mContext;
    private GetWordsTaskListener mListener;

    /**
     * GetWordsTask.
     * @param context  context
     * @param listener listener
     */
    public GetWordsTask(Context context, GetWordsTaskListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected ArrayList<WordData> doInBackground(Long... values) {
        Logger.d("doInBackground is called");
        // Fewer than two arguments makes these reads throw, and a null argument fails on unboxing.
        long startTime = values[0];
        long endTime = values[1];
        return DatabaseUtils.getWords(mContext, startTime, endTime);
    }

    @Override
    protected void onPostExecute(ArrayList<WordData> result) {
        Logger.d("onPostExecute is called");
        // onPostExecute runs on the main thread, so the listener may touch views; it must not be
        // null.
        mListener.onGetWordsComplete(result);
    }

    /**
     * interface GetWordsTaskListener.
     */
    public interface GetWordsTaskListener {
        /**
         * on get words complete listener.
         * @param result result
         */
        void onGetWordsComplete(ArrayList<WordData> result);
    }

}
