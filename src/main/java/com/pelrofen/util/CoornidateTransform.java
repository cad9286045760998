package com.pelrofen.util;

/**
 * Maps points through the perspective transform that takes one quadrilateral onto another, as
 * from a card's corners in the photo to the corners of the trimmed image.
 */
public class CoornidateTransform {

    /**
     * from and to hold four corners each (x0,y0,...,x3,y3); src holds x,y pairs, and their images
     * go into dst at the same places, rounded to the nearest pixel.
     */
    public static void transform(int[] from, int[] to, int[] src, int[] dst) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
            a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int row = col + 1; row < 8; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            for (int row = 0; row < 8; row++) {
                if (row != col && a[col][col] != 0) {
                    double f = a[row][col] / a[col][col];
                    for (int k = col; k < 9; k++) {
                        a[row][k] -= f * a[col][k];
                    }
                }
            }
        }
        double[] h = new double[9];
        for (int i = 0; i < 8; i++) {
            h[i] = a[i][8] / a[i][i];
        }
        h[8] = 1;
        for (int i = 0; i + 1 < src.length; i += 2) {
            double x = src[i], y = src[i + 1];
            double w = h[6] * x + h[7] * y + h[8];
            dst[i] = (int) Math.round((h[0] * x + h[1] * y + h[2]) / w);
            dst[i + 1] = (int) Math.round((h[3] * x + h[4] * y + h[5]) / w);
        }
    }
}
