/*
 * Checks the startup gates of CameraActivity and where each leads: the terms dialog on a clean
 * install, the 60 MiB storage check, the three-minute idle timeout, overheating reported by
 * broadcast or by a bound thermal service, phone calls, a camera disabled by policy, and a camera
 * that fails to open. Each test reinstalls the host parts, sets the device state it needs, then
 * launches and reads the dialog id, controls, toast or finishing state. Time passes only through
 * idle, which advances the main looper clock and then settles background work.
 */
package com.velnenor.voiceballoonphoto.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.RotatableToast;

import host.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
    }

    private void launch() {
        mActivity = CameraScreen.launch().get();
    }

    private void idle(long millis) {
        // idleFor runs main-thread tasks that fall due within the span; settle afterwards runs
        // background work they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private void touch() {
        long now = SystemClock.uptimeMillis();
        // Only the down event is sent, at (5, 5): it counts as input to the activity without
        // completing a click.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private void setCallState(int state) {
        // The tests rely on the app noticing the change at the next settle.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    /** The device's sysmon service, answering the given thermal level. */
    private void installSysmon(final int level) {
        // Binding with this action and package gets the stub below as the service binder.
        Intent bind = new Intent("com.sonyericsson.psm.sysmonservice.ISysmonService")
                .setPackage("com.sonyericsson.psm.sysmonservice");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.sonyericsson.psm.sysmonservice", "Sysmon"),
                new ISysmonService.Stub() {
                    @Override
                    public int getThermalLevelForCamera() {
                        return level;
                    }
                });
    }

    private String shownToastText() {
        ShadowWindowManagerImpl windows = Shadow.extract(mActivity.getWindowManager());
        // The toast is found among the views added to the window manager; null means none is
        // showing.
        for (View view : windows.getViews()) {
            if (view instanceof RotatableToast) {
                return ((TextView) view.findViewById(R.id.rotatable_toast_text)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void cleanInstallShowsTermsWithAcceptDisabledAndControlsDisabled() {
        launch();

        assertEquals(2001, CameraScreen.dialogId(mActivity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Accept stays disabled until the terms checkbox is ticked, and the controls wait for the
        // terms.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());
        assertFalse(mActivity.findViewById(R.id.tips_button).isClickable());
    }

    @Test
    public void enoughMemoryStartsRecognitionAndAnalysingAnimationAndEnablesControls() {
        Host.setFreeBlocks(15360); // exactly 60 MiB
        CameraScreen.markFirstRunDone();
        launch();

        assertEquals(0, CameraScreen.dialogId(mActivity));
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent());
        assertTrue(((AnimationDrawable) mActivity.findViewById(R.id.recognition_status_analysis)
                .getBackground()).isRunning());
        assertTrue(mActivity.findViewById(R.id.capture).isClickable());
        assertTrue(mActivity.findViewById(R.id.tips_button).isClickable());
    }

    @Test
    public void underSixtyMebibytesFreeShowsMemoryErrorAndKeepsControlsDisabled() {
        // One 4096-byte block under the 15360 that passed in the previous test, so the limit is
        // inclusive: 60 MiB passes, 60 MiB minus 4096 bytes fails.
        Host.setFreeBlocks(15359);
        CameraScreen.markFirstRunDone();
        launch();

        assertEquals(1002, CameraScreen.dialogId(mActivity));
        // No recognizer is created when storage is short, and closing the error leaves the screen
        // open but unusable.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Host.settle();
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void threeMinutesWithoutInputFinishesAndATouchRestartsTheTimer() {
        CameraScreen.markFirstRunDone();
        launch();
        // 179 s idle, a touch, then 179 s more: 358 s after launch but only 179 s since input, so
        // still open; one more second reaches 180 s since the touch and finishes.
        idle(179000);
        touch();
        idle(179000);
        assertFalse(mActivity.isFinishing());
        idle(1000);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void heatBroadcastShowsErrorAndStopsViewfinderTwoSecondsLater() {
        CameraScreen.markFirstRunDone();
        launch();
        // Listening first, so the mic icon's change to status_0 shows the heat error paused
        // recognition.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(
                new Bundle());
        mActivity.sendBroadcast(new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        Host.settle();

        assertEquals(1003, CameraScreen.dialogId(mActivity));
        ImageView mic = (ImageView) mActivity.findViewById(R.id.recognition_status);
        assertEquals(R.drawable.voice_cam_voice_norecognition_status_0_icn,
                shadowOf(mic.getDrawable()).getCreatedFromResId());
        // The viewfinder stays up at 1900 ms and is gone at 2000 ms.
        idle(1900);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.surface).getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.surface).getVisibility());
        assertEquals(View.INVISIBLE,
                mActivity.findViewById(R.id.capture_button_area).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Host.settle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void sysmonAlreadyHotShowsToastAndFinishesAfterSixSecondsButNormalGoesOn() {
        // Both levels get the toast and no dialog, though the terms were never accepted; each pass
        // launches a new activity, which finishes 6000 ms after launch.
        for (int level : new int[] {603, 604}) {
            installSysmon(level);
            launch();
            assertEquals(mActivity.getString(R.string.voice_photo_error_high_temp_already_high_txt),
                    shownToastText());
            assertEquals(0, CameraScreen.dialogId(mActivity));
            idle(5900);
            assertFalse(mActivity.isFinishing());
            idle(100);
            assertTrue(mActivity.isFinishing());
        }

        // Level 600 raises nothing, so the clean-install terms dialog appears as usual.
        installSysmon(600);
        launch();
        assertNull(shownToastText());
        assertEquals(2001, CameraScreen.dialogId(mActivity));
    }

    @Test
    public void callShowsErrorAndStartupRunsAgainWhenTheCallEnds() {
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        launch();
        assertEquals(1001, CameraScreen.dialogId(mActivity));
        idle(60000);

        setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        // Ending the call runs startup again, which on this clean install shows the terms.
        assertEquals(2001, CameraScreen.dialogId(mActivity));
        touch();
        // 181 s after launch yet open: the touch after the call restarted the timer, and 121 s
        // since it is under 180 s.
        idle(121000);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void callLastingThreeMinutesFinishesWhateverTheTouches() {
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        launch();
        idle(60000);
        // During the call the touch does not restart the timer: 179 s after launch the screen is
        // open, at 180 s it finishes.
        touch();
        idle(119000);
        assertFalse(mActivity.isFinishing());
        idle(1000);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cameraDisabledByPolicyShowsPolicyErrorAndCancelFinishes() {
        DevicePolicyManager policy = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("host.admin", "host.admin.Admin");
        // Registers the admin first; the camera is then disabled by that admin.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
        launch();

        assertEquals(1005, CameraScreen.dialogId(mActivity));
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());
        // Cancel, not the button, is the path under test, and it must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.settle();
        assertTrue(mActivity.isFinishing());
    }

    /** A device whose camera cannot be opened: Camera.open throws, as when the service fails. */
    @Implements(Camera.class)
    public static class ShadowUnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableCamera.class)
    public void cameraThatCannotBeOpenedShowsDeviceErrorAndCancelFinishes() {
        launch();

        assertEquals(1004, CameraScreen.dialogId(mActivity));
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.settle();
        assertTrue(mActivity.isFinishing());
    }
}
