/*
 * Helpers for an in-app browser module: URL rewriting for the app's own hosts, image format checks
 * and downscaling, and plain HttpURLConnection upload and download. getInstance must run before
 * any helper that touches sWebDbInterface, because only init assigns that host object. The host
 * object supplies the cache directory, the user token, the user agent, logging and JS action
 * handling. The URL helpers feed one another: isCamUrl gates token injection in
 * handleUrlWithUserToken and query stripping in getSharableUrl, which passes its result on to
 * addHashToUrl. For uploads, oversized images are first re-encoded by scaleBitmap into a temporary
 * JPEG in the cache directory, then streamed by POST, and the temporary file is removed
 * afterwards.
 */
package com.pelrofen.webview;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.FileStorageUtil;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.tianshu.TianShuAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.UrlEncoder;
import app.resources.JsApiCallback;
import app.resources.WebAppHost;
import image.loader.BitmapUtils;
import com.pelrofen.log4a.Logger;

/**
 * A lazily created singleton, although most members are static; the instance mainly exists so that
 * its constructor runs init once.
 */
public class WebViewUtils {
    public static final String APP_NAME_CAMSCANNER = "CamScanner";
    public static final String APP_NAME_CAMCARD = "CamCard";

    private static final String TAG = "WebViewUtils";
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile WebViewUtils instance;

    public static String sBackUrl;
    public static WebAppHost sWebDbInterface;
    /**
     * Compiled on the first isCamUrl call and then reused.
     */
    private static Pattern sharePattern = null;


    /**
     * Forwards straight to the host object, so it throws NullPointerException if getInstance has
     * not run yet.
     */
    public static void callAppAction(Activity activity, 
                                     Fragment fragment,
                                     CallAppData data, 
                                     String action, 
                                     JsApiCallback responseCallback) {
        sWebDbInterface.jsApiAction(activity, fragment, data, action, responseCallback);
    }

    /**
     * The loggerPrint overloads only delegate to the host object; they add no formatting or level
     * filtering.
     */
    public void loggerPrint(int level) {
        sWebDbInterface.loggerPrint(level);
    }

    public void loggerPrint(int level, int adentifier) {
        sWebDbInterface.loggerPrint(level, adentifier);
    }

    public void loggerPrint(int level, String log) {
        sWebDbInterface.loggerPrint(level, log);
    }

    /**
     * Private, so getInstance is the only way to build an instance.
     */
    private WebViewUtils(Application application) {
        init(application);
    }

    /**
     * Throws IllegalArgumentException unless the Application implements WebAppHost, so the app
     * class itself must provide the host callbacks.
     */
    void init(Application application) {
        if (!(application instanceof WebAppHost)) {
            throw new IllegalArgumentException("使用浏览器模块，Application必须继承 WebViewApplication 接口");
        }
        // A static field set from an instance method: every later static helper depends on this
        // assignment having happened.
        sWebDbInterface = (WebAppHost)application;

        // Creates the cache directory up front, because scaleBitmap and getImagePath write files
        // into it without checking that it exists.
        File file = new File(sWebDbInterface.getCacheDirPath());
        if (!file.exists()) {
            file.mkdirs();
            Logger.LOGD(WebViewUtils.TAG, "init mkdirs " + file);
        }
    }

    /**
     * Re-encodes the image at path as an RGB_565 JPEG at quality 80 into out, aiming at no more
     * than 4,000,000 pixels. It writes nothing if all five decode attempts fail, so callers must
     * check whether out exists.
     */
    private static void scaleBitmap(String path, String out) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapUtils.decodeFile(path, options);
        Logger.LOGI(TAG, "scaleBitmap " + FileCryptUtil.getSizeOfFile(new File(path)));

        // 计算缩放比例，目标不超过4000000像素
        float scale = 4000000F / (options.outHeight * options.outWidth);
        Logger.LOGI(TAG, "scale=" + scale);
        // Images already under the pixel cap get scale 1, so the clamp avoids a sample size below
        // one.
        if (scale > 1) {
            scale = 1;
        }
        // 根据缩放比例读取文件，生成Bitmap
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Rounds 1/scale to the nearest int. For example, 4000x3000 gives 12,000,000 px, scale
        // 0.333, 1/scale 3.0, plus 0.5 is 3.5, so 3. A small image gives 1, which is then raised
        // to 2, so every output is subsampled at least once.
        int sampleSize = (int)(1 / scale + 0.5);
        if (sampleSize == 1) {
            sampleSize++;
        }
        // Up to five attempts, with inSampleSize set to sampleSize, then +1 up to +4. A null
        // decode or an OutOfMemoryError moves on to a smaller decode.
        int retry = 0;
        do {
            try {
                // For the 12 MP example, the attempts use sample sizes 3, 4, 5, 6 and 7.
                options.inSampleSize = sampleSize + retry;
                Bitmap scaledBitmap = BitmapUtils.decodeFile(path, options);
                if (scaledBitmap != null) {
                    // 以JPEG质量80写入输出文件
                    try {
                        FileOutputStream outputStream = new FileOutputStream(out);
                        try {
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                        } finally {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The bitmap is recycled even when writing failed, and the method returns
                    // without retrying, so a write error leaves out missing or partial.
                    scaledBitmap.recycle();
                    return;
                }
                retry++;
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
                retry++;
            }
        } while (retry <= 4);
    }


    /**
     * The file counts as valid only if it exists, its first bytes pass isSupportedFile, and a
     * bounds-only decode reports both dimensions.
     */
    public static boolean isValidImageFile(File file) {
        if (file.exists() && isSupportedFile(file.getAbsolutePath())) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapUtils.decodeFile(file.getAbsolutePath(), options);
            // A bounds decode leaves outWidth and outHeight at -1 when it cannot parse the header,
            // which signals that the content is unreadable.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    // 图片文件 名片王，扫描王只支持PNG和JPG
    public static boolean isSupportedFile(String input) {
        return (isJpgFile(input) || isPngFile(input));
    }

    /**
     * Reads through FileCryptUtil.getCorrectInputStream rather than a raw FileInputStream, so the
     * check sees the bytes that the utility exposes for the file. Any exception, such as a missing
     * file, yields false.
     */
    public static boolean isJpgFile(String input) {
        boolean flag = false;
        InputStream in = null;
        try {
            File imgfile = new File(input);
            in = FileCryptUtil.getCorrectInputStream(imgfile);
            byte[] buf = new byte[2];
            // Only the first two bytes are compared against the fixed two-byte marker below.
            in.read(buf);
            if (buf[0] == (byte)0xff
                && buf[1] == (byte)0xd8) {
                flag = true;
            } else {
                flag = false;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Same stream handling as isJpgFile, but it compares an eight-byte signature. It returns false
     * on any mismatch or exception.
     */
    public static boolean isPngFile(String input) {
        boolean flag = false;
        InputStream in = null;
        // A fixed eight-byte signature that the first bytes of the file must match exactly.
        byte[] bytes = {-119, 80, 78, 71, 13, 10, 26, 10 };
        try {
            File imgfile = new File(input);
            in = FileCryptUtil.getCorrectInputStream(imgfile);
            int length = bytes.length;
            byte[] buf = new byte[length];
            in.read(buf);
            // flag ends true only if every position matched; the first mismatch sets false and
            // stops the loop.
            for (int i = 0; i < length; i++) {
                if (buf[i] != bytes[i]) {
                    flag = false;
                    break;
                } else {
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * A plain prefix test against two fixed share addresses; there is no host parsing, so scheme
     * and case must match exactly.
     */
    public static boolean isNeedSharedURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            if (url.startsWith("https://www.camcard.com/internal/common/share") ||  
            				url.startsWith("https://www.camcard.me/internal/common/share")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches the host's user token as the query parameter "token" to https URLs that pass
     * isCamUrl. Empty URLs, a missing token and any other URL come back unchanged.
     */
    String handleUrlWithUserToken(String url) {
        if(!TextUtils.isEmpty(url)) {
            String userToken = sWebDbInterface.requestUserToken();

            if (TextUtils.isEmpty(userToken)) {
                return url;
            }
            // The token is only added over https and only to the app's own hosts.
            if (url.startsWith("https") && isCamUrl(url)) {
                String param = "token";
                // An existing token value is overwritten in place through replaceAccessTokenReg;
                // otherwise a new one is appended with "&".
                if (url.contains("?")) {
                    Uri uri = Uri.parse(url);
                    String t = uri.getQueryParameter(param);
                    if (t != null) {
                        url = replaceAccessTokenReg(url, param, userToken);
                    } else {
                        url = url + "&" + param + "=" + userToken;
                    }
                } else {
                    // With no query, one trailing slash is dropped first, so a path ending "/p/"
                    // becomes "/p?token=T".
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    url = url + "?" + param + "=" + userToken;
                }
                // The logged URL has its token masked as "***".
                Logger.LOGD(TAG, "handleUrlWithUserToken = " + replaceAccessTokenReg(url, param, "***"));
            } 
        }
        return url;
    }

    /**
     * Performs a bounds-only decode, so no pixel memory is allocated. An unreadable file leaves
     * both dimensions at -1, which gives 1.
     */
    private static int getBitmapPixelCount(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapUtils.decodeFile(url, options);
        return options.outHeight * options.outWidth;
    }

    /**
     * Returns the response body on HTTP 200, and null on any other code, on a missing or empty
     * file, or on an exception. When the file needs scaling, the file at path is deleted whether
     * or not scaling succeeds.
     */
    public String uploadFileForWeb(Context context, String url, String path) {
        String res = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        String token = TianShuAPI.getToken();
        // The token is appended with "&" or "?" depending on whether url already has a query; the
        // log line below prints url without it.
        String mUrl = url + 
            (TextUtils.isEmpty(token) ? "" : ((url != null && url.contains("?") ? "&token=" : "?token=") + token));
        Logger.LOGI(TAG,"uploadFileForWeb urlString=" + url + " path=" + path);
        String realPath = null;
        try {
            File file = new File(path);
            // Checks size through FileCryptUtil, so the size is the one the utility reports for
            // the file.
            if (!file.exists() || FileCryptUtil.getSizeOfFile(file) == 0) {
                return null;
            }
            // The size threshold is 1 MiB (1,048,576 bytes). The pixel cap matches the one
            // scaleBitmap targets.
            if (FileCryptUtil.getSizeOfFile(file) > 1024 * 1024 || getBitmapPixelCount(path) > 4000000) {
                Logger.LOGI(TAG,"file file.length=" + FileCryptUtil.getSizeOfFile(file) / 1024
                        + " file.size()=" + getBitmapPixelCount(path));
                // A timestamp name avoids clashing with earlier temporary files in the cache
                // directory.
                realPath = sWebDbInterface.getCacheDirPath() + System.currentTimeMillis() + ".jpg";
                scaleBitmap(path, realPath);
                File newFile = new File(realPath);
                if (newFile.exists()) {
                    // The original file at path is deleted once the scaled copy exists, and the
                    // upload continues from the copy.
                    file.delete();
                    file = newFile;
                    Logger.LOGI(TAG,"file file.length=" + FileCryptUtil.getSizeOfFile(file) / 1024
                            + " file.size()=" + getBitmapPixelCount(realPath));
                } else {
                    // If scaling produced nothing, the original file is still deleted before
                    // returning null.
                    file.delete();
                    return null;
                }
            }

            Logger.LOGI(TAG,"file exist! " + file.exists());
            URL murl = new URL(mUrl);
            conn = (HttpURLConnection)murl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // Chunked streaming keeps HttpURLConnection from buffering the whole body; the chunk
            // length is the file size cast to int.
            conn.setChunkedStreamingMode((int)FileCryptUtil.getSizeOfFile(file));
            OutputStream os = conn.getOutputStream();
            in = FileCryptUtil.getCorrectInputStream(file);
            byte buf[] = new byte[1024 * 10];
            int size;
            while ((size = in.read(buf)) != -1) {
                os.write(buf, 0, size);
            }
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            
            Logger.LOGI(TAG,"uploadFileForWeb code=" + code);
            // Only 200 counts as success; other 2xx codes return null.
            if (code == HttpURLConnection.HTTP_OK) {
                res = readStreamToString(conn.getInputStream());
                return res;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) 
                conn.disconnect();
            // The temporary scaled copy is removed on every path, including on an exception.
            if (realPath != null) {
                File file = new File(realPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        return null;
    }



    /**
     * A case-insensitive substring test of the host's WebView user agent against
     * APP_NAME_CAMSCANNER; the Context parameter is not used.
     */
    boolean isCamScannerUserAgent(Context activity) {
        String ua = sWebDbInterface.getWebViewUserAgent();
        String scannername = APP_NAME_CAMSCANNER;
        if (ua != null && ua.toLowerCase().contains(scannername.toLowerCase())) {
            return true;
        }

        return false;
    }
    /**
     * The first call fixes the host object for the whole process; a later call with a different
     * context has no effect.
     */
    public static WebViewUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (WebViewUtils.class) {
                 if (instance == null) {
                    // The cast requires the application context to be an Application, and the
                    // constructor then requires it to implement WebAppHost.
                    instance = new WebViewUtils((Application) context.getApplicationContext());

                 }
            }
        }
        return instance;
    }

  /**
   * For the app's own hosts, rebuilds the query without token, device_id and user_id, keeps the
   * fragment, and then applies addHashToUrl. Other URLs go straight to addHashToUrl.
   */
  static String getSharableUrl(String originUrl) {
    String sharableUrl = originUrl;
    if (!TextUtils.isEmpty(originUrl) && isCamUrl(originUrl)) {
      Uri uri = Uri.parse(originUrl);
      Set<String> keys = uri.getQueryParameterNames();
      boolean isFirst = true;
      if (keys != null && keys.size() > 0) {
        // Looks for the encoded query first, because it is what appears literally in the string;
        // the decoded form is the fallback.
        int startIndex = originUrl.lastIndexOf(uri.getEncodedQuery());
        if (startIndex < 0) {
          startIndex = originUrl.lastIndexOf(uri.getQuery());
        }
        // The prefix keeps everything up to and including "?". If all keys are removed, the result
        // ends in a bare "?".
        StringBuilder sb = new StringBuilder(originUrl.substring(0, startIndex));
        // The keys form a Set, so a repeated key appears once and keeps only its first value. For
        // example, "?a=1&token=x&b=2" becomes "?a=1&b=2".
        for (String key : keys) {
          if (TextUtils.equals(key, "token")
              || TextUtils.equals(key, "device_id")
              || TextUtils.equals(key, "user_id")) {
            // token remove
            continue;
          }
          if (isFirst) {
            isFirst = false;
          } else {
            sb.append("&");
          }
          // Values are decoded by getQueryParameter and then re-encoded as UTF-8, so their
          // encoding may differ from the input.
          String value = UrlEncoder.encodeUTF8(uri.getQueryParameter(key));
          String field = key + "=" + value;
          sb.append(field);
        }
        String hashString = uri.getFragment();
        if (!TextUtils.isEmpty(hashString)) {
          sb.append("#" + hashString);
        }
        sharableUrl = sb.toString();
      }
    }
    Logger.LOGD(TAG, "getSharableUrl to " + sharableUrl);
    return addHashToUrl(sharableUrl);
  }

  static String getUrlSource(String url) {
    String source = null;
    if (!TextUtils.isEmpty(url)) {
      try {
        source = new URL(url).getHost();
        if (source != null && source.startsWith("www.")) {
          source = source.substring(4);
        }
      } catch (MalformedURLException e) {
        Logger.LOGE(TAG, e);
      }
    }
    Logger.LOGD(TAG, "getUrlSource source = " + url + " to " + source);
    return source;
  }

  static String addHttpScheme(String originUrl) {
    // addHttpProtocolIfNotExist
    String ret = originUrl;
    // java.net.URL throws for a missing or unknown protocol, so reaching the return means the
    // protocol is already a known one.
    try {
      URL url = new URL(ret);
      String p = url.getProtocol();
      if (p != null) {
        return ret;
      }
    } catch (MalformedURLException e) {
      Logger.LOGD(TAG, "addHttpSchemeIfNo: " + e.getMessage());
    }

    // A colon anywhere, such as in "host:8080", also suppresses the prefix.
    if (ret != null && !ret.contains(":")) {
      ret = "http://" + ret;
      Logger.LOGD(TAG, "addHttpProtocolIfNotExist = " + ret);
    }
    return ret;
  }

  /**
   * Builds a cache path named "thumb123" plus the extension taken from the URL, so each call with
   * the same extension returns the same path.
   */
  String createThumbPath(String url) {
      // 创建文件夹
        String tempPath = sWebDbInterface.getCacheDirPath();
        File tempApkFile = new File(tempPath);
        if (!tempApkFile.exists()) {
            tempApkFile.mkdirs();
        }
        String suffix = ".jpg";
        // The suffix runs from the last dot in the whole URL, so any query after it becomes part
        // of the suffix; URL-encoding keeps it usable as a file name.
        if (null != url && url.contains(".")) {
            suffix = UrlEncoder.encodeUTF8(url.substring(url.lastIndexOf('.')));
        }
        tempApkFile = new File(tempApkFile, "thumb" + "123" + suffix);
        return tempApkFile.getAbsolutePath();
    }

  /**
   * True only when the parsed host, lowercased, ends with one of four fixed domains, allowing any
   * chain of subdomain labels in front.
   */
  static boolean isCamUrl(String url) {
      if (!TextUtils.isEmpty(url)) {
          if (sharePattern == null)
              sharePattern = Pattern.compile("^([a-z0-9-]+\\.)*(camscanner\\.com|camscanner\\.me|camcard\\.me|camcard\\.com)$");
          Uri uri = Uri.parse(url);
          String authority = uri.getEncodedAuthority();
          String host = uri.getHost();
          // An authority containing a backslash is rejected outright, before the pattern is
          // applied.
          if (host == null || (authority != null && authority.contains("\\"))) {
              return false;
          }
          // The pattern is anchored at both ends, so find() only succeeds when it matches the
          // whole host; a host that merely contains one of the domains fails.
          Matcher matcher = sharePattern.matcher(host.toLowerCase(Locale.ROOT));
          if (matcher.find()) {
              return true;
          }
      }
      return false;
  }

  /**
   * Turns a relative icon src into an absolute URL using the page url's protocol and host. A src
   * starting with "http", an empty argument or a malformed page URL leaves src as it is.
   */
  static String calculateIconUrl(String url, String src) {
    if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(url)) {
      String out = src;
      if (!src.startsWith("http")) {
        try {
          URL urlObj = new URL(url);
          if (src.startsWith("/")) {
            out = urlObj.getProtocol() + "://" + urlObj.getHost() + src;
          } else {
            out = urlObj.getProtocol() + "://" + urlObj.getHost() + urlObj.getPath();
            if (!out.endsWith("/")) {
              out = out + "/";
            }
            out = out + src;
          }
        } catch (MalformedURLException e) {
          Logger.LOGE(TAG, e);
        }
      }
      Logger.LOGD(TAG, "calculateIconUrl: from " + src + " to " + out);
      return out;
    } else {
      return src;
    }
  }

    /**
     * Returns true only after a 200 response has been fully copied to filePath; a bad argument,
     * any other code or an exception gives false.
     */
    static boolean downloadIcon(String urlStr, String filePath) {
        if (TextUtils.isEmpty(urlStr) || TextUtils.isEmpty(filePath)) {
            Logger.LOGE(TAG, "illegal downLoadIcon from " + urlStr + " to " + filePath);
            return false;
        }
        boolean isSuccess = false;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            Logger.LOGI(TAG,"downLoadIcon from " + urlStr + "start");
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response ends with false.
            urlConnection.setInstanceFollowRedirects(false);
            int code = urlConnection.getResponseCode();

            is = urlConnection.getInputStream();
            Logger.LOGI(TAG,"downLoadIcon from " + urlStr + ", responseCode=" + code + ", is = " + is);
            // getInputStream throws on error responses, so such codes reach the catch block before
            // this check.
            if(is != null && code == HttpURLConnection.HTTP_OK) {
                fileOutputStream = new FileOutputStream(filePath);
                byte[] buf = new byte[10240];
                int ch;
                while ((ch = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, ch);
                }
                fileOutputStream.close();
                is.close();
                isSuccess = true;
                Logger.LOGI(TAG,"downLoadIcon success");
            }  
        } catch (Exception e) {
            Logger.LOGE(TAG,"downLoadIcon()",e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return isSuccess;
    }

    /**
     * Reads the stream to its end and decodes it with the platform default charset. It always
     * closes the stream, and returns null if reading fails.
     */
    static String readStreamToString(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String out = null;
        try {
            byte[] buf = new byte[1024];
            int ch;
            while ((ch = is.read(buf)) != -1) {
                baos.write(buf, 0, ch);
            }
            // The decoded body is written to the info log in full.
            out = baos.toString();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Logger.LOGI(TAG,"xxxxxxxxxx out=" + out);
        return out;

    }

    /**
     * For three fixed http prefixes only, removes the code parameter's value and moves any
     * fragment into a "hash" query parameter. All other URLs are returned unchanged.
     */
    static String addHashToUrl(String url) {
        if (url == null) {
            return null;
        }
        String[] needHandleUrl = new String[]{
                "http://info.camcard.com", "http://info.camcard.me", "http://info12013.camcard.com"
        };

        boolean needHandle = false;
        for (String need : needHandleUrl) {
            if (url.startsWith(need)) {
                needHandle = true;
                break;
            }
        }
        if (!needHandle) {
            return url;
        }

        // String.replace removes every occurrence of the code value in the URL, not just the one
        // in the query, while the "code=" key stays.
        String code = Uri.parse(url).getQueryParameter("code");
        if (!TextUtils.isEmpty(code)) {
            url = url.replace(code, "");
        }

        // An index of 0 or less means there is no fragment, or that the URL starts with it.
        // Otherwise "…?x=1#s" becomes "…?x=1&hash=" plus the encoded "#s", with the '#' included.
        int hashIndex = url.indexOf('#');
        if (hashIndex <= 0) {
            return url;
        } else {
            String hash = url.substring(hashIndex);
            url = url.substring(0, hashIndex);
            if (url.contains("?")) {
                return url + "&hash=" +  UrlEncoder.encodeUTF8(hash);
            } else {
                return url + "?hash=" +  UrlEncoder.encodeUTF8(hash);
            }
        }
    }

    /**
     * Gives file URIs their path directly. Content URIs are copied into a timestamped .jpg and
     * returned only if isValidImageFile accepts the copy. Any other scheme, or a failed copy,
     * yields null.
     */
    public String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String realpath = null;
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            realpath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            File file;
            // Prefers a fixed subdirectory on mounted external storage and otherwise falls back to
            // the host's cache directory.
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                file = new File(FileStorageUtil.getExternalPath(context), ".OCFL311");
            } else {
                file = new File(sWebDbInterface.getCacheDirPath());
            }
            if (!file.exists()){
                file.mkdirs();
            }
            file = new File(file, System.currentTimeMillis() + ".jpg");

            try {
                if (!file.exists()){
                    // create new file
                    file.createNewFile();
                }
                InputStream input = context.getContentResolver().openInputStream(uri);
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int rd;
                while ((rd = input.read(buffer)) != -1) {
                    outputStream.write(buffer,0,rd);
                }
                input.close();
                outputStream.close();
                // A copy that fails the image check is deleted, so no stray file is left behind on
                // rejection.
                if (isValidImageFile(file)) {
                    realpath = file.getAbsolutePath();
                } else {
                    file.delete();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                realpath = null;
            }         
        }    
        return realpath;
    }

    /**
     * Replaces each "param=value" that follows "?" or "&" with "param=code". The "$2" group keeps
     * the original delimiter, so "?a=1&token=old" with code T gives "?a=1&token=T".
     */
    public static String replaceAccessTokenReg(String source, String param, String code) {
        String regex = "(([?&])" + param + "=[^&]*)";
        return source.replaceAll(regex, "$2" + param + "=" + code);
    }

}
