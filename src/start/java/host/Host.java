// The host's part of a Robolectric run (the device and the OS, never the app's own classes):
// cameras, a speech recognition service, free storage and the media store with its thumbnails.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.speech.RecognitionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * All state is static, so install must run in each test before launch or settle: settle uses
 * sBackground with no null check.
 */
public final class Host {
    /** 4096-byte blocks: 100000 of them give about 390 MiB free. */
    public static final int FREE_BLOCKS = 100000;

    /** Background work (AsyncTask) waits here until settle(), as a device's slower threads do. */
    private static PausedExecutorService sBackground;

    private Host() {
    }

    /**
     * Camera ids are the facing constants themselves, so the back camera opens as id
     * CAMERA_FACING_BACK. Each call replaces the background executor, and tasks left in the old
     * one never run.
     */
    public static void install() {
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        ComponentName recognizer = new ComponentName("host.speech", "host.speech.RecognizerService");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // With a filter for the recognition interface, a package-manager query for speech
        // recognition services finds this one.
        pm.addServiceIfNotPresent(recognizer);
        pm.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        setFreeBlocks(FREE_BLOCKS);
        // Registers MediaStoreProvider under the authority media, the one MediaStore content URIs
        // use, so the tests' inserts and queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every thumbnail request answers this 96x72 bitmap; a test can set it to null to act as
        // media with no thumbnail.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888));
        sBackground = new PausedExecutorService();
        // From here AsyncTask work queues in sBackground instead of running at once, so it runs
        // only inside settle.
        ShadowPausedAsyncTask.overrideExecutor(sBackground);
    }

    /** Starts an activity as the launcher would: resumed, shown, focused, then settled. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        // setup runs the lifecycle through resume and makes the window visible but gives no focus,
        // so focus is sent here and code driven by it runs in the same settle.
        controller.windowFocusChanged(true);
        settle();
        return controller;
    }

    /** Runs the waiting background work and the main thread until both are idle. */
    public static void settle() {
        // Background tasks can post to the main thread and main-thread work can queue new
        // background tasks, so the pair repeats until a pass leaves nothing queued in the
        // background.
        do {
            sBackground.runAll();
            ShadowLooper.idleMainLooper();
        } while (sBackground.hasQueuedTasks());
    }

    public static void setFreeBlocks(int blocks) {
        // The volume always totals FREE_BLOCKS * 2 = 200000 blocks; free and available are both
        // the given count, so 15360 blocks report 15360 × 4096 bytes = 60 MiB available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS * 2, blocks,
                blocks);
    }

    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }
}
