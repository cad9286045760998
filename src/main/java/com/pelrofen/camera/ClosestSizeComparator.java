/*
 * Orders sizes by how close their aspect ratio, taken as shorter side over longer side, is to the
 * display's width/height. Sorting with it puts the best-matching shapes first regardless of size.
 * Example: on a 1080x1920 display the scale is 0.5625, so 1920x1080 scores 0 and 640x480 scores
 * 0.1875. The display must be portrait for the two ratios to be on the same scale.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

import java.util.Comparator;

public class ClosestSizeComparator implements Comparator<Camera.Size>{
    private float scale;
    private CameraSize cameraSize;

    public ClosestSizeComparator(CameraSize displaySize) {
        this.cameraSize = displaySize;
        this.scale = (float)displaySize.getWidth() / displaySize.getHeight();
    }

    @Override
	public int compare(final Camera.Size a, final Camera.Size b) {
		int aWidth = a.width;
		int aHeight = a.height;
        float aSmallerDimension = aWidth > aHeight ? aHeight : aWidth;
        float aLargerDimension = aWidth > aHeight ? aWidth : aHeight;

        int bWidth = b.width;
        int bHeight = b.height;
        float bSmallerDimension = bWidth > bHeight ? bHeight : bWidth;
        float bLargerDimension = bWidth > bHeight ? bWidth : bHeight;

		float aRatio = aSmallerDimension / aLargerDimension;
		float bRatio = bSmallerDimension / bLargerDimension;
        float aDiffScale = Math.abs(aRatio - this.scale);
        float bDiffScale = Math.abs(bRatio - this.scale);

		// Equal differences return 0, so sizes of the same shape keep their relative order under
		// Collections.sort.
		if (aDiffScale > bDiffScale) return +1;
		if (aDiffScale == bDiffScale) return 0;
		return -1;
	}
}
