/*
 * Stand-in for libpagescanner, the native border detection library behind PageScanner, which
 * can't load here. Robolectric runs these methods in place of PageScanner's native ones (the
 * shadow is listed in robolectric.properties). The border is the largest light region of the
 * picture against its darker background, as corners TL, TR, BR, BL.
 */
package com.pelrofen.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(PageScanner.class)
public class ShadowPageScanner {
    private static final AtomicInteger DETECTORS = new AtomicInteger();

    @Implementation
    protected static int initDetectBorder(int nImageScan) {
        return DETECTORS.incrementAndGet();
    }

    @Implementation
    protected static int releaseDetectBorder(int nImageScan) {
        return 0;
    }

    /** Border of an image the scanner engine holds (srcYUV is its struct pointer). */
    @Implementation
    protected static int DetectBorder(long srcYUV, int[] quadPos, int nImgRotation, int nImageScan) {
        EngineImage image = EngineImage.get(srcYUV);
        return image == null ? -1 : put(image.border(), quadPos);
    }

    /** Border in an NV21 preview frame. */
    @Implementation
    protected static int DetectFrameBorder(byte[] bufYUV, int width, int height, int[] lines, int nImgRotation, int nImageScan) {
        if (bufYUV == null || bufYUV.length < width * height) {
            return -1;
        }
        return put(EngineImage.fromYuv(bufYUV, width, height).border(), lines);
    }

    private static int put(int[] border, int[] out) {
        if (border == null) {
            return 0;
        }
        System.arraycopy(border, 0, out, 0, 8);
        return 1;
    }
}
