/*
 * Writes captured JPEG bytes to disk and makes them reachable by URI. A caller-given directory
 * yields a plain file URI, while the default camera directory gets a MediaStore row that carries
 * title, date, orientation, size and optional location. Separately, getAvailableSpace reports free
 * bytes in the camera directory. It uses negative sentinel constants so that callers can tell "not
 * ready", "not usable" and "size unknown" apart from a real byte count.
 */
package com.pelrofen.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class Storage {
    private static final String TAG = "CameraStorage";
    private static final String DIRECTORY_DCIM = "/DCIM";
    private static final int BUFSIZE = 4096;

    /**
     * Sentinels are negative so they can never be confused with a real free-space count, which is
     * zero or more.
     */
    public static final long UNAVAILABLE = -1L;
    public static final long PREPARING = -2L;
    public static final long UNKNOWN_SIZE = -3L;
    public static final long LOW_STORAGE_THRESHOLD = 50000000L;

    // Rough size estimate of one JPEG picture.
    public static final long PICTURE_SIZE = 1500000L;

    public static final String DCIM =
        Environment.getExternalStorageDirectory().toString() + DIRECTORY_DCIM;
    public static final String DIRECTORY = DCIM + "/Camera";
    /**
     * Derived from the hash of the lower-cased camera directory path, rendered as a decimal
     * string.
     */
    public static final String BUCKET_ID =
            String.valueOf(Storage.DIRECTORY.toLowerCase().hashCode());

    public static Uri addImage(ContentResolver resolver, String directory,
            String title, long date, Location location,
            int orientation, byte[] jpeg, int width, int height) {

        // Save the image.
        String path = (directory == null ? DIRECTORY : directory) + '/' + title + ".jpg";
        FileOutputStream out = null;
        try {
            // With a null directory and title "IMG_1" the path is DIRECTORY + "/IMG_1.jpg". With
            // directory "/sdcard/x" it is "/sdcard/x/IMG_1.jpg".
            out = new FileOutputStream(path);
            out.write(jpeg);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write image", e);
            // On a write failure the image is not registered, and null is returned. The finally
            // block still runs first.
            return null;
        } finally {
            try {
                // Exceptions from close are swallowed, including the one raised when the stream
                // was never opened.
                out.close();
            } catch (Exception e) {
            }
        }
        // An explicit directory gets a file URI; the default one is registered in MediaStore.
        if (directory != null) {
            Uri uri = Uri.fromFile(new File(path));
            return uri;
        } else {
            // Insert into MediaStore.
            ContentValues values = new ContentValues(9);
            values.put(ImageColumns.TITLE, title);
            values.put(ImageColumns.DISPLAY_NAME, title + ".jpg");
            values.put(ImageColumns.DATE_TAKEN, date);
            values.put(ImageColumns.MIME_TYPE, "image/jpeg");
            // Clockwise rotation in degrees. 0, 90, 180, or 270.
            values.put(ImageColumns.ORIENTATION, orientation);
            values.put(ImageColumns.DATA, path);
            // The recorded size is the byte-array length, which matches what was written above.
            values.put(ImageColumns.SIZE, jpeg.length);

            if (location != null) {
                values.put(ImageColumns.LATITUDE, location.getLatitude());
                values.put(ImageColumns.LONGITUDE, location.getLongitude());
            }

            // insert can return null, and that null is logged and handed back, as on a write
            // failure.
            Uri uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Log.e(TAG, "Failed to write MediaStore");
            }
            return uri;
        }
    }
        
    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "External storage state=" + state);
        // While the card is being checked, PREPARING is returned rather than UNAVAILABLE, so
        // callers can retry later.
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return PREPARING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return UNAVAILABLE;
        }

        File dir = new File(DIRECTORY);
        // The return value of mkdirs is ignored. The isDirectory and canWrite test that follows
        // decides whether the folder is usable.
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) {
            return UNAVAILABLE;
        }

        try {
            StatFs stat = new StatFs(DIRECTORY);
            // The long cast comes before the multiply so the product cannot overflow int. For
            // example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which exceeds the int
            // maximum.
            return stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
        }
        return UNKNOWN_SIZE;
    }

}
