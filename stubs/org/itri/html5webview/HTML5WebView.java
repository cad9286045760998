/*
 * Stand-in for the HTML5 web view library (org.itri.html5webview), which isn't served from Maven
 * Central or Google's Maven: a WebView in a frame layout that also holds the full-screen view a
 * page shows (a video), with its chrome client showing and hiding that view.
 */
package org.itri.html5webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class HTML5WebView extends WebView {
    private final FrameLayout layout;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        layout = new FrameLayout(context);
        layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                setVisibility(GONE);
                layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                layout.removeView(customView);
                customView = null;
                setVisibility(VISIBLE);
                customViewCallback.onCustomViewHidden();
            }
        });
    }

    /** The layout to add to the screen: the web view and room for its full-screen view. */
    public FrameLayout getLayout() {
        return layout;
    }

    public boolean inCustomView() {
        return customView != null;
    }

    public void hideCustomView() {
        getWebChromeClient().onHideCustomView();
    }
}
