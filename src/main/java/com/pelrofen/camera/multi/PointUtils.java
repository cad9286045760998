package com.pelrofen.camera.multi;

import android.graphics.Matrix;
import android.graphics.Point;

/**
 * Arithmetic on card borders: a border is 8 numbers, the four corners (x, y) in the order top-left,
 * top-right, bottom-right, bottom-left; an array may hold several borders one after another.
 */
public class PointUtils {
    /** How far paddingBorders moves each corner away from the card's centre, as a fraction. */
    private static final float PADDING_RATIO = 0.05f;

    /**
     * The matrix from a picture of picWidth x picHeight, turned clockwise by rotation degrees, to a
     * view of viewWidth x viewHeight. Example: a 1280x720 frame turned 90 onto a 720x1280 view maps
     * (0, 0) to (720, 0).
     */
    public static Matrix getMatrix(float picWidth, float picHeight, int rotation, float viewWidth, float viewHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        float rotatedWidth = picWidth;
        float rotatedHeight = picHeight;
        switch (((rotation % 360) + 360) % 360) {
            case 90:
                matrix.postTranslate(picHeight, 0);
                rotatedWidth = picHeight;
                rotatedHeight = picWidth;
                break;
            case 180:
                matrix.postTranslate(picWidth, picHeight);
                break;
            case 270:
                matrix.postTranslate(0, picWidth);
                rotatedWidth = picHeight;
                rotatedHeight = picWidth;
                break;
            default:
                break;
        }
        if (rotatedWidth > 0 && rotatedHeight > 0) {
            matrix.postScale(viewWidth / rotatedWidth, viewHeight / rotatedHeight);
        }
        return matrix;
    }

    /**
     * Borders found in a srcWidth x srcHeight frame, turned by rotation and scaled to
     * dstWidth x dstHeight.
     */
    public static float[] coverPoints(int[] regions, int srcWidth, int srcHeight, int rotation,
                                      int dstWidth, int dstHeight) {
        float[] points = coverIntToFloat(regions);
        getMatrix(srcWidth, srcHeight, rotation, dstWidth, dstHeight).mapPoints(points);
        return points;
    }

    /**
     * As coverPoints, for borders first padded outwards (see paddingBorders), kept inside the
     * destination: the area cut out around each card.
     */
    public static float[] coverCutPoints(int[] regions, int srcWidth, int srcHeight, int rotation,
                                         int dstWidth, int dstHeight) {
        int[] padded = regions.clone();
        paddingBorders(padded);
        float[] points = coverPoints(padded, srcWidth, srcHeight, rotation, dstWidth, dstHeight);
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = Math.max(0, Math.min(points[i], dstWidth - 1));
            points[i + 1] = Math.max(0, Math.min(points[i + 1], dstHeight - 1));
        }
        return points;
    }

    public static int[] coverFloatToInt(float[] points) {
        int[] result = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = Math.round(points[i]);
        }
        return result;
    }

    public static float[] coverIntToFloat(int[] points) {
        float[] result = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = points[i];
        }
        return result;
    }

    /**
     * Moves each corner of every border in regions away from that border's centre by 5% of its
     * distance, in place; no coordinate goes below 0.
     */
    public static void paddingBorders(int[] regions) {
        if (regions == null) {
            return;
        }
        for (int b = 0; b + 8 <= regions.length; b += 8) {
            float cx = 0;
            float cy = 0;
            for (int i = 0; i < 4; i++) {
                cx += regions[b + i * 2];
                cy += regions[b + i * 2 + 1];
            }
            cx /= 4;
            cy /= 4;
            for (int i = 0; i < 4; i++) {
                int xi = b + i * 2;
                int yi = xi + 1;
                regions[xi] = Math.max(0, Math.round(regions[xi] + (regions[xi] - cx) * PADDING_RATIO));
                regions[yi] = Math.max(0, Math.round(regions[yi] + (regions[yi] - cy) * PADDING_RATIO));
            }
        }
    }

    /** Length of the top edge (top-left to top-right). */
    public static float getWidth(float[] regions) {
        return distance(regions[0], regions[1], regions[2], regions[3]);
    }

    /** Length of the right edge (top-right to bottom-right). */
    public static float getHeight(float[] regions) {
        return distance(regions[2], regions[3], regions[4], regions[5]);
    }

    /** The mean of the four corners. */
    public static Point getCenterPosition(float[] regions) {
        float x = (regions[0] + regions[2] + regions[4] + regions[6]) / 4;
        float y = (regions[1] + regions[3] + regions[5] + regions[7]) / 4;
        return new Point(Math.round(x), Math.round(y));
    }

    /** The slope of the top edge in degrees, clockwise from the x axis. */
    public static float getDegree(float[] regions) {
        return (float) Math.toDegrees(Math.atan2(regions[3] - regions[1], regions[2] - regions[0]));
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }
}
