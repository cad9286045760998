/*
 * Makes a rounded-corner copy of a bitmap by drawing a round-rect mask into a new ARGB_8888 bitmap
 * of the same size. It then draws the source over the mask with SRC_IN, so only pixels inside the
 * mask remain. Callers choose corners by OR-ing the CORNER_* flags.
 */
package files;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class ImageUtils {

    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 1 << 1;
    public static final int CORNER_BOTTOM_LEFT = 1 << 2;
    public static final int CORNER_BOTTOM_RIGHT = 1 << 3;

    /**
     * Returns a copy of bitmap whose corners named in corners (CORNER_* bits) are rounded with
     * the given radius in pixels; the other corners stay square.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels, int corners) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = pixels;
        float[] radii = new float[8];
        // Path.addRoundRect takes radii as x,y pairs clockwise from top-left, so the bits are
        // listed in that order; e.g. corners 5 (top-left and bottom-left) fills radii[0..1] and
        // radii[6..7].
        int[] bits = {CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_RIGHT, CORNER_BOTTOM_LEFT};
        for (int i = 0; i < 4; i++) {
            if ((corners & bits[i]) != 0) {
                radii[2 * i] = r;
                radii[2 * i + 1] = r;
            }
        }
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
