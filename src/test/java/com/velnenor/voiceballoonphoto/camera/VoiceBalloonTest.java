/*
 * Robolectric tests for voice recognition on CameraActivity. The tests drive the newest
 * ShadowSpeechRecognizer directly with results, loudness changes, end of speech and errors, then
 * check the word balloons, the stored words, the mic icon and the dialogs. Listening must always
 * continue on a recognizer: after each result, after a no-match error, after a timeout and after a
 * tap on the mic, so several tests compare recognizer instances or their last intent. Hard errors
 * and a missing recognizer service lead to dialogs 1007 and 1008, whose buttons either restart
 * listening or close the screen.
 */
package com.velnenor.voiceballoonphoto.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;

import host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceBalloonTest {
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Always the newest recognizer, since the screen destroys and replaces recognizers as it goes.
     */
    private static SpeechRecognizer recognizer() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    /**
     * Builds a results bundle whose first candidate is the word, followed by a second candidate
     * that must never become a balloon.
     */
    private static Bundle results(String word) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(word, "alternative")));
        return results;
    }

    /**
     * Returns the drawable resource the mic ImageView was last set from, so icons are compared by
     * resource id.
     */
    private int micIcon() {
        ImageView mic = mActivity.findViewById(R.id.recognition_status);
        return shadowOf(mic.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultsLeaveThreeFadingBalloonsStoreEveryWordAndListenAgain() {
        mActivity = CameraScreen.launchReady();
        long start = System.currentTimeMillis();
        for (String word : new String[] {"a", "b", "c", "d"}) {
            // Each result must start listening again with a new intent, which the identity check
            // after the result proves.
            Object listening = shadowOf(recognizer()).getLastRecognizerIntent();
            shadowOf(recognizer()).triggerOnResults(results(word));
            assertNotSame(listening, shadowOf(recognizer()).getLastRecognizerIntent());
        }
        Host.settle();

        FrameLayout words = mActivity.findViewById(R.id.word_edit_layout);
        // Four results leave three balloons: "a" is gone and the remaining ones fade from oldest
        // to newest, 0.2, 0.7 and 1.0.
        assertEquals(3, words.getChildCount());
        String[] texts = {"b", "c", "d"};
        float[] alphas = {0.2f, 0.7f, 1.0f};
        for (int i = 0; i < 3; i++) {
            TextView balloon = (TextView) words.getChildAt(i);
            assertEquals(texts[i], balloon.getText().toString());
            assertEquals(alphas[i], balloon.getAlpha(), 0.001f);
        }
        SQLiteDatabase db = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("vbp.db", Context.MODE_PRIVATE, null);
        // Every result is stored, not only the shown ones, in insertion order with a timestamp
        // from within the test.
        Cursor rows = db.rawQuery("SELECT word, time FROM speech_word_table ORDER BY _id", null);
        assertEquals(4, rows.getCount());
        for (String word : new String[] {"a", "b", "c", "d"}) {
            rows.moveToNext();
            assertEquals(word, rows.getString(0));
            assertTrue(rows.getLong(1) >= start && rows.getLong(1) <= System.currentTimeMillis());
        }
        rows.close();
        db.close();
    }

    @Test
    public void micIconFollowsStatusAndSmoothedLoudness() {
        mActivity = CameraScreen.launchReady();
        ImageView mic = mActivity.findViewById(R.id.recognition_status);
        View analysing = mActivity.findViewById(R.id.recognition_status_analysis);
        // Before the recognizer is ready the icon is status 0, and once ready it is status 1.
        assertEquals(R.drawable.voice_cam_voice_norecognition_status_0_icn, micIcon());

        shadowOf(recognizer()).triggerOnReadyForSpeech(new Bundle());
        assertEquals(R.drawable.voice_cam_voice_norecognition_status_1_icn, micIcon());
        // Smoothed 0.6 * previous + 0.4 * new: 4.0, 6.4, 7.84, 8.70, 9.22, 9.22 (40 is ignored),
        // then 5.53, 3.32, 1.99 give levels 3, 5, 6, 7, 8, 8, 4, 2, 0 (icon numbers one higher).
        float[] loudness = {10, 10, 10, 10, 10, 40, 0, 0, 0};
        int[] icons = {4, 6, 7, 8, 9, 9, 5, 3, 1};
        for (int i = 0; i < loudness.length; i++) {
            shadowOf(recognizer()).triggerOnRmsChanged(loudness[i]);
            // Builds the expected resource id from the icon number, so each step of the smoothing
            // maps to one drawable.
            assertEquals(mActivity.getResources().getIdentifier(
                    "voice_cam_voice_norecognition_status_" + icons[i] + "_icn", "drawable",
                    mActivity.getPackageName()), micIcon());
        }

        // After speech ends the mic is hidden and the analysing view takes its place.
        shadowOf(recognizer()).triggerOnEndOfSpeech();
        assertEquals(View.INVISIBLE, mic.getVisibility());
        assertEquals(View.VISIBLE, analysing.getVisibility());
    }

    @Test
    public void noMatchTimeoutAndMicTapRestartListeningWithAFreshRecognizer() {
        mActivity = CameraScreen.launchReady();
        SpeechRecognizer first = recognizer();
        // A no-match error destroys the recognizer and starts a fresh one listening, without a
        // dialog.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Host.settle();
        assertTrue(shadowOf(first).isDestroyed());
        assertNotSame(first, recognizer());
        assertNotNull(shadowOf(recognizer()).getLastRecognizerIntent());

        SpeechRecognizer second = recognizer();
        // Five seconds without any result also replaces the recognizer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertNotSame(second, recognizer());

        SpeechRecognizer third = recognizer();
        CameraScreen.tap(mActivity.findViewById(R.id.recognition_status));
        assertTrue(shadowOf(third).isDestroyed());
        assertNotNull(shadowOf(recognizer()).getLastRecognizerIntent());
        // A tap on the mic restarts listening directly and opens no dialog.
        assertNull(mActivity.getFragmentManager().findFragmentByTag("dialog_tag"));
    }

    @Test
    public void hardErrorAsksWithNoRestartingAndYesClosing() {
        mActivity = CameraScreen.launchReady();
        SpeechRecognizer first = recognizer();
        // An audio error is a hard error: the recognizer is destroyed and dialog 1007 asks the
        // user.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        Host.settle();
        assertTrue(shadowOf(first).isDestroyed());
        assertEquals(1007, CameraScreen.dialogId(mActivity));

        // The negative button starts a fresh recognizer and keeps the screen open.
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(first, recognizer());
        assertNotNull(shadowOf(recognizer()).getLastRecognizerIntent());
        assertFalse(mActivity.isFinishing());

        shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Host.settle();
        assertEquals(1007, CameraScreen.dialogId(mActivity));
        // On the second 1007, after a network error, the positive button closes the screen.
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void missingRecognizerShows1008AndOkCloses() {
        // Removing this service before launch leaves the screen with no recognizer, so dialog 1008
        // shows at start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeService(new ComponentName("host.speech", "host.speech.RecognizerService"));
        mActivity = CameraScreen.launchReady();
        assertEquals(1008, CameraScreen.dialogId(mActivity));
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }
}
