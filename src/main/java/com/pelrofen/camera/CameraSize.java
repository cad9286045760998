/*
 * Immutable width and height pair for comparing and hashing sizes. Ordering is by area, so
 * 1920x1080 sorts above 1280x720. Equality needs both sides to match, so a size and its flip() are
 * unequal even though their areas are the same.
 */
package com.pelrofen.camera;

import androidx.annotation.NonNull;

public class CameraSize implements Comparable<CameraSize> {
	private final int mWidth;
	private final int mHeight;

	@Override
	public int compareTo(@NonNull CameraSize cameraSize) {
		return (this.mHeight * this.mWidth) - (cameraSize.mHeight * cameraSize.mWidth);
	}

	CameraSize(int width, int height){
		this.mWidth = width;
		this.mHeight = height;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		if(this == o) return true;
		if(o instanceof CameraSize){
			CameraSize other = (CameraSize) o;
			return this.mWidth == other.mWidth && this.mHeight == other.mHeight;
		}else{
			return false;
		}
	}

	CameraSize flip() {
		return new CameraSize(mHeight, mWidth);
	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	@Override
	public int hashCode() {
		// Rotates width by 16 bits and XORs in height, so swapped dimensions such as 1920x1080 and
		// 1080x1920 usually hash differently; equal sizes always hash alike.
		return this.mHeight^((this.mWidth << 16)|(this.mWidth >>> 16));
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}

}
