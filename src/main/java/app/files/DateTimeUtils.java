package app.files;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time texts of the audio records. Kotlin callers use the statics, Java ones INSTANCE. */
public class DateTimeUtils {
    public static final DateTimeUtils INSTANCE = new DateTimeUtils();

    /** The time (ms) in the given SimpleDateFormat pattern; "" for no time (a record's unset field). */
    public static String format(Long timeMs, String pattern) {
        if (timeMs == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }

    /** "HH:MM:SS", hours capped at 99: 3725 gives "01:02:05"; no duration counts as 0. */
    public static String formatSecondsToHHMMSS(Long seconds) {
        long totalSeconds = seconds == null ? 0 : seconds;
        long hours = Math.min(totalSeconds / 3600, 99);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, (totalSeconds % 3600) / 60, totalSeconds % 60);
    }

    /** Minutes and seconds in the given format, minutes not wrapped: 3725 with "%dm%ds" gives "62m5s". */
    public static String formatSecondsToMMSS(long totalSeconds, String format) {
        return String.format(Locale.getDefault(), format, totalSeconds / 60, totalSeconds % 60);
    }
}
