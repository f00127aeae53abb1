/*
 * Integer ids for the app's dialogs, grouped by thousands: 1000s for errors, 2000s for the main
 * menu and 3000s for the editor. Each value shown is distinct.
 */
package com.velnenor.voiceballoonphoto.common;

/**
 * IDs of a dialog.
 */
public class DialogIds {

    /** Errors. */
    public static final int DIALOG_ID_DURING_VOICE_CALL = 1001;
    /**
     * Error ids run consecutively from 1001 to 1008, so a new error id would take 1009.
     */
    public static final int DIALOG_ID_MEMORY_FULL = 1002;
    public static final int DIALOG_ID_TEMPERATURE_REACHED_HIGH = 1003;
    public static final int DIALOG_ID_DEVICE_NOT_AVAILABLE = 1004;
    public static final int DIALOG_ID_SECURITY_POLICY = 1005;
    public static final int DIALOG_ID_UNKNOWN_ERROR = 1006;
    public static final int DIALOG_ID_RECOGNITION_ERROR = 1007;
    public static final int DIALOG_ID_RECOGNITION_AVAILABLE_ERROR = 1008;

    /** Dialog for main menu. */
    public static final int DIALOG_ID_TERMS_FOR_FIRST_LAUNCH = 2001;
    /**
     * The first-launch and from-setting variants of the same dialog get separate ids.
     */
    public static final int DIALOG_ID_TERMS_FOR_FROM_SETTING = 2002;
    public static final int DIALOG_ID_HELP_GUIDE_FOR_FIRST_LAUNCH = 2003;
    public static final int DIALOG_ID_HELP_GUIDE_FOR_FROM_SETTING = 2004;
    public static final int DIALOG_ID_EDITOR_ADDED = 2005;
    public static final int DIALOG_ID_GO_TO_SURVEY_FOR_FIRST_LAUNCH = 2006;
    public static final int DIALOG_ID_GO_TO_SURVEY_FOR_FROM_SETTING = 2007;

    /** Dialog for Editor. */
    public static final int DIALOG_ID_CANCEL_EDIT = 3001;
    public static final int DIALOG_ID_SELECT_THEME = 3002;
    public static final int DIALOG_ID_EDIT_TEXT = 3003;

}
