/*
 * Decodes image files into Bitmaps, either through FileCryptUtil streams or by plain file
 * decoding, and turns them upright from their EXIF orientation tag. The sized loader calls
 * decodeFile twice, first for bounds only. It passes those bounds to computeSampleSize, which
 * rounds the raw factor from calcRawSampleSize, and then uses readImageOrientaion and rotateImage
 * to finish. Failures are printed and mostly come back as a null Bitmap rather than an exception.
 */
package image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.pelrofen.encryptfile.FileCryptUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    
    public static Bitmap decodeFile(String filePath) {
        return decodeFile(filePath, null);
    }
    
    /**
     * Any exception, including a failed stream open, is printed and yields null; finally closes
     * the stream even when decoding throws. o may be null.
     */
    public static Bitmap decodeFile(String filePath, BitmapFactory.Options o) {
        Bitmap result = null;
        InputStream inputStream = null;
        try {
            inputStream = FileCryptUtil.getCorrectInputStream(filePath);
            result = BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    public static Bitmap loadBitmap(String filePath) {
        return loadBitmap(filePath, 1);
    }
    
    /**
     * Starting from 1, each OutOfMemoryError doubles the sample size and retries (1, 2, 4, 8), and
     * the call that reaches 16 returns null. Other exceptions leave result null, which skips
     * rotation.
     */
    public static Bitmap loadBitmap(String filePath, int inSampleSize) {
        Bitmap result = null;
        if (inSampleSize == 16)
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = inSampleSize;
            if (FileCryptUtil.isFileEncrypted(filePath))
                result = BitmapFactory.decodeStream(FileCryptUtil.decryptFile(filePath), null,
                        options);
            else
                result = BitmapFactory.decodeFile(filePath, options);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            // the retry already applies the EXIF rotation
            return loadBitmap(filePath, 2 * inSampleSize);
        }
        int degree = readImageOrientaion(filePath);
        if (degree != 0 && result != null) {
            return rotateImage(result, degree);
        }
        return result;
    }

    /**
     * The first pass with inJustDecodeBounds only fills outWidth and outHeight, which pick the
     * sample size for the real decode. An OutOfMemoryError returns whatever result holds at that
     * moment.
     */
    public static Bitmap loadBitmap(String filePath, int reqWidth, int reqHeight) {
        Bitmap result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            result = decodeFile(filePath, options);

            // An outWidth or outHeight of -1 means the bounds could not be read, so there is
            // nothing to size.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

            
            options.inJustDecodeBounds = false;
            options.inDither = false;
            result = decodeFile(filePath, options);
            int degree = readImageOrientaion(filePath);
            if (degree != 0) {
                return rotateImage(result, degree);
            }
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * reqHeight acts as a pixel-count budget and reqWidth as a minimum side, and -1 disables
     * either one. Example: a 4000x3000 image with reqWidth 1080 and reqHeight 2073600 gives
     * initialSize ceil(sqrt(12000000/2073600)) = ceil(2.41) = 3 and lowerBound min(3, 2) = 2, so 3
     * is returned.
     */
    private static int calcRawSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        double w = options.outWidth;
        double h = options.outHeight;
        int initialSize = (reqHeight == -1) ? 1 : (int) Math.ceil(Math.sqrt(w* h/reqHeight) );
        int lowerBound = (reqWidth == -1) ? 128 : (int) Math.min(Math.floor(w / reqWidth), Math
                .floor(h / reqWidth));

        // The side-based bound wins only when it is at least the area-based size and reqWidth is
        // set; with both limits off the answer is 1.
        if (lowerBound >= initialSize) {
            if ((reqHeight == -1) && (reqWidth == -1)) {
                return 1;
            }
            else if (reqWidth != -1) {
                return lowerBound;
            }
        }
        return initialSize;
    }
    
    /**
     * Returns false only when mkdirs fails; a plain file at the path is deleted and replaced by
     * the directory.
     */
    public static boolean checkDirectory(Context context, String dir) {
        File directory = new File(dir);
        if ((!directory.exists())) {
            if (!directory.mkdirs())
                return false;
        } else if (!directory.isDirectory()) {
            directory.delete();
            if (!directory.mkdirs())
                return false;
        }
        return true;
    }

    /**
     * Raw sizes up to 8 round up to a power of two, so 3 becomes 4. Larger sizes round up to a
     * multiple of 8, so 11 becomes (11+7)/8*8 = 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        int initialSize = calcRawSampleSize(options, reqWidth, reqHeight);
        if (initialSize <= 8) {
            int roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
            return roundedSize;
        }
        return (initialSize + 7) / 8 * 8;
    }
    
    /**
     * Only the 90, 180 and 270 rotation tags map to degrees; every other tag, and an IOException,
     * gives 0.
     */
    public static int readImageOrientaion(String filePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
    
    /**
     * src is recycled, so the caller must use only the returned Bitmap afterwards.
     */
    public static Bitmap rotateImage(Bitmap src, int degree) {
        Matrix m = new Matrix();
        m.postRotate(degree);
        Bitmap rotaBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                m, true);
        src.recycle();
        return rotaBitmap;
    }
}
