/*
 * Command-line helpers that write password-encrypted zip archives with EncryptZipOutput, either
 * from one file or from the direct children of one folder, using fixed paths and a fixed password.
 */
package com.pelrofen.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZipTest {

	public static void main(String[] args) {
		File srcFile = new File("D:\\test.txt");
		File dstFile = new File("D:\\zipOneFile.zip");
		String password = "ZIP_PASSWORD_PLACEHOLDER";
		zipOneFile(srcFile, dstFile, password);
	}
	
	/**
	 * The nested finally blocks close the input, the zip stream and the file stream in that order.
	 * An IOException from any of them is only printed.
	 */
	public static void zipOneFile(File srcFile, File dsfFile, String password) {
	    byte[] buf = new byte[1024*4];
	    try {
	        FileOutputStream out = new FileOutputStream(dsfFile);
	        try {
	        EncryptZipOutput ezo = new EncryptZipOutput(out, password);
	        try {
	            FileInputStream in = new FileInputStream(srcFile);
	            try {
	            // The single entry is named after the source file alone, with no folder part.
	            ezo.putNextEntry(new EncryptZipEntry(srcFile.getName()));
	            int len;
	            // The loop stops when read returns 0 or -1.
	            while ((len = in.read(buf)) > 0) {
	                ezo.write(buf, 0, len);
	            }
	            ezo.closeEntry();
	            } finally {
	                in.close();
	            }
	        } finally {
	            ezo.close();
	        }
	        } finally {
	            out.close();
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Runs the folder variant with fixed source, destination and password.
	 */
	public static void zipOneFolder() {
        File srcFile = new File("D:\\Tmp2");
        File dstFile = new File("D:\\zipOneFolder.zip");
        String password = "ZIP_PASSWORD_PLACEHOLDER";
        zipOneFolder(srcFile, dstFile, password);
	}
	
	public static void zipOneFolder(File srcFile, File dsfFile, String password) {
	    byte[] buf = new byte[1024*4];
	    try {
	        FileOutputStream out = new FileOutputStream(dsfFile);
	        EncryptZipOutput ezo = new EncryptZipOutput(out, password);
	        try {
	        // Only direct children are read, each opened as a plain file. All entries share the
	        // same "parent" prefix.
	        for(File f: srcFile.listFiles()){
	            FileInputStream in = new FileInputStream(f);
	            try {
	            // The entry name uses "/" as separator, so it reads "parent/name".
	            ezo.putNextEntry(new EncryptZipEntry("parent" + "/" + f.getName()));
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                ezo.write(buf, 0, len);
	            }
	            ezo.closeEntry();
	            } finally {
	                in.close();
	            }
	        }
	        } finally {
	            ezo.close();
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
