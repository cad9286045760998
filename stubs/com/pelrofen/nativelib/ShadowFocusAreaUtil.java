/*
 * Stand-in for libFocusArea, the native focus point finder behind FocusAreaUtil, which can't load
 * here. Robolectric runs this method in place of FocusAreaUtil's native one (the shadow is listed
 * in robolectric.properties).
 */
package com.pelrofen.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelrofen.nativelib.FocusAreaUtil")
public class ShadowFocusAreaUtil {

    /**
     * ret holds n points as x,y pairs in its first two thirds; the last third gets each point's
     * focus value: the sum of the luminance gradients of the NV21 Y plane around it.
     */
    @Implementation
    protected static int FindFocusPoints(byte[] yuvData, int width, int height, int[] ret) {
        int n = ret.length / 3;
        for (int k = 0; k < n; k++) {
            int px = ret[2 * k];
            int py = ret[2 * k + 1];
            int sum = 0;
            for (int y = Math.max(1, py - 4); y <= Math.min(height - 2, py + 4); y++) {
                for (int x = Math.max(1, px - 4); x <= Math.min(width - 2, px + 4); x++) {
                    int c = yuvData[y * width + x] & 0xff;
                    sum += Math.abs(c - (yuvData[y * width + x + 1] & 0xff))
                            + Math.abs(c - (yuvData[(y + 1) * width + x] & 0xff));
                }
            }
            ret[2 * n + k] = sum;
        }
        return n;
    }
}
