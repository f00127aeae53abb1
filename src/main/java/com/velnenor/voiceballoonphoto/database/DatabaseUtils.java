/*
 * Stores recognized words with a time value in one SQLite table and reads them back. Each public
 * method builds its own open helper, opens a writable database, does one insert, update or query,
 * then closes the database in a finally block, so no connection is kept between calls. Rows are
 * keyed by an autoincrement id. setWords returns that id, updateWord later rewrites the word of
 * that row, and getWords returns id and word pairs in ascending time order, optionally limited to
 * a time range.
 */
package com.velnenor.voiceballoonphoto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.voiceballoonphoto.common.Logger;
import com.velnenor.voiceballoonphoto.editor.WordData;

import java.util.ArrayList;

/**
 * class DatabaseUtils.
 */
public class DatabaseUtils {

    private static final String VBP_DB = "vbp.db";
    private static final String ID = "_id";
    private static final String WORD = "word";
    private static final String TIME = "time";
    /**
     * Passing -1 as either bound to getWords leaves that side of the time range open.
     */
    private static final Long START_TIME_NA = -1L;
    private static final Long END_TIME_NA = -1L;
    private static final String SPEECH_WORD_TABLE = "speech_word_table";


    /**
     * inner class SpeechWordDBOpenHelper.
     */
    public static class SpeechWordDBOpenHelper extends SQLiteOpenHelper {

        /**
         * SpeechWordDBOpenHelper.
         * @param context context
         */
        public SpeechWordDBOpenHelper(Context context) {
            // Uses schema version 1 with the default cursor factory; onCreate runs only when the
            // database file does not exist yet.
            super(context, VBP_DB, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The autoincrement id is the value setWords returns and the key updateWord matches
            // on.
            db.execSQL("create table if not exists " + SPEECH_WORD_TABLE
                    + " (" + ID + " integer primary key autoincrement not null,"
                    + WORD + " TEXT, " + TIME + " integer "
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Nothing to do.
        }

    }

    /**
     * creates the database if it does not exist yet.
     * @param context context
     */
    public static void init(Context context) {
        SpeechWordDBOpenHelper dbHelper = new SpeechWordDBOpenHelper(context);
        // Opening a writable database is what triggers onCreate on first use; the handle is closed
        // at once because only that side effect is needed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();
    }

    /**
     * set word information to databases
     * @param context context
     * @param word word
     * @param startTime startTime
     */
    public static long setWords(Context context, String word, long startTime) {

        SpeechWordDBOpenHelper dbHelper = new SpeechWordDBOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(WORD, word);
        value.put(TIME, startTime);

        long id = -1;
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that
            // value is returned to the caller.
            id = db.insert(SPEECH_WORD_TABLE, null, value);

        } finally {
            db.close();
        }
        return id;
    }

    /**
     * update word information
     * @param context      context
     * @param id           id
     * @param word         word
     */
    public static void updateWord(Context context, long id, String word) {
        SpeechWordDBOpenHelper dbHelper = new SpeechWordDBOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(WORD, word);
        // Matches by row id only; if no row has this id, the update changes nothing.
        String where = ID + "=" + id;
        try {
            db.update(SPEECH_WORD_TABLE, value, where, null);
        } finally {
            db.close();
        }
    }

    /**
     * get words information between start time and end time.
     * @param context   context
     * @param startTime startTime
     * @param endTime   endTime
     * @return ArrayList<WordData>
     */
    public static ArrayList<WordData> getWords(Context context, long startTime, long endTime) {
        String[] projection = new String[]{ID, WORD};
        String selection = null;
        // Both bounds are strict. With start 100 and end 200 the clause becomes "time > 100 AND
        // time < 200". With start 100 and end -1 it is only "time > 100". With both -1 the
        // selection stays null and every row is returned.
        if (startTime != START_TIME_NA) {
            selection = TIME + " > " + String.valueOf(startTime);
            if (endTime != END_TIME_NA) {
                selection += " AND ";
            }
        }
        if (endTime != END_TIME_NA) {
            if (selection == null) {
                selection = "";
            }
            selection += TIME + " < " + String.valueOf(endTime);
        }
        String sortOrder = TIME + " ASC";
        ArrayList<WordData> result = new ArrayList<WordData>();
        SpeechWordDBOpenHelper dbHelper = new SpeechWordDBOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Only id and word are read, and rows come back sorted by time, oldest first.
            Cursor c = db.query(SPEECH_WORD_TABLE, projection, selection, null, null, null, sortOrder);
            if (c != null) {
                while (c.moveToNext()) {
                    Logger.d("databases : id = " + c.getLong(c.getColumnIndex(ID))
                            + ", word = " + c.getString(c.getColumnIndex(WORD)));
                    result.add(new WordData(c.getLong(c.getColumnIndex(ID)), c.getString(c.getColumnIndex(WORD))));
                }
                c.close();
            }
        } finally {
            db.close();
        }

        return result;
    }

}
