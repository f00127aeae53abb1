/*
 * Robolectric tests for taking a photo on CameraActivity. A shutter tap or a camera key press
 * requests autofocus on the shadowed camera, and shoot() then completes that focus. The tests
 * check the JPEG written to the DCIM folder, its media store row, the new-picture broadcast, the
 * restarted preview and the re-enabled controls. ShadowDeviceCamera supplies the picture bytes and
 * the preview sizes through static fields: setUp resets them before every test, and some tests
 * overwrite them before launching the screen. Other tests cover a null picture, storage running
 * low before or after a shot, a front camera shot that is re-encoded, and the choice of preview
 * and picture sizes.
 */
package com.velnenor.voiceballoonphoto.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.RotatableToast;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class TakePhotoTest {
    /**
     * The launched camera screen; toastText reads its window manager.
     */
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
        // Tests replace these statics before launching, so every test puts back the default
        // picture bytes; the first test compares these bytes verbatim with the saved file.
        ShadowDeviceCamera.sJpeg = new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF,
                (byte) 0xD9};
        // Null leaves the shadow camera with its own preview sizes; only the size-choice test sets
        // a list.
        ShadowDeviceCamera.sPreviewSizes = null;
    }

    /**
     * The folder where shots are expected; File.listFiles on it returns null while it does not
     * exist, which the null-picture test relies on.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "BALLOON_PHOTO_BETA");
    }

    /**
     * Completes one shot. Finishing focus before autofocus was requested would test nothing, so
     * the request is asserted first, and the main thread is settled so the save and the preview
     * restart have run.
     */
    private void shoot() {
        assertTrue(shadowOf(ShadowDeviceCamera.sLatest).hasRequestedAutoFocus());
        ShadowDeviceCamera.finishFocus();
        Host.settle();
    }

    /**
     * Finds the RotatableToast among the views attached to the activity's window and returns its
     * text, or null when no toast is showing.
     */
    private String toastText() {
        ShadowWindowManagerImpl windows = Shadow.extract(mActivity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof RotatableToast) {
                return ((TextView) view.findViewById(R.id.rotatable_toast_text)).getText()
                        .toString();
            }
        }
        return null;
    }

    @Test
    public void shutterSavesTheJpegInDcimAndTheMediaStoreThenRestartsThePreview() throws Exception {
        mActivity = CameraScreen.launchReady();
        View capture = mActivity.findViewById(R.id.capture);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.thumbnail_area).getVisibility());
        long before = System.currentTimeMillis();

        CameraScreen.tap(capture);
        // The shutter is disabled as soon as it is tapped, so a second tap cannot start another
        // shot while focus is pending.
        assertFalse(capture.isClickable());
        shoot();

        File[] saved = folder().listFiles();
        assertEquals(1, saved.length);
        // The saved name must look like eight digits, an underscore, six digits and ".jpg".
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(ShadowDeviceCamera.sJpeg, Files.readAllBytes(saved[0].toPath()));
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "datetaken",
                        "orientation", "mime_type", "_size", "width", "height"},
                "_data=?", new String[] {saved[0].getAbsolutePath()}, null);
        // The row is found by the file's absolute path, so exactly the saved file must be
        // registered.
        assertTrue(row.moveToFirst());
        // datetaken must fall between the moment before the tap and now.
        assertTrue(row.getLong(1) >= before && row.getLong(1) <= System.currentTimeMillis());
        assertEquals(0, row.getInt(2));
        assertEquals("image/jpeg", row.getString(3));
        assertEquals(ShadowDeviceCamera.sJpeg.length, row.getLong(4));
        // Width and height are 1280x960, the picture size the camera keeps when no preview size
        // list is set.
        assertEquals(1280, row.getInt(5));
        assertEquals(960, row.getInt(6));
        List<Intent> broadcasts =
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked; it must announce the new picture with the content
        // URI built from the row's _id.
        Intent announced = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Camera.ACTION_NEW_PICTURE, announced.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + row.getLong(0),
                announced.getData().toString());
        row.close();

        assertTrue(shadowOf(ShadowDeviceCamera.sLatest).isPreviewing());
        // The host's display is at rotation 0, so the back camera's 90 degrees stay after the restart.
        assertEquals(90, shadowOf(ShadowDeviceCamera.sLatest).getDisplayOrientation());
        assertTrue(capture.isClickable());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.thumbnail_area).getVisibility());
    }

    @Test
    public void shutterAndCameraKeyAreIgnoredWhileControlsAreDisabled() {
        // 1000 free blocks at launch puts the screen in its low-storage state with dialog 1002, so
        // both the tap and the key must leave autofocus unrequested.
        Host.setFreeBlocks(1000);
        mActivity = CameraScreen.launchReady();
        assertEquals(1002, CameraScreen.dialogId(mActivity));

        CameraScreen.tap(mActivity.findViewById(R.id.capture));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        Host.settle();
        assertFalse(shadowOf(ShadowDeviceCamera.sLatest).hasRequestedAutoFocus());
    }

    @Test
    public void cameraKeyShootsAndANullPictureGivesTheFailureToastAndRestartsThePreview() {
        // With no picture bytes, the save fails; the failure toast appears, yet the preview
        // restarts and the shutter works again.
        ShadowDeviceCamera.sJpeg = null;
        mActivity = CameraScreen.launchReady();

        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        shoot();

        assertEquals(mActivity.getString(R.string.voice_photo_store_fail_txt), toastText());
        assertTrue(shadowOf(ShadowDeviceCamera.sLatest).isPreviewing());
        assertTrue(mActivity.findViewById(R.id.capture).isClickable());
        // No file was written, and the folder itself was never created, so listFiles returns null.
        assertNull(folder().listFiles());
    }

    @Test
    public void lowStorageAfterASaveShows1002AndStopsListening() {
        mActivity = CameraScreen.launchReady();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        CameraScreen.tap(mActivity.findViewById(R.id.capture));
        // Storage drops after the tap but before focus finishes, so the shot is still saved and
        // the low-storage dialog follows it.
        Host.setFreeBlocks(1000);
        shoot();

        assertEquals(1, folder().listFiles().length);
        assertEquals(1002, CameraScreen.dialogId(mActivity));
        // Listening stops by destroying the recognizer, and after OK the shutter stays disabled.
        assertTrue(shadowOf(recognizer).isDestroyed());
        CameraScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());
    }

    @Test
    public void frontCameraShotInPortraitIsSavedTurned180Degrees() throws Exception {
        // A real JPEG is needed here because the front camera's shot is decoded, turned and
        // encoded again.
        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ShadowDeviceCamera.sJpeg = jpeg.toByteArray();
        mActivity = CameraScreen.launchReady();
        CameraScreen.tap(mActivity.findViewById(R.id.main_front_button));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // Tilts the device to portrait before shooting with the front camera.
        CameraScreen.tilt(0);

        CameraScreen.tap(mActivity.findViewById(R.id.capture));
        shoot();

        // The host's legacy graphics keep no pixels through a turn, so the re-encoded file is
        // told apart by its bytes and its unswapped size.
        File saved = folder().listFiles()[0];
        assertFalse(Arrays.equals(ShadowDeviceCamera.sJpeg, Files.readAllBytes(saved.toPath())));
        Bitmap turned = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals(64, turned.getWidth());
        assertEquals(32, turned.getHeight());
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"orientation"},
                null, null, null);
        assertTrue(row.moveToFirst());
        // The media store row records 90 degrees for this shot, while the back camera's shot
        // records 0.
        assertEquals(90, row.getInt(0));
        row.close();
    }

    @Test
    public void previewTakesTheNear16By9SizeNearest2048x1024AndPictureKeepsItsOwnWithoutOne() {
        // 2048x1024 is nearest in area but not near 16:9; 1920x1088 (ratio 176) beats 1920x1080.
        ShadowDeviceCamera.sPreviewSizes = new int[][] {{1280, 960}, {2048, 1024}, {1280, 720},
                {2560, 1440}, {1920, 1080}, {1920, 1088}};
        mActivity = CameraScreen.launchReady();

        // Parameters are read from the newest opened camera after launch, so they are the ones the
        // screen set.
        Camera.Parameters chosen = ShadowDeviceCamera.sLatest.getParameters();
        assertEquals(1920, chosen.getPreviewSize().width);
        assertEquals(1088, chosen.getPreviewSize().height);
        // The picture size stays at 1280x960 because no size in the preview list is used for it.
        assertEquals(1280, chosen.getPictureSize().width);
        assertEquals(960, chosen.getPictureSize().height);
    }
}
