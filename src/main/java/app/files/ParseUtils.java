/*
 * Small null-tolerant conversions reached through the singleton INSTANCE.
 */
package app.files;

public final class ParseUtils {
    public static final ParseUtils INSTANCE = new ParseUtils();

    private ParseUtils() {}

    public final long formatLong(String textString) {
        // Null gives 0, but a non-numeric string such as "12a" throws NumberFormatException.
        return textString != null ? Long.parseLong(textString) : 0;
    }

    public final int toInt(Number number, int defau) {
        if (number != null) {
            return number.intValue();
        }
        return defau;
    }
}
