/*
 * A WebView that lays a thin horizontal progress bar across its top edge and fills it as a page
 * loads. The bar is hidden once loading completes. Its inner chrome client drives the bar, shows
 * JavaScript alerts as native dialogs and copies the page title to the hosting activity. The
 * constructor installs that client, and the bar changes only through it, so replacing the chrome
 * client stops all progress updates.
 */
package com.pelrofen.camcard.enterprise.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import app.res.DialogHelper;

import com.pelrofen.camcard.enterprise.R;

public class ProgressWebView extends android.webkit.WebView {
    private ProgressBar progressBar = null;
    Context context;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The horizontal style gives a determinate bar with a 0–100 range, which matches the
        // progress values WebView reports.
        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.updating_progressbar));
        // WebView is an AbsoluteLayout subclass, so these params place the bar at x=0, y=0, full
        // width, with its height taken from the dimension resource.
        progressBar.setLayoutParams(new AbsoluteLayout
                .LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
                getResources().getDimensionPixelSize(R.dimen.webview_progressbar_height), 0, 0));
        addView(progressBar);
        setWebChromeClient(new ProgressChromeClient());
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            // The dialog is built on the context the view was created with, so an alert needs that
            // context to be able to host a dialog.
            DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(context);
            builder.setTitle(android.R.string.dialog_alert_title)
                    .setMessage(message).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }
            ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            }).create().show();
            // Returning true means the alert is handled here, so the script waits until
            // result.confirm() runs from the OK button, or result.cancel() when back or an outside
            // tap dismisses the dialog.
            return true;
        }

        /**
         * Progress of 100 or more hides the bar. Anything lower shows the bar again if an earlier
         * load hid it, so each new navigation brings it back. For example, 40 makes the bar
         * visible at 40, and a later 100 hides it.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress >= 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String s) {
            // Only an Activity has a window title to set, so with any other context the page title
            // is dropped.
            if (context instanceof Activity) {
                ((Activity) context).setTitle(s);
            }
        }
    }
}
