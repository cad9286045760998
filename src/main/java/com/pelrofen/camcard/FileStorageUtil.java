/*
 * Picks a storage directory from the API level and mount state, saves bitmaps as PNGs to the
 * shared pictures collection through MediaStore, and resolves a MediaStore uri to a file path.
 * getCropFile reads the static uri field, so callers must assign it before calling that method.
 */
package com.pelrofen.camcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileStorageUtil {

    public static String fileName;
    /**
     * Read by getCropFile as the MediaStore row to resolve. It must be set first.
     */
    public static Uri uri;

    public static File getExternalPath(Context context) {
        return getExternalPath(context, null);
    }

    /**
     * Below Android Q, or when storage is not mounted, returns the shared external root directly.
     * Otherwise returns the app's own external files directory for type, for example
     * getExternalPath(ctx, Environment.DIRECTORY_PICTURES) on API 29 with storage mounted. A null
     * type gives that directory's root.
     */
    public static File getExternalPath(Context context, String type) {
        File path = null;
        // android 10 以下 或 SD卡未装入时 直接使用 getExternalStorageDirectory
        if (isStorageLegacy() || !isSDCardExists()) {
            return Environment.getExternalStorageDirectory();
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // SD卡已装入，使用应用自己的外部目录
                path = context.getExternalFilesDir(type);
            } else {
                // Reached only if the mount state changed between the two checks.
                path = context.getFilesDir();
            }
        }
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // app storage is the last fallback.
        if (path == null) {  // 没有 外部存储时 使用内部存储
            path = context.getFilesDir();
        }
        return path;
    }

    public static boolean isSDCardExists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageLegacy() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Inserts a hidden pending row under Pictures/camcard, streams the PNG into it, and then
     * publishes the row. Returns false if compressing or writing throws IOException. The name
     * follows camcard_yyyyMMdd-HHmmss.png, so two saves in the same second get the same display
     * name.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        long current = System.currentTimeMillis();
        String fileName = String.format("camcard_%s.png",
                new SimpleDateFormat("yyyyMMdd-HHmmss")
                        .format(new Date(current))
        );
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + "camcard");

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        final String mimeType = "image/png";
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // MediaStore date columns are in seconds, so the millisecond clock is divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, current / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, current / 1000);
        // Gives the pending row an expiry one day after insertion. Publishing clears this expiry.
        values.put(MediaStore.MediaColumns.DATE_EXPIRES,
                (current + DateUtils.DAY_IN_MILLIS) / 1000);
        // IS_PENDING 1 keeps the row hidden from other apps until the write finishes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            // First, write the bitmap data
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // compress signals failure by returning false. Turning that into IOException sends
                // it down the same cleanup path as a stream failure.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Failed to compress");
                }
            } // Everything went well above, publish it!
            // Clearing the values means the update changes only the pending flag and the expiry.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(uri, values, null, null);
        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(uri, null);
            }
            return false;
        }
        return true;
    }

    /**
     * Queries the static uri and returns a File built from the DATA column of the first row.
     * Returns null when the cursor is null or empty. getColumnIndexOrThrow throws
     * IllegalArgumentException if DATA is absent, and the finally block closes the cursor on every
     * path.
     */
    public static File getCropFile(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int indexDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String filePath = cursor.getString(columnIndex);
                cursor.getString(indexDisplayName);
                return new File(filePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
