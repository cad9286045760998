/*
 * Wraps the WeChat SDK behind one process-wide object for sharing web pages and media messages to
 * WeChat chats or the timeline. initInstance must run first, usually from Application.onCreate; it
 * creates and registers the IWXAPI, and later calls reuse that same instance. Web-page sends build
 * a message, fill in empty text from the URL, and attach a thumbnail shrunk to fit under 32768
 * bytes. sendToWeixin then picks the scene and hands the request to the SDK. Two static helpers
 * add a synthetic timeline entry to a share chooser's ResolveInfo list and bind its label and
 * icon.
 */
package app.wechat;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.resource.DrawableIds;
import app.resource.StringResources;

import image.loader.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import com.pelrofen.log4a.Logger;

public class WeChatApi {
    /**
     * Together with PACKAGE_WECHAT, identifies the timeline share activity that
     * insertWeChatTimelineResolveInfo adds and that loadWeChatTimelineShareRes recognises.
     */
    public static final String ACTIVITY_WECHAT_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final int TIMELINE_SUPPORTED_VERSION = 553779201;
    /**
     * Set once by initInstance and never cleared, so getInstance fails only before the first
     * initInstance call.
     */
    private static WeChatApi instance;
    private IWXAPI api;

    /**
     * Throws RuntimeException instead of creating the instance, because creation needs the
     * Application and app id that only initInstance receives.
     */
    public static WeChatApi getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("需要在Applicaiton onCreate中调用 initInstance()");
    }

    @Deprecated
    public static WeChatApi getInstance(Context context, String appId) {
        return getInstance();
    }

    private WeChatApi(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
        Logger.LOGD("WeChatApi", "create WeChatApi " + appId);
    }

    /**
     * A null prefix gives just the current milliseconds, and any other prefix is prepended to
     * them. Calls made in the same millisecond therefore return equal ids.
     */
    private static String buildTransactionId(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(prefix);
        stringBuilder.append(System.currentTimeMillis());
        return stringBuilder.toString();
    }

    private boolean sendToWeixin(WXMediaMessage wXMediaMessage, boolean toTimeline) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId(null);
        req.message = wXMediaMessage;
        // Scene 1 is used only when the caller asks for the timeline and the installed WeChat
        // reports support for it. Otherwise the request quietly falls back to scene 0 rather than
        // failing.
        if (!toTimeline || !isTimeLineAvailable()) {
            req.scene = 0;
        } else {
            req.scene = 1;
        }
        boolean sendReq = api.sendReq(req);
        Logger.LOGD("WeChatApi", "send2Weixin result=" + sendReq);
        return sendReq;
    }

    /**
     * A null bitmap gives an empty array, not null, so callers can always read .length. PNG is
     * lossless, so the quality argument of 100 has no effect on the output.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean recycleAfter) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            if (recycleAfter) {
                bitmap.recycle();
            }
        } else {
            Logger.LOGE("WeChatApi", "bmpToByteArray bmp is null");
        }
        byte[] toByteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toByteArray;
    }

    // Shrinks the thumbnail at most twice until its PNG data is below 32768 bytes
    private static void attachThumbnail(WXMediaMessage wXMediaMessage, Bitmap bitmap) {
        // A null bitmap leaves thumbData untouched, and the method only logs its current value.
        if (bitmap != null) {
            byte[] bmpToByteArray = bmpToByteArray(bitmap, false);
            int length = bmpToByteArray.length;
            // Pixel count scales with the square of the scale factor, so the square root of the
            // size ratio is the first estimate. For example, 131072 bytes gives sqrt(0.25) = 0.5,
            // which is reduced to f = 0.4. A retry, if needed, uses 0.3.
            double sqrt = Math.sqrt(32768.0d / ((double) bmpToByteArray.length));
            if (sqrt < 1.0d) {
                float f;
                // A larger estimate loses a fixed 0.1, and a very small one shrinks by a quarter
                // instead, so f stays positive. For example, 1000000 bytes gives about 0.181, and
                // f is then about 0.136.
                if (sqrt > 0.2d) {
                    f = ((float) sqrt) - 0.1f;
                } else {
                    f = (((float) sqrt) * 3.0f) / 4.0f;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(f, f);
                Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bmpToByteArray = bmpToByteArray(createBitmap, false);
                createBitmap.recycle();
                Logger.LOGD("WeChatApi", "webpage thumb scale = " + f + ", after length = " + bmpToByteArray.length + ", before length = " + length);
                if (bmpToByteArray.length < 32768) {
                    // thumbData is only set when a result fits under the limit. After two failed
                    // attempts the message is sent without a thumbnail.
                    wXMediaMessage.thumbData = bmpToByteArray;
                } else {
                    Logger.LOGE("WeChatApi", "setThumbData null after scale, still too large");
                    float f2 = (f * 3.0f) / 4.0f;
                    Matrix matrix2 = new Matrix();
                    matrix2.postScale(f2, f2);
                    Bitmap createBitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, true);
                    byte[] bmpToByteArray2 = bmpToByteArray(createBitmap2, false);
                    createBitmap2.recycle();
                    Logger.LOGD("WeChatApi", "webpage thumb again scale = " + f2 + ", after length = " + bmpToByteArray2.length + ", before length = " + length);
                    if (bmpToByteArray2.length < 32768) {
                        wXMediaMessage.thumbData = bmpToByteArray2;
                    } else {
                        Logger.LOGE("WeChatApi", "setThumbData null after second scale, give up");
                    }
                }
            } else {
                // Data that is already small enough is used unscaled.
                wXMediaMessage.thumbData = bmpToByteArray;
            }
            // The caller's bitmap is recycled here in every non-null case, so callers must not use
            // it after passing it in.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("setThumbData length = ");
        stringBuilder.append(wXMediaMessage.thumbData == null ? "null" : Integer.valueOf(wXMediaMessage.thumbData.length));
        Logger.LOGD("WeChatApi", stringBuilder.toString());
    }

    public static WeChatApi initInstance(Application appContext, String appId) {
        // A later call with a different appId still returns the first instance, and its appId is
        // ignored.
        if (instance == null) {
            instance = new WeChatApi(appContext, appId);
        }
        return instance;
    }

    /**
     * Calls getInstance, so it throws if initInstance has not run. The entry is added only when
     * WeChat is installed, supports the timeline and is not already in the list, so repeated calls
     * add no duplicates.
     */
    public static void insertWeChatTimelineResolveInfo(Context context, List<ResolveInfo> list) {
        WeChatApi instance = getInstance();
        if (instance.isWeChatInstalled()) {
            boolean found = false;
            for (ResolveInfo resolveInfo : list) {
                if ("com.tencent.mm".equals(resolveInfo.activityInfo.packageName) && "com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(resolveInfo.activityInfo.name)) {
                    found = true;
                    break;
                }
            }
            if (instance.isTimeLineAvailable() && !found) {
                ResolveInfo resolveInfo2 = new ResolveInfo();
                resolveInfo2.resolvePackageName = "com.tencent.mm";
                ActivityInfo activityInfo = new ActivityInfo();
                activityInfo.packageName = "com.tencent.mm";
                activityInfo.name = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                activityInfo.labelRes = StringResources.util_a_label_send_to_wechat_timeline;
                activityInfo.icon = DrawableIds.ic_wechat_timeline;
                resolveInfo2.activityInfo = activityInfo;
                list.add(resolveInfo2);
            }
        }
    }

    public static boolean loadWeChatTimelineShareRes(ResolveInfo resolveInfo, TextView textView, ImageView imageView) {
        // Matches only entries whose labelRes is the timeline label resource, meaning the
        // synthetic entries built above. A false return tells the caller to render the entry its
        // usual way.
        if (!(resolveInfo.activityInfo == null || !"com.tencent.mm".equals(resolveInfo.activityInfo.packageName) || !"com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(resolveInfo.activityInfo.name) || StringResources.util_a_label_send_to_wechat_timeline != resolveInfo.activityInfo.labelRes)) {
            textView.setText(resolveInfo.activityInfo.labelRes);
            imageView.setImageResource(resolveInfo.activityInfo.icon);
            return true;
        }
        return false;
    }

    public IWXAPI getIwxapi() {
        return this.api;
    }

    public boolean isTimeLineAvailable() {
        // Uses the same threshold value as TIMELINE_SUPPORTED_VERSION.
        return this.api.getWXAppSupportAPI() >= 553779201;
    }

    public boolean isWeChatInstalled() {
        return this.api.isWXAppInstalled();
    }

    public void openWXApp() {
        if (this.api != null) {
            this.api.openWXApp();
        }
    }

    public boolean sendWebPage(String title, String description, String webPageUrl, String thumbPath, boolean toTimeline) {
        if (this.api == null) {
            Logger.LOGD("WeChatApi", "sendWebPage " + this.api);
            return false;
        }
        Bitmap decodeFile;
        // An empty path or a file that does not exist means the page is sent with no thumbnail,
        // not that the send fails.
        if (TextUtils.isEmpty(thumbPath) || !new File(thumbPath).exists()) {
            decodeFile = null;
        } else {
            decodeFile = BitmapUtils.decodeFile(thumbPath);
        }
        return sendWebPage(title, description, webPageUrl, decodeFile, toTimeline);
    }

    public boolean sendWebPage(String title, String description, String webPageUrl, Bitmap bitmap, boolean toTimeline) {
        if (this.api == null) {
            Logger.LOGD("WeChatApi", "sendWebPage " + this.api);
            return false;
        }
        WXWebpageObject wXWebpageObject = new WXWebpageObject();
        wXWebpageObject.webpageUrl = webPageUrl;
        // The check result is only logged, and the message is sent even when it is false.
        boolean checkArgs = wXWebpageObject.checkArgs();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("webpage check ");
        stringBuilder.append(checkArgs);
        Logger.LOGD("WeChatApi", stringBuilder.toString());
        WXMediaMessage wXMediaMessage = new WXMediaMessage(wXWebpageObject);
        wXMediaMessage.title = title;
        wXMediaMessage.description = description;
        // An empty title is replaced by the URL, leaving the description as given. The description
        // is replaced by the URL only when a title exists but the description is empty.
        if (TextUtils.isEmpty(title)) {
            wXMediaMessage.title = webPageUrl;
        } else if (TextUtils.isEmpty(wXMediaMessage.description)) {
            wXMediaMessage.description = webPageUrl;
        }
        if (bitmap != null) {
            attachThumbnail(wXMediaMessage, bitmap);
        }
        return sendToWeixin(wXMediaMessage, toTimeline);
    }

    /**
     * Unlike sendWebPage, a null bitmap is passed straight to attachThumbnail, which then keeps
     * any thumbData the caller already set.
     */
    public boolean sendMessage2WX(WXMediaMessage wXMediaMessage, Bitmap bitmap, boolean toTimeline) {
        if (this.api == null) {
            Logger.LOGD("WeChatApi", "sendWebPage " + this.api);
            return false;
        }
        attachThumbnail(wXMediaMessage, bitmap);
        return sendToWeixin(wXMediaMessage, toTimeline);
    }
}
