/*
 * Decides whether a file is a JPEG or a PNG from its leading bytes, not from its name. The Uri
 * overload first resolves the Uri to a path, and returns false when the Uri or the path is null.
 */
package com.pelrofen.util;

import android.content.Context;
import android.net.Uri;

import com.pelrofen.camcard.CardUtils;

import java.io.File;
import java.io.FileInputStream;

public class FileFormatUtil {

    public static boolean isSupportedFile(String path) {
        return isJpgFile(path) || isPngFile(path);
    }

    public static boolean isSupportedFile(Context context,Uri fileUri) {
        boolean isSupported = false;
        if(fileUri != null){
            String path = CardUtils.getPathFromUri(context, fileUri);
            if(path != null){
                if (isSupportedFile(path)) {
                    isSupported = true;
                }
            }
        }
        return isSupported;
    }

    // 判断文件是否是JPG
    public static boolean isJpgFile(String fileName) {
        boolean isJPEG = false;
        FileInputStream is = null;

        try {
            File f = new File(fileName);
            is = new FileInputStream(f);
            byte[] buffer = new byte[2];
            is.read(buffer);
            // The byte casts are needed because Java bytes are signed: 0xff read into the buffer
            // is -1 and would never equal the int 0xff. A file shorter than two bytes leaves zeros
            // in the buffer and does not match.
            if (buffer[0] == (byte) 0xff) {
                if (buffer[1] == (byte) 0xd8) {
                    isJPEG = true;
                }
            }

        } catch (Exception e) {
            // Any failure, such as a missing file, is printed and gives false.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isJPEG;
    }

    // 判断文件是否是PNG
    public static boolean isPngFile(String fileName) {
        boolean isPNG = false;
        FileInputStream is = null;
        byte[] png_sig = {-119, 80, 78, 71, 13, 10, 26, 10 };
        try {
            File f = new File(fileName);
            is = new FileInputStream(f);
            byte[] buffer = new byte[8];
            is.read(buffer);
            // Starts true and is cleared at the first byte that differs from png_sig. No byte of
            // png_sig is 0, so a file shorter than eight bytes leaves a zero in the buffer and
            // never matches.
            isPNG = true;
            for (int i = 0; i < 8; i++) {
                if (buffer[i] != png_sig[i]) {
                    isPNG = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isPNG;
    }

}
