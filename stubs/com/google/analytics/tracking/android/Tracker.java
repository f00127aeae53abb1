// Stand-in for Google Analytics' Tracker (an analytics service that no registry serves): it keeps
// the custom dimensions and logs each hit under the tag "EasyTracker" instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    static final String TAG = "EasyTracker";
    private final Map<Integer, String> mDimensions = new HashMap<Integer, String>();

    public void setCustomDimension(int index, String value) {
        mDimensions.put(index, value);
    }

    /**
     * Always returns 100.0 here, while the real Tracker returns its configured sample rate.
     */
    public double getSampleRate() {
        return 100.0;
    }

    public void sendView(String appScreen) {
        Log.i(TAG, "view " + appScreen + " " + mDimensions);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
