// Stand-in for the maker's own analytics helper library (not served by any registry): it logs
// what it is asked to do under the tag "GaHelper".
package com.velnenor.gahelper;

import android.content.Context;
import android.util.Log;

public class GaHelper {
    private static final String TAG = "GaHelper";

    public GaHelper(Context context) {
    }

    public void readAndSetGaEnabled() {
        Log.i(TAG, "readAndSetGaEnabled");
    }

    public void enableDetailedExceptionTrackingEasyTracker() {
        Log.i(TAG, "enableDetailedExceptionTrackingEasyTracker");
    }

    public void subscribeGaSettingChanges() {
        Log.i(TAG, "subscribeGaSettingChanges");
    }

    public void unsubscribeGaSettingChanges() {
        Log.i(TAG, "unsubscribeGaSettingChanges");
    }
}
