/*
 * Turns a byte count into short text in the largest unit that keeps the number below 1024, with
 * one decimal above bytes. Locale.US keeps the decimal point a dot on every device.
 */
package app.util2;

import java.util.Locale;

/** File sizes as short text. */
public class FileSizeUtils {

    /** 512 gives "512B", 2048 gives "2.0KB", 3145728 gives "3.0MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024f * 1024));
        }
        // Everything from 1024 MB up lands here, so 1 TB reads "1024.0GB".
        return String.format(Locale.US, "%.1fGB", size / (1024f * 1024 * 1024));
    }
}
