package com.pelrofen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images as Base64 text, the form the 5D card page keeps them in (after a "data:image/...;base64,"
 * prefix the callers add or strip), and a picture loaded from a web address.
 */
public class ImageUtil {

    /** The file's bytes as Base64 text, or null when it can't be read. */
    public static String getImageBase64(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int rc;
            while ((rc = in.read(buff, 0, buff.length)) > 0) {
                baos.write(buff, 0, rc);
            }
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /** The bitmap as a JPEG in Base64 text, or null for no bitmap. */
    public static String getImageBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /** The picture in the Base64 text, or null when the text is empty or no image. */
    public static Bitmap loadBitmapFromStringBase64(String encode) {
        if (encode == null || encode.length() == 0) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encode, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The picture at the web address, or null when it can't be loaded. Runs on a worker thread. */
    public static Bitmap loadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
