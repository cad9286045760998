package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;

public class FileUtil {

	/**
	 * Returns null for an empty path, a missing file or any read error. The bytes are decoded with
	 * the platform default charset.
	 */
	public static String readFileString(String filepath){
		String ism = null;
		if (TextUtils.isEmpty(filepath)){
			return null;
		}
		File file = new File(filepath);
		if (file.exists()){
			try {
				FileInputStream is = new FileInputStream(file);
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
				OutputStreamWriter os = new OutputStreamWriter(fw);
				BufferedWriter bw = new BufferedWriter(os);
				bw.write(xml);
				bw.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
