package app.resources;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.pelrofen.webview.CallAppData;

/**
 * Hooks the web view container uses to reach the host app for identity, storage paths, logging and
 * jsApi dispatch.
 */
public interface WebAppHost {

    void onWebViewActivityCreate(Activity activity); // 通知 WebViewActivity 已经创建完成

    String getWebViewUserAgent(); // user-agent
    String getCacheDirPath(); // 缓存目录
    String getInternalWebViewSaveImageDirPath(); // webView 内保存图片的目录

    String requestUserToken(); // 返回 userToken
    String getUserIdForWebView(); // 返回 userId
    String getAppDeviceId(); // 返回 deviceId, 设备id

    // 执行 jsApi
    void jsApiAction(Activity activity, Fragment fragment, CallAppData callAppData, String action, JsApiCallback callback);

    void loggerPrint(int logLevel, int intValue);
    void loggerPrint(int logLevel, String strValue);
    void loggerPrint(int logLevel);
    void saveImage(String imageData); // 保存图片
}
