/*
 * Holds a fixed width:height pair; toFloat divides width by height, so 4:3 gives about 1.333.
 */
package com.pelrofen.camera;

/**
 * A width:height ratio.
 */
public class AspectRatio {

    private final int mX;
    private final int mY;

    private AspectRatio(int x, int y) {
        mX = x;
        mY = y;
    }

    public static AspectRatio of(int x, int y) {
        return new AspectRatio(x, y);
    }

    public float toFloat() {
        return (float) mX / mY;
    }
}
