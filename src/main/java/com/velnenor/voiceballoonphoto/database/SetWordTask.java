package com.velnenor.voiceballoonphoto.database;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.voiceballoonphoto.common.Logger;

/**
 * class SetWordTask.
 */
public class SetWordTask extends AsyncTask<Void, Void, Long> {

    private Context mContext;
    private SetWordTaskListener mListener;
    private String mWord;
    private long mTime;

    /**
     * SetWordTask.
     * @param context context
     * @param listener listener
     * @param word word
     * @param time time
     */
    public SetWordTask(Context context, SetWordTaskListener listener, String word, long time) {
        mContext = context;
        mListener = listener;
        mWord = word;
        mTime = time;
    }

    @Override
    protected Long doInBackground(Void... v) {
        Logger.d("doInBackground is called");
        // Returns the new row id, or -1 if the insert failed. The listener receives that value
        // unchanged.
        return DatabaseUtils.setWords(mContext, mWord, mTime);
    }

    @Override
    protected void onPostExecute(Long id) {
        Logger.d("onPostExecute is called");
        // The inserted word is passed back together with its id, so the listener can match them
        // without a second query.
        mListener.onSetWordComplete(id, mWord);
    }

    /**
     * interface SetWordTaskListener.
     */
    public interface SetWordTaskListener {
        /**
         * on set word complete listener.
         * @param id id
         * @param resultWord resultWord
         */
        void onSetWordComplete(long id, String resultWord);
    }

}
