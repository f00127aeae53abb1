package com.velnenor.voiceballoonphoto.common;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.selector.SelectorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Get the image from a file path
     *
     * @param rescale If the image should be rescaled to fit into the display
     * @param path The file's path
     * @return Bitmap image
     */
    public static Bitmap getImage(Context ctx, String path, boolean rescale) {
        Bitmap img;

        if (rescale) {
            img = getScaledBitmap(ctx, path);
        } else {
            img = BitmapFactory.decodeFile(path);
        }

        if (img != null) {
            Logger.d("getImage() rescale: " + Boolean.toString(rescale) +
                             " x:" + img.getWidth() + "height: " + img.getHeight());
            // Orientation comes from the media database, not from the file, so a file that is not
            // indexed there is returned unrotated.
            int orientation = getOrientation(ctx, path);
            if (orientation != 0) {
                img = rotateBitmap(img, orientation);
            }
        }

        return img;
    }

    /**
     * Get the scaled image to fit into the display
     *
     * @param path The file's path
     * @return Bitmap image
     */

    private static Bitmap getScaledBitmap(Context ctx, String path) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels; the second decode
        // with scaleOptions reads the image itself.
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, sizeOptions);
        Point size = getDisplaySize(ctx, false);

        int scaleW = calculateScale(sizeOptions.outWidth, size.x);
        int scaleH = calculateScale(sizeOptions.outHeight, size.y);

        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        // Takes the larger of the two factors so that both sides shrink enough. A 4000x3000 photo
        // on a 1080x1920 display gives scaleW 4 and scaleH 2, so 4 is used.
        scaleOptions.inSampleSize = Math.max(scaleW, scaleH);
        return BitmapFactory.decodeFile(path, scaleOptions);
    }

    /**
     * Rounds the division up, so the decoded result is never larger than dst along this axis
     * before any decoder rounding. For example, src 4000 and dst 1080 give 3 with remainder 760,
     * so the result is 4. A dst of 0 throws ArithmeticException.
     */
    private static int calculateScale(int src, int dst) {
        int scale = src / dst;
        if (src % dst > 0) {
            scale++;
        }
        return scale;
    }

    /**
     * This method read the orientation of the image which is recorded in the Media provider's
     * database.
     *
     * @param path The file's path
     * @return orientation degree
     */
    public static int getOrientation(Context ctx, String path) {
        int orientation = 0;
        String[] proj = {MediaStore.Images.Media.ORIENTATION};

        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {path};

        final Cursor cursor = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj,
                selection,
                selectionArgs,
                null);

        // Read orientation if cursor was assigned properly.
        if (cursor != null) {
            // When several rows share the path, the last one wins. With no matching row the result
            // stays 0, which getImage treats as no rotation.
            while (cursor.moveToNext()) {
                orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION));
            }
            cursor.close();
        }

        return orientation;
    }

    /**
     * Rotate the Bitmap by the recorded image orientation degree
     *
     * @return Rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Transform from dp to pixel
     *
     * @param value The dp value
     * @return The value changed to pixel
     */
    public static float getPixcel(Context ctx, int value) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // For example, 48 dp at density 3.0 gives 144 px.
        return value * metrics.density;
    }

    /**
     * Get the display size
     *
     * @param includedNavBar If include the navigationBar
     * @return display size
     */
    public static Point getDisplaySize(Context ctx, boolean includedNavBar) {
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        Point size = new Point(0, 0);
        if (includedNavBar) {
            // getRealSize includes the navigation bar; getSize excludes system decoration.
            disp.getRealSize(size);
        }else {
            disp.getSize(size);
        }
        return size;
    }

    /**
     * Get a bitmap by specify size in dp and return mini of heigh and width
     *
     * @param ctx Context
     * @param value The mini size in dp
     * @param srcBitmap original bitmap
     * @return Scaled bitmap
     */
    public static Bitmap getRescaledBitmap(Context ctx, int value, Bitmap srcBitmap) {
        float factor;
        final int w = srcBitmap.getWidth();
        final int h = srcBitmap.getHeight();
        int startW = 0;
        int startH = 0;
        // Crops a centered square from the shorter side, then scales it to value dp. For 1200x800
        // with 100 dp at density 2, cutSize is 800, startW is 200 and factor is 0.25, giving
        // 200x200 px.
        final int cutSize = w < h ? w : h;
        if (w < h) {
            factor = getPixcel(ctx, value) / w;
            startH = (h - cutSize) / 2;
        } else {
            factor = getPixcel(ctx, value) / h;
            startW = (w - cutSize) / 2;
        }
        final Matrix matrix = new Matrix();
        // Resize the bitmap to designated scale
        matrix.postScale(factor, factor);

        return Bitmap.createBitmap(srcBitmap, startW, startH, cutSize, cutSize,
                                   matrix, true);
    }

    /**
     * The words layout will be drawn on the bitmap to recombine the image with words.
     *
     * @param layout words layout
     * @return img ByteArrayOutputStream
     */

    public static ByteArrayOutputStream compositeWordToBitmap(Context ctx, String filePath,
                                                              FrameLayout layout) {
        ByteArrayOutputStream compositeImage = null;

        // The cache must be on before getDrawingCache() is read below, and it is switched off
        // again before returning.
        layout.setDrawingCacheEnabled(true);

        Bitmap origin = getImage(ctx, filePath, false);

        // Returns null when the source file cannot be decoded.
        if (origin == null) {
            //TODO Error handling
            layout.setDrawingCacheEnabled(false);
            return compositeImage;
        }
        Point size = getDisplaySize(ctx, true);
        // Check original image size
        int inWidth = origin.getWidth();
        int inHeight = origin.getHeight();
        Logger.d("photo (" + inWidth + ", " + inHeight + ")");
        float ratio;
        // The canvas always keeps the display's aspect ratio, and ratio stretches it to cover the
        // photo. On a 1080x1920 display, a 4000x3000 photo gives ratioW 3.70 and ratioH 1.56, so
        // the canvas is about 4000x7111. A portrait 3000x4000 photo compares against swapped axes
        // and gets the same ratio.
        if (inWidth > inHeight) {
            float ratioW = (float)origin.getWidth() / size.x;
            float ratioH = (float)origin.getHeight() / size.y;
            ratio = Math.max(ratioW, ratioH);
        } else {
            float ratioW = (float)origin.getWidth() / size.y;
            float ratioH = (float)origin.getHeight() / size.x;
            ratio = Math.max(ratioW, ratioH);
        }
        int targetW = (int)(size.x * ratio);
        int targetH = (int)(size.y * ratio);
        Logger.d("canvas (" + targetW + ", " + targetH + ")");

        Bitmap combinedBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);

        // Set the area background color if needed
        // The color is from editor_img_bg_color
        combinedBitmap.eraseColor(ctx.getResources().getColor(R.color.editor_img_bg_color));
        Canvas canvas = new Canvas(combinedBitmap);

        // Resize the original image to the canvas height and center it horizontally
        Matrix matrix = new Matrix();
        float factor = (float)targetH / inHeight;

        // Resize the bitmap to designated scale
        matrix.postScale(factor, factor);
        // Resize the bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(origin, 0, 0,
                inWidth, inHeight, matrix, true);
        // If the height-scaled image is wider than the canvas, left is negative and both sides are
        // cut off equally.
        float left = ((float)targetW - resizedBitmap.getWidth()) / 2;
        canvas.drawBitmap(resizedBitmap, left, 0, null);
        // origin is no longer needed once its scaled copy has been drawn.
        origin.recycle();

        // Taken while the drawing cache is still enabled, before it is disabled at the end.
        Bitmap wordsBitmap = Bitmap.createBitmap(layout.getDrawingCache());

        int inWordW = wordsBitmap.getWidth();
        int inWordH = wordsBitmap.getHeight();

        Matrix mat = new Matrix();
        float fscaleW = (float)targetW / inWordW;
        float fscaleH = (float)targetH / inWordH;
        Logger.d("composite " + inWordW + "," + inWordH + ":" + targetW + "," + targetH + "->" + fscaleW + "," + fscaleH);
        // The words overlay is scaled by the height factor on both axes, so its aspect ratio is
        // kept.
        mat.postScale(fscaleH, fscaleH);

        canvas.drawBitmap(wordsBitmap, mat, null);

        resizedBitmap.recycle();
        wordsBitmap.recycle();

        compositeImage = new ByteArrayOutputStream();

        // The whole JPEG is held in memory in the returned stream.
        combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, compositeImage);
        combinedBitmap.recycle();

        layout.setDrawingCacheEnabled(false);

        return compositeImage;
    }

    /**
     * Store JPEG image to a file.
     * If rotate is set, the Bitmap is rotated by 180 degree before it is stored.
     * Returns false if the file could not be written or closed.
     *
     * @param pictureFile output file for take picture
     * @param data image data
     * @param rotate If rotate
     */

    public static boolean saveFile(File pictureFile, byte[] data, boolean rotate) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            if (rotate) {
                // With rotate set, the bytes are decoded, turned 180 degrees and re-encoded at
                // quality 100 instead of being written as received.
                Bitmap originalImage = BitmapFactory.decodeByteArray(data,
                        0, data.length, null);
                Bitmap rotatedImg = Utils.rotateBitmap(originalImage, Constants.DEGREE_180);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                rotatedImg.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                fos.write(bos.toByteArray());
            } else {
                fos.write(data);
            }
            // Set only after the whole write completed without an exception.
            result = true;
        } catch (FileNotFoundException e) {
            Logger.e("File not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.e("Error accessing file: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.e("Error close file: " + e.getMessage());
                    // A failed close returns false even when the write succeeded.
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Register the picture in the media database and broadcast it as a new picture
     *
     * @param pictureFile file for new Picture taken.
     * @param orientation picture orientation
     * @param size preview size
     */

    public static void addDatabase(Context ctx, File pictureFile, int orientation,
                                   Camera.Size size) {
        boolean executed = false;
        Uri uri = null;
        try {
            uri = insertPictureContentManager(ctx, pictureFile, "", orientation,
                    System.currentTimeMillis(), size);
            executed = uri != null;
        } catch (SQLiteFullException e) {
        }
        // Runs only when the insert gave a uri; crInsert yields null for any other error.
        if (executed) {
            ctx.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
        }
    }


    /** Create a File for saving an image or video */
    public static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        String folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString()
                + Constants.SAVE_DIRECTORY;
        File mediaStorageDir = new File(folder);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Logger.e("failed to create directory");
                // Callers must handle null when the folder cannot be created.
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat(Constants.SAVE_FILE_NAME_FORMAT, Locale.getDefault())
                .format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator
                + timeStamp + ".jpg");
    }

    // Create combined file and return File
    public static File getCombinedFile() {
        String folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString()
                + Constants.SAVE_DIRECTORY;
        File mediaStorageDir = new File(folder);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Logger.e("failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat(Constants.SAVE_FILE_NAME_FORMAT, Locale.getDefault())
                .format(new Date());
        // The "edited_" prefix keeps combined files apart from captures taken in the same second
        // in the same folder.
        return new File(mediaStorageDir.getPath() + File.separator
                + Constants.COMBINED_FILE_NAME_PREFIX
                + timeStamp + ".jpg");
    }

    /**
     * Inserts a picture item to the Android Content Manager
     *
     * @param filename the filename
     * @param description the description
     * @param orientation the image orientation
     * @param dateTaken the taken date
     * @param size picture size
     * @return the image content URI
     */
    public static Uri insertPictureContentManager(Context ctx, File filename, String description,
                                                  int orientation, long dateTaken, Camera.Size size) {
        Logger.d("item: " + filename.getAbsolutePath() + " " + description + " " + orientation +
                         " " + dateTaken + " " + size.width);
        ContentValues values = createContentValues(filename, description, orientation, dateTaken, size);

        return crInsert(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Create the content values for the DB
     *
     * @param filename the name of the file
     * @param description the description, stored only if not empty
     * @param orientation the image orientation
     * @param dateTaken the time of the image
     * @param size camera preview size
     * @return ContentValues
     */
    private static ContentValues createContentValues(File filename, String description,
                                                     int orientation, long dateTaken, Camera.Size size) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.TITLE, filename.getName());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, filename.getName());
        // description must not be null. An empty string leaves the column unset.
        if (description.length() > 0)
            v.put(MediaStore.Images.Media.DESCRIPTION, description);
        v.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        v.put(MediaStore.Images.Media.MIME_TYPE, Constants.IMAGE_MIME_TYPE);
        v.put(MediaStore.Images.Media.ORIENTATION, orientation);
        // The size is stored as a String value.
        v.put(MediaStore.Images.Media.SIZE, Long.valueOf(filename.length()).toString());
        // File.lastModified() is in milliseconds while this column is in seconds, so 5000 ms is
        // stored as 5. DATE_TAKEN above stays in milliseconds.
        v.put(MediaStore.Images.Media.DATE_MODIFIED, filename.lastModified() / 1000);
        v.put(MediaStore.Images.Media.DATA, filename.getAbsolutePath());
        // Width and height come from the passed Camera.Size, not from the saved file.
        v.put(MediaStore.Images.Media.WIDTH, size.width);
        v.put(MediaStore.Images.Media.HEIGHT, size.height);
        return v;
    }

    /**
     * A synchronized insert access to the database
     *
     * @param uri the content uri
     * @param values the content values to insert
     * @return the resulting URL
     */
    private synchronized static Uri crInsert(Context ctx, Uri uri, ContentValues values) {
        Uri result = null;
        try {
            result = ctx.getContentResolver().insert(uri, values);
        } catch (SQLiteFullException ex) {
            // Only SQLiteFullException reaches the caller, where it suppresses the broadcast. Any
            // other failure is swallowed and yields a null Uri.
            throw ex;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Mute the sound which might be playing in the background. This function will
     * request audio focus for some music sound exclude camera shutter sound Once this method
     * executed, the sound which is playing will be silent
     */
    public static void muteMusicSound(Context ctx) {
        AudioManager m = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        if (m != null) {
            // The request uses a null listener, so focus changes are not reported back. It is
            // undone only by unmuteMusicSound, which abandons focus for the same null listener.
            m.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Unmute the sound which is muted before by requesting audio focus. If the sound is silent
     * by loss transient audio focus, the sound will be recoverd from silent and play flore after
     * this method executed
     */
    public static void unmuteMusicSound(Context ctx) {
        AudioManager m = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        if (m != null) {
            m.abandonAudioFocus(null);
        }
    }

    /**
     * Get available storage size
     *
     * @return available storage size
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableStorageSize() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize;
        long blockCount;

        // The Long getters exist only from API 18, so API 17 and below use the int versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blockSize = fs.getBlockSize();
            blockCount = fs.getAvailableBlocks();
        } else {
            blockSize = fs.getBlockSizeLong();
            blockCount = fs.getAvailableBlocksLong();
        }

        // Both factors are long so the product cannot overflow int. For example, 4096 * 1000000
        // gives 4096000000 bytes.
        return (blockSize * blockCount);
    }

    /**
     * Get Right top icon position
     *
     * @return Right top icon position
     */
    public static int getRightTopIconPosY(Context ctx) {
        int icon = ctx.getResources().
                   getDimensionPixelSize(R.dimen.camera_left_area_icon);
        int itemNum = ctx.getResources().
                      getInteger(R.integer.camera_left_area_item);
        Point size = getDisplaySize(ctx, false);
        Logger.d("y: " + size.y);

        // Splits the display height into itemNum slots and centers the icon in the first one. For
        // example, (1776 / 4 - 144) / 2 = 150. An itemNum of 0 throws.
        return ((size.y / itemNum) - icon) / 2;
    }

    /**
     * Get bottom top icon position
     *
     * @return Right bottom icon position
     */
    public static int getRightBottomIconPosY(Context ctx) {
        Point size = getDisplaySize(ctx, false);
        int icon = ctx.getResources().getDimensionPixelSize
                           (R.dimen.camera_mode_selector_icon);
        int rightMargin = getRightTopIconPosY(ctx);

        // Places the bottom icon with the same margin above the bottom edge as the top icon has
        // below the top.
        return size.y - icon - rightMargin;
    }

    /**
     * Get right icon Area left position
     *
     * @return right icon Area left position
     */
    public static int getRightIconAreaPosX(Context ctx) {
        return getDisplaySize(ctx, false).x -
                ctx.getResources().getDimensionPixelSize(R.dimen.camera_right_area_width);
    }

    public static void setSelectorEnabled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // DONT_KILL_APP keeps the process alive while the component state changes.
        pm.setComponentEnabledSetting(new ComponentName(ctx, SelectorActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isSelectorEnabled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // The default state counts as not enabled here, even if the manifest enables the
        // component.
        int state = pm.getComponentEnabledSetting(new ComponentName(ctx, SelectorActivity.class));
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
