/*
 * Closes any Closeable without letting errors escape and reports whether a close completed.
 */
package app.files;

import android.database.Cursor;

import java.io.Closeable;

public class CloseUtils {
    /**
     * Closes the cursor; always reports false.
     */
    private static boolean closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    public static boolean safeClose(Closeable cls) {
        if (cls != null) {
            // Cursors take the separate path, so closing one reports false even when it worked.
            if (cls instanceof Cursor) {
                return closeCursor((Cursor) cls);
            }
            try {
                cls.close();
                return true;
            } catch (Throwable ex) {
                // Any Throwable from close is printed and swallowed.
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
