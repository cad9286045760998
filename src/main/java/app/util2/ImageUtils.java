package app.util2;

import android.graphics.BitmapFactory;

/** Checks on picked images before they are sent for recognition. */
public class ImageUtils {
    /** Images whose shorter side is below this many pixels are too small to recognize a card on. */
    private static final int MIN_SIDE = 200;

    public static boolean isPngOrJpgFile(String path) {
        return FileTypeUtils.isPngOrJpgFile(path);
    }

    public static boolean isSupportedFile(String path) {
        return FileTypeUtils.isSupportedFile(path);
    }

    /** Reads only the image bounds; an image that cannot be decoded is not flagged. */
    public static boolean isImageTooSmall(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        return Math.min(options.outWidth, options.outHeight) < MIN_SIDE;
    }
}
