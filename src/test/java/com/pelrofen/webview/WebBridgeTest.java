/*
 * Tests WebViewActivity, the WebViewFragment.JsBridge it gives pages under the name "CCBJSAPI",
 * and ShowWebDataActivity under Robolectric, with pages served by StubServer. Most tests open
 * WebViewActivity the way the app does: a plain host Activity calls WebViewActivity.startActivity,
 * and the test takes the Intent that call started and builds the activity from it, so the extras
 * arrive as they would in the app. Instead of running page script, the tests call the bridge, the
 * WebViewClient or the WebChromeClient directly. They then check the result in the gallery's
 * insert statements, started intents, toasts, dialogs or the button listeners.
 */
package com.pelrofen.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.views.ProgressWebView;
import com.pelrofen.tianshu.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** A web page in WebViewActivity asks the app, through its JavaScript bridge, to save an image to the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class WebBridgeTest {

    /** The app pointed at the stand-ins as its start does: their pages are the app's own. */
    @Before
    public void pointTheAppAtTheStandIns() {
        // Runs before every test, so every page under StubServer's URL counts as the app's server;
        // the third test relies on this to tell the app's own page from another site.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
    }

    @Test
    public void thePagesSaveImageCallPutsTheImageInTheGallery() throws Exception {
        String page = StubServer.get().url() + "/web/card.html";
        // Robolectric records a started Intent instead of launching it, so the host needs only to
        // exist; getNextStartedActivity hands the Intent back, and the next build takes
        // WebViewActivity through create, start and resume with it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.startActivity(host, page);
        Intent open = shadowOf(host).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The activity must load exactly the URL given to startActivity.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // the gallery: the rows the media store is given
        ShadowContentResolver gallery = shadowOf(activity.getContentResolver());

        // The first eight bytes are the PNG file signature and the last three are filler, so the
        // image is tiny but starts like a PNG file.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        // The JSON a page would pass to callApp: the action, a callback id and the image as a
        // base64 data URL; NO_WRAP keeps the base64 free of line breaks, which a JSON string
        // cannot hold raw.
        String call = "{\"action\":\"save_image\",\"id\":\"c1\",\"data\":{\"image_data\":\"data:image/png;base64,"
                + Base64.encodeToString(png, Base64.NO_WRAP) + "\"}}";
        ((WebViewFragment.JsBridge) shadowOf(webView).getJavascriptInterface("CCBJSAPI")).callApp(call);
        // The toast the app shows after saving; the test treats it as the sign that the save is
        // done.
        String saved = activity.getString(R.string.cc_base_6_1_save_to_gallery);
        // Allows for the save finishing later on another thread: up to 200 rounds of a 25 ms sleep
        // (about five seconds), each followed by running the work posted to the main looper, where
        // the toast is shown.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(saved); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the five seconds ran out without the toast.
        assertTrue(ShadowToast.showedToast(saved));
        // The first row inserted through the content resolver must carry the data URL's type,
        // image/png, and a display name ending in .png.
        ContentValues row = gallery.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        assertTrue(row.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME).endsWith(".png"));
    }

    @Test
    public void aMailtoLinkWithACopyHandsTheCopyToTheMailAppAsAList() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.startActivity(host, StubServer.get().url() + "/web/card.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Calls the client as WebView does when a link is followed; the mailto URL has a
        // recipient, a cc address and a subject.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "mailto:ann@corp.example?cc=bob@corp.example&subject=Hi");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The app must answer with ACTION_SEND whose EXTRA_CC is a String array holding only the
        // cc address, not the address as a single String.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"bob@corp.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void aPageReachedByALinkToAnotherSiteGetsNoAppInfoFromTheBridge() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.startActivity(host, StubServer.get().url() + "/web/card.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewFragment.JsBridge bridge = (WebViewFragment.JsBridge) shadowOf(webView).getJavascriptInterface("CCBJSAPI");
        // On the server's own page the bridge gives app info.
        assertNotNull(bridge.getAppInfo("u1"));

        // A link to another host must load in the same WebView, as the next line checks, and from
        // then on the bridge must give null for the same request.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example.org/story.html");
        assertEquals("http://news.example.org/story.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(bridge.getAppInfo("u1"));
    }

    @Test
    public void afterTurningTheScreenOnePageIsShownAndItsBottomButtonsStillAnswer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> clicks = new ArrayList<>();
        // The overload with two bottom buttons: label and click listener for each; both listeners
        // record the button they got, so the list counts clicks.
        WebViewActivity.startActivity(host, StubServer.get().url() + "/web/card.html", android.R.string.ok,
                (page, button) -> clicks.add(button), android.R.string.cancel, (page, button) -> clicks.add(button));
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // Destroys and re-creates the activity with its saved state, as turning the screen does.
        screen.recreate();
        // Runs the work posted during recreation before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment: a second would mean the page was added again on top of the
        // restored one.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        // The listener passed to the first instance must still answer after recreation.
        screen.get().findViewById(R.id.bt_ok).performClick();
        assertEquals(1, clicks.size());
    }

    @Test
    public void aSecondPageOpenedAndClosedOverOneWithBottomButtonsLeavesItsButtonsAnswering() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> clicks = new ArrayList<>();
        WebViewActivity.startActivity(host, StubServer.get().url() + "/web/card.html", android.R.string.ok,
                (page, button) -> clicks.add(button), android.R.string.cancel, (page, button) -> clicks.add(button));
        WebViewActivity first = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // A second page opened from the first one, without bottom buttons.
        WebViewActivity.startActivity(first, StubServer.get().url() + "/web/card.html");
        ActivityController<WebViewActivity> second = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(first).getNextStartedActivity()).setup();
        // Closes the second page and takes it through pause, stop and destroy, as leaving it does.
        second.get().finish();
        second.pause().stop().destroy();
        // Each of the first page's two buttons must still reach its own listener: two clicks in
        // all.
        first.findViewById(R.id.bt_ok).performClick();
        first.findViewById(R.id.bt_cancel).performClick();
        assertEquals(2, clicks.size());
    }

    @Test
    public void aPagesAlertClosedWithBackLetsThePageGoOn() throws Exception {
        // ShowWebDataActivity opened with the register guide type, which gives it a web view to
        // test.
        ShowWebDataActivity screen = Robolectric.buildActivity(ShowWebDataActivity.class,
                new Intent().putExtra(ShowWebDataActivity.EXTRA_TYPE, ShowWebDataActivity.TYPE_REGISTER_GUIDE)).setup().get();
        // The activity's own web view and a newly built ProgressWebView get the same check.
        WebView[] views = {screen.findViewById(R.id.web_view), new ProgressWebView(screen, null)};
        for (WebView view : views) {
            // The receiver does nothing; the test reads the JsResult's state through its shadow
            // instead.
            JsResult alert = new JsResult(result -> { });
            // Called as WebView calls it for an alert("Saved") in the page; the client is expected
            // to show a dialog.
            shadowOf(view).getWebChromeClient().onJsAlert(view, "", "Saved", alert);
            // Closes that dialog with Back rather than with its button.
            ShadowDialog.getLatestDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // The JsResult must be cancelled, since the page's script waits until its alert is
            // answered.
            assertTrue(shadowOf(alert).wasCancelled());
        }
    }
}
