package storage;

import android.text.TextUtils;

import java.io.File;

/**
 * File helpers of the audio upload queue.
 */
public class FileUtils {

    /** Length in bytes of the file at path; 0 for an empty path or a missing file. */
    public static long getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }
}
