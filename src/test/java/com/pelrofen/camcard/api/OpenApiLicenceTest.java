/*
 * Starts OpenApiActivity for a result under a calling package and waits until it finishes. It then
 * checks that the activity ended cancelled, with an error code and message in the result intent.
 * Setup points UserInfo's server property at the test HTTP server and starts the licence server,
 * whose recorded requests show what the activity sent.
 */
package com.pelrofen.camcard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelrofen.tianshu.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.LicenceServer;
import stubs.server.StubServer;

/** Another app starts OpenApiActivity for a result; the licence stand-in refuses and the caller hears why. */
@RunWith(RobolectricTestRunner.class)
public class OpenApiLicenceTest {
    @Before
    public void pointAtTheLicenceStandIn() {
        // Set before any activity is built, so the licence call goes to the test HTTP server.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        LicenceServer.get();
    }

    /** Starts the open API as the caller's library does and returns the result intent it finishes with. */
    private Intent call(Intent intent) throws Exception {
        ActivityController<OpenApiActivity> controller = Robolectric.buildActivity(OpenApiActivity.class, intent);
        // The calling package is what the activity sends as app_id.
        shadowOf(controller.get()).setCallingPackage("com.example.caller");
        controller.create();
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
        // that work posted from a background call runs.
        for (int i = 0; i < 200 && !controller.get().isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    @Test
    public void theLicenceIsRefusedAndTheCallerGetsTheServersCode() throws Exception {
        Intent intent = new Intent().putExtra(OpenApiActivity.EXTRA_APP_KEY, "key-1")
                .putExtra(OpenApiActivity.EXTRA_USER_ID, "u1").putExtra(AuthInfo.KEY_LANGUAGE, "111");
        Intent result = call(intent);
        // The refusal comes back as ERROR_APPID, with its code under error-code and its text under
        // error-message.
        assertEquals(ErrorType.ERROR_APPID.code, result.getIntExtra("error-code", 0));
        assertEquals(ErrorType.ERROR_APPID.message, result.getStringExtra("error-message"));
        String asked = LicenceServer.get().requests.get(LicenceServer.get().requests.size() - 1);
        // The last request pairs the calling package as app_id with the extra's value as app_key.
        assertEquals("app_id=com.example.caller&app_key=key-1", asked);
    }

    @Test
    public void aCallWithoutAnAppKeyIsRefusedForTheKey() throws Exception {
        // With no app key extra at all, the refusal is ERROR_APPKEY instead.
        Intent result = call(new Intent().putExtra(AuthInfo.KEY_LANGUAGE, "1"));
        assertEquals(ErrorType.ERROR_APPKEY.code, result.getIntExtra("error-code", 0));
    }
}
