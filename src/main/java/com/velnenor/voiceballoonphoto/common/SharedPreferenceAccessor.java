package com.velnenor.voiceballoonphoto.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class has the method to access shared preferences.
 */
public class SharedPreferenceAccessor {

    /**
     * Access the shared preference that stored the flag of necessity to show the cancel dialog.
     * @param CancelEditDialogWillBeShown true to show the dialog.
     */
    public static void setCancelEditDialogNeedToShow(Context context, boolean CancelEditDialogWillBeShown) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        getEditor(context).putBoolean(
                Constants.PREF_KEY_CANCEL_EDIT_DIALOG_NEED_TO_SHOW,
                CancelEditDialogWillBeShown).commit();
    }

    /**
     * Access the shared preference that stored the flag of necessity to show the cancel dialog.
     *
     * @return true Cancel dialog is needed to show.
     * false Cancel dailog is not needed to show.
     */
    public static boolean getCancelEditDialogNeedToShow(Context context) {
        // Defaults to true, so the dialog shows until turned off.
        return getSharedPreferences(context).getBoolean(
                Constants.PREF_KEY_CANCEL_EDIT_DIALOG_NEED_TO_SHOW,
                true);
    }

    /**
     * Access the shared preference that stored the flag of true when the user accepted the terms
     *
     * @param TermsAccepted true when he accepted the terms.
     */
    public static void setTermsAccepted(Context context, boolean TermsAccepted) {
        getEditor(context).putBoolean(Constants.PREF_KEY_ACCEPTED_TERMS,
                TermsAccepted).commit();
    }

    /**
     * Access the shared preference that stored the flag of true when the user accepted the terms
     *
     * @return true The user has accepted the terms.
     * false The user has not accepted the terms yet.
     */
    public static boolean isTermsAccepted(Context context) {
        // Stays false until setTermsAccepted(true) has been stored.
        return getSharedPreferences(context).getBoolean(
                Constants.PREF_KEY_ACCEPTED_TERMS,
                false);
    }

    /**
     * Access the shared preference that stored the number of application launch times.
     *
     * @param launchTimes the number of application launch times.
     */
    public static void setLaunchTimes(Context context, int launchTimes) {
        getEditor(context).putInt(Constants.PREF_KEY_LAUNCH_TIMES,
                launchTimes).commit();
    }

    /**
     * Access the shared preference that stored the number of application launch times.
     *
     * @return the number of application launch times.
     */
    public static int getLaunchTimes(Context context) {
        // Returns 0 before the first setLaunchTimes.
        return getSharedPreferences(context).getInt(Constants.PREF_KEY_LAUNCH_TIMES, 0);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // All keys live in one private file. Each setter opens its own editor, so each call
        // commits only its own key.
        return context.getSharedPreferences(
                Constants.PREF_NAME,
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

}
