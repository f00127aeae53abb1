/*
 * Robolectric tests for PhotoEditorActivity, which opens a saved photo and shows the stored voice
 * words taken near its time as editable balloons. Helpers write a 640x480 JPEG, register it in the
 * media store with a fixed taken time, store words at times relative to it and launch the editor
 * on that path. Balloons are driven through raw touch events and button clicks, and the dialogs
 * found under "dialog_tag" (3001 for leaving, 3002 for designs, 3003 for text entry) through their
 * AlertDialog buttons. The tests cover the time window and the twenty-word cap, selection and
 * dragging, editing, adding, deleting, saving, failed saves and leaving with or without balloons.
 */
package com.velnenor.voiceballoonphoto.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.RotatableDialogFragmentBase;
import com.velnenor.voiceballoonphoto.common.RotatableEditTextDialogFragment;
import com.velnenor.voiceballoonphoto.common.SharedPreferenceAccessor;
import com.velnenor.voiceballoonphoto.database.DatabaseUtils;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    /**
     * Every photo is registered as taken at this time, and word times are set relative to it.
     */
    private static final long TAKEN = 1700000000000L;
    private static final long MINUTE = 60 * 1000;
    private Context mContext;
    private File mSaveDir;
    private PhotoEditorActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
        mContext = RuntimeEnvironment.getApplication();
        mSaveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "BALLOON_PHOTO_BETA");
    }

    /** A 640x480 JPEG in the given DCIM folder, registered in the media store as taken at TAKEN. */
    private String photo(File dir, int orientation) throws Exception {
        // The folder may not exist yet, because tests pass both the save folder and another DCIM
        // folder.
        dir.mkdirs();
        File file = new File(dir, "20231114_221320.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // Only the path, the taken time and the orientation are registered; the editor finds the
        // photo's row by its path.
        values.put(MediaStore.Images.Media.DATE_TAKEN, TAKEN);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getAbsolutePath();
    }

    private Intent editorIntent(String path) {
        return new Intent(mContext, PhotoEditorActivity.class)
                .putExtra("com.velnenor.voiceballoonphoto.extra.IMAGE_LIST", path);
    }

    private void open(String path) {
        mActivity = Host.launch(PhotoEditorActivity.class, editorIntent(path)).get();
    }

    /**
     * Word i is stored one second after word i - 1, so later words are newer and all fall within
     * the window around TAKEN.
     */
    private void openWithWords(String... words) throws Exception {
        for (int i = 0; i < words.length; i++) {
            DatabaseUtils.setWords(mContext, words[i], TAKEN + i * 1000);
        }
        open(photo(mSaveDir, 0));
    }

    /**
     * Counts only visible children, so a balloon that is hidden but still attached to the layout
     * is not treated as shown.
     */
    private List<View> balloons() {
        ViewGroup area = (ViewGroup) mActivity.findViewById(R.id.word_edit_layout);
        List<View> shown = new ArrayList<View>();
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(area.getChildAt(i));
            }
        }
        return shown;
    }

    private List<String> balloonTexts() {
        List<String> texts = new ArrayList<String>();
        for (View balloon : balloons()) {
            texts.add(((TextView) balloon.findViewById(R.id.editable_balloon_text)).getText().toString());
        }
        return texts;
    }

    /**
     * A selected balloon shows both its edit and delete marks.
     */
    private boolean marksShown(View balloon) {
        return balloon.findViewById(R.id.editable_balloon_edit).getVisibility() == View.VISIBLE
                && balloon.findViewById(R.id.editable_balloon_delete).getVisibility() == View.VISIBLE;
    }

    private boolean saveAreaShown() {
        return mActivity.findViewById(R.id.editor_save_button_area).getVisibility() == View.VISIBLE;
    }

    /**
     * The same down time is passed for every event of a gesture so the balloon treats them as one
     * gesture.
     */
    private void touch(View balloon, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        balloon.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View balloon) {
        long down = SystemClock.uptimeMillis();
        touch(balloon, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(balloon, MotionEvent.ACTION_UP, down, 10, 10);
        Host.settle();
    }

    /**
     * Moves by dx, dy from the touch point (10, 10); a moved balloon ends exactly that far from
     * where it started.
     */
    private void drag(View balloon, int dx, int dy) {
        long down = SystemClock.uptimeMillis();
        touch(balloon, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(balloon, MotionEvent.ACTION_MOVE, down, 10 + dx, 10 + dy);
        touch(balloon, MotionEvent.ACTION_UP, down, 10 + dx, 10 + dy);
        Host.settle();
    }

    /**
     * Returns the dialog currently shown, or null when none is.
     */
    private RotatableDialogFragmentBase dialog() {
        return (RotatableDialogFragmentBase) mActivity.getFragmentManager().findFragmentByTag("dialog_tag");
    }

    /**
     * Clicks a button of the shown AlertDialog and settles so its result reaches the editor.
     */
    private void click(int button) {
        ((AlertDialog) dialog().getDialog()).getButton(button).performClick();
        Host.settle();
    }

    /** Types the text into the open 3003 dialog and presses OK. */
    private void enter(String text) {
        ((RotatableEditTextDialogFragment) dialog()).getEditTextView().setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads every stored word, since -1, -1 is passed for the time range.
     */
    private List<String> storedWords() {
        List<String> words = new ArrayList<String>();
        for (WordData word : DatabaseUtils.getWords(mContext, -1, -1)) {
            words.add(word.getWord());
        }
        return words;
    }

    /**
     * Returns the text of the first attached view that holds the rotatable toast's text view, or
     * null if none is showing.
     */
    private String rotatableToastText() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews()) {
            TextView text = (TextView) view.findViewById(R.id.rotatable_toast_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    private void save() {
        mActivity.findViewById(R.id.save_button).performClick();
        Host.settle();
    }

    @Test
    public void loadShowsTurnedScaledPhotoAndWordsWithinFiveMinutesAsBalloons() throws Exception {
        // Words six minutes from TAKEN fall outside the window and four minutes fall inside, so
        // only "before" and "after" appear.
        DatabaseUtils.setWords(mContext, "too early", TAKEN - 6 * MINUTE);
        DatabaseUtils.setWords(mContext, "before", TAKEN - 4 * MINUTE);
        DatabaseUtils.setWords(mContext, "after", TAKEN + 4 * MINUTE);
        DatabaseUtils.setWords(mContext, "too late", TAKEN + 6 * MINUTE);
        open(photo(mSaveDir, 90));

        Bitmap shown = ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.page_image))
                .getDrawable()).getBitmap();
        // The 640x480 photo with orientation 90 is turned to 480x640 and shown halved, at 240x320.
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        assertEquals(Arrays.asList("before", "after"), balloonTexts());
        assertTrue(saveAreaShown());
    }

    @Test
    public void moreThanTwentyWordsKeepTheNewestTwenty() throws Exception {
        String[] words = new String[25];
        for (int i = 0; i < words.length; i++) {
            words[i] = "w" + i;
        }
        openWithWords(words);

        // Twenty-five words arrive with times one second apart; the oldest five are dropped and w5
        // to w24 remain in time order.
        assertEquals(Arrays.asList(words).subList(5, 25), balloonTexts());
    }

    @Test
    public void tapSelectsPhotoDeselectsAndOnlyAnUnselectedBalloonIsDragged() throws Exception {
        openWithWords("one", "two");
        View balloon = balloons().get(0);
        float x = balloon.getX();
        float y = balloon.getY();

        // A tap selects the balloon, and while it is selected a drag leaves it where it was.
        tap(balloon);
        assertTrue(marksShown(balloon));
        drag(balloon, 100, 50);
        assertEquals(x, balloon.getX(), 0);
        assertEquals(y, balloon.getY(), 0);

        // Tapping the cover over the photo deselects, after which the same drag moves the balloon
        // by 100, 50.
        mActivity.findViewById(R.id.image_cover_layout).performClick();
        assertFalse(marksShown(balloon));
        drag(balloon, 100, 50);
        assertEquals(x + 100, balloon.getX(), 0);
        assertEquals(y + 50, balloon.getY(), 0);
    }

    @Test
    public void editWritesNewTextBackEmptyTextAndDeleteRemoveTheBalloon() throws Exception {
        openWithWords("one", "two");
        View first = balloons().get(0);
        tap(first);
        first.findViewById(R.id.editable_balloon_edit).performClick();
        Host.settle();
        assertEquals(3003, dialog().getDialogId());
        // The edit dialog opens prefilled with the balloon's current text.
        assertEquals("one", ((RotatableEditTextDialogFragment) dialog()).getEditTextView().getText().toString());

        enter("changed");
        assertEquals(Arrays.asList("changed", "two"), balloonTexts());
        // The new text is written back to the stored word as well as to the balloon.
        assertEquals(Arrays.asList("changed", "two"), storedWords());

        first.findViewById(R.id.editable_balloon_edit).performClick();
        Host.settle();
        // Confirming empty text removes the balloon instead of keeping a blank one.
        enter("");
        assertEquals(Arrays.asList("two"), balloonTexts());

        View second = balloons().get(0);
        tap(second);
        second.findViewById(R.id.editable_balloon_delete).performClick();
        assertTrue(balloons().isEmpty());
        // With no balloons left, the save area is hidden again.
        assertFalse(saveAreaShown());
    }

    @Test
    public void addWithTextAddsABalloonAndShowsSaveAreaEmptyTextAddsNothing() throws Exception {
        open(photo(mSaveDir, 0));
        assertFalse(saveAreaShown());

        mActivity.findViewById(R.id.add_balloon_button).performClick();
        Host.settle();
        assertEquals(3003, dialog().getDialogId());
        assertEquals(mActivity.getString(R.string.voice_photo_editor_add_balloon_title_txt),
                ((RotatableEditTextDialogFragment) dialog()).getEditTextView().getHint().toString());
        // Empty text in the add dialog adds no balloon, so the save area stays hidden.
        enter("");
        assertTrue(balloons().isEmpty());
        assertFalse(saveAreaShown());

        mActivity.findViewById(R.id.add_balloon_button).performClick();
        Host.settle();
        enter("hello");
        assertEquals(Arrays.asList("hello"), balloonTexts());
        assertTrue(saveAreaShown());
    }

    @Test
    public void addBeforeTheStoredWordsArriveKeepsTheAddedAndTheStoredBalloons() throws Exception {
        DatabaseUtils.setWords(mContext, "stored", TAKEN);
        // The word query is left waiting in the background until the entry below settles it.
        mActivity = Robolectric.buildActivity(PhotoEditorActivity.class,
                editorIntent(photo(mSaveDir, 0))).setup().get();
        mActivity.findViewById(R.id.add_balloon_button).performClick();
        // Runs only the main looper so the add dialog is shown, while the background word query
        // stays pending.
        ShadowLooper.idleMainLooper();

        enter("added");
        // The added balloon comes first and the stored word that arrives later is added after it
        // instead of replacing it.
        assertEquals(Arrays.asList("added", "stored"), balloonTexts());
        assertTrue(saveAreaShown());
    }

    @Test
    public void saveWritesEditedJpegScansItAndCloses() throws Exception {
        openWithWords("one");
        save();

        File[] edited = mSaveDir.listFiles((dir, name) -> name.matches("edited_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, edited.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(edited[0].getPath(), bounds);
        assertEquals(640, bounds.outWidth);
        // The edited JPEG keeps the photo's 640 width and is 460 pixels taller than the 480-high
        // photo.
        assertEquals(940, bounds.outHeight);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(edited[0].getAbsolutePath()));
        // A saved photo is handed to the media scanner, confirmed with a plain toast, and the
        // editor closes.
        assertEquals(mActivity.getString(R.string.voice_photo_store_success_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void unreadablePhotoShowsFailureToastAndClosesAfterSixSeconds() throws Exception {
        DatabaseUtils.setWords(mContext, "one", TAKEN);
        String path = photo(mSaveDir, 0);
        FileOutputStream out = new FileOutputStream(path);
        out.write("not a jpeg".getBytes());
        out.close();
        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        open(path);
        save();

        assertEquals(mActivity.getString(R.string.voice_photo_store_fail_txt), rotatableToastText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertFalse(mActivity.isFinishing());
        // The editor closes exactly six seconds after the failure: at 5.9 seconds it is still
        // open, and 0.1 seconds later it is closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void failedWriteShowsFailureToastAndAllowsRetry() throws Exception {
        DatabaseUtils.setWords(mContext, "one", TAKEN);
        // The photo lives in another DCIM folder, and a plain file then takes the save folder's
        // name, so no folder can be made there and the write fails.
        open(photo(new File(mSaveDir.getParentFile(), "Camera"), 0));
        mSaveDir.getParentFile().mkdirs();
        mSaveDir.createNewFile();
        save();

        assertEquals(mActivity.getString(R.string.voice_photo_store_fail_txt), rotatableToastText());
        assertFalse(mActivity.isFinishing());
        // After a failed write the editor stays open and the save button can be pressed again.
        assertTrue(mActivity.findViewById(R.id.save_button).isClickable());
    }

    @Test
    public void backWithBalloonsAsksAndYesCloses() throws Exception {
        openWithWords("one");
        mActivity.onBackPressed();
        Host.settle();
        // Back with balloons shown asks with dialog 3001 and does not close until Yes is pressed.
        assertEquals(3001, dialog().getDialogId());
        assertFalse(mActivity.isFinishing());

        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void dontShowAgainTurnsTheReminderOffSoBackThenCloses() throws Exception {
        openWithWords("one");
        mActivity.onBackPressed();
        Host.settle();
        ((CheckBox) dialog().getDialog().findViewById(R.id.edit_cancel_checkbox)).performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(SharedPreferenceAccessor.getCancelEditDialogNeedToShow(mContext));
        assertFalse(mActivity.isFinishing());

        mActivity.onBackPressed();
        // With the reminder off, back closes at once without a dialog.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backWithoutBalloonsCloses() throws Exception {
        open(photo(mSaveDir, 0));
        mActivity.onBackPressed();
        // With no balloons, back closes at once.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void themeButtonOpensDesignListWithCurrentDesignChecked() throws Exception {
        openWithWords("one");
        mActivity.findViewById(R.id.theme_button).performClick();
        Host.settle();

        assertEquals(3002, dialog().getDialogId());
        AlertDialog dialog = (AlertDialog) dialog().getDialog();
        assertTrue(dialog.isShowing());
        // The list holds one entry per BalloonDesign, and the first design is checked.
        assertEquals(BalloonLayout.BalloonDesign.values().length, dialog.getListView().getCount());
        assertEquals(BalloonLayout.BalloonDesign.BALLOON_DESIGN_1.ordinal(),
                dialog.getListView().getCheckedItemPosition());
    }
}
