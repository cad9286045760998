package com.pelrofen.camera.multi;

import com.pelrofen.nativelib.MultiCardDetector;

/**
 * The one holder of the multi-card detector's resources: init when the capture screen opens,
 * destroy when it closes, and detect cards in preview frames in between.
 */
public class PreMultiCardUtil {
    private static final PreMultiCardUtil INSTANCE = new PreMultiCardUtil();
    private boolean initialized = false;

    public static PreMultiCardUtil get() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (!initialized) {
            MultiCardDetector.initResource4MultiCards();
            initialized = true;
        }
    }

    public synchronized void destroy() {
        if (initialized) {
            MultiCardDetector.destroyResource4MultiCards();
            initialized = false;
        }
    }

    /**
     * Detects the cards in an NV21 frame of width x height; each card fills 8 ints of rect (four
     * corners x, y). Returns the card count, or a negative value on failure.
     */
    public synchronized int detectMultiCardsPreview(byte[] yuv, int width, int height, int threshold, int[] rect) {
        if (!initialized) {
            init();
        }
        return MultiCardDetector.detectMultiCardsPreview(yuv, width, height, threshold, rect);
    }
}
