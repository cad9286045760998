/*
 * Writes camera output to the app's external files storage: images go under "image" and vCard text
 * goes under "vcf". getFileName builds each image path from the current time in milliseconds plus
 * a suffix chosen by a TYPE_ constant, and saveBitmap and saveJPEG write to that path. On any
 * write error the stack trace is printed and the path is still returned, so a returned path does
 * not prove the file exists.
 */
package com.pelrofen.camera.multi;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.context.AppContextHolder;

public class FileUtils {
    public static final int TYPE_PREVIEW = 1;
    public static final int TYPE_PICTURE = 2;
    public static final int TYPE_CARD_ROTATE = 3;
    public static final int TYPE_ENHANCE = 4;
    public static final int TYPE_EXPAND = 5;


    /**
     * Example: type 3 gives "<millis>_卡片旋转图.jpeg". A type outside 1 to 5 gets no suffix and no
     * extension, just the millisecond number.
     */
    public static String getFileName(Context context, int type) {
        String fileName = "";
        fileName = fileName + System.currentTimeMillis();

        if (type == TYPE_PREVIEW) {
            fileName += "_预览图.jpeg";
        } else if (type == TYPE_PICTURE) {
            fileName += "_拍照图.jpeg";
        } else if (type == TYPE_CARD_ROTATE) {
            fileName += "_卡片旋转图.jpeg";
        } else if (type == TYPE_ENHANCE) {
            fileName += "_增强图.jpeg";
        } else if (type == TYPE_EXPAND) {
            fileName += "_扩边图.jpeg";
        }

        // Two saves of the same type in the same millisecond get the same path, and the second
        // overwrites the first.
        return AppContextHolder.getAppContext().getExternalFilesDir("image").getPath() + "/" + fileName;

    }

    public static String saveBitmap(Context context, Bitmap bitmap, int type) {
        String fileName = getFileName(context, type);

        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
            // Re-encodes the bitmap as JPEG at quality 90, whereas saveJPEG writes bytes that are
            // already encoded without changing them.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return fileName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an exception, yet it returns the same path as a successful write.
        return fileName;
    }

    public static String saveJPEG(Context context, byte[] data, int type) {
        String fileName = getFileName(context, type);
        System.out.println(fileName);

        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
            fileOutputStream.write(data);
            fileOutputStream.close();
            return fileName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    public static String saveVCF(Context context, String vcf) {
        // Named by the current millisecond alone, with no type suffix.
        String path = context.getExternalFilesDir("vcf").getPath() + "/" + System.currentTimeMillis() + ".vcf";

        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fileOutputStream.write(vcf.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }
}
