/*
 * Shared by the camera tests to reach the screen and act on it as a user and the device would,
 * each action ending in Host.settle so callers assert on settled state. launch goes through
 * Host.launch with a launcher intent; markFirstRunDone must run before it to skip the first-run
 * dialogs. launchReady does both and adds an accelerometer whose handle tilt reuses. dialogId
 * reads the shown dialog from the fragment manager, while pressDialogButton and tap act on dialogs
 * and views.
 */
package com.velnenor.voiceballoonphoto.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.voiceballoonphoto.common.RotatableDialogFragmentBase;
import com.velnenor.voiceballoonphoto.selector.SelectorActivity;

import host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** The camera screen as a later launch finds it, and the device's touch screen and tilt sensor. */
final class CameraScreen {
    /**
     * Set by launchReady and read by tilt: calling tilt in a test that did not use launchReady
     * sends events from an old or null sensor.
     */
    private static Sensor sAccelerometer;

    private CameraScreen() {
    }

    static ActivityController<CameraActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Host.launch(CameraActivity.class, launcher);
    }

    /** What earlier launches stored: terms accepted and the selector enabled. */
    static void markFirstRunDone() {
        Context app = RuntimeEnvironment.getApplication();
        // File name and key must match what the app reads for terms acceptance; commit writes
        // synchronously, so the value is in place before the launch.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_key_accepted_terms", true).commit();
        // DONT_KILL_APP keeps the setting change from stopping the app process.
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, SelectorActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /** A later launch with a tilt sensor, so the controls get enabled. */
    static CameraActivity launchReady() {
        markFirstRunDone();
        // Added before the launch so the activity finds an accelerometer when it looks for one.
        sAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE)).addSensor(sAccelerometer);
        return launch().get();
    }

    /** The id of the dialog shown, 0 for none. */
    static int dialogId(Activity activity) {
        // The cast throws if some other kind of fragment holds this tag.
        RotatableDialogFragmentBase dialog = (RotatableDialogFragmentBase) activity
                .getFragmentManager().findFragmentByTag("dialog_tag");
        return dialog == null ? 0 : dialog.getDialogId();
    }

    static void pressDialogButton(int which) {
        // Acts on the latest dialog created, even one already closed; throws if none exists or the
        // button was never made.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.settle();
    }

    /** A finger down and up on the view: a view that is not clickable ignores it. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events sit at (1, 1) inside the view, which a clickable view takes as a click when
        // the up event arrives.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.settle();
    }

    /** Gravity as the accelerometer reports it when the device is turned to the given angle. */
    static void tilt(int angle) {
        // Example: angle 0 gives rad = 90 degrees, so gravity is (0, 9.8, 0), pulling along the y
        // axis as for a device held upright; angle 90 gives (-9.8, 0, 0) and angle 270 gives (9.8,
        // 0, 0).
        double rad = Math.toRadians(90 - angle);
        float[] gravity = {(float) (-9.8 * Math.cos(rad)), (float) (9.8 * Math.sin(rad)), 0f};
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sAccelerometer, gravity).build());
        Host.settle();
    }
}
