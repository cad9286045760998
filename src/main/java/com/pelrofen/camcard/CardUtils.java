/*
 * Static helpers shared across the card app. They decode, rotate, scale, crop and store card
 * images through the encrypted-file stream classes, and they check and split phone numbers and
 * e-mail addresses. They also map contact field types to localized labels, work out the user's
 * country and language, build phonetic readings of names and companies through BCREngine, and read
 * or write card and account rows through the content resolver. Most methods stand alone; the
 * shared state is the static logger, the label cache that getLabels fills and clearTypeLabels
 * empties, and the item-name map getItemName builds on first use. Image loaders usually read the
 * bounds first and then decode again with a sample size chosen from them.
 */
package com.pelrofen.camcard;


import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.entity.SelectEmailOrMobileEntity;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.FileOutputStream;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.enterpriseinfo.RegionItem;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.CoornidateTransform;

import app.agreement.AgreementUtils;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;
import app.files.BuildProperties;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.net.ShortUuid;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utility methods.
 */

public class CardUtils {

    /**
     * The one logger behind debug, info, error and log; initLog recreates it if it has been set to
     * null.
     */
    static Logger logger = Log4A.getLogger("Util");

    /**
     * These class values come from getStringCountryCode and are passed on as the type argument of
     * BCREngine.GetPhonetic.
     */
    public static final int COUNTRY_CODE_JAPAN = 0;
    public static final int COUNTRY_CODE_KOREAN = 1;
    public static final int COUNTRY_CODE_CHINA = 2;
    // 英文等
    public static final int COUNTRY_CODE_WEST = 3;


    public static final int ICON_SIZE = 180;
    /**
     * Target for the longer side of thumbnails made by getCardThumbFromBitmap: a 2048x1536 source
     * is scaled by 0.25 to 512x384.
     */
    public static final int ICON_THUMB_SIZE_BIG = 512*1;
    public static final int ICON_THUMB_SIZE_SMALL = 96;

    /**
     * Raw map from the Integer kind code passed to getLabels to its LabelSet. Entries hold strings
     * read from the Resources of the first call, so clearTypeLabels must run before getLabels can
     * pick up strings from other Resources. The map isn't synchronized.
     */
    static HashMap labelCache = new HashMap(8);
    /**
     * Parallel arrays from one pair of resources: label[i] is the text for ids[i], and type is the
     * kind code they were loaded for. getLabel indexes label with positions found in ids, so both
     * arrays need the same length.
     */
    public static class LabelSet {
        public String [] label;
        public int [] ids;
        public int type;
        public LabelSet(String[] label, int[] ids, int type) {
            this.label = label;
            this.ids = ids;
            this.type = type;
        }
    }

    /**
     * Copy a file to another path.
     *
     * @param src - source file
     * @param dst - destination file
     */
    public static void copyFile(File src, File dst) throws IOException {
        // getCorrectInputStream picks the reader for src, and the destination is written through
        // ISEncryptFile's stream; the loop moves up to 1024 bytes per pass until read returns -1,
        // writing only the count actually read.
        InputStream inStream = FileCryptUtil
                .getCorrectInputStream(src);
        FileOutputStream outStream = new ISEncryptFile.FileOutputStream(dst);

        byte[] buffer = new byte[1024];
        int pos = 0;
        while ((pos = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, pos);
        }

        inStream.close();
        outStream.close();
    }

    /**
     * Filled on the first getItemName call and reused afterwards.
     */
    public static HashMap<Integer, String> mMap = null;

    /**
     * BCR use.
     *
     * @param tag Tag.
     * @param msg Msg.
     */
    public static void debug(String tag, String msg) {
        logger.debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable e) {
        logger.debug(tag, msg, e);
    }

    public static void error(String tag, String msg) {
        logger.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        logger.error(tag, msg, e);
    }

    public static void info(String tag, String msg) {
        logger.info(tag, msg);
    }

    /**
     * 获取名片最小状态的图标
     */
    public static Bitmap getCardThumbFromBitmap(Context context, Bitmap srcBitmap) {
        // Angle 0 asks for no extra turn; the three-argument overload may still turn a portrait
        // bitmap by 270 degrees so that the thumbnail comes out landscape.
        return getCardThumbFromBitmap(context, srcBitmap, 0);
    }

    /**
     * 先重命名再删除文件或文件夹（含其中的文件）
     *
     * @param srcPath
     */
    public static void deleteFile(String srcPath) {
        // Renaming to the same path plus the current milliseconds frees the original name at once,
        // so a new file can be created there while the old one is deleted. If the rename fails,
        // the renamed path doesn't exist and nothing is deleted.
        File srcFile = new File(srcPath);
        File dFile = new File(srcFile.getAbsolutePath()
                + System.currentTimeMillis());
        srcFile.renameTo(dFile);
        if (dFile.exists()) {
            if (dFile.isFile()) {
                dFile.delete();
            } else {
                // Plain files inside are deleted at once; each subfolder goes through deleteFile
                // again, so it is renamed and emptied the same way before this folder itself is
                // removed.
                File[] srcFiles = dFile.listFiles();
                for (int i = 0; i < srcFiles.length; i++) {
                    File file = srcFiles[i];
                    if (file.exists()) {
                        if (file.isFile()) {
                            file.delete();
                        } else {
                            deleteFile(file.getAbsolutePath());
                        }
                    }
                }
                dFile.delete();
            }
        }
    }

    /**
     * 将长整数类型日期转换成容易理解的年月日类型
     *
     * @param second
     */
    public static String dateFormat(long second) {
        // The argument is in seconds and Date takes milliseconds, hence the factor 1000;
        // formatting uses the device time zone and the default locale.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(new Date(second * 1000));
        return date;
    }

    public static String getDateAsName() {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. No field is zero-padded, so month 10 sorts
        // before month 9 when names are compared as strings.
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1)
                + "-" + cal.get(Calendar.DAY_OF_MONTH) + "-"
                + cal.get(Calendar.HOUR_OF_DAY) + "-"
                + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND)
                + "-" + cal.get(Calendar.MILLISECOND);
    }

    public static String getDateAsName(String suffix) {
        Calendar cal = Calendar.getInstance();
        StringBuilder builder = new StringBuilder();
        builder.append(cal.get(Calendar.YEAR));
        builder.append("-");
        builder.append(cal.get(Calendar.MONTH) + 1);
        builder.append("-");
        builder.append(cal.get(Calendar.DAY_OF_MONTH));
        builder.append("-");
        builder.append(cal.get(Calendar.HOUR_OF_DAY));
        builder.append("-");
        builder.append(cal.get(Calendar.MINUTE));
        builder.append("-");
        builder.append(cal.get(Calendar.SECOND));
        builder.append("-");
        builder.append(cal.get(Calendar.MILLISECOND));
        // The suffix is appended with no separator, so ".jpg" lands directly after the
        // milliseconds.
        if (suffix != null) {
            builder.append(suffix);
        }
        return builder.toString();
    }

    public static boolean fileExist(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    public static Bitmap loadBitmap(String fileName, BitmapFactory.Options opts) {
        // Angle 0 asks for no rotation.
        return loadBitmap(fileName, opts, 0);
    }


    /**
     * 设置当前判断语言是否日文
     *
     * @return
     */
    public static boolean isJapan() {
        // True when either the system locale's country is jp or its language is ja, so a
        // Japanese-language locale in any country counts.
        Locale locale = AgreementUtils.getSysLocale();
        String lang = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();

        if ("jp".equals(country) || "ja".equals(lang)) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isJapan(Context context) {
        // The country is taken from the SIM first, then from the network, then from the default
        // locale, each tried only while the previous one is empty. Two- and three-letter codes are
        // both accepted, ignoring case.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
        }
        if (!TextUtils.isEmpty(countryIso)) {
            info("Util", "CountryIso " + countryIso + countryIso.equalsIgnoreCase("jp") + ", "
                    + countryIso.equalsIgnoreCase("jpn"));
            if (countryIso.equalsIgnoreCase("jp") || countryIso.equalsIgnoreCase("jpn")) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isSouthKore(Context context) {
        // Same lookup order as isJapan(Context), matched against kr or kor.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
        }
        if (!TextUtils.isEmpty(countryIso)) {
            info("Util", "CountryIso " + countryIso + countryIso.equalsIgnoreCase("kr") + ", "
                    + countryIso.equalsIgnoreCase("kor"));
            if (countryIso.equalsIgnoreCase("kr") || countryIso.equalsIgnoreCase("kor")) {
                return true;
            }
        }
        return false;
    }

    public static Bitmap loadBitmap(String fileName,
                                    BitmapFactory.Options opts, int angle) {
        // Without options, RGB_565 is used, which takes half the memory of ARGB_8888. A sample
        // size below 1 is raised to 1, so that the increment after an out-of-memory error gives 2.
        // The caller's options object is changed in place and keeps the raised sample size.
        if (opts == null) {
            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        if (opts.inSampleSize < 1)
            opts.inSampleSize = 1;
        Bitmap bmp = null;
        // Limits the decode to two attempts. The first OutOfMemoryError drops this to 1 and
        // retries with a sample size one higher; the second drops it to 0 and ends the loop with
        // null. Any other exception ends the loop at once with null.
        int MAX_LOAD_COUNT = 2;
        do {
            boolean isNeedLoop = false;
            bmp = null;
            try {
                Bitmap decoded = BF.decodeFile(fileName, opts);

                if (angle != 0) {
                    Matrix matrix = new Matrix();
                    // The matrix turns the decoded bitmap by minus angle degrees; filtering is
                    // off.
                    matrix.setRotate(-angle);

                    bmp = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                            decoded.getHeight(), matrix, false);
                } else {
                    bmp = decoded;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error("Util", "loadBitmap " + fileName, e);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                error("Util", "loadBitmap oom " + fileName, e);
                MAX_LOAD_COUNT--;
                // retry once with a bigger sample size
                if (MAX_LOAD_COUNT > 0) {
                    isNeedLoop = true;
                    opts.inSampleSize++;
                }
            }

            if (isNeedLoop) {
                continue;
            } else {
                break;
            }

        } while (true);
        return bmp;
    }

    /**
     * 重命名文件
     *
     * @param srcPath
     * @return
     */
    public static boolean renameFile(String srcPath, String dstPath) {
        // Returns false for a null source path or a thrown exception, and true otherwise.
        if (srcPath == null) {
            return false;
        }
        try {
            File srcFile = new File(srcPath);
            File dFile = new File(dstPath);
            srcFile.renameTo(dFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取Bitmap
     *
     * @param fileName
     * @return Bitmap
     */
    public static Bitmap loadBitmap(String fileName) {
        try {
            // Decodes in RGB_565 at full size with no retry; any exception or OutOfMemoryError
            // yields null after logging.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BF.decodeFile(fileName, opts);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("loadBitmap " + fileName, e);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            logger.error("loadBitmap " + fileName, e);
        }
        return null;
    }

    public static Bitmap scaleBitmap1536(String srcPath, int rotate) {
        // Scales the file onto itself: the source path is also the destination, and the result is
        // decoded.
        return scaleBitmap1536(srcPath, rotate, srcPath, true);
    }


    public static Bitmap scaleBitmap1536(String srcPath, int rotate, String dstPath, boolean readb) {
        return scaleBitmap(srcPath, rotate, dstPath, readb, 1536);
    }

    /**
     * Reads the bounds first, then rescales and turns the file natively, falling back to
     * saveScaledBitmap, and decodes the output at dstPath when readb is set. When scale is 1,
     * rotate is 0 and the file is at most 100 KiB, nothing is written and the source itself is
     * decoded; its longer side is then at most SCALE_TO_SIZE.
     */
    private static Bitmap scaleBitmap(String srcPath, int rotate, String dstPath, boolean readb, final int SCALE_TO_SIZE) {
        if (srcPath == null) {
            return null;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
        // allocated.
        BF.decodeFile(srcPath, option);

        // scale is SCALE_TO_SIZE (1536 for scaleBitmap1536) divided by the longer side, capped at 1 so nothing is enlarged. Example:
        // 3072x2048 gives 0.5, and 1024x768 stays 1.
        float scale = (float) SCALE_TO_SIZE / Math.max(option.outHeight, option.outWidth);
        if (scale > 1) {
            scale = 1;
        }

        long originalFileSize = FileCryptUtil.getSizeOfFile(srcPath);

        int ret = 1;
        String path = srcPath;
        // Work is done when the image must shrink, must turn, or is over 100 KiB even at full
        // size, in which case it is re-encoded at quality 80. ret is set to -1 first, so an
        // UnsatisfiedLinkError from the native call leaves it negative and the decode below is
        // skipped.
        if (scale != 1 || rotate != 0 || (scale == 1 && originalFileSize > 100 * 1024)) {
            ret = -1;
            String decryptedPath = null;
            try {
                // The native scaler is given a decrypted copy at a fixed temp path when the source
                // is encrypted. Later decoding in this method reads the scaled output at dstPath.
                if (FileCryptUtil.isFileEncrypted(path)) {
                    path = Const.DIR_TMP + "temp";
                    decryptedPath = path;
                    ISEncryptFile.DecryptFileToFile(srcPath, path);
                }

                // A negative result means the native scaler failed. The Java fallback then writes
                // dstPath, but ret stays negative, so no bitmap is decoded and null is returned
                // even when readb is set. On success, path moves to dstPath for the decode below.
                ret = ScannerEngine.scaleImage(path, dstPath, scale, rotate, 80);
                if (ret < 0) {
                    saveScaledBitmap(path, scale, dstPath);
                } else {
                    path = dstPath;
                }
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } finally {
                // The decrypted copy is removed whether scaling worked or threw.
                if (decryptedPath != null) {
                    new File(decryptedPath).delete();
                }
            }
        }
        // 1 means the file was left as it was; a negative value means native scaling failed or
        // wasn't reached.
        logger.debug("ScannerEngine.scaleImage " + ret);

        // Callers that need only the file on disk skip the full decode.
        if (!readb) {
            return null;
        }

        Bitmap scaledB = null;
        if (ret >= 0) {
            try {
                // The same options are reused with bounds turned off, so decoding is ARGB_8888 at
                // full size with no sampling. The file at path already has at most SCALE_TO_SIZE
                // pixels on its longer side.
                option.inJustDecodeBounds = false;
                scaledB = BF.decodeFile(path, option);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return scaledB;
    }

    /**
     * Fallback scaler: decodes with a sample size near 1/scale and writes the result as a JPEG at
     * quality 80 to dstPath through the encrypted-file stream.
     */
    private static void saveScaledBitmap(String path, float scale,
                                         String dstPath) {
        BitmapFactory.Options option = new BitmapFactory.Options();

        int oomTimes = 0;
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        do {
            try {

                // Takes 1/scale rounded half up, plus one for each earlier OutOfMemoryError. Scale
                // 0.5 gives 2 and scale 0.4 gives 3 (2.5 plus 0.5); after two failures, scale 0.5
                // gives 4.
                option.inSampleSize = (int) (1.F / scale + 0.5) + oomTimes;
                Bitmap tempB = BF.decodeFile(path, option);

                // A null decode writes nothing and also ends the loop.
                if (tempB != null) {
                    FileOutputStream out = null;
                    try {
                        out = new ISEncryptFile.FileOutputStream(dstPath);
                        tempB.compress(
                                Bitmap.CompressFormat.JPEG, 80, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        safeClose(out);
                    }

                    tempB.recycle();
                }
                // only an out-of-memory error leads to another attempt
                break;
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
                // At most five attempts are made: oomTimes runs from 0 to 4, and the loop stops
                // once it reaches 5.
                ++oomTimes;
            }
        } while (oomTimes <= 4);
    }

    /**
     * reqWidth is passed on as the shortest side the decoded image may have, and reqHeight as the
     * most pixels it may hold, as trimBitmap's call with 180 and 180*180 shows. Null comes back
     * when the bounds can't be read, on an exception, or on OutOfMemoryError.
     */
    public static Bitmap loadBitmap(String fileName, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts;
        Bitmap bmp = null;

        try {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            bmp = BF.decodeFile(fileName, opts);
            // outWidth and outHeight stay -1 when the file can't be decoded; that is how an
            // unreadable file is caught before the real decode.
            if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1)
                return null;

            opts.inSampleSize = computeSampleSize(opts, reqWidth, reqHeight);
            opts.inJustDecodeBounds = false;
            opts.inDither = false;

            bmp = BF.decodeFile(fileName, opts);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("loadBitmap(): " + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Rounds the raw factor from calcSampleSize up. Up to 8 it goes to the next power of two (3
     * gives 4, 5 gives 8, 1 stays 1); above 8 it goes to the next multiple of 8 (9 gives 16, 17
     * gives 24). A raw factor of 0 or less gives 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int init = calcSampleSize(options, reqWidth, reqHeight);
        if (init <= 8) {
            int lower = 1;
            while (lower < init)
                lower <<= 1;
            return lower;
        }
        return (init + 7) / 8 * 8;
    }

    /**
     * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels;
     * upperBound is the largest that keeps both sides at least minSideLength; -1 switches either
     * limit off. With a side limit, upperBound is returned when it is at least lowerBound;
     * otherwise lowerBound wins so the pixel cap holds. Example: 1600x1200 with 180 and 32400
     * gives lower ceil(sqrt(59.26)) = 8 and upper min(8, 6) = 6, so 8 is returned.
     */
    private static int calcSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
                .ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
                Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // An upper bound of 0 means one side is already shorter than minSideLength. The factor 2
        // is then used only when the square root of the pixel ratio is at least 0.5 and the
        // shorter side is at most half of minSideLength.
        if (upperBound == 0) {
            if ((float) Math.sqrt(w * h / maxNumOfPixels) >= 0.5F
                    && ((float) Math.min(w / minSideLength, h / minSideLength)) <= 0.5F)
                return 2;
        }
        if (upperBound >= lowerBound) {
            if (maxNumOfPixels == -1 && minSideLength == -1)
                return 1;
            else if (minSideLength != -1)
                return upperBound;
        }
        return lowerBound;
    }

    public static boolean isPhoneFormated(String number, Context context) {
        // The region comes from the SIM country, or from the default locale's country when the SIM
        // gives none.
        String regionCode = getLocaleRegion(context);
        return isPhoneFormated(number, regionCode);
    }


    /**
     * 验证字串是否为手机号或座机号，如果是则验证是否符合规则
     *
     * @param number     号码字串
     * @param regionCode 国家码
     * @return 如果格式正确且是合法号码返回true, 否则返回false
     */
    public static boolean isPhoneFormated(String number, String regionCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // regionCode only decides how a number without a leading + is read; a number written
            // with + and a country code is checked against its own country. Parse errors yield
            // false.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, regionCode);

            boolean isValidNumber = phoneUtil.isValidNumber(phoneNumber);
            return isValidNumber;
        } catch (NumberParseException e) {
            e.printStackTrace();
            return false;
        }

    }


    public static boolean isPhoneFormated(String number, int countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // A calling code such as 86 becomes the region "CN", and the number is then checked as in
        // the region overload.
        String regionCode = phoneUtil.getRegionCodeForCountryCode(countryCode);

        return isPhoneFormated(number, regionCode);
    }

    public static SelectEmailOrMobileEntity getMobileDetails(Context context, String number) {
        return getMobileDetails(context, number, -1);
    }

    /**
     * Splits a phone number into national number and country information.
     * A countryCode below 1 means the device region is used.
     */
    public static SelectEmailOrMobileEntity getMobileDetails(Context context, String number, int countryCode) {
        // There are three outcomes, each with a country name filled in. A null number gives only
        // the country of regionCode. A number that parses gives its national digits, calling code
        // and region. An unparsable number keeps the raw text with regionCode's country.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        SelectEmailOrMobileEntity entity = new SelectEmailOrMobileEntity();
        entity.mCountryCode = new CountryCode();
        String regionCode;
        if (countryCode > 0) {
            regionCode = phoneUtil.getRegionCodeForCountryCode(countryCode);
        } else {
            regionCode = getLocaleRegion(context);
        }
        if (number == null) {
            debug("Util", "Util.getLocaleRegion(context)=" + getLocaleRegion(context));
            debug("Util",
                    "phoneNumberUtil.getCountryCodeForRegion(CardUtils.getLocaleRegion(context))"
                    + phoneUtil.getCountryCodeForRegion(getLocaleRegion(context)));
            // This is the calling code of the region, e.g. "CN" gives "86". The display name comes
            // from the first available locale with that country, shown in the default language;
            // R.string.country is the fallback when none matches.
            String code = String.valueOf(phoneUtil.getCountryCodeForRegion(regionCode));
            entity.mCountryCode.setCode(code);
            entity.mCountryCode.setCcIso(regionCode);
            for (Locale locale : Locale.getAvailableLocales()) {
                debug("Util", "l=" + locale.getCountry());
                if (locale.getCountry().equalsIgnoreCase(regionCode)) {
                    entity.mCountryCode.setCountry(locale.getDisplayCountry(Locale.getDefault()));
                    break;
                }
            }
            if (entity.mCountryCode.getCountry() == null) {
                entity.mCountryCode.setCountry(context.getString(R.string.country));
            }
            return entity;
        }
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, regionCode);
            // The national number is held as a long, so it is written without leading zeros.
            entity.mData = String.valueOf(phoneNumber.getNationalNumber());
            entity.mCountryCode.setCode(String.valueOf(phoneNumber.getCountryCode()));
            // A number that belongs to no single region gives an empty region, so the default
            // region is used instead.
            String numberRegion = phoneUtil.getRegionCodeForNumber(phoneNumber);
            if (TextUtils.isEmpty(numberRegion)) {
                numberRegion = regionCode;
            }
            entity.mCountryCode.setCcIso(numberRegion);
            for (Locale locale : Locale.getAvailableLocales()) {
                // Region codes and locale countries are both upper case here, so an exact match is
                // enough.
                if (locale.getCountry().equals(numberRegion)) {
                    info("Util",
                            "l.getDisplayCountry(Locale.getDefault())=" + locale.getDisplayCountry(Locale.getDefault()));
                    entity.mCountryCode.setCountry(locale.getDisplayCountry(Locale.getDefault()));
                    break;
                }
            }
            if (entity.mCountryCode.getCountry() == null) {
                entity.mCountryCode.setCountry(context.getString(R.string.country));
            }
            return entity;
        } catch (NumberParseException e) {
            e.printStackTrace();
            // An unparsable number is kept as typed, with regionCode's calling code and country.
            entity.mData = number;
            entity.mCountryCode.setCode(String.valueOf(phoneUtil.getCountryCodeForRegion(regionCode)));
            entity.mCountryCode.setCcIso(regionCode);
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getCountry().equalsIgnoreCase(regionCode)) {
                    entity.mCountryCode.setCountry(locale.getDisplayCountry(Locale.getDefault()));
                    break;
                }
            }
            if (entity.mCountryCode.getCountry() == null) {
                entity.mCountryCode.setCountry(context.getString(R.string.country));
            }
            return entity;
        }
    }

    /**
     * Looks up the label for one subtype. The id array is searched from the end, so when an id
     * appears twice the later label wins. Returns null when the subtype is absent.
     */
    public static String getLabel(Resources res, int what, int subType) {
        LabelSet labels = getLabels(res, what);

        String [] label = labels.label;
        int [] ids = labels.ids;
        for ( int i = ids.length-1; i>=0; i-- ) {
            if ( ids[i] == subType )
                return label[i];
        }
        return null;
    }

    // uses the label if available. If not, pick labels based on subType
    public static String getLabel(Resources res, int what, int subType, String label) {

        // Subtypes 0 and -1 are taken as custom. A non-empty custom label is returned as given;
        // otherwise the label for subtype 1 is used.
        if ( subType == 0 || subType == -1 ) {
            if ( !TextUtils.isEmpty(label) )
                return label;
            subType = 1;
        }

        String l = getLabel(res, what, subType);

        return l;
    }

    /**
     * The kind codes are 1 email, 2 phone, 4 organization, 6 IM, 7 website, 10 SNS and 11 event
     * day, as the resource names show; any other code falls through to the email arrays. The
     * result is cached under the code asked for, so an unknown code also caches the email set.
     */
    public static LabelSet getLabels(Resources res, int what) {
        // look in cache first
        LabelSet data = (LabelSet) labelCache.get(what);
        if ( data != null )
            return data;

        int idRes = R.array.type_email_label;
        int idIds = R.array.type_email_ids;
        switch (what) {
            default:
            case 1:
                idRes = R.array.type_email_label;
                idIds = R.array.type_email_ids;
                break;
            case 2:
                idRes = R.array.type_phone_label;
                idIds = R.array.type_phone_ids;
                break;
            case 4:
                idRes = R.array.type_org_label;
                idIds = R.array.type_org_ids;
                break;
            case 6:
                idRes = R.array.type_im_label;
                idIds = R.array.type_im_ids;
                break;
            case 7:
                idRes = R.array.type_website_label;
                idIds = R.array.type_website_ids;
                break;
            case 10:
                idRes = R.array.type_sns_label;
                idIds = R.array.type_sns_ids;
                break;
            case 11:
                idRes = R.array.type_eventday_label;
                idIds = R.array.type_eventday_ids;
                break;
        }

        String [] labels = res.getStringArray(idRes);
        int [] ids = res.getIntArray(idIds);

        data = new LabelSet(labels, ids, what);
        labelCache.put(what, data);
        return data;
    }

    public static void clearTypeLabels() {
        labelCache.clear();
    }

    /**
     * 判断字串是否只由数字组成
     *
     * @param number
     * @return
     */
    public static boolean isPossiablePhoneFormated(String number) {
        // True only for one or more ASCII digits and nothing else. Spaces, + or - make it false,
        // and an empty string is false. CASE_INSENSITIVE has no effect on digits.
        Pattern pattern = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }


    /**
     * 判断字串是否为合法的邮箱格式（长度5到64）
     */
    public static boolean isEmailFormated(String email) {
        if (email == null || email.length() > 64 || email.length() < 5) {
            return false;
        }
        Pattern pattern = Pattern.compile(
                "^[A-Za-z0-9!#$%&'*+\\/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+\\/=?^_`{|}~-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.([A-Za-z]{2,})$",
                Pattern.CASE_INSENSITIVE);

        return pattern.matcher(email).matches();

    }

    public static boolean isPasswordsFormated(String password) {
        // Only the length is checked: six or more characters of any kind pass.
        if (password == null || password.length() < 6) {
            return false;
        }
        return true;
    }

    /**
     * Counts '0' characters anywhere in the string and ignores all others. True when there are
     * more than 10, so eleven zeros pass and ten don't; a null string also counts as zeros.
     */
    public static boolean isZeros(String str) {
        if (str == null) {
            return true;
        }
        char[] chars = str.toCharArray();
        int count = 0;
        for (char c : chars) {
            if (c == '0') {
                count++;
            }
        }

        return count > 10;
    }

    public static long getAvailableSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // Unmounted storage reports 0, so hasEnoughSpace is false.
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, nothing is measured: 8 MiB plus one byte is returned, just over
            // hasEnoughSpace's limit, so that check passes.
            return 1024 * 1024 * 8 + 1;
        }
        File pathFile = Environment.getExternalStorageDirectory();
        try {
            StatFs statFS = new StatFs(pathFile.getPath());
            int blocSize = statFS.getBlockSize();
            int availaBlock = statFS.getAvailableBlocks();
            // The product is taken in long: 4096-byte blocks times 1,000,000 free blocks is
            // 4,096,000,000, past the int range.
            long availableSpare = (long) blocSize * availaBlock;
            return availableSpare;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean hasEnoughSpace() {
        long size = getAvailableSpace();
        // 8388608 is 8 MiB; the free space must be strictly greater.
        if (size > 8388608F) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSDCardExists() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        return true;
    }

    /**
     * Reads the whole asset into memory and returns it as text in the platform default charset.
     * Returns null on any failure; both streams are closed in the finally block.
     */
    public static String loadAssetData(Context context, String assetPath) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = context.getAssets().open(assetPath);
            baos = new ByteArrayOutputStream();
            int readSize = -1;
            byte[] buffer = new byte[1024];
            while ((readSize = is.read(buffer)) != -1) {
                baos.write(buffer, 0, readSize);
            }
            String data = baos.toString();

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取当前的CPU的指令集型号
     *
     * @return /proc/cpuinfo 中 architecture 字段的首位数字，找不到时为0
     */
    public static int getCpuArch() {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String text = br.readLine();
            while (text != null) {
                // Takes the first line that mentions architecture and returns the first character
                // after its colon as a number, so "CPU architecture: 8" gives 8. A value that
                // doesn't start with a digit throws, and the catch turns that into 0; having no
                // such line also gives 0.
                if (text.contains("architecture")) {
                    String[] array = text.split(":");
                    return Integer.valueOf(array[1].trim().subSequence(0, 1)
                            .toString());
                }
                text = br.readLine();
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public static boolean isMIUIV6() {
        boolean isMIUIV6 = false;
        try {
            BuildProperties prop = BuildProperties.newInstance();
            // Only the exact version name V6, in any case, counts; a missing property or an
            // unreadable property file gives false.
            String miuiVersionName = prop.getProperty(
                    "ro.miui.ui.version.name", null);
            if (miuiVersionName != null
                    && miuiVersionName.equalsIgnoreCase("V6")) {
                isMIUIV6 = true;
            } else {
                isMIUIV6 = false;
            }
        } catch (IOException e) {
            // ignore
        }
        return isMIUIV6;
    }

    public static boolean isMIUI() {
        boolean isMIUI;
        try {
            BuildProperties prop = BuildProperties.newInstance();
            // Any one of the three system properties being present is enough.
            isMIUI = prop.getProperty("ro.miui.ui.version.code", null) != null
                    || prop.getProperty("ro.miui.ui.version.name", null) != null
                    || prop.getProperty("ro.miui.internal.storage", null) != null;
        } catch (IOException e) {
            isMIUI = false;
        }
        return isMIUI;
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the _data column of the first row, or null when the query finds nothing.
     * getColumnIndexOrThrow throws if the provider has no such column, and the cursor is closed
     * either way.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static String getGoogleImagePath(Context context, Uri uri) {

        // A direct file path is preferred; the content is copied only when none is found.
        String imagePath = getPathFromUri(context, uri);
        if (!TextUtils.isEmpty(imagePath)) {
            return imagePath;
        }

        File tempfileDir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File externalPath = FileStorageUtil.getExternalPath(context);
            tempfileDir = new File(externalPath, ".OCFL311");

        } else
            tempfileDir = context.getCacheDir();

        if (!tempfileDir.exists()) {
            tempfileDir.mkdirs();
        }

        // Each call writes the same file name, so an earlier copy is overwritten, and the returned
        // path points to the newest copy only until the next call.
        File tempFile = new File(tempfileDir, "store_image.jpg");
        InputStream inputstream = null;
        FileOutputStream out = null;
        try {
            inputstream = context.getContentResolver()
                    .openInputStream(uri);
            // An empty stream yields null, so no file is reported.
            if (inputstream.available() == 0) {
                return null;
            }
            // The copy is written through the encrypted-file stream.
            out = new ISEncryptFile.FileOutputStream(tempFile);
            byte[] b = new byte[1024];
            int read;
            while ((read = inputstream.read(b)) != -1) {
                out.write(b, 0, read);
            }
            inputstream.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            safeClose(inputstream);
            safeClose(out);
        }

        return tempFile.getAbsolutePath();
    }

    /**
     * The locale text is cut to five characters, lower-cased, and '_' becomes '-'. "zh_CN" gives
     * "zh-cn", "en" stays "en", and "zh_CN_#Hans" is first cut to "zh_CN".
     */
    public static String getLang() {

        Locale locale = Locale.getDefault();
        String lang = locale.toString();
        if (lang.length() > 5) {
            lang = lang.substring(0, 5);
        }

        String mLang = lang.toLowerCase().replace('_', '-');
        return mLang;
    }

    /**
     * 本地化语言字串，小写并以 - 分隔
     */
    public static String getLocaleLang() {
        // Same as getLang but without the cut, so "zh_CN_#Hans" gives "zh-cn-#hans".
        Locale locale = Locale.getDefault();
        String lang = locale.toString();
        String mLang = lang.toLowerCase().replace("_", "-");
        return mLang;
    }

    /**
     * @return 当前首选Locale的国家码（大写）
     */
    public static String getCountry() {
        Locale locale = getLocale();
        // The country of the first user-preferred locale, upper-cased; it is empty when that
        // locale names no country.
        String country = locale.getCountry().toUpperCase();
        return country;
    }

    /**
     * @return SIM卡国家码，没有时用系统Locale的国家码（大写）
     */
    public static String getLocaleRegion(Context context) {
        // Upper-casing gives the form of region code that PhoneNumberUtil works with, e.g. "cn"
        // becomes "CN".
        String simCountryIso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        return (TextUtils.isEmpty(simCountryIso) ? Locale.getDefault().getCountry() : simCountryIso).toUpperCase();
    }

    /**
     * Returns {width, height} read from the header alone, or null for an empty name or a file that
     * can't be decoded.
     */
    public static int[] getImageBound(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;
        BF.decodeFile(fileName, opts);
        if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
            return null;
        } else {
            return new int[]{
                    opts.outWidth, opts.outHeight
            };
        }
    }

    public static int[] getImageBoundConsiderAngle(String fileName, int rotateAngle) {
        int[] imageBound = getImageBound(fileName);
        if (imageBound == null) {
            return imageBound;
        }

        // A quarter turn swaps the two sides: 4000x3000 at 90 or 450 degrees gives {3000, 4000},
        // while 180 keeps the order.
        int angle = rotateAngle % 360;
        if (angle == 90 || angle == 270) {
            int tmp = imageBound[0];
            imageBound[0] = imageBound[1];
            imageBound[1] = tmp;
        }
        return imageBound;
    }

    /**
     * 将获取到的图片转换为byte数组
     *
     * @param cardPath
     */
    public static byte[] image2Bytes(String cardPath) {
        byte[] image = null;
        InputStream stream = null;
        try {
            File f = new File(cardPath);
            // Encrypted files are read through the decrypting stream FileCryptUtil returns, and
            // other files straight from disk. The array is sized from available() and filled by
            // one read.
            if (FileCryptUtil.isFileEncrypted(cardPath)) {
                stream = FileCryptUtil.decryptFile(cardPath);
            } else {
                stream = new FileInputStream(f);
            }
            image = new byte[stream.available()];
            stream.read(image);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * file: URIs return their path as it is. For content: URIs, a path that mentions both "http"
     * and ".com" gives null, file-provider paths return the URI path, and all others are looked up
     * in the _data column; when that is empty, the URI path is returned instead. Other schemes
     * give null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String data = null;
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path.contains("http") && path.contains(".com")) {
                return null;
            }
            if (path.contains(".fileprovider.provider")) return uri.getPath();
            Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    "_data", "mime_type"
            }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_data");
                    cursor.getColumnIndex("mime_type");
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
            if (TextUtils.isEmpty(data) && !TextUtils.isEmpty(path)) {
                return path;
            }
        }

        return data;
    }

    /**
     * Maps BCREngine field ids to fixed English names; ids not in the map give null. The map is
     * built once, on the first call.
     */
    public static String getItemName(int type) {
        if (mMap == null) {
            mMap = new HashMap<>();
            mMap.put(BCREngine.BCR_NAME, "Name");
            mMap.put(BCREngine.BCR_WORKTEL, "WorkTel");
            mMap.put(BCREngine.BCR_HOMETEL, "HomeTel");
            mMap.put(BCREngine.BCR_FAX, "Fax");
            mMap.put(BCREngine.BCR_MOBILE, "Mobile");
            mMap.put(BCREngine.BCR_EMAIL, "Email");
            mMap.put(BCREngine.BCR_WEB, "Web");
            mMap.put(BCREngine.BCR_JOBTITLE, "JobTitle");
            mMap.put(BCREngine.BCR_COMPANY, "Comapny");
            mMap.put(BCREngine.BCR_ADDRESS, "Address");
            mMap.put(BCREngine.BCR_POSTCODE, "Postcode");
            mMap.put(BCREngine.BCR_NOTE, "Note");
            mMap.put(BCREngine.BCR_IM, "IM");
            mMap.put(BCREngine.BCR_DEPARTMENT, "Department");
            mMap.put(BCREngine.BCR_OTHERNAME, "Other Name");
            mMap.put(BCREngine.BCR_SNS, "Sns");
        }
        return mMap.get(type);
    }

    public static String getImageFilenameFromURI(Context ctx, Uri uri) {
        return getPathFromUri(ctx, uri);
    }

    public static boolean isHaveMyCard(Context context) {
        return false;
    }

    /**
     * Decodes in ARGB_8888 with a sample size that fits the image into maxWidth x maxHeight, then
     * turns it by minus angle. For 4000x3000 into 1000x1000 the ratios are 0.25 and 0.333; the
     * smaller gives 1/0.25 + 0.5 = 4.5, cut to 4. Images already smaller give factors of 1 or 0,
     * and the decoder treats values below 1 as 1.
     */
    public static Bitmap loadBitmap3(String fileName, float maxWidth, float maxHeight, int angle) {
        Bitmap result = null;
        BitmapFactory.Options opts = null;
        try {
            opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inJustDecodeBounds = true;
            BF.decodeFile(fileName, opts);
            if (opts.mCancel || opts.outWidth <= 0 || opts.outHeight <= 0)
                return null;

            final float rw = maxWidth / opts.outWidth;
            final float rh = maxHeight / opts.outHeight;
            opts.inSampleSize = (int) (1.0f / (rw > rh ? rh : rw) + 0.5);

            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            result = BF.decodeFile(fileName, opts);
            if (angle != 0) {
                Matrix mMatrix = new Matrix();
                mMatrix.postRotate(-angle);
                // The unrotated bitmap is recycled once the turned copy exists, so only the
                // rotated one is returned.
                Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mMatrix, true);
                result.recycle();
                return rotated;
            }
        } catch (OutOfMemoryError e) {
            logger.error("Got oom exception " + e);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("image read error" + e);
        }
        return result;
    }

    /**
     * 判断是否要显示“繁简体转换”
     */
    public static boolean showChineseConvert() {
        try {
            // Any Chinese language tag counts, whatever the region.
            String lang = AgreementUtils.getSysLocale().getLanguage();
            if (lang.equals("zh")) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * 收集设备账户中符合邮箱格式的账户名
     *
     * @param context
     * @return
     */
    public static ArrayList<String> getPhoneEmail(Context context) {
        // Keeps the account names that pass isEmailFormated, each only once, in account order.
        ArrayList<String> mEmailCollection = new ArrayList<String>();
        AccountManager manager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            String email = accounts[i].name;
            if (isEmailFormated(email) && !mEmailCollection.contains(email)) {
                mEmailCollection.add(email);
            }
        }
        return mEmailCollection;
    }

    /**
     * Portrait bitmaps are turned by 270 degrees so the result is landscape; others are copied
     * without turning. Returns null for null input, on OutOfMemoryError or on bad arguments.
     */
    public static Bitmap getCardViewBitmap(Bitmap bmBig) {
        if (bmBig == null)
            return null;
        int angle = 0;
        if (bmBig.getWidth() < bmBig.getHeight()) {
            angle = 270;
        }
        Bitmap mBitmap = null; // 处理方向后的Bitmap

        try {
            Matrix mMatrix = new Matrix();
            mMatrix.postRotate(angle);

            mBitmap = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(),
                    bmBig.getHeight(), mMatrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mBitmap = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mBitmap = null;
        }
        return mBitmap;
    }

    public static Bitmap getCardThumbFromBitmap(Context context,
                                                Bitmap srcBitmap, int angle) {
        if (srcBitmap == null)
            return null;
        final boolean widthLaregerThanHeight = srcBitmap.getWidth() > srcBitmap
                .getHeight();
        final boolean heightLargerThanWidth = srcBitmap.getWidth() < srcBitmap
                .getHeight();
        // Chooses an angle that makes the thumbnail landscape. With a quarter-turn angle (90,
        // 270), a bitmap already wider than it is high would end up portrait; with 0 or 180, a
        // bitmap higher than it is wide would. In both cases 270 - angle is used instead, so
        // landscape at 90 becomes 180, portrait at 0 becomes 270, and portrait at 180 becomes 90.
        if ((((angle + 360) % 180) == 90) ? widthLaregerThanHeight : heightLargerThanWidth) {
            // precheck angle
            angle = 270 - angle;
        }
        Bitmap mBitmap = null; // 处理方向后的Bitmap

        float wScale = (float) ICON_THUMB_SIZE_BIG / srcBitmap.getWidth();
        float hScale = (float) ICON_THUMB_SIZE_BIG / srcBitmap.getHeight();
        // The smaller factor fits the longer side to ICON_THUMB_SIZE_BIG, and it also enlarges: a
        // 256x192 bitmap is scaled by 2.0 to 512x384. Rotating first doesn't change the result
        // size, because the factor is the same on both axes.
        float scale = wScale > hScale ? hScale : wScale;
        try {
            Matrix mMatrix = new Matrix();
            mMatrix.postRotate(angle);
            mMatrix.postScale(scale, scale);
            mBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), mMatrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mBitmap = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mBitmap = null;
        }
        return mBitmap;

    }

    /**
     * 加载名片缩略图
     *
     * @param fileName   输入图片全路径
     * @param bigPicAngle 大名片角度
     * @return
     */
    public static Bitmap loadCardThumbBitmap(String fileName, int bigPicAngle) {
        // The options are passed in non-null, so the decode uses the default ARGB_8888 rather than
        // RGB_565; the bitmap is turned by minus bigPicAngle before the thumbnail step.
        Bitmap bmp = loadBitmap(fileName, new BitmapFactory.Options(), bigPicAngle);
        return bmp != null ? getCardThumbFromBitmap(null, bmp) : bmp;
    }

    /**
     * 获取Bitmap
     *
     * @param fileName
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    public static Bitmap loadBitmap(String fileName, int reqWidth,
                                    int reqHeight, float[] origImgSize) {
        BitmapFactory.Options opts;
        Bitmap bmp = null;

        try {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            bmp = BF.decodeFile(fileName, opts);
            if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1)
                return null;

            // 原图大小赋值
            origImgSize[0] = opts.outWidth;

            opts.inSampleSize = computeSampleSize(opts, reqWidth, reqHeight);
            opts.inJustDecodeBounds = false;
            opts.inDither = false;

            bmp = BF.decodeFile(fileName, opts);

            // 原图与解码图的宽度比
            origImgSize[0] /= opts.outWidth;

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("loadBitmap(): " + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Shifts ids 0 to 7 up by one (0 gives 1, 7 gives 8); anything else gives 0. protocolToSystem
     * undoes this.
     */
    public static int protocolToLocal(int protocol) {
        int st = 0;

        switch (protocol) {
            case 0:
                st = 1;
                break;
            case 1:
                st = 2;
                break;
            case 2:
                st = 3;
                break;
            case 3:
                st = 4;
                break;
            case 4:
                st = 5;
                break;
            case 5:
                st = 6;
                break;
            case 6:
                st = 7;
                break;
            case 7:
                st = 8;
                break;
        }
        return st;
    }

    /**
     * Inverse of protocolToLocal: 1 to 8 give 0 to 7 and anything else gives -1, so a round trip
     * returns each value from 0 to 7 unchanged.
     */
    public static int protocolToSystem(int protocol) {
        int st = -1;

        switch (protocol) {
            case 1:
                st = 0;
                break;
            case 2:
                st = 1;
                break;
            case 3:
                st = 2;
                break;
            case 4:
                st = 3;
                break;
            case 5:
                st = 4;
                break;
            case 6:
                st = 5;
                break;
            case 7:
                st = 6;
                break;
            case 8:
                st = 7;
                break;
        }
        return st;
    }

    /**
     * bound holds four corners as x,y pairs; the edges run from each corner to the next and from
     * the last back to the first. The horizontal line through the point is crossed with each edge,
     * and the point counts as inside once it lies between two crossings. Example: for the square
     * (0,0),(10,0),(10,10),(0,10) and the point (5,5), the vertical edges are crossed at x 10 and
     * x 0, and 5 lies between them.
     */
    public static boolean inside(int[] bound, final int x, final int y) {
        int intersectionCount = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        for (int i = 0; i < 4; ++i) {
            int x3 = bound[i * 2];
            int y3 = bound[i * 2 + 1];
            int x4 = i == 3 ? bound[0] : bound[i * 2 + 2];
            int y4 = i == 3 ? bound[1] : bound[i * 2 + 3];
            final int dx = x4 - x3;
            final int dy = y4 - y3;
            int resx = x;
            if (dy == 0) {
                // parallel
                if (y == y3) {
                    return true;
                }
            } else {
                // The x where the edge reaches height y, by linear interpolation in integer
                // arithmetic, so it is truncated toward zero.
                resx = ((y - y3) * dx) / dy + x3;
                if (isBetween(resx, x3, x4) && isBetween(y, y3, y4)) {
                    // intersection exists
                    if (intersectionCount == 0) {
                        ++intersectionCount;
                        x1 = resx;
                        y1 = y;
                    } else {
                        ++intersectionCount;
                        x2 = resx;
                        y2 = y;
                    }
                }
            }
            if (intersectionCount > 1) {
                if (isBetween(x, x1, x2) && isBetween(y, y1, y2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive range test that accepts the two bounds in either order.
     */
    static boolean isBetween(int val, int low, int up) {
        if (low > up) {
            return val >= up && val <= low;
        }
        return val >= low && val <= up;
    }

    /**
     * Appends "X-IS-CARD-POS:" and pos as UTF-8 bytes to the end of an existing file, with no
     * separator or newline. Returns false for a null pos, a missing file or a write error.
     */
    public static boolean appendPosition(String filePath, String pos) {
        if (pos == null) {
            return false;
        }
        try {
            byte[] prop = ("X-IS-CARD-POS:" + pos).getBytes("UTF-8");

            File file = new File(filePath);
            if (file.exists()) {
                ISEncryptFile.FileOutputStream outStream = new ISEncryptFile.FileOutputStream(file, true);
                outStream.write(prop);
                outStream.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 逐个比较两个int数组的元素
     *
     * @return 内容相同时为true
     */
    public static boolean isEqualArray(int[] src, int[] dest) {
        // The same reference, including two nulls, counts as equal; otherwise both arrays must be
        // non-null, of equal length, and equal at each index.
        if (src == dest) {
            return true;
        }
        if (src == null || dest == null || src.length != dest.length) {
            return false;
        }
        for (int i = 0; i < src.length; i++) {
            if (src[i] != dest[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keywords are checked in a fixed order on the trimmed, lower-cased text. The first three must
     * start the text and the rest may appear anywhere, so the earlier match wins when two are
     * present. Two keywords map to 6; empty text or no match gives 999.
     */
    public static int checkIm(String field) {

        if (!TextUtils.isEmpty(field)) {
            String name = field.trim().toLowerCase();
            if (name.startsWith("qq")) {
                return 5;
            } else if (name.startsWith("msn")) {
                return 2;
            } else if (name.startsWith("skype")) {
                return 4;
            } else if (name.contains("icq")) {
                return 7;
            } else if (name.contains("jabber")) {
                return 8;
            } else if (name.contains("yahoo")) {
                return 3;
            } else if (name.contains("aim")) {
                return 1;
            } else if (name.contains("gtalk")) {
                return 6;
            } else if (name.contains("gmail.com")) {
                return 6;
            }
        }
        return 999;
    }

    /**
     * Same scheme as checkIm: three prefix keywords, then three matched anywhere; empty text or no
     * match gives 999.
     */
    public static int checkSns(String field) {
        if (!TextUtils.isEmpty(field)) {
            String name = field.trim().toLowerCase();
            if (name.startsWith("facebook")) {
                return 1;
            } else if (name.startsWith("twitter")) {
                return 2;
            } else if (name.startsWith("linkedin")) {
                return 3;
            } else if (name.contains("myspace")) {
                return 4;
            } else if (name.contains("flickr")) {
                return 5;
            } else if (name.contains("weibo")) {
                return 15;
            }
        }
        return 999;
    }

    public static boolean checkWeb(String web) {
        return web.startsWith("http://") || web.startsWith("www");
    }

    public static boolean isSpecialPhoneType(int phoneType) {
        // Types up to 7 and type 13 are ordinary; every other value counts as special, and
        // getSpecialPhoneTypeStringId picks a string for the platform types among them.
        if (phoneType <= 7
                || phoneType == 13) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the folder if needed and puts an empty .nomedia file in it, which keeps media
     * scanning out of the folder. Returns true only when the folder is then readable and writable;
     * a failed mkdirs returns false at once.
     */
    public static boolean verifyFolder(String strFolder) {
        File rootFile = new File(strFolder);

        if (!rootFile.exists() || !rootFile.isDirectory()) {
            if (!rootFile.mkdirs()) {
                debug("Util", "mkdirs failed:" + rootFile.getAbsolutePath());
                return false;
            }
        }
        {
            File noMedia = new File(rootFile, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (rootFile.canWrite() && rootFile.canRead()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkRootDirectory(Application app) {

        boolean isSdAvailable = true;

        // verify existing root directory
        {
            String dir = new String(Const.CARD_FOLDER);
            File rootFile_1 = new File(dir);

            debug("Util", "ddebug file rootFile_1.exists() "
                    + rootFile_1.exists() + " rootFile_1.isDirectory() "
                    + rootFile_1.isDirectory());
            if (!rootFile_1.exists() || !rootFile_1.isDirectory()) {
                // The root card folder is only created when missing; this step doesn't affect the
                // result.
                rootFile_1.mkdirs();
            }
        }
        // Each required folder is checked only while the previous ones passed, so the first
        // failure decides the result.
        isSdAvailable = verifyFolder(Const.BCR_IMG_STORAGE_DIR);
        if (isSdAvailable) {
            isSdAvailable = verifyFolder(Const.BCR_IMG_THUMBNAIL_FOLDER);
        }
        if (isSdAvailable) {
            isSdAvailable = verifyFolder(Const.BCR_CATEGORY_THUMBNAIL_FOLDER);
        }
        if (isSdAvailable) {
            isSdAvailable = verifyFolder(Const.CARD_FOLDER
                    + "noaccount@default");
        }
        if (isSdAvailable) {
            isSdAvailable = verifyFolder(Const.CARD_FOLDER
                    + "noaccount@default" + File.separator + ".CamCard_Profile");
        }
        // 以下文件夹不重要，不参与结果判断
        verifyFolder(Const.DIR_HYPER_CARDS);
        verifyFolder(Const.DIR_TEMPLATE);
        verifyFolder(Const.BCR_IMG_SYNC_DIR);
        // 创建名片夹sync目录
        File f = new File(Const.BCR_IMG_SYNC_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
        // app must be a BcrApplication; it keeps the outcome as its SD card status.
        if (app != null) {
            ((BcrApplication) app).setSdCardStatus(isSdAvailable);
        }

        return isSdAvailable;
    }

    public static void setOrientation(Activity acitvity) {
        // isTabletDevice returns false for every context, so this always requests portrait.
        if (isTabletDevice(acitvity)) {
            acitvity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            acitvity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    public static boolean isAsiaLocale() {
        Locale l = Locale.getDefault();
        if (l == null)
            return false;

        String lang = l.getLanguage();
        if (lang == null)
            return false;

        // Compares only the language: zh, ja or ko, in any region.
        if (Locale.CHINESE.toString().equals(lang) ||
                Locale.JAPANESE.toString().equals(lang) ||
                Locale.KOREAN.toString().equals(lang)) {
            return true;
        }

        return false;
    }

    public static boolean isInSouthKorea() {
        Locale l = Locale.getDefault();

        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        // Needs both the Korean language and a Korean country code; ko with another country, or
        // another language in Korea, gives false.
        if (language.equals("ko") && (country.equals("kr") || country.equals("kor"))) {
            return true;
        }
        return false;
    }

    public static boolean isInChina() {
        Locale l = Locale.getDefault();

        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        // Matches exactly language zh with country cn.
        if (language.equals("zh") && country.equals("cn")) {
            return true;
        }
        return false;
    }

    public static boolean isChinaCN(Context context) {
        String simCountryIso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        info("Util", "initLocale sim iso=" + simCountryIso);
        // A SIM country decides on its own; the locale check runs only when there is none.
        if (!TextUtils.isEmpty(simCountryIso)) {
            return simCountryIso.toLowerCase().equals("cn");
        }
        return isInChina();
    }

    public static boolean isConnectOk(Context context) {
        if (context == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // A connected Bluetooth link doesn't count as usable.
            return activeNetworkInfo.getType() != ConnectivityManager.TYPE_BLUETOOTH;
        }
        return false;
    }

    public static int networkStatus(Context context) {
        // Returns the ConnectivityManager type of the active connected network; a Bluetooth link
        // and no connection are both reported as -1.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return -1;
            }
            return activeNetworkInfo.getType();
        }
        return -1;
    }

    public static String snsValue(String field) {
        return imValue(field);
    }

    public static String imValue(String field) {
        if (field == null)
            return null;
        // Splits once at the first ':', whitespace or '-', and keeps what follows. "id:12345"
        // gives "12345" and "a-b-c" gives "b-c"; text without any of these is returned whole.
        String[] subfields = field.split("[:\\s-]", 2);
        if (subfields.length == 2)
            return subfields[1];
        return field;
    }

    public static boolean isDefaultAccount(Context context) {
        BcrApplication app = (BcrApplication) context.getApplicationContext();
        BcrApplication.AccountState mAccountState = app.getCurrentAccount();
        // Compares the current account's uid with "noaccount@default", the same string
        // checkRootDirectory uses for a folder name.
        return "noaccount@default".equals(mAccountState.getUid());
    }

    public static String getLogagentUserType(Context context) {
        // Only the signed-out case logs a page view. A purchase record at level 1 gives "try".
        // Otherwise the login role maps 0 to "normal", 1 to "super" and 3 to "read_only", and
        // anything else, including missing login info, gives "".
        if (isAccountLogOut(context)) {
            LogAgent.pageView("CCB_Start", LogAgent.json()
                    .add("user_type", "not_login")
                    .get());

            return "not_login";
        } else {
            PurchaseInfo purchaseInfo = PurchaseInfo.parse(FileUtil.readFileString(Const.DIR_PRIVATE + "purchase.dat"));
            if (purchaseInfo != null && purchaseInfo.package_level == 1) {
                return "try";
            }

            if (TianShuAPI.getAccountAPI() != null
                    && TianShuAPI.getAccountAPI().getLoginInfo() != null) {

                LoginInfo loginInfo = TianShuAPI.getAccountAPI().getLoginInfo();

                if (loginInfo != null) {
                    if (loginInfo.role == 0) {
                        return "normal";
                    } else if (loginInfo.role == 1) {
                        return "super";
                    } else if (loginInfo.role == 3) {
                        return "read_only";
                    }
                }
            }

            return "";
        }
    }

    public static boolean isAccountLogOut(Context context) {
        // Counts as signed in only when an account state exists, has an email, and has a state
        // other than 0, 2 and -1; every other case counts as signed out.
        BcrApplication application = (BcrApplication) context.getApplicationContext();

        BcrApplication.AccountState mAccountState = application.getCurrentAccount();

        if (mAccountState != null) {
            String email = mAccountState.getEmail();
            if (email == null)
                return true;

            int accountState = mAccountState.getState();
            if (accountState != 0 && accountState != 2 && accountState != -1) {
                return false;
            }
        }
        return true;
    }

    public static String getProfileKey(Context context) {
        BcrApplication.AccountState currentAccount = ((BcrApplication) context.getApplicationContext())
                .getCurrentAccount();
        // Each account uid has its own key in the default preferences; null when none was stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("EXTRA_PROFILE_KEY_" + currentAccount.getUid(), null);
    }

    public static String generateProfileKeyIfNotExist(Context context) {
        String profileKey = getProfileKey(context);
        // A key is generated only when none is stored. It is written with commit, so it is on disk
        // when this returns; if generation fails or returns empty, nothing is saved and that value
        // is returned.
        if (TextUtils.isEmpty(profileKey)) {
            try {
                profileKey = TianShuAPI.genProfileKey();
                if (!TextUtils.isEmpty(profileKey)) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    BcrApplication.AccountState currentAccount = ((BcrApplication) context.getApplicationContext())
                            .getCurrentAccount();
                    preferences.edit()
                            .putString("EXTRA_PROFILE_KEY_" + currentAccount.getUid(), profileKey).commit();
                }
            } catch (TianShuException e) {
                e.printStackTrace();
            }
            debug("Util", "genProfileKey-->" + profileKey);
        }
        return profileKey;
    }

    /**
     * 判断Activity是否已为null、正在结束或已销毁
     *
     * @param activity
     * @return
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) {
            return true;
        }
        if (activity.isFinishing()) {
            return true;
        }
        if (activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    public static Locale getLocale() {
        // First entry of the user's adjusted locale list.
        return LocaleList.getAdjustedDefault().get(0);
    }

    public static List<CountryCode> getCountryCodes(Context context) {

        List<CountryCode> codes = new ArrayList<CountryCode>();
        // Names and codes come from two comma-separated strings matched by position, so the code
        // list needs at least as many entries as the name list.
        String[] countryNames = context.getString(R.string.c_country_name)
                .split(",");
        String[] countryCodes = context.getString(R.string.c_country_code)
                .split(",");

        for (int i = 0; i < countryNames.length; i++) {
            CountryCode countryCode = new CountryCode();
            countryCode.setCode(countryCodes[i]);
            countryCode.setCountry(countryNames[i]);
            codes.add(countryCode);
        }
        return codes;
    }

    public static long getTodayMinTime(){
        long millis = System.currentTimeMillis();
        // Dropping the milliseconds here matters because set(...) below resets only hour, minute
        // and second; the result is local midnight of today with a zero millisecond part.
        long temp = millis / 1000 * 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(temp);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Gives the reading of one run of same-class text. Western text is returned as it is. Japanese
     * or Chinese runs in a ja or ja_JP default locale first lose a leading company-type word and
     * are read with type 0. All other runs are read with their own class as the type. Empty text,
     * or an engine result with no entries, gives null.
     */
    private static String getPhonetic(int type, String text) {
        if (text.length() > 0) {
            if (type == CardUtils.COUNTRY_CODE_WEST) {// 西文不需要拼音化
                return text;
            } else if (type == CardUtils.COUNTRY_CODE_JAPAN
                    || type == CardUtils.COUNTRY_CODE_CHINA) {

                Locale locale = Locale.getDefault();
                if (locale.equals(Locale.JAPANESE) || locale.equals(Locale.JAPAN)) {
                    String[] sReading = BCREngine.GetPhonetic(stripCompanySuffix(text), 2, 0);
                    if (sReading != null && sReading.length > 0) {
                        return sReading[0];
                    }
                } else {
                    String[] sReading = BCREngine.GetPhonetic(text, 2, type);
                    if (sReading != null && sReading.length > 0) {
                        return sReading[0];
                    }
                }
            } else {
                String[] sReading = BCREngine.GetPhonetic(text, 2, type);
                if (sReading != null && sReading.length > 0) {
                    return sReading[0];
                }
            }
        }

        return null;
    }

    // 公司名开头需要去除的法人类型词
    private static ArrayList companySuffixes = new ArrayList() {
        {
            add("株式會社");
            add("株式会社");
            add("有限會社");
            add("有限会社");
        }
    };

    private static String stripCompanySuffix(String companyname) {
        // Only the first listed word found at the start is handled, and replace then removes every
        // occurrence of that word in the name.
        for (String companySuffix : (ArrayList<String>)companySuffixes) {
            if (companyname.startsWith(companySuffix)) {
                companyname = companyname.replace(companySuffix, "");
                break;
            }
        }

        return companyname;
    }

    /**
     * Builds a reading character by character after removing spaces. Western and Korean characters
     * are kept. A kana character makes the engine read the whole string at once and return right
     * away. Chinese characters are read one by one with type 2, or with type 0 in a ja/ja_JP
     * locale, where refine also reads the whole string at once. refine picks engine mode 0,
     * otherwise mode 1. The final result is lower-cased and passed through convertJapanPian2Ping;
     * the early returns skip the lower-casing.
     */
    public static String getStringPinyin(String orgStrings, boolean refine) {
        StringBuffer spell = new StringBuffer();
        if (orgStrings == null)
            return spell.toString();

        String strings = orgStrings.replaceAll(" ", "");
        int strLenth = strings.length();
        if (strLenth <= 0) {
            return spell.toString();
        }

        int nCountryCode = COUNTRY_CODE_WEST;
        Locale loc = Locale.getDefault();
        // 逐字处理发音
        int index = 0;
        do {
            String name = strings.substring(index, index + 1);
            nCountryCode = getStringCountryCode(name);
            switch (nCountryCode) {
                case COUNTRY_CODE_JAPAN: {
                    // 含假名时整串一次取读音
                    String[] sReading = BCREngine.GetPhonetic(strings,
                            refine ? 0 : 1, 0);
                    if (sReading != null && sReading.length >= 1) {
                        spell.append(sReading[0]);
                    }
                    return convertJapanPian2Ping(spell.toString());
                }
                case COUNTRY_CODE_WEST:
                    // 西文字符直接保留
                    spell.append(name);
                    break;
                case COUNTRY_CODE_KOREAN:
                    spell.append(name);
                    break;
                case COUNTRY_CODE_CHINA:

                    if (loc.equals(Locale.JAPANESE) || loc.equals(Locale.JAPAN)) {
                        if (refine) {
                            String[] sReading = BCREngine.GetPhonetic(strings,
                                    refine ? 0 : 1, 0);
                            if (sReading != null && sReading.length >= 1) {
                                spell.append(sReading[0]);
                            }

                            return convertJapanPian2Ping(spell.toString());
                        } else {
                            String[] sReading = BCREngine.GetPhonetic(name,
                                    refine ? 0 : 1, 0);
                            if (sReading != null && sReading.length >= 1) {
                                spell.append(sReading[0]);
                            }
                        }
                        break;
                    } else {
                        String[] sReading = BCREngine.GetPhonetic(name,
                                refine ? 0 : 1, 2);
                        if (sReading != null && sReading.length >= 1) {
                            spell.append(sReading[0]);
                        }
                        break;
                    }
            }
            index++;
        } while (index < strLenth);

        return convertJapanPian2Ping(spell.toString().toLowerCase());
    }

    /**
     * Gives the Korean reading of Chinese-class characters, one at a time, with engine mode 1 and
     * type 1; other characters are kept. Spaces are dropped from the result. If any character gets
     * no reading, the original text is returned instead, spaces included. Empty or null text gives
     * "".
     */
    public static String convertCn2Ko(String text) {
        boolean empty = TextUtils.isEmpty(text);
        String result = "";
        if (empty) {
            return "";
        }
        String strings = text.replaceAll(" ", "");
        int length = strings.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                String ch = strings.substring(i, i + 1);
                if (getStringCountryCode(ch) == COUNTRY_CODE_CHINA) {
                    String[] sReading = BCREngine.GetPhonetic(ch, 1, 1);
                    if (sReading == null || sReading.length < 1) {
                        return text;
                    }
                    result = result + sReading[0];
                } else {
                    result = result + ch;
                }
            }
            return result;
        }
        return text;
    }

    public static boolean enableCn2Ko(boolean enable) {
        Locale locale = Locale.getDefault();
        // Passes enable through only for the ko and ko_KR default locales; in any other locale the
        // answer is false.
        return !locale.equals(Locale.KOREA) && !locale.equals(Locale.KOREAN) ? false : enable;
    }

    public static boolean isAsiaAddress(String province, String region,
                                        String address, String country, String street) {

        // An address counts as Asian as soon as one field starts with a character at 0x2000 or
        // above; empty or null fields count as western and don't decide.
        if(!com.pelrofen.camcard.CardUtils.isWestChars(province)||
                !com.pelrofen.camcard.CardUtils.isWestChars(region)||
                !com.pelrofen.camcard.CardUtils.isWestChars(address)||
                !com.pelrofen.camcard.CardUtils.isWestChars(country)||
                !com.pelrofen.camcard.CardUtils.isWestChars(street)) {
            return true;
        }

        return false;
    }

    public static boolean hasChineseCharacter(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        char[] chars = content.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            // Tests each UTF-16 unit against 0x4E00 to 0x9FBB, the main CJK ideograph block;
            // characters outside it, such as supplementary ones, don't count.
            if (chars[i] >= 0x4e00 && chars[i] <= 0x9fbb) {
                return true;
            }
        }

        return false;
    }

    public static RegionItem[] loadQXBRegion(Context context) {
        List<RegionItem> regionItems = new ArrayList<RegionItem>();

        String data = loadAssetData(context,
                "qxb_region.json");
        // The first parsed item is taken out. Those of its children whose area code is BJ, SH, TJ
        // or CQ move to the front of the list in their own order, followed by the remaining
        // top-level items.
        RegionItem[] regionArr = RegionItem.parse(data);
        List<RegionItem> regionList = Arrays.asList(regionArr);
        regionItems.addAll(regionList);

        RegionItem priRegionItem = regionItems.remove(0);

        RegionItem[] proviceArr = priRegionItem.city;
        int index = 0;
        for (int j = 0; j < proviceArr.length; j++) {
            RegionItem pItem = proviceArr[j];
            if (android.text.TextUtils.equals(pItem.area_code, "BJ")
                    || android.text.TextUtils.equals(pItem.area_code, "SH")
                    || android.text.TextUtils.equals(pItem.area_code, "TJ")
                    || android.text.TextUtils.equals(pItem.area_code, "CQ")) {
                regionItems.add(index, pItem);
                index++;
            }
        }
        return regionItems.toArray(new RegionItem[regionItems.size()]);
    }

    /**
     * Replaces the toolbar title with a centred, bold, single-line TextView and makes the
     * navigation button finish the activity. Nothing happens when the layout has no toolbar with
     * that id.
     */
    public static void initToolbar(final Activity activity) {
        Toolbar toolbar = activity.findViewById(com.pelrofen.camera.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            final TextView textView = new TextView(activity);
            textView.setTextSize(18);
            textView.setTextColor(Color.BLACK);
            textView.setSingleLine();
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            final Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            toolbar.addView(textView, layoutParams);
            // The text is read in a posted task that runs after the current setup work, so a title
            // set later during creation is still picked up; the activity title wins over the
            // toolbar's.
            toolbar.post(() -> {
                CharSequence text = activity.getTitle();
                if (text == null || text.length() == 0) {
                    text = toolbar.getTitle();
                }
                if (text != null && text.length() > 0) {
                    textView.setText(text);
                }
            });
            toolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.finish();
                        }
                    }
            );
        }
    }

    public static void showHomeUp(Activity activity) {
        // 显示返回按钮等图标
        ActionBar actionBar = activity.getActionBar();
        // The platform action bar is null when the theme has none, and then nothing changes.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void setBackgroundResource(View view, int resId) {

        // setBackgroundResource can replace the padding with the new drawable's padding, so the
        // old padding is saved and put back.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        view.setBackgroundResource(resId);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }

    /**
     * 获取平板标志
     *
     * @param context
     * @return false表示手机，true表示平板
     */
    public static boolean isTabletDevice(Context context) {
        return false;
    }

    public static int getSpecialPhoneTypeStringId(int phoneType) {
        // Maps the platform phone types that isSpecialPhoneType treats as special to their
        // strings; any other type gets the custom-type string.
        int id = R.string.type_custom;
        switch (phoneType) {
            case Phone.TYPE_WORK_MOBILE:
                id = R.string.phone_type_workmobile;
                break;
            case Phone.TYPE_WORK_PAGER:
                id = R.string.phone_type_workpager;
                break;
            case Phone.TYPE_ASSISTANT:
                id = R.string.phone_type_assistant;
                break;
            case Phone.TYPE_MMS:
                id = R.string.phone_type_mms;
                break;
            case Phone.TYPE_CALLBACK:
                id = R.string.phone_type_callback;
                break;
            case Phone.TYPE_CAR:
                id = R.string.phone_type_car;
                break;
            case Phone.TYPE_COMPANY_MAIN:
                id = R.string.phone_type_companymain;
                break;
            case Phone.TYPE_ISDN:
                id = R.string.phone_type_isdn;
                break;
            case Phone.TYPE_MAIN:
                id = R.string.phone_type_main;
                break;
            case Phone.TYPE_RADIO:
                id = R.string.phone_type_radio;
                break;
            case Phone.TYPE_TELEX:
                id = R.string.phone_type_telex;
                break;
            case Phone.TYPE_TTY_TDD:
                id = R.string.phone_type_ttytdd;
                break;
        }
        return id;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();
        // Collects every installed package name and tests membership; what the list holds depends
        // on the package visibility the app has on the device.
        List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                pName.add(packName);
            }
        }

        return pName.contains(packageName);
    }

    public static boolean isVCardType(String mimeType) {
        // Exact, case-sensitive match against Const.MIMETYPE_VCARD; a null mimeType matches
        // nothing.
        String[] vcardTypes = Const.MIMETYPE_VCARD;
        for (String type : vcardTypes) {
            if (type.equals(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据首字符的UTF-16编码判断文字类别
     *
     * @return COUNTRY_CODE_JAPAN / COUNTRY_CODE_KOREAN / COUNTRY_CODE_CHINA / COUNTRY_CODE_WEST
     */
    public static int getStringCountryCode(String text) {
        byte[] tmpByte;
        try {
            // The UnicodeLittle charset writes a two-byte byte-order mark and then the char in
            // little-endian order, so one UTF-16 unit gives four bytes, with bytes 2 and 3 as its
            // low and high halves. Values below 0x2000 count as western. From 0x2000 up, only the
            // listed ranges count as Japanese or Korean; everything else counts as Chinese,
            // full-width punctuation included. An empty string throws.
            tmpByte = text.substring(0, 1).getBytes("UnicodeLittle");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            tmpByte = null;
        }
        if (tmpByte == null) {
            return COUNTRY_CODE_WEST;
        }
        if (tmpByte.length == 1) {
            return COUNTRY_CODE_WEST;
        }
        if (tmpByte.length == 4) {
            // Bytes are signed, so 256 is added to negative values to get 0 to 255.
            int iFirst = tmpByte[3];
            if (iFirst < 0)
                iFirst += 256;
            int iSecond = tmpByte[2];
            if (iSecond < 0)
                iSecond += 256;
            int code = iFirst * 256 + iSecond;
            if (code >= 0x2000) {
                // 片假名、平假名、々、ー
                if (code >= 0x30a1 && code <= 0x30f6 || code >= 0x3042 && code <= 0x3093
                        || code == 0x3005 || code == 0x30fc) {
                    return COUNTRY_CODE_JAPAN;
                }
                // 韩文音节
                if (code >= 0xac00 && code <= 0xd7a3) {
                    return COUNTRY_CODE_KOREAN;
                }
                return COUNTRY_CODE_CHINA;
            }
        }
        return COUNTRY_CODE_WEST;
    }

    public static boolean isWestChars(String text) {
        // Uses the same byte reading as getStringCountryCode, reduced to one question: is the
        // first char below 0x2000? Null or empty text counts as western.
        if (!TextUtils.isEmpty(text) && text.length() >= 1){
            byte[] tmpByte = null;
            try {
                tmpByte = ((String)text.subSequence(0, 1)).getBytes("UnicodeLittle");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (tmpByte == null) {
                return true;
            } else if (tmpByte .length == 1) {
                return true;
            } else if (tmpByte.length == 4) {
                int iFirst = tmpByte[3];
                if (iFirst < 0)
                    iFirst += 256;
                int iSecond = tmpByte[2];
                if (iSecond < 0)
                    iSecond += 256;
                if ((iFirst *256+ iSecond) < 0x2000)
                    return true;
                else
                    return false;
            }
        }
        return true;
    }

    /**
     * Crops the middle of srcB to the width:height ratio and saves the crop as a JPEG at a fixed
     * temporary path in the image folder. It then decodes the crop back with loadBitmap(path, 180,
     * 180*180), which keeps at least 180 pixels on the short side and at most 32,400 pixels in
     * all, and deletes the file. Without a writable temp stream, the crop is returned as it is;
     * null comes back for null srcB, or on OutOfMemoryError before a crop exists.
     */
    public static Bitmap trimBitmap(Bitmap srcB, int width, int height) {
        String oFilePath = Const.BCR_IMG_STORAGE_DIR
                + "tmpImage.jpg";
        Bitmap trimedBitmap = null;
        if (srcB != null) {
            FileOutputStream oStream = null;
            try {
                oStream = new ISEncryptFile.FileOutputStream(oFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            int widthOri = srcB.getWidth();
            int heightOri = srcB.getHeight();
            try {
                if (widthOri > heightOri) {//横
                    // A landscape source wider than the target ratio has its width cut to
                    // heightOri*width/height and centred. 1600x900 to 4:3 gives width 1200 with
                    // offset 200; a square target takes the 900x900 middle instead.
                    if (widthOri * height > heightOri * width) {
                        int trimedWidth = heightOri * width / height;
                        if (trimedWidth > widthOri) {
                            trimedWidth = widthOri;
                        }
                        int offset = (widthOri - trimedWidth) / 2;
                        if (width != height) {
                            trimedBitmap = Bitmap.createBitmap(srcB, offset, 0, trimedWidth,
                                    heightOri);
                        } else {
                            trimedBitmap = Bitmap.createBitmap(srcB, offset, 0,
                                    heightOri, heightOri);
                        }
                        if (oStream != null) {
                            if (trimedBitmap
                                    .compress(Bitmap.CompressFormat.JPEG,
                                            70, oStream)) {
                                trimedBitmap = loadBitmap(oFilePath,
                                        180, 180 * 180);
                                File f = new File(oFilePath);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                            try {
                                oStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        int trimedWidth = widthOri * height / width;
                        if (trimedWidth > widthOri) {
                            trimedWidth = widthOri;
                        }

                        int trimedHeight = trimedWidth * height / width;
                        if (trimedHeight > heightOri) {
                            trimedHeight = heightOri;
                        }

                        int offsetX = (widthOri - trimedWidth) / 2;
                        int offsetY = (heightOri - trimedHeight) / 2;

                        trimedBitmap = Bitmap.createBitmap(srcB, offsetX, offsetY,
                                trimedWidth, trimedHeight);

                        if (oStream != null) {
                            if (trimedBitmap
                                    .compress(Bitmap.CompressFormat.JPEG,
                                            100, oStream)) {
                                trimedBitmap = loadBitmap(oFilePath,
                                        180, 180 * 180);
                                File f = new File(oFilePath);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                            try {
                                oStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {//竖
                    // A portrait source at least as tall as the target ratio asks has its height
                    // cut and centred; for a square target, a width-by-width square from the
                    // middle is taken.
                    if (heightOri * height >= widthOri * width) {
                        int trimedHeight = widthOri * width / height;
                        if (trimedHeight > heightOri) {
                            trimedHeight = heightOri;
                        }
                        int offset = (heightOri - trimedHeight) / 2;
                        if (width != height) {
                            trimedBitmap = Bitmap.createBitmap(srcB, 0, offset, widthOri,
                                    trimedHeight);
                        } else {
                            trimedBitmap = Bitmap.createBitmap(srcB, 0, offset, widthOri,
                                    widthOri);
                        }
                        if (oStream != null) {
                            if (trimedBitmap
                                    .compress(Bitmap.CompressFormat.JPEG,
                                            100, oStream)) {
                                trimedBitmap = loadBitmap(oFilePath,
                                        180, 180 * 180);
                                File f = new File(oFilePath);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                            try {
                                oStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        int trimedWidth = heightOri * height / width;
                        if (trimedWidth > heightOri) {
                            trimedWidth = heightOri;
                        }

                        int trimedHeight = trimedWidth * height / width;

                        if (trimedHeight > widthOri) {
                            trimedHeight = widthOri;
                        }

                        int offsetX = (widthOri - trimedHeight) / 2;
                        int offsetY = (heightOri - trimedWidth) / 2;

                        trimedBitmap = Bitmap.createBitmap(srcB, offsetX, offsetY, trimedHeight,
                                trimedWidth);

                        if (oStream != null) {
                            if (trimedBitmap
                                    .compress(Bitmap.CompressFormat.JPEG,
                                            100, oStream)) {
                                trimedBitmap = loadBitmap(oFilePath,
                                        180, 180 * 180);
                                File f = new File(oFilePath);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                            try {
                                oStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }
        return trimedBitmap;
    }

    public static boolean copyFile(String srcPath,
                                   String dstPath) {
        // Wraps copyFile(File, File) and turns any exception into false.
        boolean success = true;
        try {
            File srcFile = new File(srcPath);
            File dFile = new File(dstPath);
            copyFile(srcFile, dFile);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Copies the stream into dst through the encrypted-file stream and closes both, including the
     * caller's input stream; a null stream does nothing.
     */
    public static void copyFileByInputStream(InputStream inStream, File dst) throws IOException {
        if (inStream == null) {
            return;
        }
        FileOutputStream outStream = new ISEncryptFile.FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        int pos;
        while ((pos = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, pos);
        }
        inStream.close();
        outStream.close();
    }

    /**
     * 解密文件到目标路径；文件未加密时（返回-4）直接复制
     */
    public static void DecryptFileToFile(String srcPath, String dstPath) {
        // -4 is read as "source not encrypted", as the method note says; the copy then goes
        // through a plain java.io stream.
        if (ISEncryptFile.DecryptFileToFile(srcPath, dstPath) == -4) {
            try {
                InputStream inStream = FileCryptUtil.getCorrectInputStream(srcPath);
                java.io.FileOutputStream outStream = new java.io.FileOutputStream(dstPath);
                byte[] buffer = new byte[1024];
                int pos;
                while ((pos = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, pos);
                }
                inStream.close();
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the image and a same-named file in a ".thumbnails" folder beside it, and returns how
     * many of the two went: "/a/b/c.jpg" also removes "/a/b/.thumbnails/c.jpg". A null path gives
     * 0.
     */
    public static int deleteImage(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        int deleted;
        if (file.exists() && file.delete()) {
            deleted = 1;
        } else {
            deleted = 0;
        }
        int lastIndexOf = path.lastIndexOf('/');
        String thumbPath = path.substring(0, lastIndexOf) + "/.thumbnails" + path.substring(lastIndexOf);
        File thumbFile = new File(thumbPath);
        return thumbFile.exists() && thumbFile.delete() ? deleted + 1 : deleted;
    }

    public static String parseFileName(String path) {
        if (path == null) {
            return null;
        }
        // Returns the text after the last '/': "/a/b/c.jpg" gives "c.jpg", a path ending in '/'
        // gives "", and a path without '/' is returned whole.
        int lastIndexOf = path.lastIndexOf("/");
        if (lastIndexOf < 0) {
            return path;
        }
        return path.substring(lastIndexOf + 1);
    }

    public static int readPictureDegree(String path) {
        try {
            // Only the three rotation tags map to degrees; normal, missing, mirrored or unreadable
            // orientations all give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
            debug("Util", "\u89e3\u6790\u56fe\u7247\u65cb\u8f6c\u89d2\u5ea6\u5931\u8d25");
        }
        return 0;
    }

    private static boolean closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Closes anything Closeable without throwing. Returns true only when a non-cursor closes
     * without error; null, cursors and failures give false, and failures are logged.
     */
    public static boolean safeClose(Closeable closeable) {
        if (closeable != null) {
            if (closeable instanceof Cursor) {
                return closeCursor((Cursor) closeable);
            }
            try {
                closeable.close();
                return true;
            } catch (Throwable e) {
                error("Util", "saveClose", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Writes data through the encrypted stream to path; returns 1 on success and 0 on an I/O
     * error.
     */
    public static int saveTmpPatchCardPhotos(byte[] data, String path) {
        File file = new File(path);
        try {
            ISEncryptFile.FileOutputStream outStream = new ISEncryptFile.FileOutputStream(file);
            outStream.write(data);
            outStream.flush();
            outStream.close();
            return 1;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        // null means the bitmap already fits and the caller keeps it. Otherwise the longer side
        // becomes maxSize and the other keeps the ratio: 2000x1000 with maxSize 1000 gives 1000x500.
        if (bitmap.getWidth() <= maxSize && bitmap.getHeight() <= maxSize) {
            return null;
        }
        if (bitmap.getWidth() < bitmap.getHeight()) {
            return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / bitmap.getHeight(), maxSize, false);
        }
        return Bitmap.createScaledBitmap(bitmap, maxSize, bitmap.getHeight() * maxSize / bitmap.getWidth(), false);
    }

    /**
     * Static synchronized methods share the CardUtils class lock, so storeBitmap and
     * storeJpegBitmap calls from any thread run one at a time. The default quality is 95.
     */
    public static synchronized boolean storeBitmap(String path, Bitmap bitmap) {
        return storeBitmap(path, bitmap, 95);
    }

    public static synchronized boolean storeBitmap(String path, Bitmap bitmap, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        FileOutputStream outStream;
        try {
            // A recycled bitmap can't be compressed, so it is refused before the file is created.
            if (bitmap.isRecycled()) {
                logger.error("b.isRecycled() failed");
                return false;
            }
            outStream = new ISEncryptFile.FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream)) {
                logger.error("b.compress failed");
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes the bytes through the encrypted stream and closes it in finally; true after a full
     * write, false on an I/O error.
     */
    public static boolean storeBytes(byte[] data, String path) {
        File file = new File(path);
        FileOutputStream outStream = null;
        try {
            outStream = new ISEncryptFile.FileOutputStream(file);
            outStream.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized boolean storeJpegBitmap(String path, Bitmap bitmap) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        java.io.FileOutputStream outStream = null;
        try {
            // Uses a plain java.io stream, unlike storeBitmap. The compress result isn't checked,
            // so true means only that no exception occurred.
            outStream = new java.io.FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将文件移动为随机名的jpg，并在图片目录放置一份（移动或复制）
     *
     * @return 新文件名
     */
    public static String syncFile(String srcPath, String imagePath, String dstDir) {
        if (srcPath == null) {
            return null;
        }
        File srcFile = new File(srcPath);
        String fileName = ShortUuid.gen() + ".jpg";
        File dstFile = new File(dstDir + fileName);
        if (srcFile.exists()) {
            srcFile.renameTo(dstFile);
        }
        File storageFile = new File(Const.BCR_IMG_STORAGE_DIR + fileName);
        if (imagePath == null) {
            try {
                copyFile(dstFile, storageFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return fileName;
        }
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            imageFile.renameTo(storageFile);
        }
        return fileName;
    }

    public static String stringMD5(byte[] data) {
        try {
            // Returns the hex of the 16-byte MD5 digest as 32 upper-case characters, or null if
            // the digest can't be made.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            return toHexString(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // & 0xf clears the sign bits that >> shifts in for negative bytes. For 0xAB (-85), -85
            // >> 4 = -6 and -6 & 0xf = 10, giving 'A'; -85 & 0xf = 11 gives 'B'.
            builder.append("0123456789ABCDEF".charAt(b >> 4 & 0xf));
            builder.append("0123456789ABCDEF".charAt(b & 0xf));
        }
        return builder.toString();
    }

    /**
     * 按小端序把8个字节转换为long
     */
    public static long convert8ByteToLong(byte[] data) {
        int[] values = new int[8];
        logger.debug("before data[0]=" + (int) data[0] + "data[1]=" + (int) data[1] + "data[2]=" + (int) data[2] + "data[3]="
                + (int) data[3] + "data[4]=" + (int) data[4] + "data[5]=" + (int) data[5] + "data[6]=" + (int) data[6]
                + "data[7]=" + (int) data[7]);
        // Little-endian: data[0] is the lowest byte, and each byte is first made 0 to 255.
        // {1,0,0,0,0,0,0,0} gives 1 and {0,1,0,0,0,0,0,0} gives 256. A top byte of 128 or more
        // wraps the long negative, as in two's complement. data needs eight bytes.
        for (int i = 0; i < 8; i++) {
            int value = data[i];
            if (value < 0) {
                value += 256;
            }
            values[i] = value;
        }
        long result = values[7] * 72057594037927936L + values[6] * 281474976710656L + values[5] * 1099511627776L
                + values[4] * 4294967296L + values[3] * 16777216L + values[2] * 65536 + values[1] * 256 + values[0];
        logger.debug("data[0]=" + values[0] + "data[1]=" + values[1] + "data[2]=" + values[2] + "data[3]=" + values[3]
                + "data[4]=" + values[4] + "data[5]=" + values[5] + "data[6]=" + values[6] + "data[7]=" + values[7]);
        return result;
    }

    /**
     * 把识别得到的边框点坐标变换后取外接矩形
     *
     * @return {x, y, width, height}，结果无效时为null
     */
    public static int[] convertBcrBound2TrimedBound(int[] bound, int[] transformFrom, int[] transformTo) {
        if (bound != null && transformFrom != null && transformTo != null) {
            // bound holds x,y pairs and must have even length. Every pair is transformed, and the
            // axis-aligned box around the results is returned; the box is rejected when it starts
            // at a negative coordinate or has zero width or height.
            int length = bound.length;
            int[] transformed = new int[length];
            CoornidateTransform.transform(transformFrom, transformTo, bound, transformed);
            int minX = transformed[0];
            int minY = transformed[1];
            int maxY = minY;
            int maxX = minX;
            for (int i = 0; i < length; i += 2) {
                minX = Math.min(minX, transformed[i]);
                maxX = Math.max(maxX, transformed[i]);
                minY = Math.min(minY, transformed[i + 1]);
                maxY = Math.max(maxY, transformed[i + 1]);
            }
            if (minX >= 0 && minY >= 0 && maxX > minX && maxY > minY) {
                return new int[]{minX, minY, maxX - minX, maxY - minY};
            }
        }
        return null;
    }

    /**
     * 把云端返回的 "x,y,w,h,..." 边框（y轴向上）转换为图片坐标的边框串，必要时再做坐标变换
     */
    public static String convertCloudBound2TrimedBound(String bounds, int[] transformFrom, int[] transformTo,
                                                      int[] imageSize) {
        if (bounds == null || imageSize == null) {
            return null;
        }
        // Tokens are parsed as they are, without trimming, so a space next to a comma throws
        // NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(bounds, ",");
        int[] values = new int[tokenizer.countTokens()];
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            values[count] = Integer.parseInt(tokenizer.nextToken());
            count++;
        }
        if (count < 4) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean transform = transformFrom != null && transformTo != null;
        // Each group of four is x, top, width and height, with y measured from the bottom, and is
        // turned into image rows. With image height 1000, "10,100,50,20" gives minY 1000-120 = 880
        // and maxY 900, written as "10,880,50,20". A negative x writes "-1,-1,-1,-1" for that
        // group; the groups are joined with commas.
        for (int i = 0; i < count; i += 4) {
            int imageHeight = imageSize[1];
            int minX = values[i];
            int top = values[i + 1];
            int maxY = imageHeight - top;
            int maxX = values[i + 2] + minX;
            int minY = imageHeight - (top + values[i + 3]);
            String item;
            if (minX >= 0) {
                if (transform) {
                    // With transforms, the box's four corners are transformed and the axis-aligned
                    // box around them replaces it.
                    int[] corners = {minX, minY, maxX, minY, maxX, maxY, minX, maxY};
                    int[] transformed = new int[8];
                    CoornidateTransform.transform(transformFrom, transformTo, corners, transformed);
                    minX = transformed[0];
                    minY = transformed[1];
                    maxX = minX;
                    maxY = minY;
                    for (int j = 0; j < 8; j += 2) {
                        minX = Math.min(minX, transformed[j]);
                        maxX = Math.max(maxX, transformed[j]);
                        minY = Math.min(minY, transformed[j + 1]);
                        maxY = Math.max(maxY, transformed[j + 1]);
                    }
                }
                item = minX + "," + minY + "," + (maxX - minX) + "," + (maxY - minY);
            } else {
                item = "-1,-1,-1,-1";
            }
            if (i != 0) {
                builder.append(",");
            }
            builder.append(item);
        }
        logger.debug("Convert:" + bounds + "  " + builder.toString());
        return builder.toString();
    }

    /**
     * Returns a copy of the first eight values (four x,y corners); corners needs at least eight
     * values, and null gives null.
     */
    public static int[] getSrcBigCorners(int[] corners, int[] imageSize, int angle) {
        if (corners != null) {
            int[] result = new int[8];
            for (int i = 0; i < 8; i += 2) {
                result[i] = corners[i];
                result[i + 1] = corners[i + 1];
            }
            return result;
        }
        return null;
    }

    public static String extNumToEXT(String number) {
        // Every ",," becomes "-": "12345,,67" gives "12345-67".
        return !TextUtils.isEmpty(number) && number.contains(",,") ? number.replace(",,", "-") : number;
    }

    /**
     * Each character in the first table's range is looked up among its 70 entries. On a match,
     * every occurrence of that character in the whole string is replaced by the entry at the same
     * index in the second table. Characters in the range but not in the table stay as they are;
     * the string is rebuilt on each replace.
     */
    public static String convertJapanPing2Pian(String in) {
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c >= '\u3042' && c <= '\u3092') {
                for (int j = 0; j < 70; j++) {
                    if (c == "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u304c\u304e\u3050\u3052\u3054\u3056\u3058\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071\u3074\u3077\u307a\u307d"
                            .charAt(j)) {
                        in = in.replace(
                                c,
                                "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd"
                                        .charAt(j));
                        break;
                    }
                }
            }
        }

        return in;
    }

    /**
     * The reverse of convertJapanPing2Pian, with the same two tables swapped.
     */
    public static String convertJapanPian2Ping(String in) {
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c >= '\u30a2' && c <= '\u30f2') {
                for (int j = 0; j < 70; j++) {
                    if (c == "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd"
                            .charAt(j)) {
                        in = in.replace(
                                c,
                                "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u304c\u304e\u3050\u3052\u3054\u3056\u3058\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071\u3074\u3077\u307a\u307d"
                                        .charAt(j));
                        break;
                    }
                }
            }
        }

        return in;
    }

    /**
     * Returns null when both first and last names are empty. If both names start with a western
     * character, the parts are joined by spaces in the order prefix, first, middle, last, suffix:
     * first "F" and last "L" give "F L". Otherwise first and last swap and nothing separates the
     * parts, so non-western first X and last Y give "YX". trim removes the separator before the
     * first part.
     */
    public static String formatName(String prefix, String firstName, String middleName, String lastName, String suffix) {
        if (TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
            return null;
        }
        String separator;
        if (isWestChars(lastName) && isWestChars(firstName)) {
            separator = " ";
        } else {
            // 非西文姓名：姓在前，不加空格
            separator = "";
            String tmp = lastName;
            lastName = firstName;
            firstName = tmp;
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(prefix)) {
            builder.append(prefix);
        }
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(separator);
            builder.append(firstName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            builder.append(separator);
            builder.append(middleName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            builder.append(separator);
            builder.append(lastName);
        }
        if (!TextUtils.isEmpty(suffix)) {
            builder.append(separator);
            builder.append(suffix);
        }
        return builder.toString().trim();
    }

    /**
     * Splits the company name into runs of the same character class from getStringCountryCode,
     * reads each run with getPhonetic, joins the readings, and maps the result through
     * convertJapanPing2Pian. A run with no reading adds nothing, and an empty or null company
     * gives "".
     */
    public static String getCompanyPinyin(String company) {
        String phonetic = null;
        if (TextUtils.isEmpty(company)) {
            phonetic = "";
        } else {
            StringBuilder phoneticBlocks = new StringBuilder();
            StringBuilder languageBlock = new StringBuilder();
            int lastCountryCode = -1;
            int currentCountryCode = -1;
            String name = null;
            int tempLen = company.length();
            for (int z = 0; z < tempLen; z++) {
                String current = company.substring(z, z + 1);
                currentCountryCode = CardUtils.getStringCountryCode(current);
                // The first character always starts a new run, since lastCountryCode begins at -1;
                // the empty run flushed at that point gets a null reading and adds nothing.
                if (lastCountryCode == currentCountryCode) {
                    languageBlock.append(current);
                } else {
                    // 文字类别变化时，先处理之前同类别的一段
                    name = languageBlock.toString();
                    languageBlock.setLength(0);
                    phonetic = CardUtils.getPhonetic(lastCountryCode, name);
                    if (phonetic != null) {
                        phoneticBlocks.append(phonetic);
                    }
                    languageBlock.append(current);
                }
                lastCountryCode = currentCountryCode;
            }

            name = languageBlock.toString();
            if (name.length() > 0) {
                phonetic = CardUtils.getPhonetic(lastCountryCode, name);
                if (phonetic != null) {
                    phoneticBlocks.append(phonetic);
                }
            }

            return phonetic = CardUtils.convertJapanPing2Pian(phoneticBlocks.toString());
        }
        return phonetic;
    }


    /**
     * How a card being saved was recognised: LOCAL on the device, CLOUD by the cloud service,
     * DPS by manual entry, UNKNOWN when it comes from a sync whose origin isn't known.
     */
    public enum RecognizieType {
        LOCAL, CLOUD, DPS, UNKNOWN
    }

    /**
     * The current account's default my card (accounts.def_mycard), or -1 when it has none.
     */
    public static long getDefaultMyCardId(Context context) {
        return getDefaultMyCardId(context, false);
    }

    /**
     * With checkExist the id is returned only while its card row still exists, else -1.
     */
    public static long getDefaultMyCardId(Context context, boolean checkExist) {
        long id = -1;
        long accountId = ((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
        Cursor c = context.getContentResolver().query(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.Accounts.CONTENT_URI, accountId),
                new String[]{"def_mycard"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        // Ids of 0 or less skip the existence check and are returned as read.
        if (checkExist && id > 0) {
            c = context.getContentResolver().query(
                    android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI, id),
                    new String[]{"_id"}, null, null, null);
            boolean exist = false;
            if (c != null) {
                exist = c.moveToFirst();
                c.close();
            }
            if (!exist) {
                id = -1;
            }
        }
        return id;
    }

    /**
     * Makes id the current account's default my card and stamps def_mcard_time with now.
     */
    public static void setMyCardDefaultId(Context context, long id) {
        long accountId = ((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("def_mycard", id);
        // The time is stored in milliseconds alongside the id.
        values.put("def_mcard_time", System.currentTimeMillis());
        context.getContentResolver().update(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.Accounts.CONTENT_URI, accountId),
                values, null, null);
    }

    /**
     * The bind task token of the default my card, kept in its hypercard_id; null when there is none.
     */
    public static String getTaskToken(Context context) {
        long id = getDefaultMyCardId(context);
        if (id <= 0) {
            return null;
        }
        String token = null;
        Cursor c = context.getContentResolver().query(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI, id),
                new String[]{"hypercard_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                token = c.getString(0);
            }
            c.close();
        }
        // An empty stored token counts as none.
        return TextUtils.isEmpty(token) ? null : token;
    }

    /**
     * The card's recognize_state, or 0 when the card isn't found.
     */
    public static int getCardStateFromDB(long id, Context context) {
        int state = 0;
        Cursor c = context.getContentResolver().query(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI, id),
                new String[]{"recognize_state"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                state = c.getInt(0);
            }
            c.close();
        }
        return state;
    }

    /**
     * Writes only recognize_state on the card's row, the value that updateCloudCheckState
     * interprets.
     */
    public static void updateCardStateToDb(long id, Context context, int state) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("recognize_state", state);
        context.getContentResolver().update(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI, id),
                values, null, null);
    }

    /**
     * Whether the internal data partition has more than 8 MiB free, the bound hasEnoughSpace uses.
     */
    public static boolean hasEnoughInternalSpace() {
        try {
            StatFs statFS = new StatFs(Environment.getDataDirectory().getPath());
            // Block size times free blocks, as a long, compared with 8 MiB; false when the
            // partition can't be measured.
            return (long) statFS.getBlockSize() * statFS.getAvailableBlocks() > 8388608L;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** The usual set-up of a screen: its orientation and the home-up button. */
    public static void setupActivity(Activity activity) {
        setOrientation(activity);
        showHomeUp(activity);
    }

    /** Makes sure the static logger is there before a screen logs through debug/info/error. */
    public static void initLog() {
        // Only recreates the logger when it has been cleared.
        if (logger == null) {
            logger = Log4A.getLogger("Util");
        }
    }

    /** The country name that goes with a phone country code ("86", "1"...), or null. */
    public static String getCountry(Context context, String code) {
        // A linear search over the list built from resources on each call; the first country with
        // an equal code wins, and a null code matches none.
        for (CountryCode countryCode : getCountryCodes(context)) {
            if (countryCode.getCode().equals(code)) {
                return countryCode.getCountry();
            }
        }
        return null;
    }

    /** The folder that holds the data folders of the installed apps (the parent of this app's one). */
    public static String getUserPath(Context context) {
        return new File(context.getApplicationInfo().dataDir).getParent();
    }

    /**
     * Encodes (encode true) or decodes the card holder password kept in the preferences
     * ("cardHolder_Password" with "encript_cardHolder_Password" 1). Returns the text unchanged
     * when it cannot be converted.
     */
    public static String getCardHolderProcessPwd(String pwd, boolean encode) {
        try {
            return encode ? com.pelrofen.crypto.XOR.encrypt("cardHolder_Password", pwd)
                    : com.pelrofen.crypto.XOR.decrypt("cardHolder_Password", pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pwd;
    }

    /** Deletes a file, or a folder with all it holds. True when nothing is left at the path. */
    public static boolean deleteDirectory(String path) {
        File file = new File(path);
        // Children are removed first, depth-first, so the folder is empty when its own delete
        // runs. listFiles is null for a plain file or a missing path, which then go straight to
        // the delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getAbsolutePath());
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The file path behind a picked image's URI, PNG pictures included; getPathFromUri takes every
     * image type, so this is the same look-up.
     */
    public static String getPathFromUriIncludingPng(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    /** Whether the image's longer side is over 1024 pixels, so it should be scaled down first. */
    public static boolean isNeedScaleBitmap1024(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BF.decodeFile(path, option);
        // An unreadable file leaves both sides at -1, so the answer is false.
        return Math.max(option.outWidth, option.outHeight) > 1024;
    }

    /**
     * Whether the current account's default my card exists, the card kept from before the
     * my-card screen.
     */
    public static boolean hasOriginalMyCard(Context context) {
        return getDefaultMyCardId(context, true) > 0;
    }

    /**
     * Stores the bind task token in the default my card's hypercard_id, where getTaskToken reads it;
     * null clears it.
     */
    public static void setTaskToken(Context context, String token) {
        long id = getDefaultMyCardId(context);
        if (id <= 0) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("hypercard_id", token);
        context.getContentResolver().update(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI, id),
                values, null, null);
    }

    /**
     * Reads a card's recognize_state (cloud stage in the thousands, card state in the last digit)
     * and returns the cloud-check case that card screens act on: 1 recognition failed (state 2,
     * or a cloud result 2xx2, the test the card detail uses for its failed view), 2 waiting for
     * the cloud check (1000 to 1009), 3 the cloud check is still working on it (any other 2xxx),
     * 8 the cloud check is done (3000 and up), 0 no cloud check (a local result). When tipView
     * is given, it shows the case's text, or is hidden for case 0.
     */
    public static int updateCloudCheckState(Context context, int state, TextView tipView) {
        int result;
        // Worked cases: 2 and 2012 give 1, 1003 gives 2, 2005 gives 3, 3000 gives 8, and 5 gives
        // 0. The failure test runs first, so a 2xxx state ending in 2 never counts as processing.
        if (state == 2 || (state / 1000 == 2 && state % 10 == 2)) {
            result = 1;
        } else if (state / 1000 == 1) {
            result = 2;
        } else if (state / 1000 == 2) {
            result = 3;
        } else if (state / 1000 >= 3) {
            result = 8;
        } else {
            result = 0;
        }
        if (tipView != null) {
            int text = 0;
            switch (result) {
            case 1:
                text = R.string.c_cloud_check_failed;
                break;
            case 2:
                text = R.string.c_cloud_check_waiting;
                break;
            case 3:
                text = R.string.c_cloud_check_processing;
                break;
            case 8:
                text = R.string.c_cloud_check_done;
                break;
            }
            if (text != 0) {
                tipView.setText(context.getString(text));
                tipView.setVisibility(View.VISIBLE);
            } else {
                tipView.setVisibility(View.GONE);
            }
        }
        return result;
    }

    /**
     * Quotes search text for use inside a SQL string literal: each ' becomes ''.
     */
    public static String transformSearchText(String text) {
        // "it's" becomes "it''s", so the text can sit between single quotes in a selection.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Starts a sync at once, as the user asked for it (the card list's pull to refresh).
     */
    public static void startSync(Context context) {
        com.pelrofen.camcard.provider.CardContacts.requestSync(context, true);
    }

    /**
     * What the card list shows of a card: its name, the title and company of its preferred
     * organization, and its 5D (multimedia) card state.
     */
    public static class SimpleCardInfoEntity {
        public String name;
        public String title;
        public String company;
        /** The card owner's user id (content row 19, data1); empty when the card has no 5D card. */
        public String multimedia_userId;
        /** 1 while the 5D card exists, 0 once it was deleted (row 19, data2). */
        public int multimedia_exist;
        /** 1 when the 5D card has changed since it was last viewed (row 19, data3). */
        public int multimedia_update;
    }

    /**
     * Reads a card's name (row 1), organization (row 4; the primary one wins, else the first) and
     * 5D card state (row 19) from a cursor with the columns content_mimetype, is_primary, data1,
     * data2, data3, data4, data6, and closes it. Returns null for a null cursor.
     */
    public static SimpleCardInfoEntity getSimpleCardInfo(Cursor cursor) {
        // Column positions are fixed: 0 kind, 1 is_primary, 2 data1, 3 data2, 4 data3, 5 data4, 6
        // data6. For organizations, the first row is kept until a primary one replaces it, and
        // nothing replaces a primary one, so rows A, B (primary), C give B. The cursor is closed
        // here, so the caller must not reuse it.
        if (cursor == null) {
            return null;
        }
        SimpleCardInfoEntity entity = new SimpleCardInfoEntity();
        boolean hasPrimaryOrg = false;
        boolean hasOrg = false;
        while (cursor.moveToNext()) {
            int type = cursor.getInt(0);
            if (type == 1) {
                entity.name = cursor.getString(2);
            } else if (type == 4) {
                boolean primary = cursor.getInt(1) > 0;
                if (!hasPrimaryOrg && (primary || !hasOrg)) {
                    entity.title = cursor.getString(5);
                    entity.company = cursor.getString(6);
                    hasOrg = true;
                    hasPrimaryOrg = primary;
                }
            } else if (type == 19) {
                entity.multimedia_userId = cursor.getString(2);
                entity.multimedia_exist = cursor.getInt(3);
                entity.multimedia_update = cursor.getInt(4);
            }
        }
        cursor.close();
        return entity;
    }

    /**
     * The index of the first case-insensitive occurrence of search in content, or -1 when either
     * is empty or there is none.
     */
    public static int getStringFirstMatchIndex(String content, String search) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(search)) {
            return -1;
        }
        // Lower-casing uses the default locale, and the returned index points into the lower-cased
        // copy of content.
        return content.toLowerCase().indexOf(search.toLowerCase());
    }

    /**
     * Sets the card's cloud_task_display flag; 0 shows a hidden cloud task again.
     */
    public static void updateCardCloudDisplayToDb(long id, Context context, int display) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("cloud_task_display", display);
        context.getContentResolver().update(
                android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI, id),
                values, null, null);
    }

    /**
     * As scaleBitmap1536, with 1024 pixels as the longer side.
     */
    public static Bitmap scaleBitmap1024(String srcPath, int rotate, String dstPath, boolean readb) {
        return scaleBitmap(srcPath, rotate, dstPath, readb, 1024);
    }

    /** Has ImageRegisterService register the image file at path with the gallery. */
    public static void registerImageService(Context context, String path) {
        // The path travels as the CARD_FILE_PATH extra of the started service.
        android.content.Intent intent = new android.content.Intent(context, ImageRegisterService.class);
        intent.putExtra(ImageRegisterService.CARD_FILE_PATH, path);
        context.startService(intent);
    }

    /**
     * A phone number with its extension marker ("ext", "ext.", "x", "转", "分机") before the trailing
     * extension digits turned into a comma, the dialler's pause: "010 1234 ext. 56" gives
     * "010 1234,56". Other text is returned as it is.
     */
    public static String extNumToComma(String number) {
        if (number == null) {
            return null;
        }
        // The lookahead lets the marker match only right before digits that end the string, and
        // spaces around the marker are absorbed. "12 x 3" gives "12,3", while "x 3 a" is left as
        // it is.
        return number.replaceAll("(?i)\\s*(ext\\.?|x|转|分机)\\s*(?=\\d+\\s*$)", ",");
    }

    /** Appends the app language to url as its "l" query parameter. */
    public static String addLang2Url(String url) {
        // A url that already holds '?' gets "&l=", otherwise "?l=", followed by getLang's value
        // such as "zh-cn"; url must not be null.
        return url + (url.contains("?") ? "&l=" : "?l=") + getLang();
    }

    public static void log(String tag, String msg) {
        // Same as debug(tag, msg).
        logger.debug(tag, msg);
    }

    /** Whether external storage has room to upgrade the old card holder database. */
    public static boolean hasEnoughSpaceForUpgrade() {
        // Uses the same 8 MiB external-storage test as hasEnoughSpace.
        return hasEnoughSpace();
    }

    /**
     * The card-recognize setting that turns Chinese characters into Korean
     * ("setting_turn_chinese_to_korean") has effect only in a Korean locale (enableCn2Ko), so
     * elsewhere it is taken off the settings screen.
     */
    public static void updateKeoraSetting(android.preference.PreferenceActivity activity) {
        updateKeoraSetting(activity.getPreferenceScreen());
    }

    public static void updateKeoraSetting(android.preference.PreferenceFragment fragment) {
        updateKeoraSetting(fragment.getPreferenceScreen());
    }

    private static void updateKeoraSetting(android.preference.PreferenceScreen screen) {
        if (screen == null) {
            return;
        }
        android.preference.Preference pref = screen.findPreference("setting_turn_chinese_to_korean");
        // enableCn2Ko(true) is true only in a ko or ko_KR default locale, so outside those the
        // preference is removed from the screen; a null screen or a missing preference changes
        // nothing.
        if (pref != null && !enableCn2Ko(true)) {
            screen.removePreference(pref);
        }
    }

    /**
     * A change of the Chinese-to-Korean setting is sent on to the default preferences, where
     * recognition (BCRService, ImportDbUtils, the edit screens) reads it.
     */
    public static void setSendTranslate(android.preference.PreferenceActivity activity) {
        setSendTranslate(activity.getPreferenceScreen());
    }

    public static void setSendTranslate(android.preference.PreferenceFragment fragment) {
        setSendTranslate(fragment.getPreferenceScreen());
    }

    private static void setSendTranslate(android.preference.PreferenceScreen screen) {
        if (screen == null) {
            return;
        }
        android.preference.Preference pref = screen.findPreference("setting_turn_chinese_to_korean");
        if (pref == null) {
            return;
        }
        pref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                // Boolean.TRUE.equals turns null or a non-Boolean value into false. Returning true
                // also lets the preference store its own new value.
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).edit()
                        .putBoolean(preference.getKey(), Boolean.TRUE.equals(newValue)).apply();
                return true;
            }
        });
    }
}
