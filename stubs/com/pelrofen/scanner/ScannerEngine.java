/*
 * Stand-in for the scanner engine, the native library behind com.pelrofen.scanner.ScannerEngine
 * (image decode, border detection, trim, enhance, encode), whose Java class isn't in the tree and
 * whose library can't load here. Images are held under int handles; a thread context holds the
 * progress listener, which hears the border (action 2) and each trim step (action 3) up to 100.
 */
package com.pelrofen.scanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelrofen.nativelib.EngineImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ScannerEngine {

    public interface ScannerProcessListener {
        /** Returns false to stop the engine's work. */
        boolean onProcess(int action, int progress);
    }

    private static final AtomicInteger CONTEXTS = new AtomicInteger();
    private static final Map<Integer, ScannerProcessListener> LISTENERS = new ConcurrentHashMap<>();
    private static volatile int processDelay;

    public static int initEngine(Context context, String key) {
        return 0;
    }

    public static int initThreadContext() {
        return CONTEXTS.incrementAndGet();
    }

    public static int destroyThreadContext(int context) {
        LISTENERS.remove(context);
        return 0;
    }

    public static void setProcessDelay(int delay) {
        processDelay = delay;
    }

    public static void setProcessListener(int context, ScannerProcessListener listener) {
        if (listener == null) {
            LISTENERS.remove(context);
        } else {
            LISTENERS.put(context, listener);
        }
    }

    private static boolean report(int context, int action, int progress) {
        ScannerProcessListener listener = LISTENERS.get(context);
        return listener == null || listener.onProcess(action, progress);
    }

    /** A handle (> 0) to the decoded image, or -1 when the file can't be read as an image. */
    public static int decodeImageS(String path) {
        EngineImage image = EngineImage.read(path);
        return image == null ? -1 : EngineImage.register(image);
    }

    public static int decodeImageData(byte[] data, int size) {
        EngineImage image = EngineImage.decode(data);
        return image == null ? -1 : EngineImage.register(image);
    }

    /** Releasing a handle twice does no harm. */
    public static int releaseImageS(int image) {
        EngineImage.release(image);
        return 0;
    }

    public static long getImageStructPointer(int image) {
        return image;
    }

    /** Number of borders found (0 or 1); the first 8 ints of corners get TL, TR, BR, BL. */
    public static int detectImageS(int context, int image, int[] corners) {
        EngineImage img = EngineImage.get(image);
        if (img == null) {
            return -1;
        }
        int[] border = img.border();
        report(context, 2, 100);
        if (border == null) {
            return 0;
        }
        System.arraycopy(border, 0, corners, 0, 8);
        return 1;
    }

    public static int detectYuvImage(int context, byte[] yuv, int format, int width, int height, int[] corners, int mode) {
        int[] border = EngineImage.fromYuv(yuv, width, height).border();
        if (border == null) {
            return 0;
        }
        System.arraycopy(border, 0, corners, 0, 8);
        return 1;
    }

    /**
     * Cuts the card inside corners (found by the engine itself when null) out of the image and
     * straightens it, reporting the trim as action 3 in steps of 10 up to 100.
     */
    public static int trimImageS(int context, int image, int[] corners) {
        EngineImage img = EngineImage.get(image);
        if (img == null) {
            return -1;
        }
        int[] quad = corners != null ? corners : img.border();
        EngineImage out = img;
        if (quad != null) {
            int[] size = EngineImage.quadSize(quad);
            out = img.warp(quad, Math.max(1, size[0]), Math.max(1, size[1]));
        }
        for (int progress = 10; progress <= 100; progress += 10) {
            if (processDelay > 0) {
                try {
                    Thread.sleep(processDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!report(context, 3, progress)) {
                return -1;
            }
        }
        img.width = out.width;
        img.height = out.height;
        img.argb = out.argb;
        return 0;
    }

    public static int trimImageS(int context, int image, int[] corners, int mode, int flags) {
        return trimImageS(context, image, corners);
    }

    /** A new image handle with the card inside corners, its longer side at most maxSide. */
    public static int trimOutImageS(int context, int image, int[] corners, int maxSide) {
        EngineImage img = EngineImage.get(image);
        if (img == null || corners == null) {
            return -1;
        }
        int[] size = EngineImage.quadSize(corners);
        float scale = Math.min(1f, (float) maxSide / Math.max(1, Math.max(size[0], size[1])));
        return EngineImage.register(img.warp(corners, Math.max(1, Math.round(size[0] * scale)),
                Math.max(1, Math.round(size[1] * scale))));
    }

    /** The size of the image the trim to corners gives, into size[0] (width) and size[1]. */
    public static int calculateNewSize(int context, int width, int height, int[] corners, int[] size) {
        if (corners == null) {
            return -1;
        }
        int[] s = EngineImage.quadSize(corners);
        size[0] = s[0];
        size[1] = s[1];
        return 0;
    }

    public static int enhanceImage(int context, Bitmap bitmap, int mode) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        EngineImage.enhance(px);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return 0;
    }

    public static int enhanceImageS(int context, int image, int mode) {
        EngineImage img = EngineImage.get(image);
        if (img == null) {
            return -1;
        }
        EngineImage.enhance(img.argb);
        return 0;
    }

    public static int encodeImageS(int image, String path, int quality) {
        EngineImage img = EngineImage.get(image);
        return img != null && img.write(path, quality) ? 0 : -1;
    }

    public static int encodeImageS(int image, String path, int quality, boolean temp) {
        return encodeImageS(image, path, quality);
    }

    public static byte[] encodeImageToMemory(int image, int quality, boolean temp) {
        EngineImage img = EngineImage.get(image);
        return img == null ? null : img.jpeg(quality);
    }

    /**
     * One frame of the trim animation: dst shows src dimmed, with the card inside corners drawn
     * on its way from where it lies (progress 0) to filling dst (progress == total).
     */
    public static int drawDewarpProgressImage(int context, Bitmap src, int[] corners, Bitmap dst, int progress, int total) {
        int sw = src.getWidth(), sh = src.getHeight();
        int dw = dst.getWidth(), dh = dst.getHeight();
        int[] in = new int[sw * sh];
        src.getPixels(in, 0, sw, 0, 0, sw, sh);
        EngineImage source = new EngineImage(sw, sh, in);
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                int c = in[Math.min(sh - 1, y * sh / dh) * sw + Math.min(sw - 1, x * sw / dw)];
                out[y * dw + x] = (c & 0xff000000) | ((c >> 1) & 0x7f7f7f);
            }
        }
        float t = total <= 0 ? 1 : Math.min(1f, (float) progress / total);
        float sx = (float) dw / sw, sy = (float) dh / sh;
        int[] rect = {0, 0, dw - 1, 0, dw - 1, dh - 1, 0, dh - 1};
        float[] q = new float[8];
        for (int i = 0; i < 8; i++) {
            float from = corners[i] * (i % 2 == 0 ? sx : sy);
            q[i] = from + (rect[i] - from) * t;
        }
        int[] size = EngineImage.quadSize(corners);
        int cw = Math.max(1, Math.min(dw, size[0])), ch = Math.max(1, Math.min(dh, size[1]));
        EngineImage card = source.warp(corners, cw, ch);
        for (int v = 0; v < ch; v++) {
            float b = ch == 1 ? 0 : (float) v / (ch - 1);
            for (int u = 0; u < cw; u++) {
                float a = cw == 1 ? 0 : (float) u / (cw - 1);
                int x = Math.round((1 - a) * (1 - b) * q[0] + a * (1 - b) * q[2] + a * b * q[4] + (1 - a) * b * q[6]);
                int y = Math.round((1 - a) * (1 - b) * q[1] + a * (1 - b) * q[3] + a * b * q[5] + (1 - a) * b * q[7]);
                if (x >= 0 && x < dw && y >= 0 && y < dh) {
                    out[y * dw + x] = card.argb[v * cw + u];
                }
            }
        }
        writePixels(dst, out, dw, dh);
        return 0;
    }

    /** As the native engine does, writes into dst's pixels whether or not the bitmap is mutable. */
    private static void writePixels(Bitmap dst, int[] pixels, int w, int h) {
        if (dst.isMutable()) {
            dst.setPixels(pixels, 0, w, 0, 0, w, h);
            return;
        }
        try {
            java.lang.reflect.Field ptr = Bitmap.class.getDeclaredField("mNativePtr");
            ptr.setAccessible(true);
            java.lang.reflect.Method set = Bitmap.class.getDeclaredMethod("nativeSetPixels", long.class, int[].class,
                    int.class, int.class, int.class, int.class, int.class, int.class);
            set.setAccessible(true);
            set.invoke(null, ptr.getLong(dst), pixels, 0, w, 0, 0, w, h);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes src turned by rotation degrees and scaled by scale to dst; a negative result on failure. */
    public static int scaleImage(String src, String dst, float scale, int rotation, int quality) {
        EngineImage img = EngineImage.read(src);
        if (img == null) {
            return -1;
        }
        return img.rotateScale(rotation, scale).write(dst, quality) ? 0 : -2;
    }
}
