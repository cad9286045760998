/*
 * Thin static wrappers over ScannerEngine that reject invalid arguments before the native call and
 * report them with -1, or with null for encodeImageToMemory. Handles from decodeImageData and
 * initThreadContext feed detection and trimming. Images produced that way are encoded and then
 * freed with releaseImageS.
 */
package com.pelrofen.camera.multi;

import android.text.TextUtils;

import com.pelrofen.scanner.ScannerEngine;

public class ScannerEngineUtil {
    private static final String TAG = "ScannerEngineUtil";

    /**
     * A null array returns 0 without calling the engine, the same value ScanCard treats as no
     * image.
     */
    public static int decodeImageData(byte[] src) {
        int imgRef = 0;
        if (null != src) {
            imgRef = ScannerEngine.decodeImageData(src, 1024);
        }
        return imgRef;
    }


    public static int destroyThreadContext(int threadContext) {
        return ScannerEngine.destroyThreadContext(threadContext);
    }


    public static int detectYuvImage(int threadContext, byte[] yuvData, int w, int h, int[] region) {
        // Returns -1 for a zero context, null data or a non-positive size, for example w = 0.
        if (threadContext == 0 || null == yuvData || w <= 0 || h <= 0) {
            return -1;
        }
        return ScannerEngine.detectYuvImage(threadContext, yuvData, 5, w, h, region, 1);
    }

    public static int encodeImageS(int imgRef, String saveFile, int jpegQuality, boolean isForceRGB) {
        if (imgRef <= 0 || TextUtils.isEmpty(saveFile)) {
            return -1;
        }
        return ScannerEngine.encodeImageS(imgRef, saveFile, jpegQuality, isForceRGB);
    }

    public static byte[] encodeImageToMemory(int imgRef, int jpegQuality, boolean isForceRGB) {
        if (imgRef <= 0) {
            return null;
        }
        return ScannerEngine.encodeImageToMemory(imgRef, jpegQuality, isForceRGB);
    }

    /**
     * Synchronized so contexts are created one call at a time across threads.
     */
    public static synchronized int initThreadContext() {
        return ScannerEngine.initThreadContext();
    }

    public static int releaseImageS(int imgReference) {
        return ScannerEngine.releaseImageS(imgReference);
    }

    /**
     * Same as the four-argument form with rotation 0.
     */
    public static int trimImageS(int threadContext, int imgReference, int[] region) {
        return trimImageS(threadContext, imgReference, region, 0);
    }

    public static int trimImageS(int threadContext, int imgRef, int[] points, int rotate) {
        if (threadContext <= 0 || imgRef <= 0) {
            return -1;
        }
        return ScannerEngine.trimImageS(threadContext, imgRef, points, 1, rotate);

    }

    public static int trimOutImageS(int threadContext, int imgRef, int[] detectRet, int i) {
        if (threadContext == 0 || imgRef <= 0) {
            return -1;
        }
        return ScannerEngine.trimOutImageS(threadContext, imgRef, detectRet, i);
    }

}
