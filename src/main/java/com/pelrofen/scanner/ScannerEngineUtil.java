/*
 * Static wrappers over the native ScannerEngine and PageScanner calls. Most of them reject a bad
 * handle, image id or buffer up front with -1, or with 0 or null, before reaching native code.
 * initThreadContext is the only synchronized entry point.
 */
package com.pelrofen.scanner;

import android.text.TextUtils;

import com.pelrofen.nativelib.PageScanner;

public class ScannerEngineUtil {
    private static final String TAG = "ScannerEngineUtil";

    /**
     * Passes flags 0, so it acts exactly like the four-argument overload with no flags set.
     */
    public static int trimImageS(int handle, int imageId, int[] arrayPoint) {
        return trimImageS(handle, imageId, arrayPoint, 0);
    }

    public static int trimImageS(int handle, int imageId, int[] arrayPoint, int flags) {
        // A non-positive handle or image id returns -1 without calling the engine; for example,
        // imageId 0 gives -1.
        if (handle <= 0 || imageId <= 0) {
            return -1;
        }
        return ScannerEngine.trimImageS(handle, imageId, arrayPoint, 1, flags);
    }

    public static int decodeImageData(byte[] imageData) {
        // A null buffer yields 0 without calling the engine.
        if (imageData != null) {
            return ScannerEngine.decodeImageData(imageData, 1024);
        }
        return 0;
    }

    public static int destroyThreadContext(int nHandle) {
        return ScannerEngine.destroyThreadContext(nHandle);
    }

    public static int detectImageStructBorder(int imageId, int[] borderData, int nImageMode) {
        // ScannerEngine turns the image id into a struct pointer before PageScanner writes the
        // result into borderData; no argument is checked here.
        return PageScanner.DetectBorder(ScannerEngine.getImageStructPointer(imageId), borderData, nImageMode, 0);
    }

    public static int detectYuvImage(int nHandle, byte[] yuvImage, int width, int height, int[] borderData) {
        // Only a zero handle is rejected, so a negative handle passes here, unlike trimImageS,
        // which rejects handle <= 0.
        if (nHandle == 0 || yuvImage == null || width <= 0 || height <= 0) {
            return -1;
        }
        return ScannerEngine.detectYuvImage(nHandle, yuvImage, 5, width, height, borderData, 1);
    }

    public static int detectYuvImageNew(byte[] yuvImage, int width, int height, int[] borderData, int nImageMode) {
        // Takes no context handle. Only the frame and its size are checked before PageScanner
        // fills borderData.
        if (yuvImage == null || width <= 0 || height <= 0) {
            return -1;
        }

        return PageScanner.DetectFrameBorder(yuvImage, width, height, borderData, nImageMode, 0);
    }

    public static int encodeImageS(int imageId, String strPath, int nQuality, boolean bTemp) {
        // Returns -1 for a non-positive id or a null or empty path, as tested by
        // TextUtils.isEmpty.
        if (imageId <= 0 || TextUtils.isEmpty(strPath)) {
            return -1;
        }
        return ScannerEngine.encodeImageS(imageId, strPath, nQuality, bTemp);
    }

    public static byte[] encodeImageToMemory(int imageId, int nQuality, boolean bTemp) {
        // A non-positive id returns null, so callers must handle a null array.
        if (imageId > 0) {
            return ScannerEngine.encodeImageToMemory(imageId, nQuality, bTemp);
        }
        return null;
    }

    /**
     * Synchronized on the class, so concurrent callers create contexts one at a time; the other
     * wrappers are not synchronized.
     */
    public static synchronized int initThreadContext() {
        return ScannerEngine.initThreadContext();
    }

    public static int releaseImageS(int imageId) {
        return ScannerEngine.releaseImageS(imageId);
    }

    public static int trimOutImageS(int handle, int outMode, int[] arrayPoint, int flags) {
        // A zero handle or a non-positive outMode returns -1 before the engine call.
        if (handle == 0 || outMode <= 0) {
            return -1;
        }
        return ScannerEngine.trimOutImageS(handle, outMode, arrayPoint, flags);
    }

}
