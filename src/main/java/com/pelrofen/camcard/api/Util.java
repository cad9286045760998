/*
 * Static helpers for card capture and the open API. They turn an HTTP entity or a file into a
 * string, write text to a file, resolve an image path from an Intent, read preference flags,
 * compare a caller's API version and hash bytes to hex MD5. The methods share no state. Most
 * failures are caught and printed, so callers get an empty string, null or a fallback value rather
 * than an exception.
 */
package com.pelrofen.camcard.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelrofen.camcard.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class Util {
	

	
	/**
	 * Reads the whole entity body with EntityUtils. On a parse or I/O error it prints the trace
	 * and returns an empty string, so callers cannot tell a failure from an empty body.
	 */
	static public String entity2String(HttpEntity entity)  {  
        try {
			return EntityUtils.toString(entity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return "";
    } 
	
    
    /**
     * Reads the file in 1024-char chunks using the platform default charset. A missing or
     * unreadable file yields an empty string, and an error part way through returns whatever was
     * read so far.
     */
    static public String readFile(String filename) {
    	
    	StringBuilder sb = new StringBuilder();         //读取结果
    	FileReader input = null;
    	int length = 0;                                 //每次读取长度
    	char buff[] = new char[1024];                   //每次读取字符
    	
    	try {
            input = new FileReader(filename);
            while((length = input.read(buff)) != -1) {
            	// Only length chars are appended because the last read usually fills just part of
            	// the buffer; e.g. a 2500-char file is read as 1024, 1024 and 452.
            	sb.append(buff, 0, length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {	
			e.printStackTrace();
		}finally{
			// input stays null when the FileReader constructor threw, so close is skipped in that
			// case.
			if(null != input) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	
    	return sb.toString();
    }
    
   
    
    /**
     * FileWriter without an append flag truncates an existing file, so content replaces the old
     * text. Errors are printed and not rethrown.
     */
    static public void writeFile(String filename, String content) {
    	
    	FileWriter output = null;
    	
    	try {
            output = new FileWriter(filename);
            output.write(content);
            output.flush();
		} catch (IOException e) {	
			e.printStackTrace();
		}finally{
			if(null != output) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public static String getImagePathFromUri(ContentResolver cr, Intent intent) {
		String imagePath = intent.getStringExtra("image_path");
		Uri photoUri = intent.getData();
		
		// An image_path extra takes priority; only when it is null or empty is the Intent's data
		// URI resolved, otherwise the extra is returned as is.
		if(TextUtils.isEmpty(imagePath) && photoUri != null) {
			String path = getImageFilenameFromURI(cr, photoUri);
			if(path != null) {
				// Photos marked as taken by the system camera are used where they are, while any
				// other picked image is copied into Const.BCR_IMG_STORAGE_DIR under a date-based
				// .jpg name.
				if(intent.getBooleanExtra("capture_by_sys_camera", false)) {
					imagePath = path;
				} else {
					String targetPath = Const.BCR_IMG_STORAGE_DIR + com.pelrofen.camcard.CardUtils.getDateAsName() + ".jpg";
					File srcFile = new File(path); 
					File targetFile = new File(targetPath); 
					try {
						com.pelrofen.camcard.CardUtils.copyFile(srcFile, targetFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
					// imagePath becomes targetPath even when the copy threw, since both exceptions
					// are only printed.
					imagePath = targetPath;
				}
			}
		}
		return imagePath;
	}
	
	/**
	 * A file URI gives its path directly, and a content URI is looked up in the MediaStore DATA
	 * column of the first row. Any other scheme, a null cursor or an empty result gives null.
	 */
	private static String getImageFilenameFromURI(ContentResolver cr, Uri uri) {
	    String imagePath = null;
	    String scheme = uri.getScheme();
	    if ("file".equals(scheme)) {
	        imagePath = uri.getPath();
	    } else if ("content".equals(scheme)) {
	        Cursor cursor = cr.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
	        if (cursor != null) {
	            if (cursor.moveToFirst()) {
	                imagePath = cursor.getString(0);
	            }
	            cursor.close();
	        }
	    }
	    return imagePath;
	}

	public static boolean isSysCameraEnable(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// True only when the system-camera setting is on (it defaults to off) and CardUtils
		// reports enough space.
		return preferences.getBoolean("setting_use_system_camera", false) && com.pelrofen.camcard.CardUtils.hasEnoughSpace(); 
	}
	
	/** 
	 * 将 authinfo信息保存在shared preference中
	 * @param sp shared preference
	 * @param key sp中用来存取数据的key
	 * @param info 记录authinfo的对象 
	 */
	
	public static void saveAuthInfo2Preference(SharedPreferences sp, String key, AuthInfo info) {
		// Stores info.toString() under key; commit() writes synchronously, so the value is saved
		// when this returns.
		sp.edit().putString(key, info.toString()).commit();
	}

	/**
	 * openapilib_version is read first and api_version is the fallback. A missing or empty version
	 * returns true; otherwise the result is true only when the version is greater than
	 * OpenApiProvider.values[0], so an equal or lower version returns false.
	 */
	public static boolean compareVersion(Intent intent){
		String version = intent.getStringExtra("openapilib_version");
		if (version == null) {
			version = intent.getStringExtra("api_version");
		}
		if (!TextUtils.isEmpty(version)) {
			if (compare(version, OpenApiProvider.values[0]) > 0) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Versions are compared as floats, so "1.10" parses to 1.1 and ranks below "1.9". Any parse
	 * failure returns 2, which compareVersion treats as greater.
	 */
	private static int compare(String version, String converVersion) {
		try {
			return new Float(version).compareTo(new Float(converVersion));
		} catch (Exception e) {
			return 2;
		}
	}
	/**
	 * shared preference中是否存在指定的key
	 * 
	 * @param sp shared preference
	 * @param key sp中用来存取数据的key
	 */
	
	public static boolean hasLocalPreference(SharedPreferences sp, String key) {
		return sp.contains(key);
	}
	
	
	/**
	 * Returns the 32-char uppercase hex MD5 of the bytes, or null if anything throws, for example
	 * on a null array.
	 */
	public static String stringMD5(byte[] str) {
		String md5Code = null;
		try {
			// 获取md5信息的消息摘要，初始化
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			// 更新摘要内容
			msgDigest.update(str);
			// 完成计算，获取摘要字节数组
			byte[] result = msgDigest.digest();
			// 将摘要字节数组转化为十六进制字符串
			md5Code = byteArrayToHex(result);
		} catch (Exception e) {

		}
		return md5Code;
	}

	private static String byteArrayToHex(byte[] bytes) {
		String hexStr = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask is needed because b is signed. For 0xA3 (-93), b >> 4 is -6 and & 0x0F
			// turns it into 10, giving 'A'; then b & 0x0F gives 3, so the pair is "A3".
			sb.append(hexStr.charAt((b >> 4) & 0x0F));
			sb.append(hexStr.charAt(b & 0x0F));
		}
		return sb.toString();
	}
}
