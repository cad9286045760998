/*
 * Hosts a WebView in a fragment: it loads a start URL, sends every navigation through
 * overrideUrlLoading, and hands store links, mail links, other schemes and a verification callback
 * to other activities or back to the caller. CustomWebViewClient counts page starts and finishes
 * to decide when the failure view is shown. CustomWebChromeClient drives the progress bar,
 * fullscreen video and the file choosers. One JsBridge object, registered under three names, lets
 * the app's own pages read app info, send actions, start payment, report share data and close the
 * screen. Payment, redirect and file-pick results return through onActivityResult, which loads
 * pages or answers the waiting callbacks.
 */
package com.pelrofen.webview;

import com.pelrofen.camcard.enterprise.R;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.base.BaseJsonObj;

import app.res.DialogHelper;

import java.net.URL;
import java.util.Locale;

import com.pelrofen.log4a.Logger;

import menu.MenuBuilder;
import menu.MenuItemData;
import menu.PopupMenuHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.StringResources;

import app.resource.EnvironmentUtils;
import app.resource.ShareControl;

import app.wechat.WeChatApi;

/**
 * The click listener serves the failure view and the action button. The download listener sends
 * every download the WebView starts to the system DownloadManager.
 */
public class WebViewFragment extends Fragment implements View.OnClickListener, DownloadListener
{
    private static final String TAG = "WebViewFragment";
    /**
     * Bundle keys that the three-argument getInstance writes. onCreate reads the URL and fix-label
     * keys back.
     */
    private static final String EXTRA_IS_FIXLABEL = "EXTRA_IS_FIXLABEL";
    private static final String EXTRA_RESET_ACTIONBAR = "EXTRA_RESET_ACTIONBAR";
    private static final String EXTRA_STRAT_URL = "EXTRA_STRAT_URL";
    /**
     * Prefixes that overrideUrlLoading compares with the lower-cased URL. On a match it returns
     * the params and sign query values to the calling activity and closes it.
     */
    private static final String ZHIMA_VERIFY_CALLBACK_SITE_ONE = "https://oauth.sample-one.example/oauth2/zmxy/verify_callback";
    private static final String ZHIMA_VERIFY_CALLBACK_SITE_TWO = "https://oauth.sample-two.example/oauth2/zmxy/verify_callback";

    /**
     * Request codes 1001 to 1004. onActivityResult uses them to choose its branch, so each code
     * must stay distinct.
     */
    protected static final int REQUEST_CODE_URL = 1001;
    protected static final int REQUEST_CODE_PAY = 1002;
    static final int REQUEST_CODE_PICK_FILE = 1003;
    static final int REQUEST_CODE_PICK_FILE_FOR_AI = 1004;

    // js version
    public static final String JS_API_VERSION_20 = "20";
    /**
     * The value JsBridge.config returns to pages. It is static, so every instance shares it.
     */
    private static String jsApiVersion = JS_API_VERSION_20;

    private String url;
    private static int webViewVersion;
    public static final int WEBVIEW_VERSION_1 = 1;

    private AppCompatActivity activity;
    private View rootView;
    private View failRootView;
    private RelativeLayout customViewContainer;

    private ProgressBar progressBar;
    private WebView webView;
    private CustomWebChromeClient chromeClient;
    private View videoLoadingView;
    private TextView titleView;
    private ImageView moreMenuButton;
    private boolean fixLabel;
    private String label;
    /**
     * The last URL given to loadUrlInternal, with the user token added where that applies. The
     * back-loop check in overrideUrlLoading and the URL-result fallback in onActivityResult both
     * compare against it.
     */
    private String loadedUrl;
    // the page shown now (also after back and redirects); the bridge serves only the app's own pages
    private volatile String pageUrl;
    /**
     * Each page start replaces it with an empty ShareInfo. onReceivedTitle and getHtmlShareItem
     * then fill it, and share and the redirect menu read it.
     */
    private ShareInfo shareInfo;

    /**
     * Set in onCreate and cleared after the first onPageFinished that logs it, so only the first
     * page's load time, counted from fragment creation, is logged.
     */
    private long loadStartTime = 0;
    /**
     * Becomes true after the first finish. The block in onPageFinished that reveals the page and
     * asks for share data runs only while it is still false.
     */
    private boolean pageFinished;
    /**
     * Set when the back key moves the history back. The next http navigation consumes it in
     * overrideUrlLoading.
     */
    private boolean goBackPending;
    private boolean titleReceived = false;
    /**
     * Both error numbers are -1 while there is no error. onReceivedError sets them one past the
     * current counts. Example: the error comes during start 1 with no finish yet, giving 2 and 1.
     * Finish 1 then leaves the page hidden. Start 2 equals errorStartNum, so the failure view
     * stays. Start 3 hides it.
     */
    private int errorStartNum = -1;
    private int errorFinishNum = -1;
    private int startCount = 0;
    private int finishCount = 0;
    /**
     * Lets only one SSL dialog appear per fragment. Any later certificate error is cancelled
     * without asking.
     */
    private boolean sslDialogShown = false;
    private PopupMenuHelper popupMenu;
    private TextView urlSourceView;
    private String acceptType = "*/*";
    /**
     * fileCallback takes the Uri[] callback from onShowFileChooser, and uploadCallback takes the
     * single-Uri callback from the openFileChooser overloads. At most one of each waits at a time.
     */
    private ValueCallback fileCallback = null;
    private ValueCallback uploadCallback = null;
    /**
     * A page prompt that is still waiting. The PICK_FILE_FOR_AI result answers it, and onDestroy
     * answers it with null.
     */
    private JsPromptResult jsPromptResult = null;
    /**
     * uploadCallback's neighbours: uploadUrl is the target of the background upload and is cleared
     * after it, and callbackId is the id from the last callApp whose close_web was 0.
     */
    private String uploadUrl;
    private String callbackId;
    /**
     * When true, the hardware menu key opens the popup menu; see onKeyDown.
     */
    private boolean menuKeyEnabled;

    /**
     * Device values that getAppInfo reports to pages. They are static and replaced together by
     * setDeviceInfo, so a change affects every instance.
     */
    static String clientApp = "CamCard_AD_EA_2@x.x.x.x";
    static String vendor = "Market";
    static String clientId = "";

    /**
     * This overload sets fields directly instead of fragment arguments, so its values are not in
     * the argument bundle that the framework keeps for re-creating the fragment. The label is null
     * and fixLabel is false.
     */
    public static WebViewFragment getInstance(String strUrl, boolean isReloadPageMenuVisible)
    {
        WebViewFragment fragmentWebView = new WebViewFragment();
        fragmentWebView.setInitParams(strUrl, null, false, isReloadPageMenuVisible);
        return fragmentWebView;
    }

    /**
     * Stores the values as arguments, which onCreate reads back. EXTRA_STRAT_URL then replaces any
     * URL set by setInitParams.
     */
    public static WebViewFragment getInstance(String Url, boolean isFixLabel, boolean enableActionBar)
    {
        WebViewFragment fragmentWebView = new WebViewFragment();
        Bundle b = new Bundle();
        b.putString(WebViewFragment.EXTRA_STRAT_URL, Url);
        b.putBoolean(WebViewFragment.EXTRA_IS_FIXLABEL, isFixLabel);
        b.putBoolean(WebViewFragment.EXTRA_RESET_ACTIONBAR, enableActionBar);
        fragmentWebView.setArguments(b);
        return fragmentWebView;
    }

    /**
     * Tracks page starts, finishes and errors to switch between the WebView and the failure view.
     * All navigation goes to overrideUrlLoading.
     */
    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Kept current on every start, including back navigation and redirects, so isAppPage
            // checks the page actually showing.
            pageUrl = url;
            startCount++;
            // A start whose number equals errorStartNum is the first one after an error, so the
            // failure view stays. Any later start hides it again. After reloadPage, errorStartNum
            // is -1, so every start hides the failure view.
            if (startCount == errorStartNum) {
                webView.setVisibility(View.GONE);
                failRootView.setVisibility(View.VISIBLE);
            } else if (startCount > errorStartNum) {
                failRootView.setVisibility(View.GONE);
            }
            Logger.LOGD(TAG, "onPageStarted " + startCount + " : " + url);
            if (moreMenuButton != null) {
                // Disabled until getHtmlShareItem reports the new page's share data and enables it
                // again.
                moreMenuButton.setEnabled(false);
            }
            shareInfo = new ShareInfo();
            titleReceived = false;
            WebViewUtils.getInstance(getActivity()).loggerPrint(300000);
        }

        /**
         * Turns SslError.getPrimaryError into a readable name for the dialog text. A code not
         * listed gives Unkown.
         */
        String sslErrorText(int sslError)
        {
            String ssl = "Unkown";
            switch (sslError) {
                case SslError.SSL_DATE_INVALID:
                    ssl = "SSL_DATE_INVALID";
                    break;
                case SslError.SSL_EXPIRED:
                    ssl = "SSL_EXPIRED";
                    break;
                case SslError.SSL_IDMISMATCH:
                    ssl = "SSL_IDMISMATCH";
                    break;
                case SslError.SSL_INVALID:
                    ssl = "SSL_INVALID";
                    break;
                case SslError.SSL_NOTYETVALID:
                    ssl = "SSL_NOTYETVALID";
                    break;
                case SslError.SSL_UNTRUSTED:
                    ssl = "SSL_UNTRUSTED";
                    break;
            }
            return ssl;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error)
        {
            final String url = view.getUrl();
            // Only the first certificate error on a page with a non-empty URL asks the user.
            // Everything else goes to the cancelling branch.
            if (!TextUtils.isEmpty(url) && !sslDialogShown) {
                String host = "";
                try {
                    URL u = new URL(url);
                    host = u.getHost();
                } catch (Exception e) {
                    // Fallback host parsing when java.net.URL rejects the text. It removes the
                    // https prefix and cuts at the first slash. A slash at index 0 leaves the rest
                    // whole.
                    host = url.replace("https://", "");
                    int i = host.indexOf('/');
                    if (i > 0)
                    {
                        host = host.substring(0, i);
                    }
                }

                new DialogHelper.AlertDialogBuilder(getActivity()).setTitle(StringResources.mp_a_title_notification)
                        .setMessage(getString(StringResources.msg_ssl_security_error, sslErrorText(error.getPrimaryError())))
                        .setCancelable(false)
                        .setNegativeButton(StringResources.btn_stop_loading, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stopping cancels the load, then goes back in history, or closes the
                        // activity when there is no history.
                        handler.cancel();
                        if (view.canGoBack()) {
                            view.goBack();
                        } else {
                            getActivity().finish();
                        }
                    }
                }).setPositiveButton(StringResources.btn_continue_loading, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.proceed();
                    }
                }).create().show();
                // Set after the dialog is shown, so a second error while it is open is cancelled
                // instead of stacking a second dialog.
                sslDialogShown = true;
            } else {
                // without the user's consent the certificate error is not ignored
                handler.cancel();
            }
            Logger.LOGD(TAG, "onReceivedSslError and proceed");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // overrideUrlLoading returns true for every non-null URL. The WebView never follows a
            // link by itself; each http link is loaded again through loadUrlInternal.
            return overrideUrlLoading(url, false);
        }


        @Override
        public void onLoadResource(WebView view, String url)
        {
            Logger.LOGE(TAG, "onLoadResource url=" + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Uses the WebView's own title, because onReceivedTitle does not always fire before
            // the page finishes.
            setPageTitle(webView.getTitle());
            finishCount++;
            if (loadStartTime > 0) {
                Logger.LOGE(TAG, "webview url=" + url + "  load time=" + (System.currentTimeMillis() - loadStartTime) + "ms");
                loadStartTime = 0;
            }
            Logger.LOGD(TAG, "onPageFinished " + finishCount + " : " + url);
            // Reveals the page only for a finish numbered past errorFinishNum. If no title event
            // came, it asks the page for share data; otherwise onReceivedTitle already asked, and
            // only the thumbnail snapshot is taken.
            if (finishCount > errorFinishNum && !pageFinished) {
                webView.setVisibility(View.VISIBLE);
                failRootView.setVisibility(View.GONE);
                if (titleReceived == false) {
                    Logger.LOGD(TAG, "onPageFinished not received title and get share item");
                    loadShareItemJs();
                } else {
                    if (shareInfo != null) {
                        shareInfo.getWebSnapshotAsThumb(webView);
                    }
                }
            }

            // Adds the back-button script only on pages under this one fixed auth prefix.
            if (url.startsWith("https://zmcustprod.zmxy.com.cn/auth")) {
                injectBackButtonJs();
            }

            pageFinished = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Records the numbers of the next start and finish so the checks in onPageStarted and
            // onPageFinished keep the failure view in place for the failed load.
            errorStartNum = startCount + 1;
            errorFinishNum = finishCount + 1;
            webView.setVisibility(View.GONE);
            failRootView.setVisibility(View.VISIBLE);
            WebViewUtils.getInstance(getActivity()).loggerPrint(300002);
            WebViewUtils.getInstance(getActivity()).loggerPrint(300003, failingUrl);
            Logger.LOGD(TAG, "onReceivedError: " + errorCode + " = " + description + " fail url = " + failingUrl + ", start_num = "
                    + errorStartNum + ", finish_num = " + errorFinishNum);
        }
    }

    /**
     * Handles progress, titles, fullscreen custom views and file choosers. It also listens to a
     * VideoView's player so that the end of a video closes fullscreen.
     */
    private class CustomWebChromeClient extends WebChromeClient implements
            MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        private CustomViewCallback customViewCallback;
        private boolean customViewShowing = false;
        private FrameLayout fullscreenContainer;
        /**
         * Its own timing fields, separate from the fragment's loadStartTime.
         */
        long loadStartTime, loadEndTime;

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // A progress value of 0 or 1 marks a new load. The time from that point to a progress
            // of 100 gives loadTime.
            if (newProgress <= 1) {
                //start
                loadStartTime = System.currentTimeMillis();
            }
            if (newProgress >= 100) {
                //finish
                loadEndTime = System.currentTimeMillis();
                int loadTime = (int) (loadEndTime - loadStartTime);
                // Logs a slow load only when it took over 2000 ms and the fragment's start URL
                // field, not the current page, begins with one of the two prefixes. Example: start
                // at 1000 ms and reach 100 at 3500 ms gives 2500, which is logged.
                if (loadTime > 2000
                        && (url.startsWith("http://info.sample-one.example") || url.startsWith("http://info.sample-two.example"))) {
                    WebViewUtils.getInstance(getActivity()).loggerPrint(100613, loadTime);
                }
            }
            // The bar hides once progress reaches 80. Example: 85 hides it, while 40 shows it
            // again if it was hidden and sets its value to 40.
            if (newProgress >= 80) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            Logger.LOGD(TAG, "onReceivedTitle: " + title);
            setPageTitle(title);
            titleReceived = true;
            if (shareInfo != null) {
                shareInfo.title = title;
                // Asks the page for share data only while the failure view is hidden, so an error
                // page does not overwrite the share fields.
                if (failRootView.getVisibility() != View.VISIBLE) {
                    loadShareItemJs();
                }
            }
        }

        /**
         * Not overrides. These three overloads all end in openFileChooserImpl with the single-Uri
         * callback and no Uri[] callback.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile)
        {
            openFileChooser(uploadFile, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType)
        {
            openFileChooser(uploadFile, acceptType, null);
        }

        public void openFileChooser(
                ValueCallback<Uri> uploadFile, String acceptType, String capture)
        {
            // The acceptType and capture arguments are not passed on, so the chooser filter comes
            // from the acceptType field.
            openFileChooserImpl(uploadFile, null);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Only a FrameLayout is moved into customViewContainer. Any other view type is ignored
            // and fullscreen is not entered.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                View focusedChild = frame.getFocusedChild();
                customViewShowing = true;
                fullscreenContainer = frame;
                customViewCallback = callback;

                webView.setVisibility(View.INVISIBLE);
                customViewContainer.addView(fullscreenContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                customViewContainer.setVisibility(View.VISIBLE);

                // A VideoView gets this client as its listener, so completion or an error closes
                // fullscreen. A SurfaceView gets a script instead, so the page reports the end of
                // the video itself.
                if (focusedChild instanceof VideoView) {
                    final VideoView vv = (VideoView) focusedChild;
                    vv.setOnPreparedListener(this);
                    vv.setOnCompletionListener(this);
                    vv.setOnErrorListener(this);
                } else if (focusedChild instanceof SurfaceView) {
                    // Use Javascript to subscribe to HTML5 video end events.
                    String ytrpViewJS = "javascript:";
                    // A var declared again without a value keeps its global value. The _last check
                    // therefore stops a second ended listener being added to the same video
                    // element when this script runs again.
                    ytrpViewJS += "var _ytrp_html5_video_last;";
                    ytrpViewJS += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    ytrpViewJS += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        ytrpViewJS += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        ytrpViewJS += "function _ytrp_html5_video_ended() {";
                        {
                            // Calls the bridge's notifyVideoEnd, which posts onHideCustomView to
                            // the main thread.
                            ytrpViewJS += "payment.notifyVideoEnd();";
                        }
                        ytrpViewJS += "}";
                        ytrpViewJS += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    ytrpViewJS += "}";
                    webView.loadUrl(ytrpViewJS);
                }
                setFullscreen(true);
            }
        }

        /**
         * Enabling ORs the fullscreen and keep-screen-on flags into the window attributes and dims
         * the system bars. Disabling clears both flags and makes the bars visible again.
         */
        private void setFullscreen(boolean enabled)
        {
            if (enabled) {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                activity.getWindow().setAttributes(attributes);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                attributes.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.getWindow().setAttributes(attributes);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        /**
         * A chooser callback has to be answered once. Any callback still waiting is given null
         * before it is replaced, so the page's earlier request ends. Only one of the two arguments
         * is non-null per call.
         */
        protected void openFileChooserImpl(ValueCallback uploadMsg, ValueCallback fileMsg)
        {
            Logger.LOGI(TAG, "xxxxxx openFileInput");
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
            }
            uploadCallback = uploadMsg;
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = fileMsg;

            // The picked content comes back to onActivityResult under REQUEST_CODE_PICK_FILE.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);

            startActivityForResult(Intent.createChooser(i, getString(StringResources.whichApplication)),
                    REQUEST_CODE_PICK_FILE);

        }

        @Override
        public void onHideCustomView()
        {
            // These first steps restore the WebView even when no custom view was recorded as
            // showing. The block below also clears the stored state and leaves fullscreen.
            webView.setVisibility(View.VISIBLE);
            customViewContainer.removeAllViews();
            customViewContainer.setVisibility(View.GONE);

            if (customViewShowing) {
                webView.setVisibility(View.VISIBLE);
                customViewContainer.removeView(fullscreenContainer);
                customViewContainer.setVisibility(View.GONE);

                // The hidden callback is not called back when its class name contains .chromium.;
                // the state is still cleared.
                if (customViewCallback != null
                        && !customViewCallback.getClass().getName().contains(".chromium.")) {
                    customViewCallback.onCustomViewHidden();
                }

                customViewShowing = false;
                fullscreenContainer = null;
                customViewCallback = null;
                setFullscreen(false);
            }
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            // Returns the fragment's inflated loading view and makes it visible. onPrepared hides
            // it once the player is ready.
            if (videoLoadingView != null) {
                videoLoadingView.setVisibility(View.VISIBLE);
                return videoLoadingView;
            }
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (videoLoadingView != null) {
                videoLoadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            onHideCustomView();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // return false ：不处理，交给onCompletion()来处理，
            return false;
        }

        /**
         * Called first by onKeyDown, so the back key leaves fullscreen before it moves the page
         * history.
         */
        public boolean onBackPressed()
        {
            if (customViewShowing) {
                onHideCustomView();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Returning true means the app now owns filePathCallback and must answer it;
         * onActivityResult or the next chooser does so.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            openFileChooserImpl(null, filePathCallback);
            return true;
        }
    }

    /**
     * Mode 0 opens the redirect flow and mode 1, in openInBrowser, opens a browser. Both report
     * back under REQUEST_CODE_URL.
     */
    private void openRedirect()
    {
        //回跳
        WebUrlRedirectActivity.shareToPelrofenApp(activity, this, shareInfo, REQUEST_CODE_URL, 0);
    }


    /**
     * Does nothing until a page has started and created shareInfo. It builds a text/plain send
     * intent with the title as subject and "title url" as text, then shows the share dialog.
     */
    private void share()
    {
        if (shareInfo != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareInfo.title);
            intent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    shareInfo.title + " " + shareInfo.url);
            Logger.LOGD(TAG, "go2Share share " + shareInfo.title + ", " + shareInfo.url);
            ShareControl.ShareListener listener = new ShareControl.ShareListener() {
                @Override
                public void go2Share(Intent wIntent)
                {
                    try {
                        WebViewUtils.getInstance(getActivity()).loggerPrint(300014);
                        // Logs the chosen target as package/shortClassName before starting it. A
                        // failure to start is only logged.
                        if (wIntent.getComponent() != null) {
                            String shareStr = wIntent.getComponent().getPackageName() + "/"
                                    + wIntent.getComponent().getShortClassName();
                            WebViewUtils.getInstance(getActivity()).loggerPrint(300017,
                                    shareStr);
                        }
                        startActivity(wIntent);
                    } catch (Exception e) {
                        Logger.LOGE(TAG, e);
                    }
                }

                @Override
                public boolean onSpecialItemShare(Intent wIntent, String componentPackage, String componentShortClassName)
                {
                    // No item gets special handling here, so each one falls through to go2Share.
                    return false;
                }

                @Override
                public boolean isUseWeChatSdkShare()
                {
                    // Makes the dialog route WeChat targets to onWeChatShare instead of go2Share.
                    return true;
                }

                @Override
                public void onWeChatShare(Intent wIntent, boolean bSession)
                {
                    Logger.LOGD(TAG, "onWeChatShare " + WebViewFragment.this.shareInfo.url + ", " + bSession);
                    //微信分享item
                    WebViewUtils.getInstance(getActivity()).loggerPrint(300014);
                    if (bSession) {
                        WebViewUtils.getInstance(getActivity()).loggerPrint(300017, "com.tencent.mm");

                    } else {
                        WebViewUtils.getInstance(getActivity()).loggerPrint(300017, "com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    }

                    // Sends title, description, URL and thumbnail through the WeChatApi helper. If
                    // the send returns false, a failure toast is shown.
                    if (!WeChatApi.getInstance().sendWebPage(WebViewFragment.this.shareInfo.title, WebViewFragment.this.shareInfo.description, WebViewFragment.this.shareInfo.url,
                            WebViewFragment.this.shareInfo.thumb, bSession)) {
                        Toast.makeText(activity, StringResources.web_a_msg_share_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            ShareControl.getInstance().showSquareShareDialog(
                    WebViewFragment.this.activity, intent, 6, listener);
        }
    }

    /**
     * Parses a mailto URI into an ACTION_SEND intent of type message/rfc822 with To, body, subject
     * and an optional Cc. If parsing throws, it falls back to ACTION_SENDTO with the raw URI and
     * empty subject and text. A failure to start is logged.
     */
    private Intent sendMail(final Context context, String mailToContent)
    {
        Intent intent;
        try {
            MailTo mt = MailTo.parse(mailToContent);
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]
                    {
                            mt.getTo()
                    });
            intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]
                        {
                                mt.getCc()
                        });
            }
            intent.setType("message/rfc822");
        } catch (Exception e) {
            Logger.LOGD(TAG, "mUrl = " + mailToContent + ";" + e);

            intent = new Intent(Intent.ACTION_SENDTO);
            Uri uri = Uri.parse(mailToContent);
            intent.setData(uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.LOGE(TAG, e);
        }
        return intent;
    }

    /**
     * Adds a scheme to the start URL, then initWebView builds the WebView and starts the first
     * load. A non-empty label goes into the title view and the activity title.
     */
    private void initView()
    {
        WebViewUtils.getInstance(getActivity()).loggerPrint(300021);
        WebViewUtils.getInstance(getActivity()).loggerPrint(300022, url);
        url = WebViewUtils.addHttpScheme(url);
        Logger.LOGD(TAG, "target url = " + url + ", label = " + label);
        initWebView(rootView);
        if (!TextUtils.isEmpty(label)) {
            if (titleView != null) {
                titleView.setText(label);
            }
            if (getActivity() != null) {
                getActivity().setTitle(label);
            }
        }
        // Assigned after the load has started. Progress callbacks arrive later on the main thread,
        // once this method has returned.
        progressBar = (ProgressBar) rootView.findViewById(R.id.pgbar_progress);
    }

    /**
     * Built lazily by showMenu, with items 101 refresh, 103 share and 104 copy link. An extra
     * content view shows where the page comes from.
     */
    private void initMenu()
    {
        MenuBuilder menu = new MenuBuilder(activity);
        //OverFlow
        menu.addMenuItem(new MenuItemData(101, getString(StringResources.web_a_label_menu_refresh)));
        menu.addMenuItem(new MenuItemData(103, getString(StringResources.web_a_label_menu_share)));
        menu.addMenuItem(new MenuItemData(104, getString(StringResources.web_a_label_menu_copy_link)));

        //url source
        View extraContentView = LayoutInflater.from(activity).inflate(R.layout.web_menu_url_source, null);
        urlSourceView = (TextView) extraContentView.findViewById(R.id.tv_webview_menu_url_source);
        // urlSourceView exists only from this point. Calls to updateUrlSource before the menu is
        // built change nothing.
        updateUrlSource();

        popupMenu = new PopupMenuHelper(activity, menu, false, WebViewUtils.getInstance(getActivity()).isCamScannerUserAgent(activity), extraContentView);
        popupMenu.setMenuItemClickListener(new PopupMenuHelper.OnMenuItemClickListener() {
            @Override
            public void OnMenuItemClick(int itemId)
            {
                onMenuItemSelected(itemId);
            }
        });
    }

    /**
     * Maps menu ids to actions and logs an event code for each one.
     */
    private void onMenuItemSelected(int itemId)
    {
        if (101 == itemId) {
            //刷新
            WebViewUtils.getInstance(getActivity()).loggerPrint(300009);
            reloadPage();
        } else if (102 == itemId) {
            //重定向
            WebViewUtils.getInstance(getActivity()).loggerPrint(300011);
            openRedirect();
        } else if (103 == itemId) {
            //分享
            WebViewUtils.getInstance(getActivity()).loggerPrint(300013);
            share();
        } else if (104 == itemId) {
            //复制链接
            WebViewUtils.getInstance(getActivity()).loggerPrint(300010);
            // Copies the sharable form of the current WebView URL and shows a success or failure
            // toast depending on the result of the copy.
            boolean copyed = EnvironmentUtils.copyStringToClipBoard(activity, WebViewUtils.getSharableUrl(webView.getUrl()));
            Toast.makeText(activity, copyed ? StringResources.web_a_msg_copy_link_success : StringResources.web_a_msg_copy_link_fail, Toast.LENGTH_SHORT).show();
        } else if (105 == itemId) {
            //用浏览器打开
            openInBrowser();
        }
    }

    /**
     * Wires up the failure and fullscreen containers, configures zoom, viewport, DOM storage and
     * JavaScript, and appends the app's user agent to the default one. It attaches both clients,
     * the download listener and the bridge, then loads the first URL.
     */
    private void initWebView(View rootView)
    {
        customViewContainer = (RelativeLayout) rootView.findViewById(R.id.rl_web_custom_root);
        failRootView = rootView.findViewById(R.id.rl_web_fail_root);
        failRootView.setOnClickListener(this);
        videoLoadingView = LayoutInflater.from(activity).inflate(R.layout.web_pnl_video_loading, null);

        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        String userAgent = ws.getUserAgentString();
        WebViewUtils.getInstance(getActivity());
        ws.setUserAgentString(userAgent + " " + WebViewUtils.sWebDbInterface.getWebViewUserAgent());

        chromeClient = new CustomWebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setDownloadListener(this);

        JsBridge jsBridge = new JsBridge();
        // One bridge object under three names. The injected scripts use payment and CAMCARDWEB, so
        // renaming either breaks them.
        webView.addJavascriptInterface(jsBridge, "CCBJSAPI");
        webView.addJavascriptInterface(jsBridge, "payment");
        webView.addJavascriptInterface(jsBridge, "CAMCARDWEB");

        getActivity().registerForContextMenu(webView);
        // isFirstPage is true here. If the start URL is not loaded into the WebView, for example a
        // mail link, overrideUrlLoading closes the activity afterwards.
        overrideUrlLoading(url, true);
    }

    /**
     * Sets fields directly, so call it before onCreateView runs initView. Arguments read later in
     * onCreate replace url and fixLabel.
     */
    public void setInitParams(String url, String label, boolean fixLabel, boolean reloadPageMenuVisible)
    {
        this.url = url;
        this.label = label;
        this.fixLabel = fixLabel;
        this.menuKeyEnabled = reloadPageMenuVisible;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The fragment needs an AppCompatActivity and fails fast on any other host.
        if (!(activity instanceof AppCompatActivity)) {
            throw new IllegalArgumentException("Activity for WebViewFragment must be child of ActionBarActivity");
        }
        this.activity = (AppCompatActivity) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Starts the first-load timer before the view exists, so the logged time includes view
        // creation.
        loadStartTime = System.currentTimeMillis();
        Bundle b = getArguments();
        if (b != null) {
            url = b.getString(EXTRA_STRAT_URL);
            fixLabel = b.getBoolean(EXTRA_IS_FIXLABEL, false);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; the framework attaches the returned view. initView needs
        // rootView, so the assignment must come first.
        rootView = inflater.inflate(R.layout.web_frag_web_view, null);
        initView();
        return rootView;
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops loading, detaches the view and clears both clients before destroy, so later
        // WebView callbacks no longer reach these handlers.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Assumes onCreateView has built the WebView, which holds in the normal fragment
        // lifecycle.
        webView.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Answers a waiting page prompt with null so the page's call does not stay pending after
        // the fragment is gone.
        if (jsPromptResult != null) {
            jsPromptResult.confirm(null);
            jsPromptResult = null;
        }
        super.onDestroy();
    }

    /**
     * Not a framework callback; the host activity must forward keys to it. Back first leaves
     * fullscreen, then goes back in page history. Otherwise it returns false so the activity
     * handles the key. The menu key opens the menu only when menuKeyEnabled is set.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chromeClient.onBackPressed()) {
                return true;
            } else if (webView != null && webView.canGoBack()) {
                WebViewUtils.getInstance(getActivity()).loggerPrint(300005);
                webView.goBack();
                // Marks the back step so overrideUrlLoading can detect a redirect back to
                // loadedUrl and step back once more.
                goBackPending = true;
                return true;
            } else {
                WebViewUtils.getInstance(getActivity()).loggerPrint(300006);
                return false;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && menuKeyEnabled) {
            showMenu(null);
            bRet = true;
        }
        return bRet;
    }


    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Tapping the failure view reloads the page. The action button opens the menu anchored to
        // itself.
        if (id == R.id.rl_web_fail_root) {
            reloadPage();
            WebViewUtils.getInstance(getActivity()).loggerPrint(300004);
        } else if (id == R.id.action_btn) {
            showMenu(view);
            WebViewUtils.getInstance(getActivity()).loggerPrint(300008);
        }
    }

    private void reloadPage()
    {
        if (webView != null) {
            // Resetting both numbers to -1 makes every later start count past them, so the failure
            // view hides on the next start.
            errorStartNum = -1;
            errorFinishNum = -1;
            webView.reload();
        }
    }

    private void loadUrlInternal(String url, boolean isCamUrl)
    {
        // WebUrlRedirectActivity may take the URL itself, in which case nothing loads and
        // loadedUrl keeps its old value.
        if (WebUrlRedirectActivity.handleInternalUrl(activity, this, url, REQUEST_CODE_URL)) {
            return;
        }
        // Only URLs the caller marks as the app's own get the user token added, before they are
        // stored and loaded.
        if (isCamUrl) {
            url = WebViewUtils.getInstance(getActivity()).handleUrlWithUserToken(url);
        }
        loadedUrl = url;
        // Set before loadUrl so bridge calls made during the new load are checked against the
        // target page.
        pageUrl = url;
        webView.loadUrl(loadedUrl);
        WebViewUtils.getInstance(getActivity()).loggerPrint(300001, url);
        updateUrlSource();
    }

    private void setPageTitle(String title)
    {
        // fixLabel keeps the label in the title view, but the activity title still follows each
        // page title.
        if (!fixLabel && titleView != null) {
            titleView.setText(title);
        }

        if (getActivity() != null) {
            getActivity().setTitle(title);//for header bar title
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Up/home closes the whole activity, not just the page history.
        if (itemId == android.R.id.home) {
            WebViewUtils.getInstance(getActivity()).loggerPrint(300007);
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openInBrowser()
    {
        WebUrlRedirectActivity.shareToPelrofenApp(activity, this, shareInfo, REQUEST_CODE_URL, 1);
    }

    private void showMenu(View view)
    {
        // Builds the menu on first use. With the page loaded it asks for fresh share data. A null
        // view means the menu key was pressed, so the menu anchors to moreMenuButton.
        if (popupMenu == null) {
            initMenu();
        }
        if (failRootView.getVisibility() != View.VISIBLE) { // Loading finish
            loadShareItemJs();
        }
        if (view != null) {
            popupMenu.showMenu(view, 4);
        } else {
            popupMenu.showMenuByMenuKey(moreMenuButton, 4);
        }
    }

    /**
     * Hides the source row when getUrlSource gives nothing for the current WebView URL. Otherwise
     * it fills the row with the formatted source.
     */
    private void updateUrlSource()
    {
        String urlSource = WebViewUtils.getUrlSource(webView.getUrl());
        if (urlSourceView != null) {
            if (TextUtils.isEmpty(urlSource)) {
                urlSourceView.setVisibility(View.GONE);
            } else {
                urlSource = getString(StringResources.web_a_label_menu_url_source, urlSource);
                urlSourceView.setText(urlSource);
                urlSourceView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadShareItemJs()
    {
        // reads title, description and image of the page and hands them to getHtmlShareItem
        String loadShareItemJsScript = "javascript:(function ()"
                + "{"
                + "var title = document.querySelector('meta[property=\"og:title\"]');"
                + "title = title?title.getAttribute('content'):'';"
                + "title = title?title:document.title||'';"
                + "var description = document.querySelector('meta[property=\"og:description\"]');"
                + "description = description?description.getAttribute('content'):'';"
                + "description = description?description:document.querySelector('meta[property=\"description\"]')?document.querySelector('meta[property=\"description\"]').getAttribute('content')||'':'';"
                + "var image = document.querySelector('meta[property=\"og:image\"]');"
                + "image = image?image.getAttribute('content'):'';"
                + "image = image?image:(document.getElementsByTagName('img')[0]||0).src||'';"
                + "window.payment.getHtmlShareItem(title,description,image);"
                + "})();";
        webView.loadUrl(loadShareItemJsScript);
        Logger.LOGD(TAG, "loadGetShareItemJS load js");
    }

    private void injectBackButtonJs()
    {
        // the page's back button closes the web page through CAMCARDWEB.finish()
        webView.loadUrl("javascript:function ccapi(){CAMCARDWEB.finish();}$(\".jump-back-btn\").on(\"click\",function(){ccapi();window.history.go(-1);return false;})");
    }

    /**
     * Static, so the values apply to every instance and to every later getAppInfo call.
     */
    public static void setDeviceInfo(String vendorI, String clientAppI, String clientIdI)
    {
        clientApp = clientAppI;
        vendor = vendorI;
        clientId = clientIdI;
    }

    /**
     * Its methods run on the WebView's bridge thread, not the main thread. That is why
     * getHtmlShareItem and notifyVideoEnd post their view work to the main thread.
     */
    public class JsBridge
    {
        @JavascriptInterface
        public String getAppInfo(String uuid)
        {
            // Pages outside the app's hosts get null instead of device data.
            if (!isAppPage()) {
                return null;
            }
            // Returns a JSON object with client app, vendor, language, model, client id, product,
            // device id, abroad flag and package name. A JSONException only leaves fields out.
            JSONObject obj = new JSONObject();
            try {
                obj.put("client_app", clientApp);
                obj.put("vendor", vendor);
                obj.put("language", Locale.getDefault().getLanguage());
                obj.put("client", "Android-" + Build.MODEL);
                obj.put("client_id", clientId);
                obj.put("product", "zh_lite");
                obj.put("device_id", WebViewUtils.sWebDbInterface.getAppDeviceId());
                obj.put("abroad_app", 0);
                obj.put("package", getActivity().getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj.toString();
        }

        @JavascriptInterface
        public void callApp(String output)
        {
            Logger.LOGD(TAG, "callApp(" + output + ")");
            // Ignores empty input and pages that fail isAppPage. Parsing errors are printed and
            // dropped.
            if (!TextUtils.isEmpty(output) && isAppPage()) {
                try {
                    JSONObject json_data = new JSONObject(output);
                    CallAppData callAppData = new CallAppData(json_data, loadedUrl);
                    String action = callAppData.action;
                    BaseJsonObj obj = callAppData.data;
                    // The id is kept only when close_web is 0. Only the save_image action is
                    // dispatched to WebViewUtils; other actions are parsed and then ignored.
                    if (callAppData.close_web == 0) {
                        callbackId = callAppData.id;
                    }
                    if (obj != null) {
                        obj.getObj();
                    }
                    if (TextUtils.equals("save_image", action)) {
                        WebViewUtils.callAppAction(getActivity(), WebViewFragment.this, callAppData, action, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void show(String order)
        {
            Logger.LOGE(TAG, "go2Payment() " + order);
            // Starts the payment activity with the order string. The result comes back to this
            // fragment under REQUEST_CODE_PAY.
            startMobilePayActivity(activity, WebViewFragment.this, order);
        }

        // the app's own hosts, or the server base that the setting points the app at
        private boolean isAppPage()
        {
            String base = System.getProperty(UserInfo.SERVER_PROPERTY);
            // The base must be followed by a slash. Example: with base B, B/path matches, but
            // B.other.host/path does not, and the check is false while pageUrl is null.
            return WebViewUtils.isCamUrl(pageUrl) || (base != null && pageUrl != null && pageUrl.startsWith(base + "/"));
        }

        @JavascriptInterface
        public void getHtmlShareItem(final String title, final String description, final String imgUrl)
        {
            Log.d(TAG, "title： " + title + "\n des: " + description + "\n img:" + imgUrl);
            // Runs on the main thread because it reads the WebView's URL and touches views. The
            // data is parsed into the current shareInfo, then the menu button is enabled.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    ShareInfo.parseFromHtmlString(webView, WebViewUtils.getSharableUrl(webView.getUrl()), title, description, imgUrl, shareInfo);
                    if (moreMenuButton != null) {
                        moreMenuButton.setEnabled(true);
                    }
                    Log.d(TAG, "mIvMoreMenu set enable = true");
                }
            });
        }

        @JavascriptInterface
        public void finish()
        {
            Logger.LOGE(TAG, "javascript:onclick .jump-back-btn CAMCARDWEB.finish()");
            // Checks for a null activity because a page can call this after the fragment has
            // detached.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @JavascriptInterface
        public String config(String uuid)
        {
            return jsApiVersion;
        }

        @JavascriptInterface
        public void notifyVideoEnd()
        {
            Logger.LOGD(TAG, "notifyVideoEnd");
            // The main-thread handler is needed because onHideCustomView changes views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    chromeClient.onHideCustomView();
                }
            });
        }
    }


    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
    {
        // The file name is the last path segment, or download if the URL will not parse. Example:
        // a path /a/b/f.pdf gives f.pdf. A path /a/b/ gives b, because split drops trailing empty
        // parts.
        String name = "download";
        try {
            URL u = new URL(url);
            String path = u.getPath();
            String[] ps = path.split("/");
            if (ps != null && ps.length > 0) {
                name = ps[ps.length - 1];
            }
        } catch (Exception e) {
            Logger.LOGD(TAG, e);
        }
        // Saves into the public Downloads folder, lets the media scanner see the file and keeps a
        // notification after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            dm.enqueue(request);
            Toast.makeText(activity, StringResources.web_a_msg_start_download, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.LOGE(TAG, "Exception", e);
            // If the DownloadManager refuses the request, the URL is offered to another app
            // instead.
            try {
                Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(dialIntent);
            } catch (Exception e1) {
                Logger.LOGE(TAG, e1);
            }
        }
        Logger.LOGD(TAG, "onDownloadStart put to system : " + url);
        // When the start URL itself was the download, nothing is left to show, so the activity
        // closes.
        if (url.equals(this.url)) {
            activity.finish();
        }
    }

    public static void setWebViewVersion(int wv)
    {
        webViewVersion = wv;
    }

    /**
     * Returns false only for a null URL and true otherwise. Branches are checked in this order:
     * verification callback, store link, native-render flag, other schemes, then http(s). isCamUrl
     * really records whether the WebView loaded the URL. A first page that was not loaded closes
     * the activity, for example a mail link given as the start URL.
     */
    private boolean overrideUrlLoading(String url, boolean isFirstPage)
    {
        if (url == null) {
            return false;
        }
        Logger.LOGD(TAG, "overridingUrlLoading - > " + url);
        String urlLowCase = url.toLowerCase();
        // intercept callback msg info from web page flow
        if (urlLowCase.startsWith(ZHIMA_VERIFY_CALLBACK_SITE_ONE) ||
                urlLowCase.startsWith(ZHIMA_VERIFY_CALLBACK_SITE_TWO) ||
                urlLowCase.startsWith("http://oauth.sample-one.example/oauth2/zmxy/verify_callback") ||
                urlLowCase.startsWith("http://oauth.sample-two.example/oauth2/zmxy/verify_callback")) {

            // get data from the url
            Uri verifyCallbackUri = Uri.parse(url);
            // Reads the query values from the original URL. Only the prefix comparison uses the
            // lower-cased copy.
            String params = verifyCallbackUri.getQueryParameter("params");
            String sign = verifyCallbackUri.getQueryParameter("sign");

            // send back to the calling activity
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("params", params);
            bundle.putString("sign", sign);
            data.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();

            return true;

        }

        boolean isCamUrl = false;

        // Opens store links in the store app only when it is available. If that start throws, the
        // URL is loaded in the WebView instead.
        if (url.toLowerCase().contains("https://play.google.com/store") && EnvironmentUtils.isGooglePlayStoreAvailable(activity)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (Exception e) {
                Logger.LOGE(TAG, e);
                loadUrlInternal(url, isFirstPage);
                isCamUrl = true;
            }
            Logger.LOGD(TAG, "jump to gp: " + url);
        } else if (urlLowCase.contains("_page_render=native")) {
            Logger.LOGD(TAG, "shouldOverrideUrlLoading _page_render = " + url);
            // With the native-render flag, a non-APK URL goes to an outside app, while an .apk URL
            // loads in the WebView, which then reaches onDownloadStart.
            if (!url.toLowerCase().contains(".apk")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.LOGE(TAG, e);
                }
            } else {
                loadUrlInternal(url, isFirstPage);
                isCamUrl = true;
            }
        } else if (!urlLowCase.startsWith("http")) {
            // Any scheme that does not start with http is handed to the system. mailto builds a
            // mail intent, and anything else becomes an ACTION_VIEW; a failure there is only
            // logged.
            if (urlLowCase.startsWith("mailto")) {
                Logger.LOGD(TAG, "shouldOverrideUrlLoading mailto " + url);
                sendMail(activity, url);
            } else {
                Logger.LOGD(TAG, "shouldOverrideUrlLoading unknown " + url);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.LOGE(TAG, e);
                }
            }
        } else {
            Logger.LOGD(TAG, "shouldOverrideUrlLoading http = " + url);
            // After a back key, arriving again at loadedUrl means the previous history entry
            // redirects forward. Going back once more skips it, and the flag is cleared so this
            // happens only once.
            if (goBackPending) {
                goBackPending = false;
                Logger.LOGD(TAG, "shouldOverrideUrlLoading onGoBack: " + url + ", " + loadedUrl);
                if (url.equals(loadedUrl)) {
                    webView.goBack();
                    Logger.LOGD(TAG, "shouldOverrideUrlLoading redirect goback more");
                    return true;
                }
            }
            // The token is added only when WebViewUtils.isCamUrl accepts the URL.
            loadUrlInternal(url, WebViewUtils.isCamUrl(url));
            isCamUrl = true;
        }
        if (isFirstPage && !isCamUrl) {
            activity.finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.LOGD(TAG, "onActivityResult() resultCode =  " + resultCode + ", requestCode = " + requestCode);
        // A successful payment loads the return URL it sends back, if that URL is non-empty.
        if (REQUEST_CODE_PAY == requestCode && Activity.RESULT_OK == resultCode) {
            String returnUrl = data.getStringExtra("return_url");
            if (!TextUtils.isEmpty(returnUrl)) {
                webView.loadUrl(returnUrl);
            }
            Logger.LOGD(TAG, "payment url =  " + returnUrl);
        } else if (REQUEST_CODE_URL == requestCode) {
            // On success it loads, in order, the returned back_url, the static sBackUrl (cleared
            // after use), then loadedUrl again. On cancel it reloads if the WebView still shows
            // loadedUrl, and closes the activity otherwise.
            if (resultCode == Activity.RESULT_OK) {
                String url = null;
                if (data != null) {
                    url = data.getStringExtra("back_url");
                }
                if (!TextUtils.isEmpty(url)) {
                    loadUrlInternal(url, true);
                } else if (!TextUtils.isEmpty(WebViewUtils.sBackUrl)) {
                    loadUrlInternal(WebViewUtils.sBackUrl, true);
                    WebViewUtils.sBackUrl = null;
                } else {
                    loadUrlInternal(loadedUrl, true);
                }
                Logger.LOGD(TAG, "back url =  " + url);
            } else {
                if (!TextUtils.isEmpty(loadedUrl) && TextUtils.equals(loadedUrl, webView.getUrl())) {
                    webView.reload();
                } else {
                    activity.finish();
                }
            }
        } else if (REQUEST_CODE_PICK_FILE == requestCode) {
            // The single-Uri callback takes precedence. If data.getDataString cannot be parsed,
            // the Uri[] callback gets null. A cancel or missing data answers whichever callback is
            // waiting with null, so the page's chooser request ends.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(data.getData());
                    uploadCallback = null;
                } else if (fileCallback != null) {
                    Uri[] results = null;
                    try {
                        results = new Uri[]{Uri.parse(data.getDataString())};
                    } catch (Exception e) {
                        // an unparsable result is passed on as null
                    }
                    fileCallback.onReceiveValue(results);
                    fileCallback = null;
                }
            } else {
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                } else if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
            }
        } else if (REQUEST_CODE_PICK_FILE_FOR_AI == requestCode) {
            // Uploads on a new thread and answers the prompt on the main thread. The activity
            // check stops a finished screen from being touched. An empty image path, a cancel or
            // missing data answers the prompt with null.
            if (resultCode == Activity.RESULT_OK && data != null && jsPromptResult != null) {
                Uri uri = data.getData();
                final String path = WebViewUtils.getInstance(getActivity()).getImagePath(getActivity(), uri);
                if (!TextUtils.isEmpty(path)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            final String result = WebViewUtils.getInstance(getActivity()).uploadFileForWeb(getActivity(), uploadUrl, path);
                            uploadUrl = null;
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    jsPromptResult.confirm(result);
                                    //通知出结果咯～～
                                    jsPromptResult = null;
                                }
                            });
                        }
                    }).start();
                } else {
                    jsPromptResult.confirm(null);
                    jsPromptResult = null;
                }
            } else {
                jsPromptResult.confirm(null);
                jsPromptResult = null;
            }
        }
    }

    /**
     * Builds the same JSON as JsBridge.getAppInfo but without the page check. It uses getActivity,
     * so it needs an attached fragment.
     */
    @JavascriptInterface
    public String getAppInfo(String uuid)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_app", clientApp);
            obj.put("vendor", vendor);
            obj.put("language", Locale.getDefault().getLanguage());
            obj.put("client", "Android-" + Build.MODEL);
            obj.put("client_id", clientId);
            obj.put("product", "zh_lite");
            obj.put("device_id", WebViewUtils.sWebDbInterface.getAppDeviceId());
            obj.put("abroad_app", 0);
            obj.put("package", getActivity().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * The implicit action is limited to the app's own package. When a fragment is given, the
     * result goes to that fragment's onActivityResult; otherwise it goes to the activity. A
     * failure to start is only logged.
     */
    public static void startMobilePayActivity(Activity activity, Fragment fragment, String order)
    {
        Intent intent = new Intent("com.pelrofen.mobilepay");
        intent.putExtra("EXTRA_ORDER", order);
        intent.setPackage(activity.getPackageName());
        try {
            if (fragment == null) {
                activity.startActivityForResult(intent, REQUEST_CODE_PAY);
            } else {
                fragment.startActivityForResult(intent, REQUEST_CODE_PAY);
            }
        } catch (Exception e) {
            Logger.LOGE(TAG, e);
        }
    }

    /** The page's share data: title, url, description and thumbnail. */
    public static class ShareInfo extends UrlShareItem {
    }
}
