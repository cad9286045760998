/*
 * Orders camera sizes by pixel area, smallest first; width times height is computed as a long so
 * large sizes cannot overflow int.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes by their area.
 */
public class SizeComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size a, Camera.Size b) {
        return Long.compare((long) a.width * a.height, (long) b.width * b.height);
    }
}
