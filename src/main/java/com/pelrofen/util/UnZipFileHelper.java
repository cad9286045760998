/*
 * Extracts a zip archive into a subfolder of a target folder. Each entry path is checked against
 * the canonical target before writing, and files are written through
 * ISEncryptFile.FileOutputStream. On any failure the extracted files are deleted and false is
 * returned.
 */
package com.pelrofen.util;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.snslogin.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipFileHelper {

	public static boolean unzipFile(String tarFileFolder, String ZipFilePath) {
		File file = new File(ZipFilePath);
		// The folder name keeps the leading separator, e.g. "/sdcard/x/cards.zip" gives "/cards".
		// A path without "." makes end -1 and substring throws outside the try.
		int start = ZipFilePath.lastIndexOf(File.separator);
		int end = ZipFilePath.lastIndexOf(".");
		String name = ZipFilePath.substring(start, end);
		InputStream input;
		try {
			input = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return unzipFile(tarFileFolder, input, name);
	}

	public static boolean unzipFile(String tarFileFolder, InputStream input,
			String folderName) {
		Util.debug("UZIP", "unzipFile");
		boolean result = true;
		File tarfile = new File(tarFileFolder + File.separator + folderName
				+ File.separator);
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(input);
			ZipEntry entity = null;
			// An existing target is only removed by File.delete, which fails on a non-empty
			// directory. Parent folders are still created per entry with mkdirs.
			if (tarfile.exists()) {
				tarfile.delete();
			} else {
				tarfile.mkdir();
			}
			byte[] buffer = new byte[1024];
			tarFileFolder = tarFileFolder + File.separator + folderName
					+ File.separator;
			// entries must stay inside the target folder
			String destDir = new File(tarFileFolder).getCanonicalPath() + File.separator;
			while ((entity = zip.getNextEntry()) != null) {
				String path = entity.getName();
				// An entry such as "../evil.txt" resolves outside destDir and throws. The catch
				// then returns false and removes what was already written.
				if (!new File(tarFileFolder + File.separator + path).getCanonicalPath().startsWith(destDir)) {
					throw new IOException("bad zip entry");
				}
				if (entity.isDirectory()) {
					File f = new File(tarFileFolder + File.separator + path);
					if (!f.exists()) {
						f.mkdirs();
					}
				} else {
					File f = new File(tarFileFolder + File.separator + path);
					if (!f.exists()) {
						File pathDir = f.getParentFile();
						pathDir.mkdirs();
						f.createNewFile();
					}

					ISEncryptFile.FileOutputStream out = new ISEncryptFile.FileOutputStream(f);
					try {
					while (true) {
						int nmumRead = zip.read(buffer);
						if (nmumRead == -1)
							break;
						// A read of 0 bytes is treated as a corrupt archive rather than looped on.
						if (nmumRead == 0) {
							throw new IOException("bad zip file");
						}
						out.write(buffer, 0, nmumRead);
					}
					} finally {
						// The output is closed even when a read or write throws mid-entry.
						out.close();
					}

				}
			}
			zip.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			// delFile removes only files. The target folder and its subfolders are left in place.
			delFile(tarfile);
		} finally {
			CardUtils.safeClose(zip);
			CardUtils.safeClose(input);
		}
		return result;
	}

	/**
	 * Recurses into directories and deletes each plain file, but never deletes a directory itself.
	 */
	public static void delFile(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File subFile : files) {
					delFile(subFile);
				}
			}
		} else {
			f.delete();
		}
	}
}
