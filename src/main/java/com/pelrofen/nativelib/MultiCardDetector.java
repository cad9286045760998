/*
 * Declares native multi-card detection on a bitmap handle or a rotated YUV preview frame, with
 * resource setup and teardown calls, backed by the "multicard" library.
 */
package com.pelrofen.nativelib;

public class MultiCardDetector {
	static {
		System.loadLibrary("multicard");
	}
	public static native int detectMultiCardsImageS(long bitmap,int threshould,int rect[]);
	public static native int initResource4MultiCards() ;
	public static native int destroyResource4MultiCards();
	public static native int detectMultiCardsPreview(byte[] yuv, int w,int h,int rotation, int rect[]);
}
