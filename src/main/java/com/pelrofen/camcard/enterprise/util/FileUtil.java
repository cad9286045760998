package com.pelrofen.camcard.enterprise.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.FileStorageUtil;
import com.pelrofen.encryptfile.FileCryptUtil;

import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.OutputStreamWriter;

public class FileUtil {

	/**
	 * Returns null for an empty path, a missing file or any read error. A file saveFile wrote
	 * encrypted is decrypted. The bytes are decoded with the platform default charset.
	 */
	public static String readFileString(String filepath){
		String ism = null;
		if (TextUtils.isEmpty(filepath)){
			return null;
		}
		File file = new File(filepath);
		if (file.exists()){
			try {
				InputStream is = FileCryptUtil.getCorrectInputStream(filepath);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
					int read;
					byte[] buff = new byte[1024];
					while ((read=is.read(buff)) != -1){
						bos.write(buff, 0, read);
					}
					byte[] arrayByte = bos.toByteArray();
					bos.close();
					is.close();
					ism = new String(arrayByte);
				} finally {
					CardUtils.safeClose(is);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ism;
	}
	
	/**
	 * Does nothing when xml or file is empty. With append true the text goes after the existing
	 * content. It writes through an ISEncryptFile stream, and errors are printed and swallowed, so
	 * the caller cannot detect a failed write.
	 */
	public static void saveFile(String xml, String file, boolean append){
		if (!TextUtils.isEmpty(xml) && !TextUtils.isEmpty(file)){
			try {
				File f = new File(file);
				if (!f.exists()){
					f.createNewFile();
				}
				ISEncryptFile.FileOutputStream fw = new ISEncryptFile.FileOutputStream(file, append);
				try {
					OutputStreamWriter os = new OutputStreamWriter(fw);
					BufferedWriter bw = new BufferedWriter(os);
					bw.write(xml);
					bw.close();
				} finally {
					CardUtils.safeClose(fw);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Copies src to dst written plain (an encrypted src is decrypted), as a file handed to other apps must be. */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream is = FileCryptUtil.getCorrectInputStream(src);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(dst);
			byte[] buff = new byte[4096];
			int read;
			while ((read = is.read(buff)) != -1) {
				os.write(buff, 0, read);
			}
			is.close();
			os.close();
		} finally {
			CardUtils.safeClose(is);
			CardUtils.safeClose(os);
		}
	}

	/** Copies len bytes of src to dst from dstPos on. */
	public static void copyBytes(byte[] dst, int dstPos, byte[] src, int len) {
		System.arraycopy(src, 0, dst, dstPos, len);
	}

	/** The int as 4 bytes, high byte first. */
	public static byte[] intToBytes(int value) {
		return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/** The body of a GET on url, or null on any error or a status other than 200. */
	public static byte[] httpGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != 200) {
					return null;
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int read;
				while ((read = is.read(buff)) != -1) {
					bos.write(buff, 0, read);
				}
				is.close();
				return bos.toByteArray();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Puts the image file into the system gallery; false when it can't be decoded or saved. */
	public static boolean savePictureFileToSysAlbum(Context context, File file) {
		android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return bitmap != null && FileStorageUtil.saveImageToGallery(context, bitmap);
	}

	/** The file name without its last extension: "a.b.m4a" gives "a.b"; null stays null. */
	public static String getNameWithoutExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** Writes a boolean into a Parcel as an int, 1 for true and 0 for false. */
	public static void writeBoolean(android.os.Parcel parcel, boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	/** Reads a boolean written as an int; any non-zero value is true. */
	public static boolean readBoolean(android.os.Parcel parcel) {
		return parcel.readInt() != 0;
	}
}
