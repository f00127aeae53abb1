package com.velnenor.voiceballoonphoto.common;

import android.view.ViewGroup;

/**
 * Here defining constants which are used by this project.
 * This class should not contain the constants which are only used by one class.
 */
public class Constants {

    public static final String ADD_ON_MODE_NAME = "Voice balloon photo";

    public static final String SURVEY_SITE = "https://jp.surveymonkey.com/s/3SM8SFQ";

    /** Log tag. */
    public static final String TAG = "VoiceBalloonPhoto";

    /** DIALOG tag. */
    public static final String DIALOG_TAG = "dialog_tag";

    /** PACKAGE NAME. */
    public static final String PKG_NAME = "com.velnenor.voiceballoonphoto";

    /** EXTRA. */
    private static final String EXTRA_PREFIX = PKG_NAME + ".extra.";
    /**
     * Extras are namespaced with the package, giving
     * "com.velnenor.voiceballoonphoto.extra.IMAGE_LIST".
     */
    public static final String EXTRA_IMAGE_LIST = EXTRA_PREFIX + "IMAGE_LIST";

    /** Degree. */
    public static final int DEGREE_0 = 0;
    /**
     * These are compared directly with orientation values. VoiceBalloon treats only DEGREE_90 as
     * portrait.
     */
    public static final int DEGREE_90 = 90;
    public static final int DEGREE_180 = 180;
    public static final int DEGREE_270 = 270;
    public static final int DEGREE_360 = 360;

    /** File Path Saved Images to be stored in. */
    public static final String SAVE_DIRECTORY = "/BALLOON_PHOTO_BETA/";
    /**
     * Both directory constants begin and end with '/', so they join to STORAGE_PATH_PREFIX and a
     * file name with no added separator.
     */
    public static final String SAVE_DIRECTORY_VBP = "/XPERIA/VOICE_BALLOON_PHOTO/";
    public static final String STORAGE_PATH_PREFIX = "/DCIM/";

    /** File name of combined image.  */
    public static final String COMBINED_FILE_NAME_PREFIX = "edited_";
    public static final String COMBINED_FILE_NAME_PREFIX_VBP = "Voice_balloon_photo_";
    /**
     * This is a SimpleDateFormat pattern. HH is the 24-hour field, so names made within one day
     * sort by time.
     */
    public static final String SAVE_FILE_NAME_FORMAT = "yyyyMMdd_HHmmss";

    /** Constant which is used at raw value or width/height of an instance. */
    public static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Aspect Ratio definition of images. */
    public static final int ASPECT_RATIO_BEST = 177;
    public static final int ASPECT_RATIO_CLEARANCE_PERCENTAGE = 5;

    /** Balloon number. */
    public static final int BALLOON_NUMBER_MAX_ON_CAMERA = 3;
    public static final int BALLOON_NUMBER_MAX_ON_EDITOR = 20;

    /** Resolution definitions of images. */
    public static final int RESOLUTION_BEST = 2048 * 1024;

    /**
     * Survey dialog criteria.
     * If Photo capture count is GO_TO_SURVEY_THRESHOLD, show survey dialog.
     */
    public static final int GO_TO_SURVEY_LATER = -1;
    public static final int GO_TO_SURVEY_THRESHOLD = 5;

    /**
     * Voice level.
     */
    public static final float VOICE_DB_FILTERING_VALUE_PREVIOUS = 0.6f;
    /**
     * The two weights add up to 1.0. If they are combined as previous*0.6 + current*0.4, then
     * previous 5 and current 10 give 7, which stays within the inputs' range.
     */
    public static final float VOICE_DB_FILTERING_VALUE_CURRENT = 0.4f;
    public static final float VOICE_DB_MAX = 10.0f;
    public static final float VOICE_DB_MIN = -2.0f;

    /**
     * The value is in milliseconds. 60 * 1000 = 60000, so 3 * MINUTE is 180000 ms.
     */
    public static final int MINUTE = 60 * 1000;

    /** Screen off timer. */
    public static final int CAMERA_STOP_HIGH_TEMPERATURE_TIMER = 2 * 1000;
    public static final int SCREEN_OFF_TIMER = 3 * MINUTE;
    public static final int FINISH_ACTIVITY_AFTER_SHOW_TOAST_TIMER = 6 * 1000;
    public static final int EXIT_APP_DURING_VOICE_CALL_TIMER = 3 * MINUTE;
    public static final int SPEECH_RECOGNITION_RESTART_TIMER = 5 * 1000;

    /** Device not available when enough memory size does not exist. */
    public static final int ENOUGH_MEMORY_THRESHOLD = 60 * 1024 * 1024;

    /** Preferences. */
    public static final String PREF_NAME = "shared_preferences";
    /**
     * These keys are stored under PREF_NAME. Renaming a key drops the value already saved on
     * existing installs.
     */
    public static final String PREF_KEY_ACCEPTED_TERMS = "pref_key_accepted_terms";
    public static final String PREF_KEY_LAUNCH_TIMES = "pref_key_launch_times";
    public static final String PREF_KEY_CANCEL_EDIT_DIALOG_NEED_TO_SHOW = "pref_key_cancel_edit_dialog_need_to_show";

    /** Intent Actions. */
    public static final String INTENT_ACTION_REVIEW = "com.android.camera.action.REVIEW";
    public static final String IMAGE_MIME_TYPE = "image/jpeg";
    public static final String IMAGE_DATA_SCHEME = "file://";
}
