/*
 * Tests for EasyTrackerWrapper, the singleton that guards analytics calls, judged through the log
 * lines written under the "EasyTracker", "GaHelper" and Constants.TAG tags. One test launches the
 * camera screen and checks that it starts a session, counts it and sends its page view with custom
 * dimensions. Another checks that init runs once and that setting changes are subscribed on the
 * first open session and unsubscribed when the last one stops. The last checks that every call
 * made before init only writes a log line under Constants.TAG.
 */
package com.velnenor.voiceballoonphoto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velnenor.voiceballoonphoto.camera.CameraActivity;

import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EasyTrackerWrapperTest {
    /**
     * The wrapper is a process-wide singleton with no public reset, and the test JVM keeps it
     * between tests; each test starts from a fresh process's state.
     */
    @Before
    public void setUp() throws Exception {
        // The field is private, so it is cleared through reflection; the next getInstance then
        // builds a fresh wrapper.
        Field instance = EasyTrackerWrapper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Collects the messages logged under one tag, in order, so tests can check both presence and
     * order of calls.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void cameraScreenCountsItsSessionAndTracksItsPageView() {
        Host.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<CameraActivity> controller = Host.launch(CameraActivity.class, launcher);

        // Subscription must happen exactly once for the one session the launch opens.
        assertEquals(1, Collections.frequency(logs("GaHelper"), "subscribeGaSettingChanges"));
        assertTrue(logs("EasyTracker").contains("activityStart CameraActivity"));
        // The page view carries three custom dimensions: the device model, the build id and 100.0.
        assertTrue(logs("EasyTracker").contains("view Camera {1=" + android.os.Build.MODEL
                + ", 2=" + android.os.Build.ID + ", 3=100.0}"));

        controller.pause().stop();
        assertTrue(logs("EasyTracker").contains("activityStop CameraActivity"));
        assertTrue(logs("GaHelper").contains("unsubscribeGaSettingChanges"));
    }

    @Test
    public void initRunsOnceAndSettingChangesFollowTheFirstAndLastSession() {
        Application application = RuntimeEnvironment.getApplication();
        EasyTrackerWrapper tracker = EasyTrackerWrapper.getInstance();
        tracker.init(application);
        // The second init only logs that the wrapper is already initialized and runs none of the
        // setup calls again.
        tracker.init(application);
        assertTrue(tracker.isInitialized());
        assertTrue(logs(Constants.TAG).contains("EasyTrackerWrapper has already initialized."));

        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        tracker.startActivitySession(first);
        tracker.startActivitySession(second);
        tracker.stopActivitySession(second);
        // Stopping one of two open sessions keeps the subscription; only stopping the last one
        // removes it.
        assertFalse(logs("GaHelper").contains("unsubscribeGaSettingChanges"));
        tracker.stopActivitySession(first);
        tracker.startActivitySession(first);

        // The full GaHelper log proves the order: setup on init, subscribe with the first session,
        // unsubscribe when the count falls to zero, and subscribe again when a session reopens.
        assertEquals(Arrays.asList("readAndSetGaEnabled", "enableDetailedExceptionTrackingEasyTracker",
                "subscribeGaSettingChanges", "unsubscribeGaSettingChanges",
                "subscribeGaSettingChanges"), logs("GaHelper"));
    }

    @Test
    public void trackingBeforeInitOnlyLogs() {
        EasyTrackerWrapper tracker = EasyTrackerWrapper.getInstance();
        tracker.trackPageView("Camera");
        tracker.trackEvent("Camera", "GoSelector", "0", 0);
        tracker.setCustomDimension(1, "model");
        tracker.startActivitySession(Robolectric.buildActivity(Activity.class).get());

        assertFalse(tracker.isInitialized());
        assertTrue(logs("EasyTracker").isEmpty());
        assertTrue(logs("GaHelper").isEmpty());
        // Each of the four calls writes exactly one log line under Constants.TAG and reaches
        // neither tracker.
        assertEquals(4, logs(Constants.TAG).size());
    }
}
