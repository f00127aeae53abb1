/*
 * Wraps the platform SpeechRecognizer. It starts listening on init, maps recognizer callbacks onto
 * a RecognitionStatus, and reports status icons and results through RecognitionCallback. init must
 * run first, because it sets the context and callback that every other method uses. A
 * Handler-based watchdog destroys and recreates the recognizer if it stays silent for
 * RESET_SPEACH_TIMEOUT after listening starts or readiness is reported. RMS readings are smoothed
 * and mapped to an index into the current status's list of level icons.
 */
package com.velnenor.voiceballoonphoto.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.Logger;

import java.util.ArrayList;

public class SpeechRecognitionManager implements RecognitionListener {

    /**
     * Weight kept from the previous smoothed level in the low-pass filter in onRmsChanged.
     */
    private static final float DC_CUT_OFF_RATIO = 0.6f;
    /**
     * Watchdog delay in milliseconds.
     */
    private static final int RESET_SPEACH_TIMEOUT = 5000;

    /**
     * Each status stores drawable ids indexed by voice level. READY_FOR_SPEACH and NOW_TALKING
     * hold nine ids, and UNDER_ANALYSIS and IDLE hold one value each.
     */
    public static enum RecognitionStatus {
        READY_FOR_SPEACH(R.drawable.voice_cam_voice_norecognition_status_1_icn,
                R.drawable.voice_cam_voice_norecognition_status_2_icn,
                R.drawable.voice_cam_voice_norecognition_status_3_icn,
                R.drawable.voice_cam_voice_norecognition_status_4_icn,
                R.drawable.voice_cam_voice_norecognition_status_5_icn,
                R.drawable.voice_cam_voice_norecognition_status_6_icn,
                R.drawable.voice_cam_voice_norecognition_status_7_icn,
                R.drawable.voice_cam_voice_norecognition_status_8_icn,
                R.drawable.voice_cam_voice_norecognition_status_9_icn),
        NOW_TALKING(R.drawable.voice_cam_voice_recognition_status_1_icn,
                R.drawable.voice_cam_voice_recognition_status_2_icn,
                R.drawable.voice_cam_voice_recognition_status_3_icn,
                R.drawable.voice_cam_voice_recognition_status_4_icn,
                R.drawable.voice_cam_voice_recognition_status_5_icn,
                R.drawable.voice_cam_voice_recognition_status_6_icn,
                R.drawable.voice_cam_voice_recognition_status_7_icn,
                R.drawable.voice_cam_voice_recognition_status_8_icn,
                R.drawable.voice_cam_voice_recognition_status_9_icn),
        UNDER_ANALYSIS(-1),
        IDLE(R.drawable.voice_cam_voice_norecognition_status_0_icn);

        private ArrayList<Integer> mVoiceLevelResId = new ArrayList<Integer>();

        private RecognitionStatus(int... res) {
            for (int resId : res) {
                mVoiceLevelResId.add(resId);
            }
        }

        public int getRecognitionResId() {
            return getRecognitionResId(0);
        }

        /**
         * The index must be below getSizeOfLevel(), or ArrayList.get throws.
         */
        public int getRecognitionResId(int index) {
            return mVoiceLevelResId.get(index);
        }

        public int getSizeOfLevel() {
            return mVoiceLevelResId.size();
        }
    }

    private SpeechRecognizer mSpeechRecognizer;

    private int mRecognitionLevel;
    private RecognitionStatus mRecognitionStatus;

    private Context mContext;
    private float mPreviousDb = 0;

    /**
     * mRecognitionStatus starts as null, so the IDLE change always fires onChangeRecognitionIcon.
     * When recognition is unavailable, only onAvailableError is called and mSpeechRecognizer stays
     * null.
     */
    public void init(Context context, RecognitionCallback callback) {
        Logger.d("init : IDLE");
        mContext = context;
        mRecognitionCallback = callback;

        if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mSpeechRecognizer.setRecognitionListener(this);
            onChangeStatus(RecognitionStatus.IDLE);

            startSpeechRecognition();
        } else {
            mRecognitionCallback.onAvailableError();
        }
    }

    /**
     * The watchdog calls this. Destroying the recognizer also stops it and sets the status to IDLE
     * before a new recognizer is created and started.
     */
    public void resetSpeechRecognition() {
        Logger.d("resetSpeechRecognition");
        destroySpeechRecognizer();

        if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mSpeechRecognizer.setRecognitionListener(this);

            startSpeechRecognition();
        } else {
            mRecognitionCallback.onAvailableError();
        }
    }

    /**
     * The timer starts even when mSpeechRecognizer is null, so the watchdog retries creating one
     * later.
     */
    public void startSpeechRecognition() {
        Logger.d("startSpeechRecognition");
        // Start recognition
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.startListening(intent);
        }
        // restart the timeout that resets recognition if no callback arrives
        cancelTimer();
        startTimer();
    }

    /**
     * The status is set to IDLE, which fires the icon callback only if the status was not IDLE
     * already.
     */
    public void stopSpeechRecognition() {
        Logger.d("stopSpeechRecognition : IDLE");
        cancelTimer();
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
        }
        onChangeStatus(RecognitionStatus.IDLE);
    }

    public void destroySpeechRecognizer() {
        Logger.d("destroySpeechRecognizer");
        stopSpeechRecognition();
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    /**
     * Stopping the watchdog here keeps a long utterance from triggering a reset.
     */
    @Override
    public void onBeginningOfSpeech() {
        Logger.d("onBeginningOfSpeech: NOW_TALKING");
        cancelTimer();
        onChangeStatus(RecognitionStatus.NOW_TALKING);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        Logger.d("onEndOfSpeech: UNDER_ANALYSIS");
        onChangeStatus(RecognitionStatus.UNDER_ANALYSIS);
    }

    /**
     * Recognition is not restarted here. The callback's onError decides what happens next.
     */
    @Override
    public void onError(int error) {
        Logger.d("onError : IDLE");
        cancelTimer();
        mRecognitionCallback.onError(error);
        onChangeStatus(RecognitionStatus.IDLE);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    /**
     * Restarts the watchdog, giving speech RESET_SPEACH_TIMEOUT to begin before a reset.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        Logger.d("onReadyForSpeech : READY");
        cancelTimer();
        startTimer();
        onChangeStatus(RecognitionStatus.READY_FOR_SPEACH);
    }

    // timer that resets recognition when the recognizer stops responding
    private boolean mIsWaitingCallback;
    /**
     * Created when this object is constructed, so it posts to that thread's Looper, and that
     * thread must have one.
     */
    private final Handler mResetHandler = new Handler();
    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                Logger.d("ResetRunnable run()");
                // cancelTimer clears this flag, so a run that fires after a cancel does nothing.
                if (mIsWaitingCallback) {
                    resetSpeechRecognition();
                }
            }
        }
    };

    private synchronized void startTimer() {
        Logger.d("startTimer");
        mIsWaitingCallback = true;
        mResetHandler.postDelayed(mResetRunnable, RESET_SPEACH_TIMEOUT);
    };

    private synchronized void cancelTimer() {
        Logger.d("cancelTimer");
        mIsWaitingCallback = false;
        mResetHandler.removeCallbacks(mResetRunnable);
    };

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // Only the first candidate in the result list is forwarded.
        mRecognitionCallback.onResults(list.get(0));
    }

    /**
     * Samples inside [VOICE_DB_MIN, VOICE_DB_MAX] update the smoothed value as 0.6·previous +
     * VOICE_DB_FILTERING_VALUE_CURRENT·sample, and other samples leave it unchanged. A smoothed
     * value below 2 maps to level 0, and a value at or above the level count uses the last index.
     * Otherwise the level is int(value)-1. With nine levels, 5.7 gives 4 and 9.3 gives 8.
     */
    @Override
    public void onRmsChanged(float rmsdB) {
        if (Constants.VOICE_DB_MIN <= rmsdB && rmsdB <= Constants.VOICE_DB_MAX) {
            mPreviousDb = DC_CUT_OFF_RATIO * mPreviousDb
                    + Constants.VOICE_DB_FILTERING_VALUE_CURRENT * rmsdB;
        }
        if (Constants.VOICE_DB_MIN <= mPreviousDb && mPreviousDb < 2) {
            setChangeVoiceLevel(0);
        } else if (mRecognitionStatus.getSizeOfLevel() <= mPreviousDb) {
            setChangeVoiceLevel(mRecognitionStatus.getSizeOfLevel() - 1);
        } else {
            setChangeVoiceLevel((int)mPreviousDb - 1);
        }
    }

    /**
     * Repeated statuses are ignored, so the icon callback fires only on a real change.
     */
    private void onChangeStatus(RecognitionStatus status) {
        if (status != mRecognitionStatus) {
            mRecognitionStatus = status;
            mRecognitionCallback.onChangeRecognitionIcon(mRecognitionStatus, getRecognitionResId());
        }
    }

    /**
     * Unlike onChangeStatus, this reports on every call, so the icon callback runs for each RMS
     * update.
     */
    private void setChangeVoiceLevel(int level) {
        mRecognitionLevel = level;
        mRecognitionCallback.onChangeRecognitionIcon(mRecognitionStatus, getRecognitionResId());
    }

    /**
     * IDLE and UNDER_ANALYSIS always use their first id and ignore the level.
     */
    private int getRecognitionResId() {
        return (mRecognitionStatus != RecognitionStatus.IDLE && mRecognitionStatus != RecognitionStatus.UNDER_ANALYSIS) ?
                mRecognitionStatus.getRecognitionResId(mRecognitionLevel) :
                mRecognitionStatus.getRecognitionResId();
    }

    public interface RecognitionCallback {
        public void onChangeRecognitionIcon(RecognitionStatus status, int resId);

        public void onAvailableError();

        public void onError(int error);

        public void onResults(String text);
    }

    private RecognitionCallback mRecognitionCallback;

}
