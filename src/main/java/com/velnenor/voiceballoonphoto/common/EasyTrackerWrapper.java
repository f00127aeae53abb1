package com.velnenor.voiceballoonphoto.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.gahelper.GaHelper;

/**
 * A wrapper class of EasyTracker for Google analytics.<br>
 * This class implements a singleton for call over any Activity.<br>
 * <br>
 * To use this, please follow the step below:<br>
 * 1. Call EasyTrackerWrapper.getInstance().init(Context) at the start of
 * "Application.onCreate()" method.<br>
 * <br>
 * 2. Call EasyTrackerWrapper.getInstance().startActivitySession(Activity) at
 * the start of "Activity.onStart()" method.<br>
 * Call EasyTrackerWrapper.getInstance().stopActivitySession(Activity) at the
 * start of "Activity.onStop()" method.<br>
 * <br>
 * 3. Call EasyTrackerWrapper.getInstance().trackXxx() method whenever you want
 * to track analytics event.<br>
 */
public final class EasyTrackerWrapper {
    /**
     * These are custom dimension slots filled in init. A setCustomDimension call with index 1 to 3
     * overwrites these values.
     */
    private static final int CUSTOM_VARIABLE_MODEL = 1;
    private static final int CUSTOM_VARIABLE_ID = 2;
    private static final int CUSTOM_VARIABLE_SAMPLE_RATE = 3;

    private static EasyTrackerWrapper sInstance;
    private boolean mInitialized;
    private int mActivitySessionCount;
    private GaHelper mGaHelper;

    private EasyTrackerWrapper() {
        // Nothing to do.
    }

    /**
     * Obtain a singleton instance from "EasyTrackerWrapper".
     *
     * @return A singleton instance of "EasyTrackerWrapper".
     */
    public static EasyTrackerWrapper getInstance() {
        // The instance is created lazily on the first call and kept for the life of the process.
        if (sInstance == null) {
            sInstance = new EasyTrackerWrapper();
        }
        return sInstance;
    }

    /**
     * Initializes a singleton instance of "EasyTrackerWrapper".
     *
     * @param applicationContext
     *            An application context.
     */
    public void init(Context applicationContext) {
        // A second init is ignored and logged, so the first context and GaHelper stay in use.
        if (mInitialized) {
            Logger.e("EasyTrackerWrapper has already initialized.");
            return;
        }

        // This check comes after the mInitialized check. A null passed after a successful init is
        // only logged, not thrown.
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
        mActivitySessionCount = 0;

        // A failure in EasyTracker is logged and init carries on, so mInitialized is still set at
        // the end.
        try {
            EasyTracker.getInstance().setContext(applicationContext);
        } catch (Exception e) {
            Logger.e("EasyTracker.setContext failed.");
        }

        // These GaHelper calls are outside any try block. An exception here leaves init and keeps
        // mInitialized false, so a later init can retry.
        mGaHelper = new GaHelper(applicationContext);
        mGaHelper.readAndSetGaEnabled();
        mGaHelper.enableDetailedExceptionTrackingEasyTracker();

        try {
            Tracker tracker = EasyTracker.getTracker();
            tracker.setCustomDimension(CUSTOM_VARIABLE_MODEL, Build.MODEL);
            tracker.setCustomDimension(CUSTOM_VARIABLE_ID, Build.ID);
            // The sample rate is sent as text. For example, a rate of 100.0 becomes "100.0".
            tracker.setCustomDimension(CUSTOM_VARIABLE_SAMPLE_RATE,
                    String.valueOf(tracker.getSampleRate()));
        } catch (Exception e) {
            Logger.e("EasyTracker.setCustomDimension failed.");
        }

        // This is set last. Until then, every method below only logs an error.
        mInitialized = true;
    }

    /**
     * Gets the initialized state of this instance.
     *
     * @return true if already initialized.
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Start new GA session.
     *
     * @param activity
     *            The activity to use.
     */
    public void startActivitySession(Activity activity) {
        // A null activity throws even when the wrapper is not yet initialized.
        if (activity == null) {
            throw new IllegalArgumentException("Activity not allowed to be null.");
        }

        if (mInitialized) {
            // First activity session must subscribe setting change.
            if (mActivitySessionCount == 0) {
                mGaHelper.subscribeGaSettingChanges();
            }

            try {
                EasyTracker.getInstance().activityStart(activity);
            } catch (Exception e) {
                Logger.e("EasyTracker.activityStart failed.");
            }

            // The count is increased even if activityStart threw, so a matching stop still
            // balances it.
            mActivitySessionCount++;
            Logger.d("startActivitySession ref=" + mActivitySessionCount);
        } else {
            Logger.e("EasyTrackerWrapper is not initialized yet.");
        }
    }

    /**
     * Stop current GA session.
     *
     * @param activity
     *            The activity to use.
     */
    public void stopActivitySession(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity not allowed to be null.");
        }

        if (mInitialized) {
            try {
                EasyTracker.getInstance().activityStop(activity);
            } catch (Exception e) {
                Logger.e("EasyTracker.activityStop failed.");
            }

            mActivitySessionCount--;

            // Last activity session must un-subscribe setting change.
            if (mActivitySessionCount <= 0) {
                mGaHelper.unsubscribeGaSettingChanges();
                // An unbalanced stop with the count already 0 goes to -1. It unsubscribes again
                // and the count is reset to 0 here.
                mActivitySessionCount = 0;
            }

            Logger.d("stopActivitySession ref=" + mActivitySessionCount);
        } else {
            Logger.e("EasyTrackerWrapper is not initialized yet.");
        }
    }

    /**
     * Set custom dimension for Google analytics.
     *
     * @param index
     *            The pattern index of custom dimension.
     * @param value
     *            The value of custom dimension.
     */
    public void setCustomDimension(int index, String value) {
        // The index and value are passed straight to the tracker. Calls made before init are
        // dropped, not queued.
        if (mInitialized) {
            Logger.d("setCustomDimension index=" + index + ", value=" + value);
            try {
                EasyTracker.getTracker().setCustomDimension(index, value);
            } catch (Exception e) {
                Logger.e("EasyTracker.setCustomDimension failed.");
            }
        } else {
            Logger.e("EasyTrackerWrapper is not initialized yet.");
        }
    }

    /**
     * Track page view for Google analytics.
     *
     * @param appScreen
     *            The screen name to track.
     */
    public void trackPageView(String appScreen) {
        if (mInitialized) {
            Logger.d("trackPageView appScreen=" + appScreen);
            try {
                EasyTracker.getTracker().sendView(appScreen);
            } catch (Exception e) {
                Logger.e("EasyTracker.sendView failed.");
            }
        } else {
            Logger.e("EasyTrackerWrapper is not initialized yet.");
        }
    }

    /**
     * Track event for Google analytics.
     *
     * @param category
     *            The event category to track.
     * @param action
     *            The event action to track.
     * @param label
     *            The event label to track.
     * @param value
     *            The event value to track.
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (mInitialized) {
            Logger.d("trackEvent category=" + category + ", action=" + action + ", label=" + label
                    + ", value=" + value);
            try {
                EasyTracker.getTracker().sendEvent(category, action, label, value);
            } catch (Exception e) {
                Logger.e("EasyTracker.sendEvent failed.");
            }
        } else {
            Logger.e("EasyTrackerWrapper is not initialized yet.");
        }
    }

}
