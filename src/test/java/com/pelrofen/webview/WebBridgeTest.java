package com.pelrofen.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.server.StubServer;

/** A web page in WebViewActivity asks the app, through its JavaScript bridge, to save an image to the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class WebBridgeTest {

    @Test
    public void thePagesSaveImageCallPutsTheImageInTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String page = StubServer.get().url() + "/web/card.html";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.startActivity(host, page);
        Intent open = shadowOf(host).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // the gallery as the media store keeps it: the row the saver adds, and the bytes written to it
        ShadowContentResolver gallery = shadowOf(activity.getContentResolver());
        gallery.setNextDatabaseIdForInserts(7);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        gallery.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), saved);

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        String call = "{\"action\":\"save_image\",\"id\":\"c1\",\"data\":{\"image_data\":\"data:image/png;base64,"
                + Base64.encodeToString(png, Base64.NO_WRAP) + "\"}}";
        ((WebViewFragment.JsBridge) shadowOf(webView).getJavascriptInterface("CCBJSAPI")).callApp(call);
        for (int i = 0; i < 200 && saved.size() == 0; i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(png, saved.toByteArray());
        String name = gallery.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        assertEquals(".png", name.substring(name.length() - 4));
    }
}
