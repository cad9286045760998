/*
 * Parses a string into a Long, returning 0 instead of throwing when the input is null, empty or
 * not a valid number.
 */
package app.resource;

import android.text.TextUtils;

public class NumberUtils {
    public static Long parseLong(String str) {
        long l = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                l = Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                l = 0;
            }
        }
        return l;
    }
}
