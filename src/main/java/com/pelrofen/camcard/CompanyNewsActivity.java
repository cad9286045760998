/*
 * Shows a company's news page in an embedded browser with back, forward and reload buttons and a
 * loading bar. onCreate reads the company name from the launching intent's EXTRA_TEXT, builds the
 * address with UrlConfig and the current language, and loads it with JavaScript enabled. The
 * WebViewClient refreshes the back and forward buttons whenever a page starts or finishes, and
 * hands mailto links to a mail app. The WebChromeClient drives the progress bar and copies each
 * page title into the activity title.
 */
package com.pelrofen.camcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;

/**
 * 显示公司新闻 WebView和相关按钮的Activity
 */
public class CompanyNewsActivity extends ActionBarActivity implements
        View.OnClickListener {

    WebView webView;

    ImageButton goBackButton;

    ImageButton goForwardButton;

    ImageButton refreshButton;

    ProgressBar progressBar;

    /**
     * Enables back and forward only when the WebView's history allows that step, so the buttons
     * follow the page the view is on.
     */
    private void updateNavigationButtons() {
        goBackButton.setEnabled(webView.canGoBack() == false ? false : true);
        goForwardButton.setEnabled(webView.canGoForward() == false ? false
                : true);
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this listener and the view id picks the action. Back and forward
        // check the history again, so a stale enabled state cannot step past either end.
        switch (v.getId()) {
            case R.id.webview_goback:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.webview_goforward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.webview_refresh:
                webView.reload();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets the window is wrapped as a dialog before the layout is set.
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
    	setContentView(R.layout.company_webview);
        Intent intent = getIntent();
        String companyName = intent.getStringExtra(Intent.EXTRA_TEXT);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Progress callbacks report 0 to 100, so with this max they can be used as they are.
        progressBar.setMax(100);
        goBackButton = (ImageButton) findViewById(R.id.webview_goback);
        goForwardButton = (ImageButton) findViewById(R.id.webview_goforward);
        refreshButton = (ImageButton) findViewById(R.id.webview_refresh);

        goBackButton.setOnClickListener(this);
        goForwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateNavigationButtons();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs on page start as well as finish so the buttons change as soon as a new page
                // begins to load. For example, back turns on when a second page starts.
                updateNavigationButtons();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that begins with mailto becomes an ACTION_SENDTO intent, and returning
                // true keeps the WebView from loading it. All other URLs keep the default
                // handling.
                if (url.startsWith("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    CCEUtils.startActivityIntent(CompanyNewsActivity.this, intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress report shows the bar again, so it reappears for a reload or a
                // followed link after a finished page. At 100 or more it is hidden.
                if(progressBar.getVisibility()!=View.VISIBLE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if(newProgress >= 100){
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
            
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
        String api = UrlConfig.getCompanyNewAPI(companyName, CardUtils.getLang(), false);
        webView.loadUrl(api);
    }

}
