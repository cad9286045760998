/*
 * Holds what is needed to share a web page (url, title, description, thumbnail) and moves it to
 * and from a Bundle under fixed "web_*" keys. parseFromHtmlString fills the fields and resolves
 * the icon URL against the page url. saveThumbToFile then either starts a background download of
 * the icon to a generated path or, when there is no icon URL, marks that a snapshot is needed.
 * thumbOK is written by the download thread, so it can change after these calls return.
 */
package com.pelrofen.webview;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import com.pelrofen.log4a.Logger;

/**
 * WebView 分享需要的数据,为了分享方便,可以把 分享需要的内容单独放到和其他化进程 映射到这个类,序列化到 Bundle, 到另一个进程后在反系列化赋值
 * data info for webview share. contact activity and infoflow activity
 */
public class UrlShareItem {
    /**
     * title of this page
     */
    public String title;
    /**
     * un packaged url
     */
    public String url;
    /**
     * description of url
     */
    public String description;
    /**
     * url of thump pic, can download thump pic
     */
    public String thumbUrl;
    /**
     * thumb path of this page
     */
    public String thumb;
    private boolean needSnapshot = false;
    private boolean snapshotAsThumb = false;
    private boolean thumbOK = false;

    public static final String ACTION_CC_SHARE_TO_IM = "com.pelrofen.camcard.ACTION_SHARE_TO_CONTACT";
    public static final String ACTION_CC_SHARE_TO_INFOFLOW = "com.pelrofen.camcard.ACTION_SHARE_TO_INFOFLOW";
    public static final int typeContact = 0;
    public static final int typeInfoFlow = 1;

    /**
     * download thump image from url asynchronous
     *
     * @param item url and pathfile
     */
    private static void downloadIcon(final UrlShareItem item) {
        // Skips the download when there is no icon URL or an earlier download already succeeded.
        if (item == null || item.thumbUrl == null || item.thumbOK) {
            Logger.LOGD("UrlShareItem", "downLoadIcon() not execute by illegal arguement");
            return;
        }

        // The download runs off the calling thread. Reading thumbOK right after this returns may
        // still see the old value.
        new Thread() {
            public void run() {
                boolean result = WebViewUtils.downloadIcon(item.thumbUrl, item.thumb);
                item.setThumbOK(result);
            }
        }.start();
    }

    private static void saveThumbToFile(final UrlShareItem item, WebView view) {
        // Runs only while no thumbnail has been downloaded yet. Each such call replaces item.thumb
        // with a fresh path built from thumbUrl.
        if ( !item.thumbOK ) {
            final String thumbFilePath = WebViewUtils.getInstance(view.getContext()).createThumbPath(
                    item.thumbUrl);
            item.thumb = thumbFilePath;
            // thumb has already been set to the null path here, so a failed path leaves the item
            // with no thumbnail.
            if ( thumbFilePath == null) {
                Logger.LOGD("UrlShareItem", "error thumb file path; return");
                return;
            }

            // Removes any file left at that path before a new download writes to it.
            File saveFile = new File(item.thumb);
            if ( saveFile.exists() )
                saveFile.delete();

            // A null or empty thumbUrl falls back to a snapshot, taken only when snapshotAsThumb
            // is true.
            if ( !TextUtils.isEmpty(item.thumbUrl)) {
                downloadIcon(item);
            } else {
                item.needSnapshot = true;
                if ( item.snapshotAsThumb) {
                    item.getWebSnapshotAsThumb(view);
                }
                Logger.LOGD("UrlShareItem",
                        "saveThumbToFile use snapshot item.mIsNeedSnapshot = " + item.needSnapshot);
            }
        }
    }

    public static void parseFromHtmlString(WebView mWebView, final String url,
            final String title, final String description, final String iconUrl,
            final UrlShareItem item) {
        if (item == null) {
            Logger.LOGD("UrlShareItem", "pareseFromHtmlString illegal argurement " + item + ", title = " + title);
            return;
        }

        long lstart = System.currentTimeMillis();
        item.url = url;
        item.title = title;
        item.description = description;

        // The icon URL must be resolved before saveThumbToFile builds the thumb path from it.
        final String iconRealUrl = WebViewUtils.calculateIconUrl( item.url , iconUrl);
        item.thumbUrl = iconRealUrl;
        saveThumbToFile( item, mWebView );

        long lend = System.currentTimeMillis();

        Logger.LOGD("UrlShareItem", "url = " + item.url + ", title = " + item.title
                + ", des = " + item.description
                + ", thumb = " + item.thumbUrl
                + "; isLoadfinish =  cost " + (lend - lstart));
    }

    /**
     * A null bundle still yields an item, with every field null. thumbUrl and the flags are never
     * carried.
     */
    public static UrlShareItem parseFromIMShareBundle( Bundle bundle ) {
        UrlShareItem item = new UrlShareItem();
        if ( bundle != null ) {
            item.url = bundle.getString("web_url");
            item.description = bundle.getString("web_description");
            item.title = bundle.getString("web_title");
            item.thumb = bundle.getString("web_thumb");
        }
        return item;
    }

    public void getWebSnapshotAsThumb(WebView mWebView) {
    }

    public void setThumbOK(boolean result) {
        thumbOK = result;
    }

    /**
     * The keys must match parseFromIMShareBundle so that the item can be rebuilt in another
     * process.
     */
    public Bundle toIMShareBundle() {
        Bundle args = new Bundle();
        args.putString("web_title", title);
        args.putString("web_url", url);
        args.putString("web_description", description);
        args.putString("web_thumb", thumb);
        return args;
    }
}
