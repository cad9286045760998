/*
 * Turns URLs that start with http, use a host accepted by WebViewUtils.isCamUrl and have a path
 * under /internal/ into in-app actions. handleInternalUrl maps the rest of the path to an intent
 * action through a table built lazily from a string-array resource, parses the query into a Bundle
 * and passes both to dispatchInternalAction. dispatchInternalAction then copies text, shares to a
 * social app or starts an activity through go2PelrofenApp. The activity itself, in
 * onCreateAfterPrivacy, sends its incoming data URL down the same path, opens the URL in
 * WebViewActivity when nothing handles it, and then finishes.
 */
package com.pelrofen.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelrofen.log4a.Logger;
import app.resource.EnvironmentUtils;
import app.resource.LoadingTask;
import app.resources.ArrayResIds;
import app.resources.StringResources;
import app.wechat.WeChatApi;

import com.pelrofen.actionbar.BasePrivacyInterruptActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class WebUrlRedirectActivity extends BasePrivacyInterruptActivity {

    /**
     * When the query carries this key, its value is stored in WebViewUtils.sBackUrl before the
     * action is dispatched.
     */
    public static final String KEY_BACK_URL = "back_url";//内部跳转时所携带的服务器端返回url
    /**
     * parseUrlQuery turns this key into a boolean, and go2PelrofenApp uses it to choose
     * startActivityForResult and to route through WebViewActivity.
     */
    public static final String KEY_GO_BACK = "goback";  // 在intsig app之间内部跳转时, 区分是否可以返回
    public static final int VALUE_NEED_GO_BACK = 1; // 区分是否可以返回

    /**
     * Maps a function name to an action string that may contain '*'. It stays null until the first
     * lookup, is filled once, and is never cleared.
     */
    private static HashMap funcActionMap ;

    /**
     * 内部跳转
     *
     * @param activity
     * @param url
     * @return
     */
    public static boolean handleInternalUrl(Activity activity, Fragment fragment, String url, int requestCode) {
        boolean returnVal = false;
        // Returns false for an empty URL, a URL not starting with http, a malformed URL, a
        // rejected host, a path outside /internal/ or a name with no mapping.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            try {
                URL urlObj = new URL(url);
                String host = urlObj.getHost();
                if (WebViewUtils.isCamUrl(host)) {
                    String pathStr = urlObj.getPath();
                    if (pathStr != null && pathStr.startsWith("/internal/")) {
                        // getPath excludes the query, so "/internal/CardView?goback=1" yields the
                        // key "CardView".
                        String key = pathStr.substring("/internal/".length(), pathStr.length());
                        String actionStr = getActionByFuncName(activity, key, host);
                        if (actionStr != null) {
                            // Null when the URL has no query, and the dispatch code accepts a null
                            // Bundle.
                            Bundle data = parseUrlQuery(urlObj.getQuery());
                            // 跳转的需要特殊处理一下
                            if (data != null && data.containsKey(KEY_BACK_URL)) {
                                WebViewUtils.sBackUrl = data.getString(KEY_BACK_URL);
                            }
                            returnVal = dispatchInternalAction(activity, fragment, actionStr, data, url, requestCode);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                Logger.LOGE("WebUrlRedirectActivity", e);
            }
        }
        Logger.LOGD("WebUrlRedirectActivity", "handleInternalUrl: " + url + " = " + returnVal);
        return returnVal;
    }

    /**
     * 根据当前跳转指令获取需要跳转的功能码
     * @param context
     * @param funcName 跳转的功能名称，如CardView, CardHolder等
     * @param host sna的host值
     * @return
     */
    private static String getActionByFuncName(Context context, String funcName, String host) {
        String result = null;
        // An empty host or function name skips the table entirely and returns null.
        if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(funcName)) {
            initFuncActionMap(context);

            String appStr = null;
            // The host check is case-sensitive and decides the text that replaces each '*' in the
            // mapped action. For example, a mapping "a.*.b" becomes "a.camcard.b" for a camcard
            // host and "a.camscanner.b" for any other host.
            if(host.contains("camcard")) {
                appStr = "CamCard";
            } else {
                appStr = "CamScanner";
            }
            appStr = appStr.toLowerCase();

            result = (String) funcActionMap.get(funcName);
            if(result != null) {
                result = result.replace("*", appStr);
            }
        }

        Logger.LOGD("WebUrlRedirectActivity", "getIsActionByFuncName key = " + funcName
                + ", host = " + host
                + ", action = " + result);
        return result;
    }

    /**
     * Starts the given intent action with data as extras. It first tries within this app's
     * package, then without a package limit, and returns whether either start succeeded.
     */
    static boolean go2PelrofenApp(Activity activity, Fragment fragment, String action, Bundle data, String url, int requestCode){
        boolean bOpenAppSucess = false;
        Intent intent = new Intent(action);

        //Forward data
        boolean goBack = false; // 是否是返回到APP
        if(data != null) {
            intent.putExtras(data);
            if(data.containsKey(KEY_GO_BACK)) {
                goBack = data.getBoolean(KEY_GO_BACK);
            }
        }

        // A back-returning jump made outside a WebViewActivity opens the URL in a new
        // WebViewActivity instead and reports success without firing the intent.
        if (goBack && !(activity instanceof WebViewActivity)) {
            WebViewActivity.startActivity(activity, url);//在当前程序上打开一个webview界面
            return true;
        }

        try {
            // Restricting the intent to this package lets the app's own handler take the action
            // before any other app can.
            intent.setPackage(activity.getPackageName());
            // A back-returning jump uses the result form with requestCode, and a fragment caller
            // receives the result itself.
            if(goBack) {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
            } else {
                if(fragment != null) {
                    fragment.startActivity(intent);
                } else {
                    activity.startActivity(intent);
                }
            }
            bOpenAppSucess = true;
        } catch (ActivityNotFoundException e) {
            // Failure is recorded through the WebViewUtils logger only when a URL is known; shared
            // content passes null and is not logged.
            if (url != null) {
                WebViewUtils.getInstance(activity).loggerPrint(300019, url);
            }
        }

        // 本应用内打开失败, 不限定包名再尝试
        if(!bOpenAppSucess) {
            try {
                // Clearing the package lets the system resolve the action in any installed app.
                intent.setPackage(null);
                if (goBack) {
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if(fragment != null) {
                        fragment.startActivity(intent);
                    } else {
                        activity.startActivity(intent);
                    }
                }

                bOpenAppSucess = true;
                if (url != null) {
                    WebViewUtils.getInstance(activity).loggerPrint(300018, url);
                }
            } catch (ActivityNotFoundException e) {
                bOpenAppSucess = false;
                if (url != null) {
                    WebViewUtils.getInstance(activity).loggerPrint(300020, url);
                }
            }
        }

        Logger.LOGD("WebUrlRedirectActivity", "go2PelrofenApp action = " + action + ", result = " + bOpenAppSucess);
        return bOpenAppSucess;
    }

    /**
     * dispatchTarget 0 shares to a contact and 1 shares to the info flow; any other value or a
     * null shareData returns false.
     */
    static boolean shareToPelrofenApp(Activity activity, Fragment fragment, UrlShareItem shareData, int requestCode, int dispatchTarget){
        if (shareData != null) {
            if (dispatchTarget == 0) {
                return go2PelrofenApp(activity, fragment, "com.pelrofen.camcard.ACTION_SHARE_TO_CONTACT", shareData.toIMShareBundle(), null, requestCode);
            }else if (dispatchTarget == 1) {
                return go2PelrofenApp(activity, fragment, "com.pelrofen.camcard.ACTION_SHARE_TO_INFOFLOW", shareData.toIMShareBundle(), null, requestCode);
            }
        }
        return false;
    }

    /**
     * 内部跳转, 具体实现
     * @return
     */
    private static boolean dispatchInternalAction(Activity activity, Fragment fragment, String action, Bundle data, String url, int requestCode){
        boolean bReturn = false;
        // At least one of activity and fragment is required, because the context is taken from
        // whichever is present.
        if(activity == null && fragment == null) {
            Logger.LOGE("WebUrlRedirectActivity", "illegal arguement");
            return bReturn;
        }

        Activity mActivity = activity != null ? activity : fragment.getActivity();

        // Copy returns true once a "text" value exists, even if the clipboard write fails; the
        // toast tells the user which happened. Without "text" it returns false.
        if("com.pelrofen.webview.ACTION_COPY".equals(action)) {
            //复制链接
            if (data != null && data.containsKey("text")) {
                final String str = data.getString("text");
                int msgId;
                if (EnvironmentUtils.copyStringToClipBoard(mActivity, str)) {
                    msgId = StringResources.web_a_msg_copy_link_success;
                } else {
                    msgId = StringResources.web_a_msg_copy_link_fail;
                }
                Toast.makeText(mActivity, msgId, Toast.LENGTH_SHORT)
                        .show();
                Logger.LOGD("WebUrlRedirectActivity", "ACTION_INTERNAL_COPY " + str);
                bReturn = true;
            }

        } else if("com.pelrofen.webview.ACTION_SHARE".equals(action)) {
            //分享链接
            bReturn = handleShareAction(mActivity, data);
        } else {
            //递交到对应功能
            bReturn = go2PelrofenApp(activity, fragment, action, data, url, requestCode);
        }

        return bReturn;
    }

    /**
     * 处理分享请求
     * @param activity
     * @param data
     * @return
     */
    private static boolean handleShareAction(final Activity activity, Bundle data) {
        boolean bReturn = false;
        // Without a target there is nothing to share, so it returns false.
        if (data == null || !data.containsKey("target")) {
            return bReturn;
        }

        final String target = data.getString("target");
        final String title = data.getString("title");
        final String url = data.getString("url");
        final String imgUrl = data.getString("img");
        final String summary = data.getString("summary");
        Logger.LOGD("WebUrlRedirectActivity", "handleShareAction: " + target
                + ", title = " + title
                + ", url = " + url
                + ", imgUrl = " + imgUrl
                + ", summary = " + summary);

        String packageName = null;
        String className = null;

        // Both WeChat targets need WeChat installed, otherwise the result stays false. The method
        // returns true as soon as the loading task starts, before the thumbnail download or the
        // send has finished.
        if ("weixin".equals(target) || "pengyou".equals(target)) {
            final WeChatApi wechatApi = WeChatApi.getInstance();
            if (wechatApi.isWeChatInstalled()){
                LoadingTask task = new LoadingTask(activity, new LoadingTask.TaskCallback() {

                    @Override
                    public Object processDataInBackground() {
                        // Runs off the main thread: downloads the image to a path derived from
                        // imgUrl and returns the boolean result.
                        String thumbPath = WebViewUtils.getInstance(activity).createThumbPath(imgUrl);
                        return WebViewUtils.downloadIcon(imgUrl,thumbPath);
                    }

                    @Override
                    public void handleData(Object data) {
                        // Nothing is sent if the thumbnail download fails.
                        boolean bResult = (Boolean)data;
                        if (bResult) {
                            // Timeline sharing is used only for "pengyou" when the timeline is
                            // available; otherwise the page goes to a chat.
                            boolean isSharePengYou = "pengyou".equals(target);
                            isSharePengYou = isSharePengYou && wechatApi.isTimeLineAvailable();
                            // The path is recomputed from imgUrl rather than passed from the
                            // background step, so both calls must yield the same path for the
                            // thumbnail to be found.
                            String thumbPath = WebViewUtils.getInstance(activity).createThumbPath(imgUrl);
                            wechatApi.sendWebPage(title, summary, url, thumbPath, isSharePengYou);
                        }
                    }
                }, activity.getString(StringResources.a_global_msg_loading));
                task.execute();
                bReturn = true;
            }

        } else {
            // qq gets an explicit component, weibo and qzone get only a package, and any other
            // target leaves both null so the send intent is not tied to a package.
            if ("qq".equals(target)) {
                packageName = "com.tencent.mobileqq";
                className = "com.tencent.mobileqq.activity.JumpActivity";
            } else if ("weibo".equals(target)) {
                packageName = "com.sina.weibo";
            } else if ("qzone".equals(target)) {
                packageName = "com.qzone";
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The body joins the title and URL with one space, so title "Hello" and url "u" give
            // "Hello u".
            intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
            if (TextUtils.isEmpty(className)) {
                intent.setPackage(packageName);
            } else {
                intent.setComponent(new ComponentName(packageName, className));
            }
            try {
                activity.startActivity(intent);
                bReturn = true;
            } catch (Exception ex) {
                Logger.LOGD("WebUrlRedirectActivity", "handleShareAction " + packageName + ex);
            }
        }
        return bReturn;
    }

    /**
     * 初始化跳转功能码对应的actionId
     * @param context
     */
    private static void initFuncActionMap(Context context) {
        // Built only on the first call; later calls reuse the existing map.
        if(funcActionMap == null) {
            funcActionMap = new HashMap();

            //根据文件获取功能码
            String[] arr = context.getResources().getStringArray(ArrayResIds.web_array_internal_funcs_to_aciton);
            String[] subArr = null;
            String key = null;
            String actionIdStr = null;
            for(int i = 0; i < arr.length; i++) {
                // Each item is "name,action". Items with no comma or more than one are skipped,
                // and a repeated name keeps its last action.
                subArr = arr[i].split(",");
                if(subArr != null && subArr.length == 2) {
                    key = subArr[0];
                    actionIdStr = subArr[1];
                    funcActionMap.put(key, actionIdStr);
                }
            }
        }
    }

    private void handleIntentData(Intent intent){
        if(intent != null && intent.getData() != null) {
            String url = intent.getData().toString();
            // A URL the internal path rejects opens in WebViewActivity, and requestCode 0 is
            // passed because no result is awaited here.
            if(!WebUrlRedirectActivity.handleInternalUrl(this, null, url, 0)) {
                //not handle by app
                WebViewActivity.startActivity(this, url);
            }
        }
    }

    /**
     * Analyze url query
     * @param query
     * @return
     */
    static Bundle parseUrlQuery(String query) {
        // Returns null for an empty or null query; otherwise it returns a Bundle, which may be
        // empty.
        if (!TextUtils.isEmpty(query)) {
            Bundle data = new Bundle();
            String[] pairs = query.split("&");
            if(pairs != null && pairs.length > 0){
                try {
                    for (String pair : pairs) {
                        int idx = pair.indexOf("=");
                        // Skips pairs with no '=' or with nothing after it, so "a=" and "b" add
                        // nothing.
                        if(idx < 0 || idx >= pair.length() - 1){
                            continue;
                        }
                        // Keys and values are decoded as UTF-8, so "%20" and '+' both become a
                        // space.
                        String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                        String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                        // 判断字段key
                        if (KEY_GO_BACK.equals(key)) {
                            try {
                                int back = Integer.valueOf(value.trim());
                                data.putBoolean(key, back == VALUE_NEED_GO_BACK);
                            } catch (NumberFormatException e) {
                                Logger.LOGE("WebUrlRedirectActivity", e);
                                // Try to putString
                                data.putString(key, value);
                            }
                        } else {
                            data.putString(key, value);
                        }
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Logger.LOGE("WebUrlRedirectActivity", e);
                }
            } else {
                Logger.LOGD("WebUrlRedirectActivity", "parseUrlQuery pairs is empty query=" + query);
            }
            return data;
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateAfterPrivacy() {
        super.onCreateAfterPrivacy();
        if(getIntent() != null) {
            handleIntentData(getIntent());
        }
        finish();
    }
}
