/*
 * Shows one server or help web page in a WebView, chosen by an integer type code passed in the
 * launching Intent. onCreate reads the type and optional client id, registers at most one
 * JavaScript bridge for that type, and wires WebView callbacks for the progress bar, page title,
 * load-failure screen and custom URL schemes. It then loads the address from buildUrl, or the
 * Intent's data string for the company-client type. The two WebView callbacks share a set of start
 * and finish counters with the retry screen, to decide whether the page or the failure view is
 * visible. The bridges let page scripts close the screen or open native screens.
 */
package com.pelrofen.camcard.enterprise;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.account.CreateCorpAccountActivity;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.webview.WebViewUtils;

import app.res.DialogHelper.AlertDialogBuilder;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import eventlog.EventLogger;

import java.net.URL;

public class ShowWebDataActivity extends ActionBarActivity {

    /**
     * Intent extra keys read in onCreate: the type code selects the page, and the client id is
     * appended to the colleague-sharing URLs.
     */
    public static final String EXTRA_CLIENT_ID = "EXTRA_CLIENT_ID";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Page type codes. buildUrl maps each one to an address, and onCreate uses a few of them to
     * decide which JavaScript bridge to register.
     */
    public static final int TYPE_REGISTER = 101;
    public static final int TYPE_PWD = 102;
    public static final int TYPE_AUTHORIZED_COLLEAGUE = 103; // 授权同事页面
    public static final int TYPE_SHARED_TO_COLLEAGUE = 104; // 公开给同事页面
    public static final int TYPE_SUPERIOR = 105; //名片夹选择上级编辑页面
    public static final int TYPE_SUBORDINATE = 106; //名片夹查看下属页面
    public static final int TYPE_PRIVACY_POLICY = 107; //隐私保护
    public static final int TYPE_EXPORT_CRM = 108; // 导出至CRM
    public static final int TYPE_TERMSY = 109; //使用条款
    public static final int TYPE_CLOUD_VIP = 110; //名片云平台
    public static final int TYPE_CLOUD_NORMAL = 111; //名片云平台
    @Deprecated
    public static final int TYPE_COMPANY_CLIENT = 112; // 企业客户页面
    public static final int TYPE_GET_SCANNER = 113; // 获取扫描枪
    public static final int TYPE_MORE_OTHER_FUNCTIONS = 114; // 获取更多其他功能的引导页
    public static final int TYPE_INVITE_VERIFY = 115; // 一次性邀请注册用户的认证申请页
    public static final int TYPE_EXPORT_GOOGLE_CONTACTS = 116; // 名片导出到google通讯录
    public static final int TYPE_FAQ = 117; //名片夹web端的常见问题
    public static final int TYPE_MANUAL = 118; //名片夹web端的用户指南
    public static final int TYPE_ADMIN_MANUAL = 119; //名片夹web端的系统配置指南
    public static final int TYPE_LEARN_MORE = 120; // 了解更多，跳转带标识的网站
    public static final int TYPE_PRIVATE_CARDHOLDER = 121; // 私人名片夹页面
    public static final int TYPE_PRICE = 122; // 定价页面
    public static final int TYPE_REGISTER_GUIDE = 123; // 注册页面的调研引导页面
    public static final int TYPE_EXPORT_OUTLOOK_CONTACTS = 124; // 名片导出Outlook联系人
    /**
     * Stays -1 when the launching Intent has no EXTRA_TYPE; buildUrl then matches no case and
     * returns null.
     */
    int type = -1;
    String clientId;
    private WebView webView;
    private ProgressBar progressBar;
    private View failView;

    /**
     * Becomes true after the first onPageFinished. After that, onPageFinished no longer changes
     * visibility, and only onPageStarted and onReceivedError switch between page and failure view.
     */
    private boolean firstPageLoaded;

    /**
     * Chooses the host from getAPI(7). Only when that is null does it fall back: privacy and terms
     * pages use the policy host, and every other type uses the web host. Language, token and
     * client id are concatenated into the query as they are, with no encoding. The manual, admin
     * manual and learn-more types ignore the host and use fixed addresses with toWebLanguage's
     * code. TYPE_COMPANY_CLIENT and any unlisted code fall through to null, and onCreate replaces
     * that with the Intent data only for the company-client type.
     */
    private String buildUrl(final int type) {
        String lang = CardUtils.getLang();
        CCSAPI ccsapi = MainApplication.getCCSApi();
        final String token = ccsapi.getToken();
        String API_HOST = ccsapi.getAPI(7);
        if (API_HOST == null) {
            if (type == TYPE_PRIVACY_POLICY || type == TYPE_TERMSY) {
                API_HOST = ccsapi.getPolicyAPI();
            } else {
                API_HOST = ccsapi.getWebAPI();
            }
        }

        final String clientId = this.clientId;

        switch (type) {
            case TYPE_REGISTER:
                return API_HOST + "/user/register?language=" + lang;
            case TYPE_PWD:
                return API_HOST + "/user/findpwd?language=" + lang;
            case TYPE_AUTHORIZED_COLLEAGUE:
                return API_HOST + "/mobile/sharelist?language=" + lang + "&token=" + token
                        + "&vcf_id=" + clientId;
            case TYPE_SHARED_TO_COLLEAGUE:
                return API_HOST + "/mobile/shareadd?language=" + lang + "&token=" + token
                        + "&vcf_id=" + clientId;
            case TYPE_SUPERIOR:
                return API_HOST + "/mobile/superior?language=" + lang + "&token=" + token;
            case TYPE_SUBORDINATE:
                return API_HOST + "/mobile/subordinates?language=" + lang + "&token=" + token;
            case TYPE_PRIVACY_POLICY:
                return API_HOST + "/site/privacy?language=" + lang;
            case TYPE_EXPORT_CRM:
                return API_HOST + "/tool/export?language=" + lang + "&token=" + token;
            case TYPE_TERMSY:
                return API_HOST + "/site/terms?language=" + lang;
            case TYPE_CLOUD_VIP:
                return API_HOST + "/mobile/cloudcheck_intr?type=vip";
            case TYPE_CLOUD_NORMAL:
                return API_HOST + "/mobile/cloudcheck_intr" ;
            case TYPE_COMPANY_CLIENT:
                break;
            case TYPE_GET_SCANNER:
                return API_HOST + "/mobile/scanner?language=" + lang;
            case TYPE_MORE_OTHER_FUNCTIONS:
                return API_HOST + "/mobile/guide?language=" + lang + "&token=" + token;
            case TYPE_INVITE_VERIFY:
                return API_HOST + "/mobile/applylist?token=" + token + "&language=" + lang;
            case TYPE_EXPORT_GOOGLE_CONTACTS:
                return API_HOST + "/tool/googlecontact?language=" + lang + "&token=" + token;
            case TYPE_EXPORT_OUTLOOK_CONTACTS:
                return API_HOST + "/tool/outlookcontact?token=" + token;
            case TYPE_FAQ:
                return API_HOST + "/mobile/faqlist?language=" + lang;
            case TYPE_MANUAL:
                return "https://s.pelrofen.net/ccbusiness/CamCard_Business_User_Guide_" +
                        toWebLanguage(lang) + ".html";
            case TYPE_ADMIN_MANUAL:
                return "https://s.pelrofen.net/ccbusiness/CamCard_Business_Administrator_Guide_" +
                        toWebLanguage(lang) + ".html";
            case TYPE_LEARN_MORE:
                return "https://b.camcard.com?from=mo_reg&l=" + toWebLanguage(lang);
            case TYPE_PRIVATE_CARDHOLDER:
                return API_HOST + "/mobile/personalcard?language=" + lang + "&token=" + token;
            case TYPE_PRICE:
                return API_HOST + "/mobile/price?language=" + lang;
            case TYPE_REGISTER_GUIDE:
                return API_HOST + "/mobile/registerguide?language=" + lang + "&vendor_id="
                        + BcrApplication.Vendor_Id;
        }
        return null;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    /**
     * Maps the app language to the suffix used by the fixed help addresses, using case-sensitive
     * prefixes. For example, "zh-cn" gives "zh-cn" and "ja" gives "ja-jp". "zh-tw", "fr", an empty
     * string or null all give "en-us".
     */
    private String toWebLanguage(String lang) {
        if (!TextUtils.isEmpty(lang)) {
            if (lang.startsWith("zh-cn")) {
                return "zh-cn";
            } else if (lang.startsWith("ja")) {
                return "ja-jp";
            } else if (lang.startsWith("ko")) {
                return "ko-kr";
            }
        }
        return "en-us";
    }

    /**
     * Set in onPageFinished when the finished URL has a non-empty "callback" query parameter.
     * While it is set, Back is sent to the WebView even if canGoBack reports no history, so the
     * activity does not close.
     */
    private boolean hasCallback = false;

    @Override
    public void onBackPressed() {
        if (hasCallback || webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The error counters hold the start and finish numbers expected for the load after a failure.
     * -1 means no failure is pending, which makes any started count larger so the page is shown.
     */
    private int errorStartCount = -1;
    private int errorFinishCount = -1;
    private int startedCount = 0;
    private int finishedCount = 0;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null Intent ends the activity before any view is set up, so none of the fields below
        // are assigned.
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        type = intent.getIntExtra(EXTRA_TYPE, -1);
        if (type == TYPE_INVITE_VERIFY) {
            EventLogger.print(100048);
        }
        clientId = intent.getStringExtra(EXTRA_CLIENT_ID);

        setContentView(R.layout.activity_show_webdata);
        progressBar = (ProgressBar) findViewById(R.id.pgbar_progress);
        failView = findViewById(R.id.rl_web_fail_root);
        // Tapping the failure view clears the pending error marks before reloading. The next
        // onPageStarted then sees startedCount > -1 and shows the page again.
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorStartCount = -1;
                errorFinishCount = -1;
                webView.reload();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        // Only one bridge is registered, chosen by type, and it must be added before loadUrl so
        // scripts on the first page can reach it. The superior page gets the "jsapi" name, while
        // the colleague and register-guide pages share the "CCBJSAPI" name.
        if (type == TYPE_SUPERIOR) { //选择上级，js关闭当前页
            webView.addJavascriptInterface(new CloseWebViewBridge(), "jsapi");
        } else if (type == TYPE_AUTHORIZED_COLLEAGUE || type == TYPE_SHARED_TO_COLLEAGUE) {// 邀请同事
            webView.addJavascriptInterface(new InviteColleagueBridge(), "CCBJSAPI");
        } else if (type == TYPE_REGISTER_GUIDE) {
            webView.addJavascriptInterface(new RegisterBridge(), "CCBJSAPI");
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        final WebSettings webSettings = webView.getSettings();
        // The WebView's default user agent is kept and the string from WebViewUtils is appended
        // after a space. getInstance is called before the static sWebDbInterface field is read.
        String userAgent = webView.getSettings().getUserAgentString();
        WebViewUtils.getInstance(this);
        webSettings.setUserAgentString(userAgent + " " + WebViewUtils.sWebDbInterface.getWebViewUserAgent());

        // The title starts empty and is replaced by whatever the page reports in onReceivedTitle.
        setTitle("");
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialogBuilder(ShowWebDataActivity.this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                // Returning true means this dialog replaces the WebView's own alert. The script
                // stays blocked until OK calls confirm(), or back or an outside tap calls cancel().
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears on any lower value, so each new navigation
                // shows it again.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the placeholder asset root or about:blank finishes loading, history is
                // cleared, so Back cannot return to that empty page.
                if (TextUtils.equals(url, "file:///android_asset/")
                        || TextUtils.equals(url, "about:blank")) {
                    view.clearHistory();
                    view.clearCache(true);
                }
                if (url.contains("callback")) {
                    Uri uri = Uri.parse(url);
                    String callback = uri.getQueryParameter("callback");
                    hasCallback = !TextUtils.isEmpty(callback);
                } else {
                    hasCallback = false;
                }
                super.onPageFinished(view, url);
                // Example with no error: start 1 and finish 1, with errorFinishCount at -1, so 1 >
                // -1 and the first page becomes visible. If an error arrived during that load,
                // errorFinishCount is 1, so 1 > 1 fails and the failure view stays up.
                finishedCount++;
                if (finishedCount > errorFinishCount) {
                    if (!firstPageLoaded) {
                        webView.setVisibility(View.VISIBLE);
                        failView.setVisibility(View.GONE);
                    }
                }
                firstPageLoaded = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Suppose onReceivedError ran during load 1, giving errorStartCount 2. If another
                // navigation starts without a retry tap, startedCount 2 equals 2 and the failure
                // view is kept. Load 3 then exceeds 2 and shows the page.
                startedCount++;
                if (startedCount == errorStartCount) {
                    webView.setVisibility(View.GONE);
                    failView.setVisibility(View.VISIBLE);
                } else if (startedCount > errorStartCount) {
                    failView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Marks the next start and finish as belonging to the failed state. onPageStarted
                // and onPageFinished compare against these values so they do not immediately hide
                // the failure view again.
                errorStartCount = startedCount + 1;
                errorFinishCount = finishedCount + 1;
                webView.setVisibility(View.GONE);
                failView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CardUtils.debug("ShowWebDataActivity", "url-->" + url);
                // Links are matched by string prefix. Each recognised scheme opens a native screen
                // or another app and returns true, so the WebView does not try to load it. Any
                // other URL goes to the default handling and loads inside the WebView.
                if (url.startsWith("ccb://client/getCards")) {
                    Intent intent = new Intent(ShowWebDataActivity.this,
                            PeoPleListFragment.Activity.class);
                    // The page's client_id query parameter is passed on as the company client id
                    // for the people list screen.
                    intent.putExtra("EXTRA_TYPE", CacheLoader.TYPE_COMPANY_CLIENT);
                    Uri uri = Uri.parse(url);
                    String clientId = uri.getQueryParameter("client_id");
                    intent.putExtra("EXTRA_COMPANY_CLIENT_ID",
                            clientId);
                    ShowWebDataActivity.this.startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    CCEUtils.startActivityIntent(ShowWebDataActivity.this, intent);
                    return true;
                } else if (url.startsWith("tel")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    CCEUtils.startActivityIntent(ShowWebDataActivity.this, intent);
                    return true;
                } else if (url.startsWith("sms")) {
                    // The SENDTO intent is pinned to the default SMS app only when the system
                    // reports one. Otherwise any matching app may handle it.
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(ShowWebDataActivity.this);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    if (defaultSmsPackageName != null) {
                        intent.setPackage(defaultSmsPackageName);
                    }
                    CCEUtils.startActivityIntent(ShowWebDataActivity.this, intent, getString(R.string.card_category_sendsms_padding_str));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Uses the last segment of the URL path as the file name. For example,
                // "/files/a/report.pdf" splits to ["", "files", "a", "report.pdf"], giving
                // "report.pdf". A path of "/" splits to an empty array, and a malformed URL
                // throws, so both keep "download".
                String fileName = "download";
                try {
                    URL urlObject = new URL(url);
                    String path = urlObject.getPath();
                    String[] split = path.split("/");
                    if (split != null && split.length > 0) {
                        fileName = split[split.length - 1];
                    }
                } catch (Exception ex) {
                    // keep the default file name
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // From Android Q onward the file goes to the app's own external Downloads folder.
                // Earlier versions write to the shared public Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    request.setDestinationInExternalFilesDir(ShowWebDataActivity.this, Environment.DIRECTORY_DOWNLOADS, fileName);
                } else {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                }
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    // If the download manager rejects the request, the URL is handed to any app
                    // that can view it.
                    dm.enqueue(request);
                    Toast.makeText(ShowWebDataActivity.this, R.string.web_a_msg_start_download, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    CCEUtils.startActivityIntent(ShowWebDataActivity.this, intent);
                }
            }
        });
        // buildUrl runs even for the company-client type, but its null result is replaced by the
        // Intent's data string.
        String url = buildUrl(type);
        if (type == TYPE_COMPANY_CLIENT) {
            url = intent.getDataString();
        }
        CardUtils.debug("ShowWebDataActivity", "url-->" + url);
        webView.loadUrl(url);
    }

    /**
     * Exposed to the register-guide page under "CCBJSAPI". Calling register() asks for the planned
     * team size and opens corporate account creation with that number.
     */
    class RegisterBridge {
        @JavascriptInterface
        public void register() {
            EventLogger.print(100074);
            // the bridge calls in on its own thread; the dialog is built and shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialogBuilder(ShowWebDataActivity.this).setTitle(R.string.ccb1_10_register_questionnaire_investigation_dialog_title).setSingleChoiceItems(new String[]{"2-5", "6-29", "30+"}, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the chosen row to the count sent on: row 0 ("2-5") gives 5, row
                            // 1 ("6-29") gives 29, and row 2 ("30+") gives 30. Any other index
                            // keeps the default of 5.
                            int count = 5;
                            switch (which) {
                                case 0:
                                    count = 5;
                                    break;
                                case 1:
                                    count = 29;
                                    break;
                                case 2:
                                    count = 30;
                                    break;
                            }
                            EventLogger.print(100075);
                            Intent intent = new Intent(ShowWebDataActivity.this,
                                    CreateCorpAccountActivity.class);
                            intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT",
                                    count);
                            ShowWebDataActivity.this.startActivity(intent);
                            // The dialog is dismissed after the next activity is started, so
                            // selecting a row both records the choice and closes the question.
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        }
    }

    /**
     * Registered only for the superior-selection page, so that page's script can finish this
     * activity once a choice is made.
     */
    class CloseWebViewBridge {
        @JavascriptInterface
        public void closeWebView() {
            ShowWebDataActivity.this.finish();
        }
    }

    /**
     * Registered for the authorised-colleague and share-to-colleague pages. It opens the native
     * invite screen on top of this one, so this activity stays in the back stack.
     */
    class InviteColleagueBridge {
        @JavascriptInterface
        public void inviteColleague() {
            Intent intent = new Intent(ShowWebDataActivity.this, InviteColleagueActivity.class);
            ShowWebDataActivity.this.startActivity(intent);
        }
    }


    @Override
    protected boolean useNewToolBar() {
        return true;
    }

}
