/*
 * WebView that loads an AR tips page chosen by its view tag, and opens any followed link
 * containing arsample in HelpActivity4New instead of in place. init runs from every constructor:
 * it enables JavaScript, installs the link-intercepting client, then builds a page path from the
 * tag and the current language and loads it under the host from WebURLManager.
 */
package com.pelrofen.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrofen.camcard.HelpActivity4New;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log.Logger;

public class TipsWebView extends WebView {

    protected static final String TAG = "TipsWebView";

    String tag_edit = "hc_edit";
    String tag_template = "choose_template";

    public TipsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TipsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipsWebView(Context context) {
        super(context);
        init();
    }

    void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = true;

                CardUtils.debug(TAG, "shouldOverrideUrlLoading url " + url);
                // Returning true tells the WebView the link is handled here, so it does not
                // navigate itself.
                if (url.contains("arsample")) {
                    Logger.print(3205);
                    // append the language parameter when the link has none
                    if (url.matches(".*[?&](l|language)=.*")) {
                        
                    }else {
                        // Example: a link ending in ?id=3 becomes ?id=3&l= plus the language code,
                        // while one with no query gets ?l= plus the code.
                        if (url.contains("?")) {
                            url += "&l=" + com.pelrofen.camcard.CardUtils.getLang();
                        }else {
                            url += "?l=" + com.pelrofen.camcard.CardUtils.getLang();
                        }
                    }
                    CardUtils.debug(TAG, "url " + url);
                    Intent intent = new Intent(getContext(),
                            HelpActivity4New.class);

                    intent.setDataAndType(Uri.parse(url), "hypercard");

                    getContext().startActivity(intent);

                } else {
                    // The base client returns false here, so every other link loads inside this
                    // view.
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }

        });
        String url = null;
        // The tag is read during construction, so only a tag present at that point, such as one
        // set in the layout, picks a page; with no tag or an unknown one, nothing is loaded.
        Object tag = getTag();
        String host = WebURLManager.getARTipUrl();
        String lang = com.pelrofen.camcard.CardUtils.getLang();

        if (tag_edit.equals(tag)) {
            url = "/mobile/arnote?from=android&type=arpreview&l=" + lang;
        } else if (tag_template.equals(tag)) {
            url = "/mobile/arnote?from=android&type=artemplate&l=" + lang;
        }

        if (url != null) {
            loadUrl(host + url);
        }
    }
}
