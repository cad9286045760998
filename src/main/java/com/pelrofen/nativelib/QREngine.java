/*
 * Binds to the native QR library to decode raw image bytes, image files or JPEG bytes, and to
 * encode text; encodeToBitmap turns the encoded bytes into a square black-and-white bitmap.
 */
package com.pelrofen.nativelib;

import android.graphics.Bitmap;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;

import java.nio.ByteBuffer;

public class QREngine {

	static {
		System.loadLibrary("QREngine");
		String sslok = "libQREngine.so";
		// Runs right after the library loads, with its file name; the boolean result is only
		// logged.
		boolean ret = ISEncryptFile.MakeLibraryOpenReadCloseHappy(sslok);
		CardUtils.debug("QREngine", "MakeLibraryOpenReadCloseHappy " + "QREngine" + ":"+ret);
	}

	public static native String decode(byte[] data, int width, int height);

	public static native String decodeFile(String filePath);

	public static native String decodeJpgByte(byte[] bytes);

	public static native byte[] encode(String content);
	
	public static native int encodeToFile(String content, String fileName);

	public static Bitmap encodeToBitmap(String content) {
		byte[] bytes = encode(content);
		final int bytes_len = bytes.length;
		// The side is the floor of the square root, e.g. 441 bytes give a 21x21 bitmap; side
		// squared never exceeds the length, so the buffer always holds enough pixels.
		int width = (int) Math.sqrt(bytes_len);
		Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		byte[] rgba = new byte[bytes_len * 4];
		for(int v=0; v<bytes_len; v++) {
			// A zero byte becomes opaque dark grey (0x21) and any other byte becomes opaque white,
			// written in R, G, B, A order.
			if (bytes[v] == 0) {
				rgba[v*4+0] = 0x21;
				rgba[v*4+1] = 0x21;
				rgba[v*4+2] = 0x21;
				rgba[v*4+3] = (byte)0xff;
			} else {
				rgba[v*4+0] = (byte)0xff;
				rgba[v*4+1] = (byte)0xff;
				rgba[v*4+2] = (byte)0xff;
				rgba[v*4+3] = (byte)0xff;
			}
		}
		ByteBuffer buf = ByteBuffer.wrap(rgba);
		bitmap.copyPixelsFromBuffer(buf);
		return bitmap;
	}

}
