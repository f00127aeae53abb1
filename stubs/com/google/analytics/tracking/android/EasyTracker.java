// Stand-in for Google Analytics' EasyTracker (an analytics service that no registry serves):
// it keeps one Tracker and logs each activity start and stop instead of sending them.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker sInstance = new EasyTracker();
    private static final Tracker sTracker = new Tracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    /**
     * The context is ignored here, while the real EasyTracker uses it to read its settings from
     * resources.
     */
    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        Log.i(Tracker.TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(Tracker.TAG, "activityStop " + activity.getClass().getSimpleName());
    }
}
