/*
 * Rewrites the word of one stored row on a background thread through DatabaseUtils.updateWord,
 * with no result or callback for the caller.
 */
package com.velnenor.voiceballoonphoto.database;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.voiceballoonphoto.common.Logger;

/**
 * class UpdateWordTask.
 */
public class UpdateWordTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private long mId;
    private String mWord;

    /**
     * UpdateWordTask.
     * @param context context.
     * @param id id
     * @param word word
     */
    public UpdateWordTask(Context context, long id, String word) {
        mContext = context;
        mId = id;
        mWord = word;
    }

    @Override
    protected Void doInBackground(Void... v) {
        Logger.d("doInBackground is called");
        // The id should be one returned by setWords; an unknown id leaves the table unchanged.
        DatabaseUtils.updateWord(mContext, mId, mWord);
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        //nothing to do
    }

}
