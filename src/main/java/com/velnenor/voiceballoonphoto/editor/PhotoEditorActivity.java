/*
 * Shows one photo and lets the user place, edit, drag, restyle and delete text balloons on it,
 * then composites them into a new JPEG. Loading runs as a chain of async tasks. ImageRetrieveTask
 * yields the photo's taken date, GetWordsTask then fetches stored words near that date, and the
 * result is auto-laid out into mWords and added to the word_edit_layout frame. mWords,
 * mLastSelectedText and mEditingText are shared by the selection, dialog and save code, and
 * editing or deleting acts only when the two view fields point at the same balloon. Saving sets
 * mIsSaving, which blocks selecting, dragging, editing, deleting and back navigation until
 * SaveAsyncTask reports.
 */
package com.velnenor.voiceballoonphoto.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.DialogIds;
import com.velnenor.voiceballoonphoto.common.EasyTrackerWrapper;
import com.velnenor.voiceballoonphoto.common.ImageData;
import com.velnenor.voiceballoonphoto.common.ImageRetrieveTask;
import com.velnenor.voiceballoonphoto.common.Logger;
import com.velnenor.voiceballoonphoto.common.RotatableCheckBoxDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableDialogFragmentBase;
import com.velnenor.voiceballoonphoto.common.RotatableEditTextDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableThemeDialogFragment;
import com.velnenor.voiceballoonphoto.common.RotatableToast;
import com.velnenor.voiceballoonphoto.common.SharedPreferenceAccessor;
import com.velnenor.voiceballoonphoto.common.Utils;
import com.velnenor.voiceballoonphoto.database.GetWordsTask;
import com.velnenor.voiceballoonphoto.database.UpdateWordTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Implements the callbacks of three dialog kinds and of BalloonTouchListener; the overloaded
 * onPositiveButtonClicked and onCancel methods are told apart only by the type of dialog passed
 * in.
 */
public class PhotoEditorActivity extends Activity 
    implements RotatableCheckBoxDialogFragment.RotatableCheckBoxDialogCallbacks,
        BalloonTouchListener.BalloonTouchCallback,
        RotatableThemeDialogFragment.RotatableThemeDialogCallbacks,
        RotatableEditTextDialogFragment.RotatableEditTextDialogCallback {

    /**
     * Half-width of the word search window: getWordList asks for words from the taken date minus
     * this offset to the taken date plus it, so the window spans twice this value.
     */
    final private static long TIME_OFFSET = 5 * Constants.MINUTE;

    private ImageView mAddBalloonButton;
    private ImageView mSaveButton;
    /**
     * Set in saveImage and cleared in onSaveCompleted and onSaveFailed; the file-not-found path
     * leaves it set because the activity finishes after a delay.
     */
    private boolean mIsSaving;
    /**
     * Taken date of the first ImageData returned for the photo; it is the centre of the word query
     * window.
     */
    private long mTakenDate;
    private String mImagePath;
    /**
     * Each entry owns its balloon view, and getMatchWordData finds an entry by the identity of
     * that view. The size of this list drives the save-area visibility, the back-press dialog and
     * the word count tracked on save.
     */
    private ArrayList<WordData> mWords;
    private FrameLayout mTextArea;
    /**
     * The dialog fragment that last reported its creation through doCreateDialog; closeDialog
     * dismisses it and sets this to null.
     */
    private RotatableDialogFragmentBase mDialog;
    /**
     * Balloon currently showing its delete and edit buttons, or null; written by setSelected and
     * also cleared by removeBalloon.
     */
    private View mLastSelectedText;
    /**
     * Balloon whose delete or edit button was last pressed, taken as the grandparent of the button
     * view; removeBalloon, showEditTextDialog and the edit prefill act only when it equals
     * mLastSelectedText.
     */
    private View mEditingText;
    private int wrapSize = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Design used for auto layout of fetched and new balloons and for text restyling; changed only
     * through the theme dialog.
     */
    private BalloonLayout.BalloonDesign mBalloonDesign;
    /**
     * Failure toast, or null; removeToast hides it on resume, on pause and before a new one is
     * shown.
     */
    private RotatableToast mRotatableToast;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.time_list_page);

        // The extra holds a single path string, which becomes the only entry of the
        // ImageRetrieveTask input.
        mImagePath = getIntent().getStringExtra(Constants.EXTRA_IMAGE_LIST);

        // This starts the loading chain: image data, then taken date, then word query, then
        // balloon layout. mWords stays null until the word query returns or a balloon is added.
        getImageData();
        
        mBalloonDesign = BalloonLayout.BalloonDesign.BALLOON_DESIGN_1;

        if (mImagePath != null) {
            initImageLayout(mImagePath);
            mTextArea = (FrameLayout) findViewById(R.id.word_edit_layout);
            mTextArea.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            Logger.e("picture not found");
        }

        // Tapping the photo outside any balloon deselects the current balloon; setSelected also
        // closes any open dialog when deselecting.
        FrameLayout imageCover = (FrameLayout) findViewById(R.id.image_cover_layout);
        imageCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(mLastSelectedText, false);
            }
        });

        mAddBalloonButton = (ImageView) findViewById(R.id.add_balloon_button);
        mAddBalloonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddBalloonDialog();
            }
        });

        mSaveButton = (ImageView) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                saveImage();
                
                // These events are sent right after the save task starts, with the design name and
                // the balloon count at that moment.
                EasyTrackerWrapper.getInstance().trackEvent(
                        getString(R.string.ga_key_category_editor),
                        getString(R.string.ga_key_event_save_combined_photo),
                        mBalloonDesign.name(), 0);
                EasyTrackerWrapper.getInstance().trackEvent(
                        getString(R.string.ga_key_category_editor),
                        getString(R.string.ga_key_event_editor_word_count_on_saved),
                        Integer.toString(mWords.size()), 0);
            }
        });

        findViewById(R.id.theme_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThemeDialog();
            }
        });

        // The save area starts hidden and is shown once at least one word is in mWords, by the
        // word query result or by adding a balloon.
        findViewById(R.id.editor_save_button_area).setVisibility(View.INVISIBLE);

        setClickable(true);

        BalloonLayout.BalloonDesign.initialize();

    }

    /**
     * Runs ImageRetrieveTask on the single image path; GetImageListener continues the chain with
     * the taken date.
     */
    private void getImageData() {
        ImageRetrieveTask getDataTask = new ImageRetrieveTask(
                getApplicationContext(), new GetImageListener());
            String[] uri = new String[1];
            uri[0] = mImagePath;
            getDataTask.execute(uri);
    }
    
    /**
     * Sends [takenDate - TIME_OFFSET, takenDate + TIME_OFFSET] to GetWordsTask; for example, with
     * an offset of 300 and a taken date of 1000, the task receives [700, 1300].
     */
    private void getWordList(long takenDate) {
        GetWordsTask getDataTask = new GetWordsTask(getApplicationContext(), new GetWordsListener());
        Long[] times = new Long[2];
        times[0] = takenDate - TIME_OFFSET;
        times[1] = takenDate + TIME_OFFSET;
        getDataTask.execute(times);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Work that needs measured views runs here on gaining focus: balloons are re-laid out and
        // the icon areas are positioned from screen metrics.
        if (hasFocus) {
            
            setNavigationBar();
            
            if (mWords != null) {
                for(WordData wordData : mWords) {
                    BalloonLayout.setLayout(wordData);
                }
            }
            
            RelativeLayout addBalloonArea = (RelativeLayout)findViewById(R.id.add_balloon_area);
            int rightBottomIconPosY = Utils.getRightBottomIconPosY(getApplicationContext());
            ImageView imageView = (ImageView) findViewById(R.id.page_image);

            // Display height minus the image view height is treated as the bar height. For
            // example, a 1920 display with an 1845 image gives 75, so an icon Y of 1700 places the
            // add area at 1625 in view coordinates.
            int notificationBarHeight = Utils.getDisplaySize(getApplicationContext(), false).y - imageView.getHeight();
            addBalloonArea.setY(rightBottomIconPosY - notificationBarHeight );
            
            RelativeLayout rightIconArea = (RelativeLayout)findViewById(R.id.editor_right_icon_area);
            rightIconArea.setX(Utils.getRightIconAreaPosX(getApplicationContext()));

        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void initImageLayout(String path) {
        // Decodes the photo synchronously in onCreate and shows it as the background under the
        // balloon frame.
        Bitmap bitmap = Utils.getImage(getApplicationContext(), path, true);

        ImageView imageView = (ImageView) findViewById(R.id.page_image);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Adds the views for the entries of mWords; it is called only in onGetWordsComplete, before
     * earlier typed balloons are merged back in, so those are not added to the frame twice.
     */
    private void addWord() {
        for (int i = 0; i < mWords.size(); i++) {
            addWordLayout(mWords.get(i));
        }
    }

    /**
     * Both fetched words and newly typed words go through here: delete, edit and drag handlers are
     * wired before the balloon is added to the frame at wrap-content size.
     */
    private void addWordLayout(WordData word) {
        setDeleteButton(word.getDeleteButton());
        setEditButton(word.getEditButton());
        setBalloonTouch(word.getBalloon(), word);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(wrapSize, wrapSize);
        mTextArea.addView(word.getBalloon(), layout);
    }

    /**
     * A null view is ignored. Selecting shows the buttons and records the balloon but does not
     * deselect the previous one; callers do that first. Deselecting also closes any open dialog
     * and clears mLastSelectedText.
     */
    private synchronized void setSelected(View view, boolean select) {
        if (view != null) {
            view.findViewById(R.id.editable_balloon_text).setSelected(select);
            if (select) {
                view.findViewById(R.id.editable_balloon_delete).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editable_balloon_edit).setVisibility(View.VISIBLE);
                mLastSelectedText = view;
            } else {
                closeDialog();
                view.findViewById(R.id.editable_balloon_delete).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.editable_balloon_edit).setVisibility(View.INVISIBLE);                
                mLastSelectedText = null;
            }
        }
    }

    private void setDeleteButton(ImageView deleteButton) {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while saving; removeBalloon deletes only if the pressed button's balloon
                // is the selected one.
                if (!mIsSaving) {
                    mEditingText = (View)v.getParent().getParent();
                    removeBalloon();
                    EasyTrackerWrapper.getInstance().trackEvent(
                            getString(R.string.ga_key_category_editor),
                            getString(R.string.ga_key_event_delete_balloon),
                            "",
                            0);
                }
            }
        });
    }

    private void setEditButton(ImageView editButton) {
    	editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while saving; showEditTextDialog opens only if this balloon is the
                // selected one.
                if (!mIsSaving) {
                    mEditingText = (View)v.getParent().getParent();
                    showEditTextDialog();
                }
            }
        });
	}

    private void setBalloonTouch(FrameLayout layout, WordData word) {
        // Each balloon gets its own listener, which reports touches back through onDown, onClick,
        // allowToMove and onMoved.
        BalloonTouchListener onListener = new BalloonTouchListener(getApplicationContext(), this, layout, word);
        layout.setOnTouchListener(onListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTrackerWrapper easyTrackerWrapper = EasyTrackerWrapper.getInstance();
        easyTrackerWrapper.startActivitySession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        EasyTrackerWrapper easyTrackerWrapper = EasyTrackerWrapper.getInstance();

        easyTrackerWrapper.trackPageView(getString(R.string.ga_key_category_editor));
        easyTrackerWrapper.trackEvent(
                getString(R.string.ga_key_category_editor),
                getString(R.string.ga_key_event_editor_phototype),
                getPhotoType(),
                0);
        
        // Closes any dialog still open from before the pause, mutes music sound for the editing
        // session, and reapplies the system UI flags.
        closeDialog();
        Utils.muteMusicSound(getApplicationContext());
        removeToast();
        setNavigationBar();
        
    }

	private String getPhotoType() {
        // Picks the tracker label by whether the image path contains Constants.SAVE_DIRECTORY.
        return mImagePath.contains(Constants.SAVE_DIRECTORY)
                ? getString(R.string.ga_key_event_label_editor_phototype_vbp)
                : getString(R.string.ga_key_event_label_editor_phototype_other);
    }
    
    private void setNavigationBar() {
    	// Dims the system bars and lays content out under them; it is applied from onResume and on
    	// each focus gain.
    	findViewById(R.id.page_image).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeDialog();
        removeToast();
        // Reverses the mute done in onResume.
        Utils.unmuteMusicSound(getApplicationContext());
    }

    @Override
    protected void onStop() {
        
        EasyTrackerWrapper.getInstance().stopActivitySession(this);
        super.onStop();
    }

    // ################################
    // Save
    // ################################

    private synchronized void saveImage() {

        // Order matters: the flag blocks touch handlers, the buttons are disabled, and deselection
        // hides the selected balloon's delete and edit buttons before the background task
        // composites the text area.
        mIsSaving = true;

        setClickable(false);
        mSaveButton.setImageResource(R.drawable.voice_cam_editor_save_pressed_icn);

        setSelected(mLastSelectedText, false);

        new SaveAsyncTask().execute();
    }

    /**
     * Success path: shows the stored message and closes the editor.
     */
    private void onSaveCompleted() {
        mIsSaving = false;
        Toast toast = Toast.makeText(PhotoEditorActivity.this,
                R.string.voice_photo_store_success_txt,
                Toast.LENGTH_SHORT);
        toast.show();
        finish();
    }

    /**
     * Failure path: restores the buttons and the save icon so the user can try again, then shows
     * the rotatable failure toast.
     */
    private void onSaveFailed() {
        mIsSaving = false;
        setClickable(true);
        mSaveButton.setImageResource(R.drawable.voice_cam_editor_save_selector);
        showToast();
    }

    /**
     * Posts to the main thread; the runnable closes the editor after the failure toast has been
     * shown.
     */
    final private Handler mToastOffHandler = new Handler();
    final private Runnable mToastOffRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * No composite could be built, so after the failure toast the editor finishes after
     * FINISH_ACTIVITY_AFTER_SHOW_TOAST_TIMER; buttons stay disabled until then.
     */
    private void onSaveFileNotFound() {
        showToast();
        mToastOffHandler.postDelayed(mToastOffRunnable,
                Constants.FINISH_ACTIVITY_AFTER_SHOW_TOAST_TIMER);
    }

    private void showToast() {
        removeToast();
        mRotatableToast = RotatableToast.inflate(getLayoutInflater());
        mRotatableToast.makeText(this, R.string.voice_photo_store_fail_txt,
                RotatableToast.LENGTH_LONG);
        mRotatableToast.show();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while saving. The confirmation dialog appears only if the stored
        // preference allows it and at least one word exists; otherwise the editor closes directly.
        if (!mIsSaving) {
            boolean isNeededToShow = SharedPreferenceAccessor.getCancelEditDialogNeedToShow(getApplicationContext());
            if(isNeededToShow && mWords != null && mWords.size() > 0){
                showCancelEditDialog();
            }else{
                finish();
            }
        }
    }

    /**
     * Affects only the save and add buttons; the theme button stays clickable during a save.
     */
    private void setClickable(boolean clickable) {
        mSaveButton.setClickable(clickable);
        mAddBalloonButton.setClickable(clickable);
    }

    private synchronized void closeDialog() {
        // Dismisses only the dialog registered through doCreateDialog; the field is cleared so a
        // later call does nothing.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void removeToast() {
        if (mRotatableToast != null) {
            mRotatableToast.hideImmediately();
            mRotatableToast = null;
        }
    }

    // ############################
    // Class SaveAsyncTask
    // ############################
    private class SaveAsyncTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes returned by save and mapped in onPostExecute; any value other than success
         * or not-found goes to onSaveFailed.
         */
        private static final int SAVE_STATUS_SUCCESS = 0;
        private static final int SAVE_STATUS_NOT_FOUND_FILE = 1;
        private static final int SAVE_STATUS_SAVE_FAILED = 2;

        /* ***************************************************************** */
        // Override methods
        /* ***************************************************************** */
        @Override
        protected void onPreExecute() {
            Logger.d("TASK onPreExecute");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Logger.d("TASK doInBackground");
            // Runs on the background thread, reading mImagePath and mTextArea directly.
            return save();
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.d("TASK onPostExecute " + result);
            switch(result){
            case SAVE_STATUS_SUCCESS:
                onSaveCompleted();
                break;
            case SAVE_STATUS_NOT_FOUND_FILE:
                onSaveFileNotFound();
                break;
            default:
                onSaveFailed();
                break;
            }
        }

        /* ***************************************************************** */
        // Private methods
        /* ***************************************************************** */
        private int save() {
            // A null stream gives NOT_FOUND_FILE; a null target file or a failed write gives
            // SAVE_FAILED. After a good write the file is passed to the media scanner, and the
            // result returns without waiting for the scan.
            ByteArrayOutputStream bos = Utils.compositeWordToBitmap(getApplicationContext(), mImagePath, mTextArea);
            if (bos != null) {
                File file = Utils.getCombinedFile();
                if (file != null) {
                    byte[] jpgData = bos.toByteArray();
                    boolean result = Utils.saveFile(file, jpgData, false);
                    if(result){
                        String[] paths = new String[1];
                        paths[0] = file.getAbsolutePath();
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                paths,
                                null,
                                new MediaScannerConnection.OnScanCompletedListener(){
                                    @Override
                                    public void onScanCompleted(String filePath, Uri uri) {
                                        // The id taken from the scanned URI is used only for
                                        // logging; a failed scan gives no URI.
                                        if (uri != null) {
                                            long imageId = Long.parseLong(uri.getLastPathSegment());
                                            Logger.d("onScanCompleted() IN, file = " + filePath + ", fileUri = " + uri.toString() + ", imageId = " + imageId);
                                        }
                                    }
                                });
                    }
                    return result ? SAVE_STATUS_SUCCESS : SAVE_STATUS_SAVE_FAILED;
                } else {
                    return SAVE_STATUS_SAVE_FAILED;
                }
            } else {
                return SAVE_STATUS_NOT_FOUND_FILE;
            }
        }
    }

    private synchronized void showCancelEditDialog(){
        // Confirmation for leaving with unsaved balloons; it registers itself through
        // onCreateCheckBoxDialogFragment.
        RotatableCheckBoxDialogFragment dialog = new RotatableCheckBoxDialogFragment.Builder()
        .setDialogId(DialogIds.DIALOG_ID_CANCEL_EDIT)
        .setOrientation(0)
        .create();
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    @Override
    public void onCreateCheckBoxDialogFragment(RotatableCheckBoxDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    @Override
    public void onPositiveButtonClicked(RotatableCheckBoxDialogFragment dialog) {
        // Confirming leaves without saving; the balloons are discarded with the activity.
        EasyTrackerWrapper.getInstance().trackEvent(
                getString(R.string.ga_key_category_editor),
                getString(R.string.ga_key_event_no_balloon),
                "",
                0);
        finish();
    }

    @Override
    public void onNegativeButtonClicked(RotatableCheckBoxDialogFragment dialog) {
        closeDialog();
    }

    /**
     * Event on check of checkbox value change
     * @param show : true if checked
     */
    @Override
    public void onCheckBoxChanged(RotatableCheckBoxDialogFragment dialog, boolean show) {
        // A checked box means the dialog should stop appearing, so the inverse is stored. For
        // example, show = true stores false, and the next back press with words finishes directly.
        SharedPreferenceAccessor.setCancelEditDialogNeedToShow(getApplicationContext(), !show);
    }

    @Override
    public void onCancel(RotatableCheckBoxDialogFragment dialog) {
        closeDialog();
    }

    private synchronized void showThemeDialog(){
        // Deselects and closes any open dialog first, then passes the current design's ordinal so
        // the dialog can mark it.
        setSelected(mLastSelectedText, false);

        closeDialog();
        RotatableThemeDialogFragment dialog = new RotatableThemeDialogFragment.Builder()
        .setDialogId(DialogIds.DIALOG_ID_SELECT_THEME)
        .setOrientation(0)
        .setCurrentTheme(mBalloonDesign.ordinal())
        .create();
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    @Override
    public void onCreateThemeDialogFragment(RotatableThemeDialogFragment dialog) {
        doCreateDialog(dialog);
    }

    synchronized private void doCreateDialog(RotatableDialogFragmentBase dialog) {
        // Every dialog creation callback ends here: a dialog registered earlier is dismissed
        // before the new one is stored, so only one is tracked at a time.
        if(mDialog != null){
            mDialog.dismiss();
        }
        mDialog = dialog;
    }

    @Override
    public void onPositiveButtonClicked(RotatableThemeDialogFragment dialog,
            BalloonLayout.BalloonDesign balloonDesign) {
        // Choosing the current design does nothing. Otherwise existing balloons are restyled, and
        // balloons added later use the new design through setAutoLayout.
        if(mBalloonDesign != balloonDesign){

            mBalloonDesign = balloonDesign;

            if(mWords != null && !mWords.isEmpty()){

                BalloonLayout.onDesignChanged(getApplicationContext(), mWords, mBalloonDesign);
            }
        }
    }

    @Override
    public void onCancel(RotatableThemeDialogFragment dialog) {
        closeDialog();
    }

    private synchronized void showAddBalloonDialog(){
        // Deselecting leaves mLastSelectedText null, which the edit-text callbacks read as add
        // mode rather than edit mode.
        setSelected(mLastSelectedText, false);

        closeDialog();
        RotatableEditTextDialogFragment dialog = new RotatableEditTextDialogFragment.Builder()
        .setDialogId(DialogIds.DIALOG_ID_EDIT_TEXT)
        .setOrientation(0)
        .create();
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
    }

    private synchronized void showEditTextDialog(){
        // Opens only when the pressed edit button belongs to the selected balloon. It uses the
        // same dialog id as add; the mode comes from the selection.
        if (mLastSelectedText != null) {
            if(mLastSelectedText == mEditingText){
                
                closeDialog();
                RotatableEditTextDialogFragment dialog = new RotatableEditTextDialogFragment.Builder()
                .setDialogId(DialogIds.DIALOG_ID_EDIT_TEXT)
                .setOrientation(0)
                .create();
                dialog.show(getFragmentManager(), Constants.DIALOG_TAG);
            }
        }
    }

    @Override
    public void onCreateEditTextDialogFragment(RotatableEditTextDialogFragment dialog) {
        doCreateEditTextDialogFragment(dialog);
    }

    synchronized private void doCreateEditTextDialogFragment(RotatableEditTextDialogFragment dialog) {
        // Edit mode prefills the balloon's current text; add mode shows a hint instead. Both
        // register the dialog.
        if(mLastSelectedText != null && mLastSelectedText == mEditingText){
            doCreateDialog(dialog);

            TextView view = (TextView) mLastSelectedText.findViewById(R.id.editable_balloon_text);
            dialog.getEditTextView().setText(view.getText());
            
        }else{
            doCreateDialog(dialog);

            dialog.getEditTextView().setHint(R.string.voice_photo_editor_add_balloon_title_txt);
        }
    }

    @Override
    public void onPositiveButtonClicked(RotatableEditTextDialogFragment dialog) {
        doPosBtnClickedOfEditText(dialog);
    }

    private synchronized void doPosBtnClickedOfEditText(RotatableEditTextDialogFragment dialog) {
        // With no selection the input becomes a new balloon. Otherwise nothing happens if no entry
        // matches or the text is unchanged. A changed text tracks the first edit of that word once
        // through isEdited and setEditDone, then an empty result removes the balloon and any other
        // text updates it.
        if(mLastSelectedText == null){
            doAddBalloonComplete(dialog);
        }else{
            String newWord = dialog.getEditTextView().getText().toString();
            WordData word = getMatchWordData(mLastSelectedText);
            if(word != null && ! newWord.equals(word.getTextView().getText())){
                if(!word.isEdited()){
                    EasyTrackerWrapper.getInstance().trackEvent(
                            getString(R.string.ga_key_category_editor),
                            getString(R.string.ga_key_event_text_edited),
                            "",
                            0);
                    word.setEditDone();
                }
                if(newWord.length() > 0){
                    updateBalloon(newWord);
                }else{
                    removeBalloon();
                }
            }else{
                // do nothing
            }
        }
    }

    synchronized private void doAddBalloonComplete(RotatableEditTextDialogFragment dialog){
        String word = dialog.getEditTextView().getText().toString();
        // Empty input adds nothing.
        if(!word.isEmpty()){

            EasyTrackerWrapper.getInstance().trackEvent(
                    getString(R.string.ga_key_category_editor),
                    getString(R.string.ga_key_event_add_balloon),
                    "",
                    0);

            ArrayList<WordData> newData = new ArrayList<WordData>();

            // A one-element list is laid out on its own, so the new balloon is positioned by
            // setAutoLayout with the current design.
            newData.add(new WordData(-1, word));

            ArrayList<WordData> tmp = BalloonLayout.setAutoLayout(getApplicationContext(),
                    newData,
                    mBalloonDesign);

            // setAutoLayout is given a one-element list, so index 0 is the new word. The word
            // query may not have returned yet.
            if (mWords == null) {
                mWords = new ArrayList<WordData>();
            }
            mWords.add(tmp.get(0));
            addWordLayout(tmp.get(0));

            findViewById(R.id.editor_save_button_area).setVisibility(View.VISIBLE);
        }
    }

    synchronized private void removeBalloon(){
        // Hides the balloon view rather than removing it from the frame, drops its entry from
        // mWords and clears the selection; the save area is hidden once no words remain.
        if(mLastSelectedText != null && mLastSelectedText == mEditingText){
            mLastSelectedText.setVisibility(View.INVISIBLE);
            WordData wordData = getMatchWordData(mLastSelectedText);
            if(wordData != null){
                mWords.remove(wordData);
            }
            mLastSelectedText = null;
            if(mWords.size() == 0) {
                findViewById(R.id.editor_save_button_area).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Updates the text and restyles the balloon in place; only entries with an id above zero are
     * written back with UpdateWordTask.
     */
    synchronized private void updateBalloon(String newWord){
        if(mLastSelectedText != null){
            WordData wordData = getMatchWordData(mLastSelectedText);
            if(wordData != null){
                wordData.setWord(newWord);
                
                BalloonLayout.updateTextDesign(getApplicationContext(), wordData, mBalloonDesign, false);

                if (wordData.getId() > 0) {
                    
                    UpdateWordTask updateWordTask = new UpdateWordTask(getApplicationContext(),
                            wordData.getId(),
                            newWord
                            );
                    updateWordTask.execute();
                }
            }
        }
    }
    
    /**
     * Compares views by identity and returns the first match, or null if the view is not in
     * mWords.
     */
    private WordData getMatchWordData(View balloon){
        for (int i = 0; i < mWords.size(); i++) {
            if(mWords.get(i).getBalloon() == balloon){
                return mWords.get(i);
            }
        }
        return null;
    }

    @Override
    public void onCancel(RotatableEditTextDialogFragment dialog) {
        closeDialog();
    }

    @Override
    public void onDown(FrameLayout balloon) {

        doDownBalloon(balloon);
    }

    private synchronized void doDownBalloon(FrameLayout balloon) {
        // Touching a different balloon deselects the current one; touching the selected balloon
        // keeps it selected.
        if(mLastSelectedText != null && ! mLastSelectedText.equals(balloon)){
            setSelected(mLastSelectedText, false);
        }
    }

    @Override
    public void onClick(FrameLayout balloon) {
        doClickBalloon(balloon);
        
    }

    private synchronized void doClickBalloon(FrameLayout balloon) {
        // Clearing first closes any open dialog, so clicking the selected balloon again closes its
        // dialog and selects it anew; nothing is selected while saving.
        setSelected(mLastSelectedText, false);
        if (!mIsSaving) {
            setSelected(balloon, true);
        }
    }

    @Override
    synchronized public boolean allowToMove(FrameLayout balloon) {
        boolean ret = true;
        // Since && binds tighter than ||, this reads as (the balloon is the selected one) or (a
        // save is running); the selected balloon cannot be dragged.
        if(mLastSelectedText != null
                && mLastSelectedText.equals(balloon)
                ||mIsSaving){
            ret = false;
        }
        return ret;
    }

    @Override
    public void onMoved(final FrameLayout balloon) {
        // The balloon is hidden while its layout is requested, then the posted runnable runs on a
        // later pass of the main loop to show it again and reapply its layout.
        balloon.setVisibility(View.INVISIBLE);
        balloon.requestLayout();
        new Handler().post(new Runnable(){
            @Override
            public void run() {
                balloon.setVisibility(View.VISIBLE);
                WordData wordData = getMatchWordData(balloon);
                if(wordData!= null){
                    BalloonLayout.setLayout(wordData);
                }
            }});
    }

    
    /**
     * Receives the stored words found for the photo's time window.
     */
    private class GetWordsListener implements GetWordsTask.GetWordsTaskListener {
        
        /* ***************************************************************** */
        // Constructor
        /* ***************************************************************** */
        public GetWordsListener() {
        }
        
        /* ***************************************************************** */
        // Override methods (GetWordsTaskListener)
        /* ***************************************************************** */
        @Override
        public void onGetWordsComplete(ArrayList<WordData> words) {
            // A non-null word result is laid out; balloons added before it came stay after it.
            if(words != null){
                EasyTrackerWrapper.getInstance().trackEvent(
                        getString(R.string.ga_key_category_editor),
                        getString(R.string.ga_key_event_editor_word_count_in_db),
                        Integer.toString(words.size()),
                        0);
                // Keeps the balloons typed before the result came. The laid-out result replaces
                // mWords, addWord adds views only for those fetched entries, and the kept
                // balloons, whose views are already in the frame, are appended after them.
                ArrayList<WordData> addedWords = mWords;
                mWords = BalloonLayout.setAutoLayout(getApplicationContext(),
                        words,
                        mBalloonDesign);
                addWord();
                if (addedWords != null) {
                    mWords.addAll(addedWords);
                }
                if(!mWords.isEmpty()) {
                    findViewById(R.id.editor_save_button_area).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class GetImageListener implements ImageRetrieveTask.ImageRetrieveTaskListener {
        /* ***************************************************************** */
        // Constructor
        /* ***************************************************************** */
        public GetImageListener() {
        }

        /* ***************************************************************** */
        // Override methods (ImageRetrieveTaskListener)
        /* ***************************************************************** */
        @Override
        public void onImageRetrieveComplete(ArrayList<ImageData> image) {
            // Uses the taken date of the first returned image and starts the word query around it.
            mTakenDate = image.get(0).getTakenDate();
            getWordList(mTakenDate);
        }
    }
    
}
