/*
 * Runs the about screen's update check against AccountServer, served at StubServer's URL. Before
 * each test, the UserInfo server property points at that URL and TianShuAPI gets an adapter with
 * the app's id. After each test, the release for CLIENT_APP is cleared with null so later tests
 * start without one. The check helper taps the query button and polls the dialog fragment tagged
 * with AboutActivity's simple name. It stops once that dialog shows either the new-version layout
 * or a no-update message.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import network.TianShuAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AccountServer;
import stubs.server.StubServer;

/** The update check of the about screen, against the update query of the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AboutUpdateTest {

    @Before
    public void pointAtTheStandIn() {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        TianShuAPI.setAdapter(new TianShuAdapter(app.getAppId()), "1.1", app, 1);
        // Called here so AccountServer exists before the first check runs.
        AccountServer.get();
    }

    @After
    public void withdrawTheRelease() {
        AccountServer.get().release(BcrApplication.CLIENT_APP, null);
    }

    /** Taps "check for updates" and returns the dialog's view once the server has answered. */
    private View check() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_query_update).performClick();
        String tag = AboutActivity.class.getSimpleName();
        // Up to 200 rounds of an idle plus 25 ms: the dialog or its view may not exist yet, so
        // null is tolerated and polling goes on until one of the two answers appears; otherwise an
        // AssertionError ends the wait.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag(tag);
            View view = dialog == null ? null : dialog.getView();
            if (view != null && (view.findViewById(R.id.new_version_layout).getVisibility() == View.VISIBLE
                    || ((TextView) view.findViewById(R.id.tv_no_update_msg)).length() > 0)) {
                return view;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer to the update check");
    }

    @Test
    public void theCheckSaysLatestThenShowsTheReleaseTheServerOffers() throws Exception {
        // With no release published, the first check must show the no_update text; a release with
        // version 99.0 is then published, and a second check on a new screen must show the
        // new-version layout and hide the current-is-latest one.
        View answer = check();
        assertEquals(answer.getContext().getString(R.string.no_update),
                ((TextView) answer.findViewById(R.id.tv_no_update_msg)).getText().toString());

        AccountServer.get().release(BcrApplication.CLIENT_APP, new JSONObject().put("version", "99.0")
                .put("url", StubServer.get().url() + "/download/app.apk").put("note", "Faster capture"));
        answer = check();
        assertEquals(View.VISIBLE, answer.findViewById(R.id.new_version_layout).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.current_is_latest_layout).getVisibility());
    }
}
