/*
 * Shows toasts through the application context held by AppContextHolder, so callers need no
 * Activity, and gives screen sizes in pixels. The resource overload resolves its text and then
 * goes through the string overload, so both show the same kind of toast.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import app.context.AppContextHolder;

/** Toasts on the application context, and screen sizes. */
public class ToastUtils {

    public static void showToast(int resId, boolean longTime) {
        Context context = AppContextHolder.getAppContext();
        showToast(context.getString(resId), longTime);
    }

    public static void showToast(String text, boolean longTime) {
        Toast.makeText(AppContextHolder.getAppContext(), text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToastCenter(String text) {
        Toast toast = Toast.makeText(AppContextHolder.getAppContext(), text, Toast.LENGTH_SHORT);
        // Centers the toast on screen; the two zeros are the x and y offsets from that center.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** dp to px, rounded to the nearest pixel. */
    public static int dp2px(float dp) {
        // Uses the system display density rather than a context's. With density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28.0, cut to 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** The screen's size in pixels. */
    public static Point getDisplay() {
        WindowManager wm = (WindowManager) AppContextHolder.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize fills this point in place with the default display's width and height.
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }
}
