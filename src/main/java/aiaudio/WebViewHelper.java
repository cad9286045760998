package aiaudio;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Static helpers with no state.
 */
public class WebViewHelper {

    /**
     * Initialize WebView with card style settings
     * 
     * This method configures a WebView with settings for displaying card-style content.
     * It enables features like JavaScript and DOM storage while hiding scrollbars
     * for a cleaner display.
     * 
     * @param webView The WebView instance to configure
     */
    public static void initCardStyleWebView(WebView webView) {
        // Set minimal initial scale (1 percent)
        webView.setInitialScale(1);

        // Enable wide viewport for responsive content
        webView.getSettings().setUseWideViewPort(true);

        // Allow access to local files
        webView.getSettings().setAllowFileAccess(true);

        // Enable DOM storage API for web applications
        webView.getSettings().setDomStorageEnabled(true);

        // Allow loading of images from network
        webView.getSettings().setBlockNetworkImage(false);

        // Enable JavaScript execution
        webView.getSettings().setJavaScriptEnabled(true);

        // Use default cache behaviour
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Enable database storage
        webView.getSettings().setDatabaseEnabled(true);

        // Use narrow column layout algorithm for mobile-friendly display
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Hide scrollbars for card-style display
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Fading is off and both bars are disabled, so no scrollbar is drawn while scrolling
        // itself still works.
        webView.setScrollbarFadingEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Save HTML content to a file
     * 
     * @param str The HTML string to save
     * @param path The file path to save to
     */
    public static void saveHtml(String str,String path) {
        // Creates or truncates the file at path; the parent directory must already exist.
        File file = new File(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fileOutputStream.write(str.getBytes());
        } catch (Exception e) {
            // Failures are only printed; the caller gets no signal that nothing was written.
            e.printStackTrace();
        }

    }
}
