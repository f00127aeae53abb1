/*
 * Drives CameraActivity's dialogs through the flows a user meets: terms on the first launch, the
 * follow-up dialogs 2003 and 2005 and the selector component they enable, the info and tips
 * dialogs, and the launch-count survey. Each test reinstalls the host parts in setUp, launches
 * through CameraScreen, and acts only through helpers that end in Host.settle, so every assertion
 * sees the screen after all queued work has run. The dialog shown is read as an id from
 * CameraScreen.dialogId, with 0 for none. launch must come before every helper that uses
 * mController or mActivity.
 */
package com.velnenor.voiceballoonphoto.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.SharedPreferenceAccessor;
import com.velnenor.voiceballoonphoto.selector.SelectorActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class CameraDialogsTest {
    /**
     * Set by launch; relaunch needs it, and a test that starts with CameraScreen.launchReady
     * leaves it null.
     */
    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
    }

    private void launch() {
        mController = CameraScreen.launch();
        mActivity = mController.get();
    }

    private void relaunch() {
        // The tests treat a pause and resume of the same activity as a new launch: the stored
        // launch count rises by one each time, which is how the survey test reaches its fifth
        // launch.
        mController.pause().resume();
        Host.settle();
    }

    private void cancelDialog() {
        // Cancel, not a button, so the dialog's cancel path is what gets tested; this throws if no
        // dialog was ever shown.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.settle();
    }

    private void clickView(int id) {
        mActivity.findViewById(id).performClick();
        Host.settle();
    }

    private boolean isSelectorEnabled() {
        // True only for the explicit enabled state; the default state reads as not enabled here,
        // whatever the manifest declares.
        return mActivity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(mActivity, SelectorActivity.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private int micIcon() {
        ImageView icon = (ImageView) mActivity.findViewById(R.id.recognition_status);
        // Compares resource ids, so the icon must have been set from a resource for
        // getCreatedFromResId to name it.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Opens a dialog from a button while listening: it must pause until closed as given. */
    private void assertOpensPausedUntil(int buttonId, int dialogId, Runnable close) {
        // Needs a recognizer the launch already created; a screen still held by a startup dialog
        // has none, and this fails at once.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // Ready for speech shows the listening icon status_1; opening the dialog must turn it back
        // to status_0.
        assertEquals(R.drawable.voice_cam_voice_norecognition_status_1_icn, micIcon());
        clickView(buttonId);
        assertEquals(dialogId, CameraScreen.dialogId(mActivity));
        assertEquals(R.drawable.voice_cam_voice_norecognition_status_0_icn, micIcon());
        // Kept to compare by identity: closing must start listening again with a new intent
        // object, not leave the old one in place.
        Intent listening = shadowOf(recognizer).getLastRecognizerIntent();
        close.run();
        assertNotSame(listening, shadowOf(recognizer).getLastRecognizerIntent());
        assertEquals(0, CameraScreen.dialogId(mActivity));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void firstLaunchAcceptLeadsThroughTipsAndEditorShortcutToRecognition() {
        launch();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // Three clicks leave the box checked: each click flips the accept button's enabled state,
        // as the two asserts between them show.
        terms.findViewById(R.id.terms_checkbox).performClick();
        assertTrue(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        terms.findViewById(R.id.terms_checkbox).performClick();
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        terms.findViewById(R.id.terms_checkbox).performClick();

        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPreferenceAccessor.isTermsAccepted(mActivity));
        // Accepting the terms leads to dialog 2003, and the selector stays disabled until that
        // dialog is confirmed.
        assertEquals(2003, CameraScreen.dialogId(mActivity));
        assertFalse(isSelectorEnabled());

        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(isSelectorEnabled());
        assertEquals(2005, CameraScreen.dialogId(mActivity));
        // No recognizer exists while 2005 is shown: listening starts only after the last startup
        // dialog closes, together with the capture control.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());

        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, CameraScreen.dialogId(mActivity));
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent());
        assertTrue(mActivity.findViewById(R.id.capture).isClickable());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.capture).getVisibility());
    }

    @Test
    public void declineOrCancelOfFirstTermsFinishes() {
        launch();
        // The box is checked first so the decline happens while accept is possible, and the
        // acceptance must still not be stored.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.terms_checkbox).performClick();
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mActivity.isFinishing());
        assertFalse(SharedPreferenceAccessor.isTermsAccepted(mActivity));

        // A fresh activity on the same application: nothing was stored, so the terms dialog
        // returns and cancelling it also finishes.
        launch();
        cancelDialog();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void infoButtonShowsTermsPausingRecognitionUntilOkOrCancel() {
        // Stores terms acceptance and enables the selector, so the launch reaches listening with
        // no startup dialog.
        CameraScreen.markFirstRunDone();
        launch();
        assertOpensPausedUntil(R.id.info_button, 2002,
                () -> CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE));
        // The same dialog a second time, closed by cancel, to show that the pause and resume
        // repeat.
        assertOpensPausedUntil(R.id.info_button, 2002, this::cancelDialog);
    }

    @Test
    public void tipsButtonPausesRecognitionAndLaysImagesOutForOrientation() {
        // launchReady adds the accelerometer that tilt sends through; mController stays null, so
        // relaunch is unusable in this test.
        mActivity = CameraScreen.launchReady();

        assertOpensPausedUntil(R.id.tips_button, 2004, () -> {
            LinearLayout images = (LinearLayout) ShadowAlertDialog.getLatestAlertDialog()
                    .findViewById(R.id.tips_images_layout);
            // Horizontal before any sensor reading; tilt(0) must switch it to vertical while the
            // dialog is open.
            assertEquals(LinearLayout.HORIZONTAL, images.getOrientation());
            // Held upright: the sensor reads 0 degrees, which the screen takes as portrait (90).
            CameraScreen.tilt(0);
            assertEquals(LinearLayout.VERTICAL, images.getOrientation());
            CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        });
        assertOpensPausedUntil(R.id.tips_button, 2004, () -> {
            // A reopened dialog keeps the last orientation the sensor gave, with no new reading.
            assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ShadowAlertDialog
                    .getLatestAlertDialog().findViewById(R.id.tips_images_layout))
                    .getOrientation());
            cancelDialog();
        });
    }

    @Test
    public void laterLaunchesSkipTermsAndTipsToEditorShortcutOrLaunchCount() {
        // Terms stored but the selector left at its default state, so this launch shows 2005 and
        // enables the selector itself.
        SharedPreferenceAccessor.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        launch();
        assertEquals(2005, CameraScreen.dialogId(mActivity));
        assertTrue(isSelectorEnabled());
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // With the selector now enabled, the next launch skips 2005 and goes straight to the ready
        // screen.
        relaunch();
        assertEquals(0, CameraScreen.dialogId(mActivity));
        assertEquals(1, SharedPreferenceAccessor.getLaunchTimes(mActivity));
        assertTrue(mActivity.findViewById(R.id.capture).isClickable());
    }

    @Test
    public void fifthLaunchOffersSurveyAndItsButtonOpensTheSurveyPage() {
        CameraScreen.markFirstRunDone();
        launch();
        // Launches one to four each show their count and no dialog; the resume after the loop is
        // the fifth and offers the survey as 2006.
        for (int launches = 1; launches <= 4; launches++) {
            assertEquals(launches, SharedPreferenceAccessor.getLaunchTimes(mActivity));
            assertEquals(0, CameraScreen.dialogId(mActivity));
            assertEquals(View.INVISIBLE,
                    mActivity.findViewById(R.id.survey_button_area).getVisibility());
            relaunch();
        }
        assertEquals(2006, CameraScreen.dialogId(mActivity));
        // -1 marks the survey as offered: later launches keep it and show no survey dialog, as the
        // last relaunch checks.
        assertEquals(-1, SharedPreferenceAccessor.getLaunchTimes(mActivity));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.survey_button_area).getVisibility());
        // Declining the offer returns to the ready screen with capture enabled.
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mActivity.findViewById(R.id.capture).isClickable());

        assertOpensPausedUntil(R.id.survey_button, 2007, this::cancelDialog);

        // Opened again and confirmed this time, which must start an ACTION_VIEW intent for the
        // address in Constants.SURVEY_SITE.
        clickView(R.id.survey_button);
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent survey = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals(Uri.parse(Constants.SURVEY_SITE), survey.getData());

        relaunch();
        assertEquals(0, CameraScreen.dialogId(mActivity));
        assertEquals(-1, SharedPreferenceAccessor.getLaunchTimes(mActivity));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.survey_button_area).getVisibility());
    }
}
