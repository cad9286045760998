/*
 * Picks a camera focus point from a grid of sample points, stored as all the x,y pairs followed by
 * one value per point. generatePoints builds such a grid with the value third left at zero, and
 * FindFocusPoints is a native call that takes YUV data and an int array. The first findBestPoint
 * overload picks the highest value, breaking ties by distance to the image centre. The second
 * picks, among the top-valued points, the one with the most positive-valued neighbours inside a cx
 * by cy window.
 */
package com.pelrofen.nativelib;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;

import java.util.Arrays;

public class FocusAreaUtil {

	/**
	 * Divisor for how many top-valued points the clustered findBestPoint checks; the static block
	 * sets it to 4.
	 */
	private static int tag;
	
	public static native int FindFocusPoints(byte[] yuvData, int width,
			int height, int ret[]);

	/**
	 * points前三分之二为x、y坐标，后三分之一为对应点的值；在后三分之一中选值最高的点，如果有相等的选离中心点最近的
	 */
	public static int[] findBestPoint(int[] points, int w, int h) {
		if (points == null)
			return null;
		int bestX = 0, bestY = 0;
		int maxValue = 0;
		int nearest = Integer.MAX_VALUE;
		int count = points.length;
		// For a 900-int array, values start at index 600, and value i belongs to the pair at
		// indices (i-600)*2 and (i-600)*2+1.
		int start = count - (count / 3);
		for (int i = start; i < count; i++) {
			int value = points[i];
			if (value <= 0)
				continue;
			if (value < maxValue)
				continue;
			// A strictly higher value resets the distance, so the first point with a new maximum
			// always wins. An equal value wins only if it is closer to the centre. If no value is
			// positive, {0,0} is returned.
			if (value > maxValue) {
				nearest = Integer.MAX_VALUE;
			}
			int px = points[(i - start) * 2];
			int py = points[(i - start) * 2 + 1];
			int dw = (px - w / 2);
			int dh = (py - h / 2);
			int dis = dw * dw + dh * dh;
			if (dis < nearest) {
				nearest = dis;
				bestX = px;
				bestY = py;
			}
			maxValue = value;

		}
		return new int[] { bestX, bestY };
	}

	static class Point implements Comparable {
		int x;
		int y;
		int value;
		int range = 1;

		public Point(int x, int y, int value, int range) {
			this.x = x;
			this.y = y;
			this.value = value;
			this.range = range;
		}

		public Point(int x, int y, int value) {
			this.x = x;
			this.y = y;
			this.value = value;
		}

		@Override
		public int compareTo(Object another) {
			// Orders points by value in ascending order, so after sorting the strongest points are
			// at the end.
			return value - ((Point) another).value;
		}

		public void setRange(int range) {
			this.range = range;
		}

		public String toString() {
			return "(" + x + "," + y + "," + value + ")";
		}

	}

	public static int[] findBestPoint(int[] points, int cx, int cy,
			int w, int h) {
		if (points == null)
			return null;
		int count = points.length;
		int start = count - (count / 3);
		int maxValue = 0;
		Point[] maxPoints = new Point[count / 3];
		for (int i = start; i < count; i++) {
			Point p = new Point(points[(i - start) * 2],
					points[(i - start) * 2 + 1], points[i]);
			maxPoints[i - start] = p;
			if (points[i] > 0) {
				// Counts points with a positive value; after the ascending sort they occupy the
				// last maxValue slots.
				maxValue++;
			}
		}
		if (maxValue == 0) {
			return new int[] { w / 2, h / 2 };
		}
		Arrays.sort(maxPoints);
		// Candidates are the top maxValue/4 points plus one more. Each candidate's range starts at
		// 1 and grows for every positive point strictly inside its window; the candidate counts
		// itself when cx and cy are positive.
		int maxCount = (maxValue / tag);
		int scanCount = maxPoints.length;
		int startIndex = scanCount - maxCount - 1;
		// 统计每个候选点在cx、cy范围内的邻近点数
		for (int i = startIndex; i < scanCount; i++) {
			for (int j = (scanCount - maxValue); j < scanCount; j++) {
				Point p0 = maxPoints[i];
				Point p1 = maxPoints[j];
				if (p0.x - cx < p1.x && p1.x < p0.x + cx) {
					if (p0.y - cy < p1.y && p1.y < p0.y + cy) {
						p0.range++;
					}
				}
			}
		}
		int lastValue = Integer.MIN_VALUE;
		int range = Integer.MIN_VALUE;
		int lastCx = 0;
		int lastCy = 0;
		for (int i = startIndex; i < scanCount; i++) {
			Point p1 = maxPoints[i];
			int currentRange = p1.range;
			// Largest neighbour count wins, and ties go to the higher value. A winner with both
			// coordinates at or below zero falls back to the image centre.
			if (currentRange > range) {
				range = currentRange;
				lastCx = p1.x;
				lastCy = p1.y;
				lastValue = p1.value;
			} else if (currentRange == range) {
				if (p1.value > lastValue) {
					lastValue = p1.value;
					lastCx = p1.x;
					lastCy = p1.y;
				}
			}
		}
		if (lastCx <= 0 && lastCy <= 0) {
			return new int[] { w / 2, h / 2 };
		}
		CardUtils.error("findBestPoint", "lastCx:" + lastCx + ",lastCy:"
				+ lastCy);
		return new int[] { lastCx, lastCy };
	}

	/**
	 * 生成指定分辨分的测试点
	 */
	public static int[] generatePoints(int width, int height) {
		// Cell size is one twentieth of the width, with 20 columns and as many whole rows as fit,
		// centred vertically. For example, 640x480 gives 32-pixel cells, 15 rows, a 0 offset and
		// 900 ints: 600 coordinates followed by 300 value slots.
		int startx = width / 20;
		int rows = height / startx;
		int heightOffset = (height - startx * rows) / 2;

		// 每个点占x、y两个位置，末尾三分之一留作对应点的值
		int[] points = new int[rows * 60];
		int index = 0;
		for (int i = 0; i < rows; i++) {
			int starty = startx / 2 + i * startx + heightOffset;
			for (int j = 0; j < 20; j++) {

				points[index++] = startx / 2 + j * startx;
				points[index++] = starty;
			}
		}
		return points;
	}
	static {
		// Loads the native library, logs the result of ISEncryptFile.MakeLibraryOpenReadCloseHappy
		// for it, and sets tag.
		System.loadLibrary("FocusArea");
		String libName = "libFocusArea.so";
		CardUtils.debug("BCREngine","MakeLibraryOpenReadCloseHappy libFocusArea:"
				+ ISEncryptFile.MakeLibraryOpenReadCloseHappy(libName));
		tag = 4;
	}
}
