/*
 * Opens a camera by id on a background AsyncTask, retrying while it is busy, then on the UI thread
 * sets continuous focus, display orientation, picture and preview sizes, attaches the SurfaceView
 * holder and starts the preview, reporting the outcome through CameraManagerCallback.onSetup.
 * setup must be called first, because it stores the activity, surface, callback and camera id that
 * every later call reads. release can arrive while the open is still running, so the mReleased
 * flag is checked once the open finishes and the new camera is released at that point. takePicture
 * runs an autofocus pass, captures in its callback and returns the image data through
 * onPictureTaken. Surface changes reattach the preview display.
 */
package com.velnenor.voiceballoonphoto.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Manage the camera functions like open, release etc.
 */
public class CameraManager implements SurfaceHolder.Callback {

    /**
     * Camera.open is tried this many times. A failed attempt sleeps INTERVAL_OPEN_CAMERA (500 ms)
     * before the next one, so five failures wait 2.5 s in total before null is returned.
     */
    private static final int OPEN_CAMERA_RETRY_MAX = 5;
    private static final int INTERVAL_OPEN_CAMERA = 500;

    private Activity mActivity;
    private CameraManagerCallback mCallback;
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private int mOrientation;

    /**
     * Set by release and cleared by setup. isCameraAvailable checks it, so focus, size, preview
     * and capture calls do nothing after release, even while mCamera is still non-null during an
     * in-flight open.
     */
    private boolean mReleased;

    /**
     * Returns right away: the camera is opened asynchronously and the result arrives later through
     * callback.onSetup. Registering this object on the holder makes surfaceChanged reattach the
     * preview whenever the surface changes.
     */
    public void setup(Activity activity, SurfaceView surfaceView, CameraManagerCallback callback,
            int cameraId) {
        Logger.d("setup");
        mActivity = activity;
        mSurfaceView = surfaceView;
        mCameraId = cameraId;
        mCallback = callback;
        mSurfaceView.getHolder().addCallback(this);
        mReleased = false;
        new GetCameraAsyncTask().execute();
    }

    /**
     * Runs on the AsyncTask worker thread. A successful open breaks out before the sleep, and null
     * is returned when every attempt threw.
     */
    private static Camera getCameraInstance(int cameraId) {
        Logger.d("getCameraInstance");
        Camera camera = null;
        for (int i = 0; i < OPEN_CAMERA_RETRY_MAX; i++) {
            try {
                camera = Camera.open(cameraId);
                break;
            } catch (RuntimeException e) {
                Logger.w("Camera is used by another process.");
            }
            try {
                Thread.sleep(INTERVAL_OPEN_CAMERA);
            } catch (InterruptedException e) {
                Logger.d("Retry to open the camera device.");
            }
        }
        return camera;
    }

    /**
     * doInBackground keeps the blocking open off the UI thread. onPostExecute then continues the
     * setup on the UI thread.
     */
    private class GetCameraAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mCamera = CameraManager.getCameraInstance(mCameraId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onGetCamera();
        }
    }

    /**
     * If release ran during the open, it saw mCamera as null and freed nothing. The newly opened
     * camera is released here instead, and onSetup is not called. setupCamera has already returned
     * false in that case, because isCameraAvailable checks mReleased.
     */
    private void onGetCamera() {
        boolean result = setupCamera();
        // it may have become release() as opening camera is asynchronous.
        if (mReleased) {
            release(mSurfaceView);
        }
        else {
            mCallback.onSetup(result);
        }
    }

    /**
     * Returns true only when a camera is available and the preview display was attached. Failures
     * while setting focus mode or sizes are only logged and do not make setup fail.
     */
    private boolean setupCamera() {
        if (isCameraAvailable()) {
            changeFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            int displayOrientation = getCameraDisplayOrientation(mActivity, mCameraId);
            mCamera.setDisplayOrientation(displayOrientation);
            setPictureAndPreviewSize();
            if (setPreview(mSurfaceView.getHolder())) {
                mCamera.startPreview();
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the sensor mounting angle with the current display rotation. Example: a back camera
     * with orientation 90 on a display rotated 90 gives (90-90+360)%360 = 0. A front camera with
     * orientation 270 at rotation 0 gives 270 and then (360-270)%360 = 90, so the front result is
     * turned the other way.
     */
    private static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Logger.d("getCameraDisplayOrientation");
        int result;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = activity.getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // An unrecognised rotation value is treated as 0 degrees.
            default:
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Synchronized, and it sets mReleased even when no camera is open yet, so onGetCamera releases
     * the camera after an in-flight open. The holder callback is removed so later surface changes
     * stop touching the camera.
     */
    public synchronized void release(SurfaceView surfaceView) {
        Logger.d("release");
        mReleased = true;
        if (mCamera != null) {
            surfaceView.getHolder().removeCallback(this);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The orientation is stored for mPictureListener, which runs after the capture. When no camera
     * is available, failure is reported at once with null data.
     */
    public void takePicture(int orientation) {
        Logger.d("takePicture");
        mOrientation = orientation;
        if (isCameraAvailable()) {
            // Any autofocus still in progress is cancelled before a new pass starts.
            cancelAutoFocus();
            mCamera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Only captures if the focus callback belongs to the current camera instance.
                    // After release, mCamera is null and nothing is reported.
                    if (camera != null && camera == mCamera) {
                        try {
                            camera.takePicture(mShutterListener, null, mPictureListener);
                        } catch (Exception e) {
                            Logger.w("Camera: take picture failed. " + e);
                            mCallback.onPictureTaken(null, false);
                        } finally {
                            cancelAutoFocus();
                            changeFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        }
                    }
                }
            });
        } else {
            mCallback.onPictureTaken(null, false);
        }
    }

    private boolean isCameraAvailable() {
        return (mCamera != null) && !mReleased;
    }

    /**
     * Passed as the JPEG callback of takePicture. needRotate is true only for a front-facing
     * camera when the stored orientation equals Constants.DEGREE_90 or Constants.DEGREE_270.
     */
    private Camera.PictureCallback mPictureListener = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, camInfo);
            boolean needRotate = false;
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (mOrientation == Constants.DEGREE_90 || mOrientation == Constants.DEGREE_270) {
                    needRotate = true;
                }
            }
            mCallback.onPictureTaken(data, needRotate);
        }
    };

    private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };

    private int mCameraId;

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Returns null when no camera is open or it was released. The same holds for getPreviewSize.
     */
    Camera.Size getCameraSize() {
        if (isCameraAvailable()) {
            return mCamera.getParameters().getPictureSize();
        } else {
            return null;
        }
    }

    Camera.Size getPreviewSize() {
        if (isCameraAvailable()) {
            return mCamera.getParameters().getPreviewSize();
        } else {
            return null;
        }
    }

    /**
     * Exceptions from the camera are logged and swallowed, so callers such as the focus callback
     * keep running.
     */
    private void cancelAutoFocus() {
        try {
            if (isCameraAvailable()) {
                mCamera.cancelAutoFocus();
            }
        } catch (Exception e) {
            Logger.e("Exception cancelling AutoFocus: " + e);
        }
    }

    protected void changeFocusMode(String focusMode) {
        try {
            if (isCameraAvailable()) {
                Camera.Parameters params = mCamera.getParameters();
                params.setFocusMode(focusMode);
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            Logger.e("Exception changing camera focus mode: " + e);
        }
    }

    /**
     * Picture and preview sizes are chosen independently. A list with no acceptable size keeps the
     * camera's current value. Any exception, including from getBestSize, is logged, and the
     * parameters are left unapplied.
     */
    private void setPictureAndPreviewSize() {
        try {
            if (isCameraAvailable()) {
                Camera.Parameters params = mCamera.getParameters();
                Camera.Size pictureSize = getBestSize(params.getSupportedPictureSizes());

                if (pictureSize != null) {
                    params.setPictureSize(pictureSize.width, pictureSize.height);
                }
                Camera.Size previewSize = getBestSize(params.getSupportedPreviewSizes());
                if (previewSize != null) {
                    params.setPreviewSize(previewSize.width, previewSize.height);
                }
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            Logger.e("Exception setting camera parameter " + e);
        }
    }

    /**
     * Ratios are scaled by 100 with integer division. For example, 1920x1080 gives 192000/1080 =
     * 177, and it qualifies only if its distance from Constants.ASPECT_RATIO_BEST is below
     * ASPECT_RATIO_CLEARANCE_PERCENTAGE. Among qualifying sizes, the one whose pixel count is
     * nearest Constants.RESOLUTION_BEST wins. An empty list, or one with no qualifying size,
     * returns null.
     */
    private Camera.Size getBestSize(List<Camera.Size> sizes) {
        int ratio = 100;
        int bestIndex = -1;
        int currentDiff = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int r = s.width * ratio / s.height;
            int diff = Math.abs(r - Constants.ASPECT_RATIO_BEST);
            if (diff < Constants.ASPECT_RATIO_CLEARANCE_PERCENTAGE) {
                int d = Math.abs(s.width * s.height - Constants.RESOLUTION_BEST);
                // The strict comparison keeps the earlier size when two sizes are equally close.
                if (d < currentDiff) {
                    bestIndex = sizes.indexOf(s);
                    currentDiff = d;
                }
            }
        }
        Camera.Size retSize = null;
        if (bestIndex != -1) {
            retSize = sizes.get(bestIndex);
        }
        return retSize;
    }

    /**
     * The display orientation is recomputed before restarting, because the display may have
     * rotated since setup. Returns false when no camera is available.
     */
    public boolean restartPreview() {
        Logger.d("restartPreview");
        if (isCameraAvailable()) {
            mCamera.setDisplayOrientation(getCameraDisplayOrientation(mActivity, mCameraId));
            mCamera.startPreview();
            return true;
        }
        return false;
    }

    /**
     * Returns false when no camera is available or setPreviewDisplay throws IOException. Both
     * cases are only logged.
     */
    private boolean setPreview(SurfaceHolder previewHolder) {
        if (isCameraAvailable()) {
            try {
                mCamera.setPreviewDisplay(previewHolder);
                return true;
            } catch (IOException e) {
                Logger.e("setPreview is failure because of IOException. " + e.getMessage());
            }
        } else {
            Logger.d("--> camera null");
        }

        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d("surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d("--> surfaceChanged");
        // onSurfaceChanged receives true when attaching the preview failed, and false when it
        // succeeded.
        boolean previewError = !setPreview(holder);
        mCallback.onSurfaceChanged(previewError);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d("surfaceDestroyed");
    }

    public interface CameraManagerCallback {
        public void onSetup(boolean setupResult);

        public void onSurfaceChanged(boolean previewResult);

        public void onPictureTaken(byte[] data, boolean needRotate);
    }
}
