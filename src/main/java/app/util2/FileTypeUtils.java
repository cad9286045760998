package app.util2;

import com.pelrofen.util.FileFormatUtil;

/** File type checks for picked images, read from the files' first bytes. */
public class FileTypeUtils {

    public static boolean isPngOrJpgFile(String path) {
        return FileFormatUtil.isJpgFile(path) || FileFormatUtil.isPngFile(path);
    }

    /** Whether the app can take the image; the app takes JPEG and PNG images. */
    public static boolean isSupportedFile(String path) {
        return FileFormatUtil.isSupportedFile(path);
    }
}
