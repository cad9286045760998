/*
 * Stand-in for libmulticard, the native detector of several cards in one picture behind
 * MultiCardDetector, which can't load here. Robolectric runs these methods in place of
 * MultiCardDetector's native ones (the shadow is listed in robolectric.properties). Each card is
 * a light region against the darker background, 8 ints (TL, TR, BR, BL) per card. The picture's
 * text holds one block of lines per card (see EngineImage.textWithin); a card cut out of it by
 * the scanner engine carries its own block, which recognition reads.
 */
package com.pelrofen.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(MultiCardDetector.class)
public class ShadowMultiCardDetector {

    @Implementation
    protected static int initResource4MultiCards() {
        return 0;
    }

    @Implementation
    protected static int destroyResource4MultiCards() {
        return 0;
    }

    /** Cards in an image the scanner engine holds (bitmap is its struct pointer). */
    @Implementation
    protected static int detectMultiCardsImageS(long bitmap, int threshould, int[] rect) {
        EngineImage image = EngineImage.get(bitmap);
        return image == null ? -1 : put(image, rect);
    }

    @Implementation
    protected static int detectMultiCardsPreview(byte[] yuv, int w, int h, int rotation, int[] rect) {
        if (yuv == null || yuv.length < w * h) {
            return -1;
        }
        return put(EngineImage.fromYuv(yuv, w, h), rect);
    }

    /** A card covers at least 1/50 of the picture; as many as rect holds are returned. */
    private static int put(EngineImage image, int[] rect) {
        List<int[]> cards = image.brightQuads(image.width * image.height / 50);
        int n = Math.min(cards.size(), rect.length / 8);
        for (int i = 0; i < n; i++) {
            System.arraycopy(cards.get(i), 0, rect, i * 8, 8);
        }
        return n;
    }
}
