/*
 * Runs a camera screen that shows a back or front camera preview, saves photos and overlays
 * speech-recognition results on the preview as word balloons. onResume runs the voice-call and
 * security-policy checks, then creates a CameraManager; its onSetup callback sizes the preview and
 * goes on to a thermal check and a chain of dialogs (terms, selector enabling, survey). That chain
 * ends in startupCheckOfMemory, which starts speech recognition and enables the buttons. The flags
 * mIsLayoutSet and mIsFinishStartupCheck let window-focus layout and the startup checks finish in
 * either order before the views are shown. Screen-off, call-exit, camera-restart, thermal and
 * error-dialog work is posted to Handlers, and onPause removes these runnables and releases the
 * camera and the recognizer.
 */
package com.velnenor.voiceballoonphoto.camera;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.DialogIds;
import com.velnenor.voiceballoonphoto.common.EasyTrackerWrapper;
import com.velnenor.voiceballoonphoto.common.ImageData;
import com.velnenor.voiceballoonphoto.common.Logger;
import com.velnenor.voiceballoonphoto.common.RotatableDialogFragmentBase;
import com.velnenor.voiceballoonphoto.common.RotatableEditorAddedDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableErrorDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableSurveyDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableTermsDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableTipsDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableToast;
import com.velnenor.voiceballoonphoto.common.SharedPreferenceAccessor;
import com.velnenor.voiceballoonphoto.common.Utils;
import com.velnenor.voiceballoonphoto.database.DatabaseUtils;
import com.velnenor.voiceballoonphoto.selector.SelectorActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Main camera Activity, controls most of the functions.
 *
 * @see Activity
 */
public class CameraActivity extends Activity implements View.OnClickListener,
        SpeechRecognitionManager.RecognitionCallback, CameraManager.CameraManagerCallback,
        RotatableErrorDialogFragment.RotatableErrorDialogCallbacks,
        RotatableTermsDialogFragment.RotatableTermsDialogCallback,
        RotatableTipsDialogFragment.RotatableTipsDialogCallback,
        RotatableEditorAddedDialogFragment.RotatableEditorAddedDialogCallback,
        RotatableSurveyDialogFragment.RotatableSurveyDialogCallback {
    /**
     * Marks a recognition-icon coordinate as not yet computed; setupRecognizeStatusIcon fills all
     * four coordinates while any of them still holds this value.
     */
    private static final int INVALID_VALUE = -1;
    /**
     * Static shutter lock. takePicture sets it, and mRestartCameraRunnable or initCamera clears
     * it, so a second capture cannot start while a photo is being saved.
     */
    private static boolean sBusy = false;
    private SurfaceView mSurfaceView;
    private RotatableToast mRotatableToast;
    /**
     * Holds one of the Constants.DEGREE_* values chosen by ExtendedOrientationEventListener. Only
     * DEGREE_90 gets the portrait treatment (icons rotated 270, portrait dialogs); every other
     * value uses the landscape layout.
     */
    private int mOrientation;
    private CameraManager mCameraManager;
    /**
     * Newest DCIM image and video. When none is found, each holds a placeholder whose taken date
     * is 0, and comparing the two dates decides what the thumbnail shows and opens.
     */
    private ImageData mLatestImageData;
    private ImageData mLatestVideoData;
    private ImageView mModeSelectButton;
    private RelativeLayout mThumbnailArea;
    private RelativeLayout mCaptureArea;
    private ImageView mThumbnailButton;
    private ImageView mCaptureButton;
    private ImageView mCaptureButtonBackground;
    private ImageView mMicStatusIcon;
    private ImageView mMicStatusAnalysisIcon;
    private FrameLayout mWordLayout;
    private OrientationEventListener mOrientationEventListener;
    private  SpeechRecognitionManager mSpeechRecognitionManager;
    /**
     * Words recognized since the UI startup step last ran. Its size is reported when a photo is
     * taken.
     */
    private ArrayList<String> mWordList;
    /**
     * Kept in the same order as the children of mWordLayout, so index 0 is the oldest balloon in
     * both; removeOldestBalloon depends on this.
     */
    private ArrayList<VoiceBalloon> mBalloonList;

    /**
     * Screen positions of the microphone icons for landscape and portrait, filled lazily from
     * RecognizeStatusLayout.
     */
    private int mRecognizeStatusLandX = INVALID_VALUE;
    private int mRecognizeStatusLandY = INVALID_VALUE;
    private int mRecognizeStatusPortX = INVALID_VALUE;
    private int mRecognizeStatusPortY = INVALID_VALUE;
    /**
     * Only ever set to true, by mSetLayoutRunnable, so view positioning in doSetLayout happens
     * once per activity instance.
     */
    private boolean mIsLayoutSet = false;
    /**
     * Set when the UI startup step begins and cleared in onPause. setupCameraSuccess uses it to
     * tell the first camera setup after a resume from a front/back switch.
     */
    private boolean mIsFinishStartupCheck = false;
    /**
     * One-tap guards for the thumbnail and the front/back toggle; onResume clears both.
     */
    private boolean mIsThumbnailTapped = false;
    private boolean mIsMainFrontTapped;
    /**
     * Gates every dialog shown here. Gaining focus sets it and detaching clears it; losing focus
     * leaves it unchanged.
     */
    private boolean mIsWindowFocused = false;
    /**
     * Number of photos saved since the last onResume, sent with the selector event.
     */
    private int mCaptureCount;
    /**
     * Mirrors the last setClickable value. The touch listeners use it to decide whether to show a
     * pressed look, and the camera key uses it to decide whether to capture.
     */
    private boolean mIsTouchable;

    /**
     * Dialog currently tracked for dismissal and rotation. The onCreate*DialogFragment callbacks
     * set it through doCreateDialog.
     */
    private RotatableDialogFragmentBase mDialog;
    private ThermalAlertReceiver mThermalAlertReceiver;
    private ExtendedPhoneStateListener mPhoneStateListener;
    private final Handler mStartupCheckAndInitUIHandler = new Handler();
    /**
     * Runs after the startup checks pass. It shows the views if layout is already done, then
     * starts the terms/selector/survey/memory chain.
     */
    private final Runnable mStartupCheckAndInitUIRunnable = new Runnable() {
        @Override
        public void run() {
            prepareLayout();
            doStartupCheckOfTerms();
        }
    };
    private final Handler mVoiceCallCheckHandler = new Handler();
    /**
     * Posted by doDuringVoiceCall; if the call has not ended before the delay runs out, the
     * activity closes.
     */
    private final Runnable mVoiceCallCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.w("timeout runnable came. application finish");
            finish();
        }
    };
    private final Handler mSetLayoutHandler = new Handler();
    /**
     * Positions the views and retries an error dialog that was reserved before the window could
     * show it. It marks layout as done, and if startup has already passed it reveals the views, so
     * whichever of layout or startup finishes second shows the UI.
     */
    private final Runnable mSetLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                doSetLayout();
                if (mReservedErrorDialog != null) {
                    mErrorDialogHandler.post(mErrorDialogRunnable);
                }

                mIsLayoutSet = true;
                if (mIsFinishStartupCheck) {
                    updateViews();
                }
            }
        }
    };
    private final Handler mRestartCameraHandler = new Handler();
    /**
     * Posted after a save finishes or fails. It frees the shutter and restarts the preview,
     * re-enabling the buttons on success or reporting the device as unavailable on failure.
     */
    private final Runnable mRestartCameraRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCameraManager != null) {
                sBusy = false;
                if (mCameraManager.restartPreview()) {
                    updateViews();
                    setClickable(true);
                } else {
                    doDeviceNotAvailable();
                }
            }
        }
    };
    /**
     * resetScreenOffTimer reposts this on every click, touch and key press. If it fires with no
     * interaction, keep-screen-on is dropped and the activity finishes.
     */
    private final Runnable mScreenOffRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.w("timeout runnable came. application finish");
            clearKeepScreenOn();
            finish();
        }
    };
    private final Handler mScreenOffHandler = new Handler();

    private final Handler mToastOffHandler = new Handler();
    /**
     * Finishes the activity once the already-too-hot toast has had time to be read.
     */
    private final Runnable mToastOffRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    private final Handler mThermalTimeoutHandler = new Handler();
    /**
     * Stops the preview a set time after the thermal warning dialog is shown.
     */
    private final Runnable mThermalTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopViewfinder();
        }
    };
    private final Handler mErrorDialogHandler = new Handler();
    /**
     * An error dialog waiting to be shown. mErrorDialogRunnable shows and clears it only while the
     * window is focused; otherwise it stays here until mSetLayoutRunnable posts the runnable
     * again. onResume drops any leftover.
     */
    private RotatableErrorDialogFragment mReservedErrorDialog;
    private final Runnable mErrorDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsWindowFocused && mReservedErrorDialog != null) {
                mReservedErrorDialog.show(getFragmentManager(), Constants.DIALOG_TAG);
                mReservedErrorDialog = null;
            }
        }
    };
    private ImageView mInfoButton;
    private ImageView mTipsButton;
    private ImageView mSurveyButton;
    private ImageView mMainFrontButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        // Initialize
        mModeSelectButton = (ImageView) findViewById(R.id.mode_selector_button);
        mModeSelectButton.setOnClickListener(new ModeSelectorButtonClickListener());
        mModeSelectButton.setOnTouchListener(new ModeSelectorButtonTouchListener());
        mWordLayout = (FrameLayout) findViewById(R.id.word_edit_layout);
        mThumbnailArea = (RelativeLayout) findViewById(R.id.thumbnail_area);
        mThumbnailButton = (ImageView) findViewById(R.id.thumbnail_frame);
        mThumbnailButton.setOnClickListener(this);
        mCaptureButton = (ImageView) findViewById(R.id.capture);
        mCaptureButton.setOnClickListener(this);
        mCaptureButtonBackground = (ImageView) findViewById(R.id.capture_bg);
        mCaptureArea = (RelativeLayout) findViewById(R.id.capture_button_area);
        mMicStatusIcon = (ImageView) findViewById(R.id.recognition_status);
        mMicStatusIcon.setOnClickListener(this);
        mMicStatusIcon.setOnTouchListener(new MicStatusIconTouchListener());
        mMicStatusAnalysisIcon = (ImageView) findViewById(R.id.recognition_status_analysis);

        initLeftIcon();

        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mOrientation = Constants.DEGREE_0;
        mBalloonList = new ArrayList<VoiceBalloon>();
        mWordList = new ArrayList<String>();
        EasyTrackerWrapper tracker = EasyTrackerWrapper.getInstance();
        tracker.init(getApplicationContext());
        DatabaseUtils.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTrackerWrapper tracker = EasyTrackerWrapper.getInstance();
        tracker.startActivitySession(this);

        mThermalAlertReceiver = new ThermalAlertReceiver(this);
        registerReceiver(mThermalAlertReceiver, new IntentFilter(
                ThermalAlertReceiver.ACTION_CAMERA_HEATED_OVER_CRITICAL));

        mOrientationEventListener =
                new ExtendedOrientationEventListener(this);
        mOrientationEventListener.enable();
    }

    /**
     * Sets up the four shortcut buttons, each with a click listener and a pressed-background touch
     * listener.
     */
    private void initLeftIcon() {
        initTipsButton();
        initMainFrontButton();
        initInfoButton();
        initSurveyButton();
    }

    private void initTipsButton() {
        mTipsButton = (ImageView) findViewById(R.id.tips_button);
        mTipsButton.setOnClickListener(this);
        // Shows the pressed background on down only while the buttons are enabled and clears it on
        // up. Returning false lets the click listener still receive the tap.
        mTipsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mIsTouchable){
                            mTipsButton.setBackgroundResource(
                                    R.drawable.voice_cam_shortcut_icon_pressed_icn);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mTipsButton.setBackgroundResource(0);
                        break;
                }
                return false;
            }
        });
    }

    private void initMainFrontButton() {
        mMainFrontButton = (ImageView) findViewById(R.id.main_front_button);
        mMainFrontButton.setOnClickListener(this);
        mMainFrontButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mIsTouchable){
                            mMainFrontButton.setBackgroundResource(
                                    R.drawable.voice_cam_shortcut_icon_pressed_icn);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mMainFrontButton.setBackgroundResource(0);
                        break;
                }
                return false;
            }
        });
    }

    private void initInfoButton() {
        mInfoButton = (ImageView) findViewById(R.id.info_button);
        mInfoButton.setOnClickListener(this);
        mInfoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mIsTouchable){
                            mInfoButton.setBackgroundResource(
                                    R.drawable.voice_cam_shortcut_icon_pressed_icn);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mInfoButton.setBackgroundResource(0);
                        break;
                }
                return false;
            }
        });
    }

    private void initSurveyButton() {
        mSurveyButton = (ImageView) findViewById(R.id.survey_button);
        mSurveyButton.setOnClickListener(this);
        mSurveyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mIsTouchable){
                            mSurveyButton.setBackgroundResource(
                                    R.drawable.voice_cam_shortcut_icon_pressed_icn);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mSurveyButton.setBackgroundResource(0);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EasyTrackerWrapper.getInstance().trackPageView(getString(R.string.ga_key_category_camera));
        mThermalAlertReceiver.bindThermalService();

        mReservedErrorDialog = null;
        keepScreenOn();
        resetScreenOffTimer();

        setViewsUnavailable();
        setClickable(false);
        getLatestVideo();
        startupCheckAndInitCamera();
        synchronized (this) {
            mIsThumbnailTapped = false;
            mIsMainFrontTapped = false;
        }

        mCaptureCount = 0;
    }

    /**
     * Closes any dialog left from an earlier pass, and creates the camera only when the call and
     * policy checks pass.
     */
    private void startupCheckAndInitCamera() {
        closeDialog();
        if (doStartupCheck()) {
            initCamera();
        }
    }

    /**
     * Returns true only when no call is active and no device policy disables the camera. Music is
     * muted only on the non-call path, and onPause unmutes it.
     */
    private boolean doStartupCheck() {
        boolean result = false;
        Logger.d("doStartupCheck()");
        // Check voice calling.
        if (isDuringVoiceCall()) {
            doDuringVoiceCall();
        } else {
            // Mute music sound.
            Utils.muteMusicSound(getApplicationContext());
            // Check system limitations.
            if (isCameraDisabledBySecurityPolicy(this)) {
                showErrorDialog(DialogIds.DIALOG_ID_SECURITY_POLICY);
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * If the device is already too hot, a toast is shown and the activity finishes after a delay.
     * The UI startup is skipped, so the buttons stay disabled.
     */
    private void startupCheckOfThermal() {
        if (mThermalAlertReceiver.isAlreadyHighTemperature()) {
            removeToast();
            mRotatableToast = RotatableToast.inflate(getLayoutInflater());
            mRotatableToast.makeText(this,
                    R.string.voice_photo_error_high_temp_already_high_txt,
                    Toast.LENGTH_LONG);
            mRotatableToast.setSensorOrientation(mOrientation);
            mRotatableToast.show();
            mToastOffHandler.postDelayed(mToastOffRunnable,
                    Constants.FINISH_ACTIVITY_AFTER_SHOW_TOAST_TIMER);
        } else {
            startupCheckAndInitUI();
        }
    }

    private void startupCheckAndInitUI() {
        // The flag is set before the runnable is posted, so a mSetLayoutRunnable that runs in
        // between already sees that startup has passed.
        synchronized (this) {
            mIsFinishStartupCheck = true;
        }
        clearWord();
        mStartupCheckAndInitUIHandler.post(mStartupCheckAndInitUIRunnable);
    }

    /**
     * First step of the dialog chain. Unaccepted terms lead to terms, then tips. If the selector
     * is not yet enabled, the editor-added dialog comes next. Otherwise the launch counter runs.
     * Each dialog's close callback continues the chain and finally reaches startupCheckOfMemory.
     */
    private void doStartupCheckOfTerms() {
        if (!SharedPreferenceAccessor.isTermsAccepted(getApplicationContext())) {
            showTerms(true);
        } else if (!Utils.isSelectorEnabled(getApplicationContext())) {
            setSelectorActivity();
        } else {
            doStartupCheckLaunchTimes();
        }
    }

    /**
     * Counts launches until the survey is offered. Once GO_TO_SURVEY_LATER is stored, counting
     * stops and the survey button stays visible. Example: a stored count one below
     * GO_TO_SURVEY_THRESHOLD reaches it after the increment, so the survey dialog is shown and the
     * memory check waits for onCloseSurveyDialog.
     */
    private void doStartupCheckLaunchTimes() {
        int launchTimes = SharedPreferenceAccessor.getLaunchTimes(getApplicationContext());
        if (launchTimes == Constants.GO_TO_SURVEY_LATER) {
            startupCheckOfMemory();
            findViewById(R.id.survey_button_area).setVisibility(View.VISIBLE);
        } else {
            if (++launchTimes >= Constants.GO_TO_SURVEY_THRESHOLD) {
                showSurveyDialog(true);
                SharedPreferenceAccessor.setLaunchTimes(getApplicationContext(),
                        Constants.GO_TO_SURVEY_LATER);
                findViewById(R.id.survey_button_area).setVisibility(View.VISIBLE);
            } else {
                Logger.d("launch times: " + launchTimes);
                SharedPreferenceAccessor.setLaunchTimes(getApplicationContext(),
                        launchTimes);
                startupCheckOfMemory();
            }
        }
    }

    /**
     * Last startup step. When storage is full an error dialog is shown and the buttons stay
     * disabled; otherwise the recognizer is created, the analysis animation starts and the
     * controls are enabled.
     */
    private void startupCheckOfMemory() {
        if(isMemoryFull()) {
            showErrorDialog(DialogIds.DIALOG_ID_MEMORY_FULL);
        } else {
            initSpeechManager();

            AnimationDrawable anim =
                    (AnimationDrawable)mMicStatusAnalysisIcon.getBackground();
            if (anim != null) {
                anim.start();
            }

            setClickable(true);
        }
    }

    /**
     * Any state other than idle, ringing or off-hook, counts as a call in progress.
     */
    private boolean isDuringVoiceCall() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Shows error 1001 and finishes after 180000 ms (3 minutes) unless paused first. The listener
     * drops that exit and reruns the startup check once the call goes idle.
     */
    private void doDuringVoiceCall() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        showErrorDialog(DialogIds.DIALOG_ID_DURING_VOICE_CALL);
        // Removing the pending runnable before posting keeps a single exit timer when this runs
        // again.
        mVoiceCallCheckHandler.removeCallbacks(mVoiceCallCheckRunnable);
        mVoiceCallCheckHandler.postDelayed(mVoiceCallCheckRunnable,
                Constants.EXIT_APP_DURING_VOICE_CALL_TIMER);
        mPhoneStateListener = new ExtendedPhoneStateListener();
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Starts with the back camera, and clears the shutter lock in case a previous instance left it
     * set. CameraManager reports the outcome through onSetup.
     */
    private void initCamera() {
        sBusy = false;
        mCameraManager = new CameraManager();
        mCameraManager.setup(this, mSurfaceView, this, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * After a resume, the first successful setup goes on to the thermal and UI checks. Once
     * startup has passed, a successful setup comes from a front/back switch, so it just frees the
     * toggle guard and re-enables the buttons.
     */
    private synchronized void setupCameraSuccess() {
        if (!mIsFinishStartupCheck) {
            startupCheckOfThermal();
        } else {
            mIsMainFrontTapped = false;
            setClickable(true);
        }
    }

    /**
     * Shows the views only when doSetLayout has already run; otherwise mSetLayoutRunnable shows
     * them when it finishes.
     */
    private synchronized void prepareLayout() {
        if (mIsLayoutSet) {
            updateViews();
        }
    }

    private boolean isMemoryFull() {
        long freesize = Utils.getAvailableStorageSize();
        Logger.d("available storage size is " + freesize);
        // Anything under 60 MiB free counts as full.
        return freesize < Constants.ENOUGH_MEMORY_THRESHOLD;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d("onWindowFocusChanged");
        if (hasFocus) {
            mIsWindowFocused = true;
            hideNavigationBar();
            setLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posting runs doSetLayout after the focus callback returns, when the views can be positioned.
     */
    private void setLayout() {
        synchronized (this) {
            if (mIsLayoutSet) {
                return;
            }
        }
        mSetLayoutHandler.post(mSetLayoutRunnable);
    }

    /**
     * Places the thumbnail area, the mode button and the right icon column at the positions Utils
     * computes, and stretches the mode-selector container to the display size.
     */
    private void doSetLayout() {
        int rightTopIconPosY = Utils.getRightTopIconPosY(getApplicationContext());
        int rightBottomIconPosY = Utils.getRightBottomIconPosY(getApplicationContext());

        mThumbnailArea.setY(rightTopIconPosY);
        mModeSelectButton.setY(rightBottomIconPosY);

        RelativeLayout rightIconArea = (RelativeLayout) findViewById(R.id.camera_right_icon_area);
        rightIconArea.setX(Utils.getRightIconAreaPosX(getApplicationContext()));

        FrameLayout modeSelectorContainer = (FrameLayout) findViewById(R.id.modeselector_container);
        Point display = Utils.getDisplaySize(getApplicationContext(), false);
        ViewGroup.LayoutParams params = modeSelectorContainer.getLayoutParams();
        params.width = display.x;
        params.height = display.y;
        modeSelectorContainer.setLayoutParams(params);
    }

    /**
     * RecognizeStatusLayout supplies the portrait and landscape positions together, so it is built
     * only while some coordinate is still missing.
     */
    private void setupRecognizeStatusIcon() {
        if (mRecognizeStatusLandX == INVALID_VALUE || mRecognizeStatusLandY == INVALID_VALUE
                || mRecognizeStatusPortX == INVALID_VALUE || mRecognizeStatusPortY == INVALID_VALUE
                ){
            RecognizeStatusLayout statusLayout = new RecognizeStatusLayout(getApplicationContext());
            mRecognizeStatusLandX = statusLayout.getLandX();
            mRecognizeStatusLandY = statusLayout.getLandY();
            mRecognizeStatusPortX = statusLayout.getPortX();
            mRecognizeStatusPortY = statusLayout.getPortY();
        }
    }

    /**
     * Clears the balloon views and mBalloonList together so their indices stay aligned.
     */
    private void clearWord() {
        if(mWordList != null) {
            mWordList.clear();
        }
        mWordLayout.removeAllViews();
        mBalloonList.clear();
    }

    private void removeToast() {
        if (mRotatableToast != null) {
            mRotatableToast.hideImmediately();
            mRotatableToast = null;
        }
    }

    private void hideNavigationBar() {
        View activityView = findViewById(R.id.camera_activity);
        // Low profile dims the system bars, and the two layout flags let the content extend under
        // the navigation and status bars.
        activityView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void showNavigationBar() {
        View activityView = findViewById(R.id.camera_activity);
        activityView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("onPause");
        closeDialog();
        clearKeepScreenOn();
        synchronized (this) {
            mIsFinishStartupCheck = false;
        }

        if (mSpeechRecognitionManager != null) {
            mSpeechRecognitionManager.destroySpeechRecognizer();
        }

        mThermalAlertReceiver.unbindThermalService();

        if (mCameraManager != null) {
            mCameraManager.release(mSurfaceView);
            mCameraManager = null;
        }

        mVoiceCallCheckHandler.removeCallbacks(mVoiceCallCheckRunnable);
        mScreenOffHandler.removeCallbacks(mScreenOffRunnable);
        mRestartCameraHandler.removeCallbacks(mRestartCameraRunnable);
        mThermalTimeoutHandler.removeCallbacks(mThermalTimeoutRunnable);
        mStartupCheckAndInitUIHandler.removeCallbacks(mStartupCheckAndInitUIRunnable);
        mSetLayoutHandler.removeCallbacks(mSetLayoutRunnable);
        mErrorDialogHandler.removeCallbacks(mErrorDialogRunnable);

        // Stops call-state updates, if a listener was registered during a call.
        if (mPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = null;
        removeToast();
        Utils.unmuteMusicSound(getApplicationContext());
    }

    @Override
    protected void onStop() {
        mOrientationEventListener.disable();
        mOrientationEventListener = null;
        unregisterReceiver(mThermalAlertReceiver);
        EasyTrackerWrapper tracker = EasyTrackerWrapper.getInstance();
        tracker.stopActivitySession(this);
        super.onStop();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsWindowFocused = false;
    }

    @Override
    public void onClick(View v) {
        resetScreenOffTimer();
        if (v == findViewById(R.id.thumbnail_frame)) {
            Logger.d("Thumbnail click!");
            goAlbum();
        } else if (v == findViewById(R.id.capture)) {
            takePicture();
        } else if (v == findViewById(R.id.tips_button)) {
            showTips(false);
        } else if (v == findViewById(R.id.main_front_button)) {
            toggleFrontMainCamera();
        } else if (v == findViewById(R.id.info_button)) {
            showTerms(false);
        } else if (v == findViewById(R.id.recognition_status)) {
            // Tapping the microphone icon restarts recognition and records a push-to-talk event.
            mSpeechRecognitionManager.resetSpeechRecognition();
            EasyTrackerWrapper.getInstance().trackEvent(
                    getString(R.string.ga_key_category_camera),
                    getString(R.string.ga_key_event_push_to_talk),
                    "",
                    0);
        } else if (v == findViewById(R.id.survey_button)) {
            showSurveyDialog(false);
        }
    }


    private boolean isModeSelectorOpened() {
        return false;
    }

    @Override
    public void onBackPressed(){
        if (isModeSelectorOpened()) {
            backFromModeSelect();
        } else {
            super.onBackPressed();
        }
    }

    private void initSpeechManager() {
        mSpeechRecognitionManager = new SpeechRecognitionManager();
        mSpeechRecognitionManager.init(this, this);
    }

    /**
     * Keeps at most BALLOON_NUMBER_MAX_ON_CAMERA balloons. Example: at the cap, the oldest is
     * removed, the remaining ones are shifted for the current orientation, and the new one is
     * appended, so the count returns to the cap.
     */
    private void addWord(String word) {
        if (mBalloonList.size() >= Constants.BALLOON_NUMBER_MAX_ON_CAMERA) {
            removeOldestBalloon();
        }
        updateRemainingBalloon();
        addNewBalloon(word);
    }

    private void removeOldestBalloon() {
        mWordLayout.removeViewAt(0);
        mBalloonList.remove(0);
    }

    private void updateRemainingBalloon() {
        for (VoiceBalloon balloon : mBalloonList) {
            balloon.updatePosision(mOrientation);
        }
    }

    private void addNewBalloon(String word) {
        // Using the child count as the index appends the view at the end, matching the list order.
        int position = mWordLayout.getChildCount();
        VoiceBalloon newBalloon = new VoiceBalloon(this, word, mOrientation);
        mBalloonList.add(newBalloon);
        mWordLayout.addView(newBalloon.getBalloon(), position, newBalloon.getLayout());
    }
    private void updateBalloon() {
        for (VoiceBalloon balloon : mBalloonList) {
            balloon.changeOrientation(mOrientation);
        }
    }

    /**
     * Hard recognizer failures destroy the recognizer and show the recognition error dialog; its
     * positive button finishes and cancelling it resets recognition. No-match and speech timeout
     * just restart listening.
     */
    private void handleSpeechError(int error) {
        Logger.d("handleSpeechError() error: " + error);
        switch(error) {
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_CLIENT:
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                mSpeechRecognitionManager.destroySpeechRecognizer();
                if (!isModeSelectorOpened()) {
                    showErrorDialog(DialogIds.DIALOG_ID_RECOGNITION_ERROR);
                }
                break;

            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                if (!isModeSelectorOpened()) {
                    mSpeechRecognitionManager.resetSpeechRecognition();
                }
                break;

            default:
                Logger.w("Unhandled SpeechRecognition Error: " + error);
                break;
        }
    }


    /**
     * The thumbnail area is handled by setThumbnail. The microphone icons reappear only through
     * the recognition status callback.
     */
    private void updateViews() {
        if (!isModeSelectorOpened()) {
            mSurfaceView.setVisibility(View.VISIBLE);
            mCaptureArea.setVisibility(View.VISIBLE);
            mModeSelectButton.setVisibility(View.VISIBLE);
            mModeSelectButton.clearColorFilter();
            mWordLayout.setVisibility(View.VISIBLE);
            mTipsButton.setVisibility(View.VISIBLE);
            mMainFrontButton.setVisibility(View.VISIBLE);
            mInfoButton.setVisibility(View.VISIBLE);
            mSurveyButton.setVisibility(View.VISIBLE);
            setThumbnail();
        }
    }

    private void setViewsUnavailable() {
        /* when camera is not available */
        mSurfaceView.setVisibility(View.INVISIBLE);
        mCaptureArea.setVisibility(View.INVISIBLE);
        mModeSelectButton.setVisibility(View.INVISIBLE);
        mWordLayout.setVisibility(View.INVISIBLE);
        mTipsButton.setVisibility(View.INVISIBLE);
        mMainFrontButton.setVisibility(View.INVISIBLE);
        mInfoButton.setVisibility(View.INVISIBLE);
        mSurveyButton.setVisibility(View.INVISIBLE);
        mThumbnailArea.setVisibility(View.INVISIBLE);
        mMicStatusIcon.setVisibility(View.INVISIBLE);
        mMicStatusAnalysisIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Requeries the newest image each time. If both dates are 0, the thumbnail is hidden.
     * Otherwise the newer item is shown, and a tie goes to the video because the test is strict.
     * Example: image date 500 and video date 0 shows the image. A null thumbnail shows the
     * corrupted-file icon.
     */
    private void setThumbnail() {
        getLatestImage();
        if (mLatestImageData.getTakenDate() == 0
                && mLatestVideoData.getTakenDate() == 0) {
            mThumbnailArea.setVisibility(View.INVISIBLE);
        } else {
            mThumbnailArea.setVisibility(View.VISIBLE);
            ImageView playIcon = (ImageView) findViewById(R.id.thumbnail_play_icon);
            Bitmap bitmap;
            if (mLatestVideoData.getTakenDate() < mLatestImageData.getTakenDate()) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        getContentResolver(),
                        mLatestImageData.getId(),
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
                playIcon.setVisibility(View.INVISIBLE);

                // The image thumbnail is turned by the degrees Utils.getOrientation returns for
                // its file, so it matches how the photo is displayed.
                int degree =
                        Utils.getOrientation(CameraActivity.this, mLatestImageData.getPath());
                if (degree != 0 && bitmap != null) {
                    bitmap = Utils.rotateBitmap(bitmap, degree);
                }
            } else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        getContentResolver(),
                        mLatestVideoData.getId(),
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        null);
                playIcon.setVisibility(View.VISIBLE);
            }
            Logger.v("setThumbnail(), display thumbnail");
            ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnail_image);
            if (bitmap != null) {
                int thumbnailSize =
                        getResources().getDimensionPixelSize(R.dimen.camera_thumbnail_icon);
                bitmap = Utils.getRescaledBitmap(this, thumbnailSize, bitmap);
                thumbnailView.setImageBitmap(bitmap);
            } else {
                thumbnailView.setImageResource(R.drawable.voice_cam_thumbnail_file_corrupted_icn);
            }
        }
    }

    /**
     * Sorts newest first by DATE_TAKEN and keeps only paths containing /DCIM/, so moveToFirst
     * picks the newest camera image. When no row matches, the placeholder with id 0, an empty path
     * and date 0 remains.
     */
    private void getLatestImage() {
        Logger.v("getLatestImage");
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN
        };
        String order = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        String selection = MediaStore.Images.Media.DATA + " LIKE '%/DCIM/%'";

        Cursor cursor = null;
        // The placeholder is assigned before the query so an empty result leaves a defined value.
        mLatestImageData = new ImageData(0, "", 0);
        try {
            cursor = getContentResolver().query(imageUri, projection, selection, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                mLatestImageData =
                        new ImageData(
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
                Logger.v("getLatestImage, mImageId = " + mLatestImageData.getId());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same query as getLatestImage, but for videos; only onResume calls it.
     */
    private void getLatestVideo() {
        Logger.v("getLatestVideo");
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] videoProjection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN
        };
        String order = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        String selection = MediaStore.Video.Media.DATA + " LIKE '%/DCIM/%'";

        Cursor cursor = null;
        mLatestVideoData = new ImageData(0, "", 0);
        try {
            cursor = getContentResolver().query(videoUri, videoProjection, selection, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                mLatestVideoData =
                        new ImageData(
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private synchronized void goAlbum() {
        // Allows one tap per resume, or another when no app opened it; onResume resets the flag.
        if (!mIsThumbnailTapped) {
            mIsThumbnailTapped = true;
            mThumbnailButton.setClickable(false);

            Uri uri;
            String mimeType;
            // Uses the same strict comparison as setThumbnail, so the item opened is the one
            // shown. The content URI is the table URI plus the row id, and the MIME type is looked
            // up from the file extension.
            if (mLatestVideoData.getTakenDate() < mLatestImageData.getTakenDate()) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        .buildUpon().appendPath(String.valueOf(mLatestImageData.getId())).build();
                mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(mLatestImageData.getPath()));
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        .buildUpon().appendPath(String.valueOf(mLatestVideoData.getId())).build();
                mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(mLatestVideoData.getPath()));
            }
            Intent intent = new Intent(Constants.INTENT_ACTION_REVIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(uri, mimeType);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app reviews it: the thumbnail stays tappable.
                mIsThumbnailTapped = false;
                mThumbnailButton.setClickable(true);
            }
        }
    }

    /**
     * Opens SelectorActivity and records how many photos were saved before leaving.
     */
    private void goSelector() {
        EasyTrackerWrapper.getInstance().trackEvent(
                getString(R.string.ga_key_category_camera),
                getString(R.string.ga_key_event_go_selector),
                String.valueOf(mCaptureCount),
                0);
        Intent intent = new Intent(getApplicationContext(), SelectorActivity.class);
        startActivity(intent);
    }

    /**
     * Guarded until setupCameraSuccess or onResume clears the flag. The current id is read before
     * release, and setup then opens the opposite facing. The result arrives through onSetup.
     */
    private synchronized void toggleFrontMainCamera() {
        if (!mIsMainFrontTapped) {
            mIsMainFrontTapped = true;
            setClickable(false);
            if (mCameraManager != null) {
                int id = mCameraManager.getCameraId();

                mCameraManager.release(mSurfaceView);
                if (id == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraManager.setup(this, mSurfaceView, this, Camera.CameraInfo.CAMERA_FACING_FRONT);
                } else {
                    mCameraManager.setup(this, mSurfaceView, this, Camera.CameraInfo.CAMERA_FACING_BACK);
                }
            } else {
                doDeviceNotAvailable();
            }
        }
    }

    /**
     * Scales the preview uniformly to fit inside the display. Example: a 1920x1080 display with a
     * 640x480 preview gives scaleW 3.0 and scaleH 2.25; the smaller one wins, giving 1440x1080.
     * Returns false when there is no camera or no preview size.
     */
    private boolean setSurfaceView() {
        boolean result = false;
        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        if (mCameraManager != null) {
            Camera.Size size = mCameraManager.getPreviewSize();
            if (size != null) {
                Point display = Utils.getDisplaySize(getApplicationContext(), true);
                float scaleW = (float) display.x / (float) size.width;
                float scaleH = (float) display.y / (float) size.height;
                float scale = Math.min(scaleW, scaleH);
                params.height = (int) (size.height * scale);
                params.width = (int) (size.width * scale);
                mSurfaceView.setLayoutParams(params);
                result = true;
            }
        }
        return result;
    }

    private void backFromModeSelect() {
        updateViews();
        setClickable(true);
        mSpeechRecognitionManager.startSpeechRecognition();
        hideNavigationBar();
    }

    /**
     * Portrait (DEGREE_90) rotates the icons to 270 and swaps in the portrait capture drawables;
     * every other value resets them to 0. The toast, balloons and tracked dialog follow the same
     * orientation.
     */
    private void setViewsOrientation() {
        if(mOrientation == Constants.DEGREE_90){
            mModeSelectButton.setRotation(Constants.DEGREE_270);
            mThumbnailArea.setRotation(Constants.DEGREE_270);
            mTipsButton.setRotation(Constants.DEGREE_270);
            mMainFrontButton.setRotation(Constants.DEGREE_270);
            mInfoButton.setRotation(Constants.DEGREE_270);
            mSurveyButton.setRotation(Constants.DEGREE_270);
            mCaptureButton.setImageResource(R.drawable.voice_cam_capture_button_photo_port_selector);
            mCaptureButtonBackground.setImageResource(
                    R.drawable.voice_cam_capture_button_photo_bg_port_icn);
        }else{
            mModeSelectButton.setRotation(Constants.DEGREE_0);
            mThumbnailArea.setRotation(Constants.DEGREE_0);
            mTipsButton.setRotation(Constants.DEGREE_0);
            mMainFrontButton.setRotation(Constants.DEGREE_0);
            mInfoButton.setRotation(Constants.DEGREE_0);
            mSurveyButton.setRotation(Constants.DEGREE_0);
            mCaptureButton.setImageResource(
                    R.drawable.voice_cam_capture_button_photo_selector);
            mCaptureButtonBackground.setImageResource(
                    R.drawable.voice_cam_capture_button_photo_bg_icn);
        }

        // The microphone icons are placed only once recognition exists, because they appear only
        // through its callbacks.
        if(mSpeechRecognitionManager != null) {
            setMicStatusOrientation();
        }

        if (mRotatableToast != null) {
            mRotatableToast.setSensorOrientation(mOrientation);
        }
        updateBalloon();
        updateDialog();
    }

    private boolean isCameraDisabledBySecurityPolicy(Context context){
        // A null admin asks whether any active device admin disables the camera.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.getCameraDisabled(null);
    }

    @Override
    public void onPictureTaken(byte[] data, boolean needRotate) {
        Logger.d("onPictureTaken() IN ");
        if (data == null) {
            doSaveFileFail();
        } else {
            File pictureFile = Utils.getOutputMediaFile();
            if (pictureFile == null) {
                doSaveFileFail();
            } else {
                EasyTrackerWrapper.getInstance().trackEvent(
                        getString(R.string.ga_key_category_camera),
                        getString(R.string.ga_key_event_word_count_on_taken_picture),
                        String.valueOf(mWordList.size()),
                        0);
                new SavePhotoAsyncTask(pictureFile, data, needRotate).execute();
            }
        }
    }

    /**
     * Storage is checked after every save. When it is full, the preview is not restarted, so the
     * shutter lock stays set and the buttons stay disabled.
     */
    private void onSaved(String path) {
        mCaptureCount++;
        if (isMemoryFull()) {
            showErrorDialog(DialogIds.DIALOG_ID_MEMORY_FULL);
            mSpeechRecognitionManager.destroySpeechRecognizer();
        } else {
            mRestartCameraHandler.post(mRestartCameraRunnable);
        }
    }

    /**
     * Shows the save-failed toast and restarts the preview so the user can try again.
     */
    private void doSaveFileFail() {
        removeToast();
        mRotatableToast = RotatableToast.inflate(getLayoutInflater());
        mRotatableToast.makeText(this,
                R.string.voice_photo_store_fail_txt,
                Toast.LENGTH_LONG);
        mRotatableToast.setSensorOrientation(mOrientation);
        mRotatableToast.show();

        mRestartCameraHandler.post(mRestartCameraRunnable);
    }

    /**
     * Stops recognition and the preview, then shows the device-not-available error; cancelling it
     * finishes the activity.
     */
    private void doDeviceNotAvailable() {
        if (mSpeechRecognitionManager != null) {
            mSpeechRecognitionManager.destroySpeechRecognizer();
        }
        stopViewfinder();
        showErrorDialog(DialogIds.DIALOG_ID_DEVICE_NOT_AVAILABLE);
    }

    @Override
    public void onSurfaceChanged(boolean hasError) {
        if (hasError) {
            doDeviceNotAvailable();
        }
    }

    /**
     * Sets the enabled state of every control except the microphone icon, and records it in
     * mIsTouchable for the touch listeners and the camera key.
     */
    private void setClickable(boolean clickable) {
        mCaptureButton.setClickable(clickable);
        mModeSelectButton.setClickable(clickable);
        mThumbnailButton.setClickable(clickable);
        mTipsButton.setClickable(clickable);
        mMainFrontButton.setClickable(clickable);
        mInfoButton.setClickable(clickable);
        mSurveyButton.setClickable(clickable);
        mIsTouchable = clickable;
    }

    private void resetScreenOffTimer() {
        mScreenOffHandler.removeCallbacks(mScreenOffRunnable);
        mScreenOffHandler.postDelayed(mScreenOffRunnable, Constants.SCREEN_OFF_TIMER);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopViewfinder() {
        setViewsUnavailable();

        if (mCameraManager != null) {
            mCameraManager.release(mSurfaceView);
            mCameraManager = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        resetScreenOffTimer();
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        resetScreenOffTimer();
        boolean handled;

        // The hardware camera key captures only while the buttons are enabled; other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA && mIsTouchable) {
            takePicture();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The shutter lock and disabled buttons stay in place until mRestartCameraRunnable, or a
     * failure path that posts it, runs after the save.
     */
    private synchronized void takePicture() {
        if (mCameraManager != null && !sBusy) {
            Logger.d("Sutter OK");
            sBusy = true;
            setClickable(false);

            mCameraManager.takePicture(mOrientation);
        } else {
            Logger.d("Sutter NG");
        }
    }

    /**
     * Writes the JPEG data off the main thread, then adds a database entry that needs the camera
     * size. The result returns to the main thread to restart the preview or report failure.
     */
    private class SavePhotoAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private File mPictureFile;
        private byte[] mData;
        private boolean mNeedRotate;

        SavePhotoAsyncTask(File fileName, byte[] data, boolean rotate) {
            mPictureFile = fileName;
            mData = data;
            mNeedRotate = rotate;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (Utils.saveFile(mPictureFile, mData, mNeedRotate)) {
                // onPause may null the field at any time, so a local copy is read once; the null
                // check and the use then see the same object.
                CameraManager cameraManager = mCameraManager;
                if (cameraManager != null) {
                    Camera.Size size = cameraManager.getCameraSize();
                    if (size != null) {
                        Utils.addDatabase(getApplicationContext(), mPictureFile, mOrientation, size);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d("TASK onPostExecute" + result);
            if(result) {
                onSaved(mPictureFile.getPath());
            } else {
                doSaveFileFail();
            }
        }
    }

    private class ExtendedOrientationEventListener extends OrientationEventListener {
        public ExtendedOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int tmpOri = mOrientation;
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
                if (60 < orientation && orientation < 300) {
                    if (60 < orientation && orientation < 120) {
                        mOrientation = Constants.DEGREE_180;
                    } else if (150 < orientation && orientation < 210) {
                        mOrientation = Constants.DEGREE_270;
                    } else if (240 < orientation && orientation < 300) {
                        mOrientation = Constants.DEGREE_0;
                    }

                    if (tmpOri == Constants.DEGREE_90) {
                        setViewsOrientation();
                    }
                } else if (330 <= orientation || orientation < 30) {
                    if (tmpOri != Constants.DEGREE_90) {
                        mOrientation = Constants.DEGREE_90;
                        setViewsOrientation();
                    }
                }
            }
        }
    }

    private class ModeSelectorButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goSelector();
        }
    }

    /**
     * Passes the event to the button's own onTouchEvent so pressed state and the click still work,
     * tints the button while pressed, and returns true to consume the event.
     */
    private class ModeSelectorButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetScreenOffTimer();
            mModeSelectButton.onTouchEvent(event);
            if (mModeSelectButton.isPressed()) {
                mModeSelectButton.setColorFilter(getResources().getColor(R.color.camera_pressed_filter_color));
            } else {
                mModeSelectButton.clearColorFilter();
            }
            return true;
        }
    }

    @Override
    public void onError(int error) {
        handleSpeechError(error);
    }

    @Override
    public void onResults(String word) {
        EasyTrackerWrapper.getInstance().trackEvent(
                getString(R.string.ga_key_category_camera),
                getString(R.string.ga_key_event_string_length_on_analysis_result),
                String.valueOf(word.length()),
                0);

        addWord(word);
        mWordList.add(word);
        DatabaseUtils.setWords(getApplicationContext(), word, System.currentTimeMillis());
        if (!isModeSelectorOpened()) {
            mSpeechRecognitionManager.startSpeechRecognition();
        }
    }

    @Override
    public void onChangeRecognitionIcon(SpeechRecognitionManager.RecognitionStatus status, int resId) {
        if (!isModeSelectorOpened()) {
            setRecognitionStatusIcon(status, resId);
        }
    }

    /**
     * While analysis is running, the animated icon replaces the microphone; otherwise the
     * microphone shows the given drawable. The position is refreshed on each change.
     */
    private void setRecognitionStatusIcon(SpeechRecognitionManager.RecognitionStatus status, int resId) {
        setMicStatusOrientation();

        if (status == SpeechRecognitionManager.RecognitionStatus.UNDER_ANALYSIS) {
            mMicStatusIcon.setVisibility(View.INVISIBLE);
            mMicStatusAnalysisIcon.setVisibility(View.VISIBLE);
        } else {
            mMicStatusIcon.setVisibility(View.VISIBLE);
            mMicStatusAnalysisIcon.setVisibility(View.INVISIBLE);
            mMicStatusIcon.setImageResource(resId);
        }
    }

    /**
     * Portrait uses the portrait coordinates with a 270 rotation; every other orientation uses the
     * landscape ones with no rotation.
     */
    private void setMicStatusOrientation() {
        setupRecognizeStatusIcon();
        if (mOrientation == Constants.DEGREE_90) {
            mMicStatusIcon.setRotation(Constants.DEGREE_270);
            mMicStatusIcon.setX(mRecognizeStatusPortX);
            mMicStatusIcon.setY(mRecognizeStatusPortY);
            mMicStatusAnalysisIcon.setRotation(Constants.DEGREE_270);
            mMicStatusAnalysisIcon.setX(mRecognizeStatusPortX);
            mMicStatusAnalysisIcon.setY(mRecognizeStatusPortY);
        } else {
            mMicStatusIcon.setRotation(Constants.DEGREE_0);
            mMicStatusIcon.setX(mRecognizeStatusLandX);
            mMicStatusIcon.setY(mRecognizeStatusLandY);
            mMicStatusAnalysisIcon.setRotation(Constants.DEGREE_0);
            mMicStatusAnalysisIcon.setX(mRecognizeStatusLandX);
            mMicStatusAnalysisIcon.setY(mRecognizeStatusLandY);
        }
    }

    private class MicStatusIconTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetScreenOffTimer();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mIsTouchable) {
                        mMicStatusIcon.setColorFilter(getResources().getColor(
                                R.color.camera_pressed_filter_color));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mMicStatusIcon.clearColorFilter();
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Synchronized with doCreateDialog so dismissing and replacing the tracked dialog do not
     * interleave.
     */
    private synchronized void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Portrait means DEGREE_90; everything else lays out as landscape.
     */
    private void updateDialog() {
        if (mDialog != null) {
            if (mOrientation == Constants.DEGREE_90) {
                mDialog.updateLayout(Configuration.ORIENTATION_PORTRAIT);
            } else {
                mDialog.updateLayout(Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * When the window is unfocused, nothing is shown. When opened from the info button,
     * recognition stops, and onPositiveButtonClicked or onCancel starts it again. mDialog is not
     * set here; doCreateDialog sets it when onCreateTermsDialogFragment is called.
     */
    private void showTerms(boolean firstLaunch) {
        if (!mIsWindowFocused) {
            Logger.w("showTerms: window is unfocused");
            return;
        }

        int dialogId;
        if (firstLaunch) {
            dialogId = DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH;
        } else {
            dialogId = DialogIds.DIALOG_ID_TERMS_FOR_FROM_SETTING;
            mSpeechRecognitionManager.stopSpeechRecognition();
        }
        closeDialog();

        RotatableTermsDialogFragment dialog =
                new RotatableTermsDialogFragment.Builder()
                        .setDialogId(dialogId)
                        .setOrientation(mOrientation)
                        .create();
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    /**
     * The dialog is reserved and posted rather than shown at once, so it can wait for window
     * focus. A newer call replaces a reserved dialog that has not yet been shown.
     */
    private void showErrorDialog(int dialogId) {
        closeDialog();

        mReservedErrorDialog =
                new RotatableErrorDialogFragment.Builder()
                        .setDialogId(dialogId)
                        .setOrientation(mOrientation)
                        .create();
        mErrorDialogHandler.post(mErrorDialogRunnable);
    }

    /**
     * Shows the high-temperature error, stops recognition, and schedules the preview stop after
     * CAMERA_STOP_HIGH_TEMPERATURE_TIMER. Confirming or cancelling the dialog finishes the
     * activity.
     */
    void showThermalErrorDialog() {
        showErrorDialog(DialogIds.DIALOG_ID_TEMPERATURE_REACHED_HIGH);

        if (mSpeechRecognitionManager != null) {
            mSpeechRecognitionManager.destroySpeechRecognizer();
        }

        mThermalTimeoutHandler.postDelayed(mThermalTimeoutRunnable,
                Constants.CAMERA_STOP_HIGH_TEMPERATURE_TIMER);
    }

    /**
     * Same pattern as showTerms. First-launch tips come after terms are accepted, and their close
     * callback continues startup.
     */
    private void showTips(boolean firstLaunch) {
        if (!mIsWindowFocused) {
            Logger.w("showTips: window is unfocused");
            return;
        }

        int dialogId;
        if (firstLaunch) {
            dialogId = DialogIds.DIALOG_ID_HELP_GUIDE_FOR_FIRST_LAUNCH;
        } else {
            dialogId = DialogIds.DIALOG_ID_HELP_GUIDE_FOR_FROM_SETTING;
            mSpeechRecognitionManager.stopSpeechRecognition();
        }
        closeDialog();

        RotatableTipsDialogFragment dialog =
                new RotatableTipsDialogFragment.Builder()
                        .setDialogId(dialogId)
                        .setOrientation(mOrientation)
                        .create();
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    /**
     * Tells the user the selector was enabled. Closing it continues startup at the memory check.
     */
    private void showEditorAddedDialog() {
        if (!mIsWindowFocused) {
            Logger.w("showEditorAddedDialog: window is unfocused");
            return;
        }

        int dialogId = DialogIds.DIALOG_ID_EDITOR_ADDED;
        closeDialog();

        RotatableEditorAddedDialogFragment dialog =
                new RotatableEditorAddedDialogFragment.Builder()
                        .setDialogId(dialogId)
                        .setOrientation(mOrientation)
                        .create();
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    @Override
    public void onCreateErrorDialogFragment(RotatableErrorDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    /**
     * Dismisses any previously tracked dialog so only one is tracked, then applies the current
     * orientation to the new one.
     */
    private synchronized void doCreateDialog(RotatableDialogFragmentBase dialog) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = dialog;
        updateDialog();
    }

    @Override
    public void onPositiveButtonClicked(RotatableErrorDialogFragment dialog) {
        resetScreenOffTimer();
        switch (dialog.getDialogId()) {
            case DialogIds.DIALOG_ID_MEMORY_FULL:
                setClickable(false);
                break;
            case DialogIds.DIALOG_ID_TEMPERATURE_REACHED_HIGH:
            case DialogIds.DIALOG_ID_RECOGNITION_ERROR:
            case DialogIds.DIALOG_ID_RECOGNITION_AVAILABLE_ERROR:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(RotatableErrorDialogFragment dialog) {
        resetScreenOffTimer();
        switch (dialog.getDialogId()) {
            case DialogIds.DIALOG_ID_DURING_VOICE_CALL:
            case DialogIds.DIALOG_ID_TEMPERATURE_REACHED_HIGH:
            case DialogIds.DIALOG_ID_DEVICE_NOT_AVAILABLE:
            case DialogIds.DIALOG_ID_SECURITY_POLICY:
            case DialogIds.DIALOG_ID_RECOGNITION_AVAILABLE_ERROR:
                finish();
                break;
            case DialogIds.DIALOG_ID_MEMORY_FULL:
                setClickable(false);
                break;
            case DialogIds.DIALOG_ID_RECOGNITION_ERROR:
                mSpeechRecognitionManager.resetSpeechRecognition();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateTermsDialogFragment(RotatableTermsDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    @Override
    public void onPositiveButtonClicked(RotatableTermsDialogFragment dialog) {
        resetScreenOffTimer();
        if (dialog.getDialogId() == DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH) {
            SharedPreferenceAccessor.setTermsAccepted(getApplicationContext(), true);
            showTips(true);
        } else {
            mSpeechRecognitionManager.startSpeechRecognition();
        }
    }

    @Override
    public void onNegativeButtonClicked(RotatableTermsDialogFragment dialog) {
        finish();
    }

    @Override
    public void onCheckBoxChanged(RotatableTermsDialogFragment dialog) {
        resetScreenOffTimer();
    }

    @Override
    public void onCancel(RotatableTermsDialogFragment dialog) {
        switch (dialog.getDialogId()) {
            case DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH:
                finish();
                break;
            case DialogIds.DIALOG_ID_TERMS_FOR_FROM_SETTING:
                resetScreenOffTimer();
                closeDialog();
                mSpeechRecognitionManager.startSpeechRecognition();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateTipsDialogFragment(RotatableTipsDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    @Override
    public void onCloseTipsDialog(RotatableTipsDialogFragment dialog) {
        resetScreenOffTimer();
        closeDialog();
        if ((dialog.getDialogId() == DialogIds.DIALOG_ID_HELP_GUIDE_FOR_FIRST_LAUNCH)
                && !Utils.isSelectorEnabled(getApplicationContext())) {
            setSelectorActivity();
        } else if (mSpeechRecognitionManager == null) {
            startupCheckOfMemory();
        } else {
            mSpeechRecognitionManager.startSpeechRecognition();
        }
    }

    /**
     * Enables the selector before showing the dialog that announces it.
     */
    private void setSelectorActivity() {
        Utils.setSelectorEnabled(getApplicationContext());
        showEditorAddedDialog();
    }

    @Override
    public void onCreateEditorAddedDialogFragment(RotatableEditorAddedDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    @Override
    public void onCloseEditorAddedDialog(RotatableEditorAddedDialogFragment dialog) {
        resetScreenOffTimer();
        closeDialog();
        startupCheckOfMemory();
    }

    /**
     * On idle, the 3-minute exit is dropped, startup is rerun and the listener unregisters itself.
     * Other states are ignored.
     */
    private class ExtendedPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mVoiceCallCheckHandler.removeCallbacks(mVoiceCallCheckRunnable);
                    startupCheckAndInitCamera();
                    TelephonyManager tm =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSetup(boolean success) {
        if (success) {
            if(setSurfaceView()){
                setupCameraSuccess();
            } else {
                Logger.w("setup surfaceView failed");
                doDeviceNotAvailable();
            }
        } else {
            doDeviceNotAvailable();
        }
    }

    @Override
    public void onAvailableError() {
        showErrorDialog(DialogIds.DIALOG_ID_RECOGNITION_AVAILABLE_ERROR);
    }

    /**
     * Same pattern as showTerms. The first-launch survey comes from the launch counter, and the
     * memory check is deferred to onCloseSurveyDialog.
     */
    private void showSurveyDialog(boolean firstLaunch) {
        if (!mIsWindowFocused) {
            Logger.w("showTips: window is unfocused");
            return;
        }

        int dialogId;
        if (firstLaunch) {
            dialogId = DialogIds.DIALOG_ID_GO_TO_SURVEY_FOR_FIRST_LAUNCH;
        } else {
            dialogId = DialogIds.DIALOG_ID_GO_TO_SURVEY_FOR_FROM_SETTING;
            mSpeechRecognitionManager.stopSpeechRecognition();
        }
        closeDialog();

        RotatableSurveyDialogFragment dialog =
                new RotatableSurveyDialogFragment.Builder()
                        .setDialogId(dialogId)
                        .setOrientation(mOrientation)
                        .create();

        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    @Override
    public void onCreateSurveyDialogFragment(RotatableSurveyDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    @Override
    public void onCloseSurveyDialog(RotatableSurveyDialogFragment dialog) {
        resetScreenOffTimer();
        closeDialog();
        if (dialog.getDialogId() == DialogIds.DIALOG_ID_GO_TO_SURVEY_FOR_FIRST_LAUNCH) {
            startupCheckOfMemory();
        } else {
            mSpeechRecognitionManager.startSpeechRecognition();
        }
    }

    @Override
    public void onClickGoToSurvey(RotatableSurveyDialogFragment dialog) {
        closeDialog();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SURVEY_SITE));
        startActivity(intent);
    }
}
