/*
 * Tests that caller lookups which fail during a call are kept and retried later. call drives
 * CallStateForegroundService through one call: it starts with the number, the phone goes off-hook
 * and then idle, and the service is destroyed. While StubServer is down, both lookups fail and
 * land in the dao's invalid list. Once the server is up, the test advances the main looper until
 * the worker has stored the known caller, then waits for the invalid list to drain. The second
 * test restarts the service with a null intent and expects nothing stored and a self-stop.
 */
package com.pelrofen.camcard.enterprise.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;


import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.database.InComingCallDatabase;
import com.pelrofen.database.dao.InComingCallDao;

import java.time.Duration;

import androidx.startup.InitializationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.server.AccountServer;
import stubs.server.CallerCardStub;
import stubs.server.StubServer;

/** Caller look-ups that failed during calls (servers down) are retried by IncomingCallQueryWorker and stored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class IncomingCallRetryTest {
    private MainApplication app;
    private String ann;

    /** Ann opens a company and signs in on the phone. */
    @Before
    public void annsCompany() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The owner's email later finds the company id that the test card is filed under.
        ann = new TeamLogin("Ann", null, app).owner.email;
    }

    private static String vcf(String title) {
        // A card for Ann Lee at Acme with number +1 555-0101, which "15550101" is expected to
        // match.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Acme\r\nTITLE:" + title + "\r\nTEL:+1 555-0101\r\nEND:VCARD\r\n";
    }

    /**
     * Sleeps once and then drains the main looper once; it does not poll.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(String phone) throws InterruptedException {
        ServiceController<CallStateForegroundService> service = Robolectric.buildService(CallStateForegroundService.class,
                new Intent().putExtra("phone", phone)).create().startCommand(0, 1);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Lets the service start and begin its lookup before the call state changes. Each change
        // is then followed by a short idle, so it is processed before the next one.
        idle(300);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(30);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(30);
        // Ends this call's service before the next call starts a new one.
        service.destroy();
    }

    @Test
    public void lookUpsThatFailedDuringCallsAreRetriedByTheWorkerAndStored() throws Exception {
        // Granted first, because the call state is read through TelephonyManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone is online (a validated network, as the worker's constraint asks); the system creates the
        // manifest's startup provider, which starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Files the card under the company found by Ann's email, the company the phone is signed
        // in to.
        CallerCardStub.get().addCard(AccountServer.get().account("email", ann).corpId, "c1", vcf("Buyer"));
        InComingCallDao dao = InComingCallDatabase.getInstance(app).getInComingCallDao();
        // Two calls while the servers are down: neither caller is found during the call.
        StubServer.get().down();
        call("15550101");
        call("5550199");
        // The first number has no valid row yet, and both calls wait in the invalid list.
        assertNull(dao.getValidInComingCall("15550101"));
        assertEquals(2, dao.getInvalidCallList().size());
        StubServer.get().up();
        // Up to 100 rounds, each sleeping 50 ms and advancing the looper clock by 1 s, so work
        // scheduled for later comes due without waiting in real time.
        for (int i = 0; i < 100 && dao.getValidInComingCall("15550101") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Ann Lee", dao.getValidInComingCall("15550101").getName());
        // The unknown number is settled as not found, not retried again.
        for (int i = 0; i < 100 && !dao.getInvalidCallList().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(dao.getInvalidCallList().isEmpty());
        assertNull(dao.getValidInComingCall("5550199"));
    }

    @Test
    public void aStickyRestartWithNoIntentStoresNoCallAndStops() throws Exception {
        // Built and created but not started, so onStartCommand can be called directly with a null
        // intent.
        ServiceController<CallStateForegroundService> service =
                Robolectric.buildService(CallStateForegroundService.class).create();
        // the system restarts the killed sticky service with a null intent
        service.get().onStartCommand(null, 0, 2);
        idle(30);
        assertTrue(InComingCallDatabase.getInstance(app).getInComingCallDao().getInvalidCallList().isEmpty());
        // Robolectric records the stopSelf call made by the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
