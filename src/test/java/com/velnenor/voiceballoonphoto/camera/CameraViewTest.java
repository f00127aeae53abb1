/*
 * Covers what the camera screen does with the hardware and the media store: switching between the
 * two cameras, the thumbnail of the latest media and the review intent it starts, the orientation
 * stored for a photo at each sensor angle, and the portrait turn of controls and balloons.
 * ShadowDeviceCamera replaces the camera throughout, so opens are recorded and pictures arrive at
 * once from its static fields, which setUp resets. Media rows are inserted through the content
 * resolver before the launch, and actions go through CameraScreen so assertions see settled state.
 */
package com.velnenor.voiceballoonphoto.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.voiceballoonphoto.R;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraViewTest {
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
        // Reset because the shadow keeps these in static fields: a two-byte payload for each
        // picture taken, and null to keep the default preview sizes.
        ShadowDeviceCamera.sJpeg = new byte[] {(byte) 0xFF, (byte) 0xD8};
        ShadowDeviceCamera.sPreviewSizes = null;
        // Lets extension lookups answer the MIME types the review intents are expected to carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    private static long addMedia(Uri table, String path, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("datetaken", dateTaken);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        // The id is the new row's last path segment; a null row or a non-numeric segment makes
        // this throw instead of returning.
        return Long.parseLong(row.getLastPathSegment());
    }

    private static Intent tapThumbnail(CameraActivity activity) {
        CameraScreen.tap(activity.findViewById(R.id.thumbnail_frame));
        // Null if the tap started nothing, which fails here on getAction.
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        return review;
    }

    private int art(int id) {
        return shadowOf(((ImageView) mActivity.findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void switchButtonReleasesTheCameraAndOpensTheOtherFacing() {
        mActivity = CameraScreen.launchReady();
        View button = mActivity.findViewById(R.id.main_front_button);
        Camera back = ShadowDeviceCamera.sLatest;
        // Ids and facing values match because Host registers each camera under its facing
        // constant.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        CameraScreen.tap(button);
        // The old camera must be released before the other facing is opened and starts its
        // preview.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(ShadowDeviceCamera.sLatest).isPreviewing());
        assertTrue(button.isClickable());

        CameraScreen.tap(button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void thumbnailShowsTheNewerDcimPhotoAndOpensItForReview() {
        // Three rows: an older DCIM photo, a newer photo outside DCIM and an even older DCIM
        // video; the screen must pick the photo at 2000, the newest under DCIM.
        long photo = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "/sdcard/DCIM/Camera/a.jpg", 2000);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/b.jpg", 9000);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/c.mp4", 1000);
        mActivity = CameraScreen.launchReady();

        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.thumbnail_area).getVisibility());
        assertEquals(View.INVISIBLE,
                mActivity.findViewById(R.id.thumbnail_play_icon).getVisibility());
        ImageView thumbnail = mActivity.findViewById(R.id.thumbnail_image);
        // The bitmap comes from the 96x72 stub thumbnail Host installs.
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        Intent review = tapThumbnail(mActivity);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + photo,
                review.getData().toString());
        assertEquals("image/jpeg", review.getType());
    }

    @Test
    public void thumbnailTapWithNoReviewAppLeavesTheScreenOpenAndTheThumbnailTappable() {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/a.jpg", 2000);
        mActivity = CameraScreen.launchReady();
        // From here startActivity throws when no activity resolves the intent, as on a device
        // without a review app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        CameraScreen.tap(mActivity.findViewById(R.id.thumbnail_frame));
        assertFalse(mActivity.isFinishing());
        assertTrue(mActivity.findViewById(R.id.thumbnail_frame).isClickable());
    }

    @Test
    public void newerVideoWithoutThumbnailShowsPlayMarkAndBrokenArtAndOpensTheVideo() {
        // With no stub, thumbnail lookups give no bitmap, so the screen must fall back to the
        // corrupted-file art.
        ShadowMediaStore.setStubBitmapForThumbnails(null);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/a.jpg", 2000);
        // At 3000 the video is newer than the photo at 2000, so it is the item shown and opened.
        long video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "/sdcard/DCIM/Camera/c.mp4", 3000);
        mActivity = CameraScreen.launchReady();

        assertEquals(View.VISIBLE,
                mActivity.findViewById(R.id.thumbnail_play_icon).getVisibility());
        assertEquals(R.drawable.voice_cam_thumbnail_file_corrupted_icn, art(R.id.thumbnail_image));
        Intent review = tapThumbnail(mActivity);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + video,
                review.getData().toString());
        assertEquals("video/mp4", review.getType());
    }

    @Test
    public void sensorAnglesMapToFourSidesAndTheGapsKeepTheLastOne() {
        mActivity = CameraScreen.launchReady();
        // angle, then the orientation a photo taken there is stored with
        int[][] turns = {{61, 180}, {120, 180}, {151, 270}, {210, 270}, {241, 0}, {300, 0},
                {330, 90}, {29, 90}, {30, 90}, {299, 0}};
        // The pairs mark band edges: 61 and 120 give 180, 151 and 210 give 270, 241 and 300 give
        // 0, 330 through 29 give 90 across the wrap at 360; 30 lies between bands and keeps the 90
        // that 29 set.
        for (int[] turn : turns) {
            CameraScreen.tilt(turn[0]);
            CameraScreen.tap(mActivity.findViewById(R.id.capture));
            // The shutter waits for focus to end, and the shadow reports focus only when told to.
            ShadowDeviceCamera.finishFocus();
            // Lets work queued by the picture callback finish before the store is read.
            Host.settle();
            // Newest row first, so each pass reads the photo it just took; an empty result makes
            // getInt throw.
            Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"orientation"},
                    null, null, "_id DESC");
            row.moveToFirst();
            assertEquals("angle " + turn[0], turn[1], row.getInt(0));
            row.close();
        }
    }

    @Test
    public void portraitTurnsIconsShutterArtMicAndBalloons() {
        mActivity = CameraScreen.launchReady();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("hello")));
        // A recognition result adds a balloon, the first child of word_edit_layout, whose rotation
        // is checked along with the icons.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        View balloon = ((FrameLayout) mActivity.findViewById(R.id.word_edit_layout)).getChildAt(0);
        int[] turned = {R.id.mode_selector_button, R.id.thumbnail_area, R.id.tips_button,
                R.id.main_front_button, R.id.info_button, R.id.survey_button,
                R.id.recognition_status};

        // Angle 0 is portrait: the listed views and the balloon turn to 270 and the capture art
        // switches to its port resources; 270 later brings them back to 0 and the landscape art.
        CameraScreen.tilt(0);
        for (int id : turned) {
            assertEquals(270f, mActivity.findViewById(id).getRotation(), 0f);
        }
        assertEquals(270f, balloon.getRotation(), 0f);
        assertEquals(R.drawable.voice_cam_capture_button_photo_port_selector, art(R.id.capture));
        assertEquals(R.drawable.voice_cam_capture_button_photo_bg_port_icn, art(R.id.capture_bg));

        CameraScreen.tilt(270);
        for (int id : turned) {
            assertEquals(0f, mActivity.findViewById(id).getRotation(), 0f);
        }
        assertEquals(0f, balloon.getRotation(), 0f);
        assertEquals(R.drawable.voice_cam_capture_button_photo_selector, art(R.id.capture));
        assertEquals(R.drawable.voice_cam_capture_button_photo_bg_icn, art(R.id.capture_bg));
    }
}
