/*
 * Replaces android.hardware.Camera in tests that name it in @Config. open keeps each camera in
 * sLatest for finishFocus and the tests, and may swap in preview sizes from sPreviewSizes.
 * takePicture runs its callbacks at once, in the order shutter, stop preview, JPEG with sJpeg, and
 * never calls the raw callback.
 */
package com.velnenor.voiceballoonphoto.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: offers its preview sizes, hands the JPEG it took to the callback and
 * stops its preview, as a device does.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    static Camera sLatest;
    static byte[] sJpeg;
    /**
     * Each entry is {width, height}; null keeps ShadowCamera's default sizes.
     */
    static int[][] sPreviewSizes;
    @RealObject private Camera mRealCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        sLatest = ShadowCamera.open(cameraId);
        if (sPreviewSizes != null) {
            ShadowParameters sizes = Shadow.extract(sLatest.getParameters());
            // Starts an empty size list, so only the sizes given here are offered.
            sizes.initSupportedPreviewSizes();
            for (int[] size : sPreviewSizes) {
                sizes.addSupportedPreviewSize(size[0], size[1]);
            }
        }
        return sLatest;
    }

    /** The latest camera ends the focus run asked for, which lets the app take the picture. */
    static void finishFocus() {
        // Needs a camera opened and autofocus requested; the success flag true lets the picture go
        // ahead.
        Shadow.<ShadowCamera>extract(sLatest).invokeAutoFocusCallback(true, sLatest);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        shutter.onShutter();
        stopPreview();
        jpeg.onPictureTaken(sJpeg, mRealCamera);
    }
}
