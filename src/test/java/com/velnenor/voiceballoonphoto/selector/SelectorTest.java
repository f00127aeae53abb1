/*
 * Robolectric tests for the photo selector: the camera's mode button starts it, its grid lists
 * DCIM photos newest first with thumbnails that load later and a tap that opens the editor, and an
 * empty store shows the no-photo text. Every test runs Host.install() first, then seeds media rows
 * through addPhoto before launching an activity with Host.launch. Each test then reads what the
 * activity started through its Robolectric shadow.
 */
package com.velnenor.voiceballoonphoto.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.camera.CameraActivity;
import com.velnenor.voiceballoonphoto.common.SharedPreferenceAccessor;
import com.velnenor.voiceballoonphoto.common.Utils;
import com.velnenor.voiceballoonphoto.editor.PhotoEditorActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    private static final String DCIM = "/storage/emulated/0/DCIM/";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Only the file path and the time taken are set, and the URI of the new row is ignored.
     */
    private void addPhoto(String path, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private SelectorActivity launchSelector() {
        return Host.launch(SelectorActivity.class, new Intent()).get();
    }

    @Test
    public void modeSelectorButtonOpensSelector() {
        // Both settings are stored before CameraActivity is launched, so they are already in place
        // when it starts.
        SharedPreferenceAccessor.setTermsAccepted(mContext, true);
        Utils.setSelectorEnabled(mContext);
        CameraActivity camera = Host.launch(CameraActivity.class, new Intent()).get();

        camera.findViewById(R.id.mode_selector_button).performClick();

        // getNextStartedActivity returns the intent the click started, so the check needs only
        // that SelectorActivity was requested, not that it ran.
        assertEquals(SelectorActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridListsDcimPhotosNewestFirstLoadsThumbnailsAndOpensEditor() {
        // The rows go in out of date order, with one outside DCIM and one edited_ file, so a count
        // of 3 and the order c (3000), b (2000), a (1000) show that only the other DCIM photos are
        // kept, sorted by datetaken descending.
        addPhoto(DCIM + "Camera/a.jpg", 1000);
        addPhoto(DCIM + "BALLOON_PHOTO_BETA/c.jpg", 3000);
        addPhoto(DCIM + "BALLOON_PHOTO_BETA/edited_20260101_000000.jpg", 4000);
        addPhoto(DCIM + "Camera/b.jpg", 2000);
        addPhoto("/storage/emulated/0/Pictures/p.jpg", 5000);
        SelectorActivity selector = launchSelector();
        GridView grid = (GridView) selector.findViewById(R.id.selector_gridview);

        assertEquals(View.GONE, selector.findViewById(R.id.selector_no_photo).getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        String[] expected = {"c.jpg", "b.jpg", "a.jpg"};
        View first = null;
        for (int i = 0; i < expected.length; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            ImageView image = (ImageView) item.findViewById(R.id.selector_gridview_item_image);
            // A new item first shows the default icon, and Host.settle() lets the pending
            // thumbnail load finish, after which the drawable must come from a different resource.
            assertEquals(R.drawable.voice_cam_photo_default_icn,
                    shadowOf(image.getDrawable()).getCreatedFromResId());
            Host.settle();
            assertNotEquals(R.drawable.voice_cam_photo_default_icn,
                    shadowOf(image.getDrawable()).getCreatedFromResId());
            // The tag holds the full path, and removing everything up to the last slash leaves the
            // file name, so .../BALLOON_PHOTO_BETA/c.jpg gives c.jpg.
            assertEquals(expected[i], ((String) image.getTag()).replaceAll(".*/", ""));
            // Keeps the view built for position 0, the newest photo, for the click below.
            first = i == 0 ? item : first;
        }

        grid.performItemClick(first, 0, 0);

        Intent editor = shadowOf(selector).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The IMAGE_LIST extra is read as one path string: the path of the tapped photo.
        assertEquals(DCIM + "BALLOON_PHOTO_BETA/c.jpg",
                editor.getStringExtra("com.velnenor.voiceballoonphoto.extra.IMAGE_LIST"));
    }

    @Test
    public void emptyStoreShowsNoPhotoText() {
        SelectorActivity selector = launchSelector();

        // With no rows inserted the adapter is empty and the no-photo view is VISIBLE, the reverse
        // of the GONE check in the grid test.
        assertEquals(0, ((GridView) selector.findViewById(R.id.selector_gridview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, selector.findViewById(R.id.selector_no_photo).getVisibility());
    }
}
