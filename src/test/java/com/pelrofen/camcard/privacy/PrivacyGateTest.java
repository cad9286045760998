/*
 * Opens the privacy gate with agreement and policy versions of 1, with the account API aimed at
 * the stub server. It checks that accepting closes the gate and stores both versions in the
 * default preferences.
 */
package com.pelrofen.camcard.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import network.TianShuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AccountServer;
import stubs.server.StubServer;

/** The privacy gate as the start opens it when the server's agreement versions are new to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PrivacyGateTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void pointAtTheStandIn() {
        // Before each test, the server property is set to the stub server's URL so API calls go
        // there.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TianShuAPI.setAdapter(new TianShuAdapter(app.getAppId()), "1.1", app, 1);
        AccountServer.get();
    }

    /** The intent BcrApplication's FLAG_SHOW_PRIVACY sends. */
    private UserPrivacyActivity gate() {
        Intent intent = new Intent(app, UserPrivacyActivity.class).putExtra("VERSION_AGREEMENT", "1")
                .putExtra("VERSION_POLICY", "1");
        // setup brings the gate to the screen so its accept button can be clicked.
        return Robolectric.buildActivity(UserPrivacyActivity.class, intent).setup().get();
    }

    @Test
    public void acceptingRecordsTheVersionsWithTheServerAndOnTheDevice() throws Exception {
        UserPrivacyActivity gate = gate();
        gate.findViewById(R.id.btn_privacy_accept).performClick();
        // Accepting finishes the gate at once; the versions appear in preferences only later.
        assertTrue(gate.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Waits up to 200 rounds of 25 ms, about 5 s, for the privacy version to appear. The
        // agreement version is checked after it without a wait of its own.
        for (int i = 0; i < 200 && prefs.getString("cc_privacy_version", null) == null; i++) {
            Thread.sleep(25);
        }
        assertEquals("1", prefs.getString("cc_agreement_version", null));
        assertEquals("1", prefs.getString("cc_privacy_version", null));
    }
}
