/*
 * Before each test, the setup logs in through CaptureJobsTest's login, queries permissions, and
 * registers a fresh scanner id with the hub under the login's company. The unpaid test gives the
 * camera the scanner's URL and expects a refusal dialog, no new activity, and no hub message
 * carrying that id. The paid test marks the company paid first, follows the camera into
 * ScannerActivity, and scans two cards through the hub. It then waits for the scanned count,
 * closes the scanner, and returns to the main frame, where the people list's cache file must come
 * to hold both cards.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.enterprise.fragments.CompanyClientListFragment;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.enterprise.scanner.ScannerActivity;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.nativelib.CardPictures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.scanner.ScannerHub;
import stubs.server.TeamServerStub;

/**
 * The hardware scanner batch, against the scanner hub stand-in. An unpaid company (no
 * "use_scanner") is refused by the camera when it reads the scanner's code; a paid one scans a batch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ScannerBatchTest {
    private MainApplication app;
    private String sid;

    @Before
    public void logInWithAScanner() throws Exception {
        new CaptureJobsTest().logIn();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        app.queryBasePermission();
        // The nanoTime suffix makes each test's scanner id unique, so hub messages from other runs
        // cannot match it.
        sid = "SC" + System.nanoTime();
        ScannerHub.get().addScanner(sid, MainApplication.getCCSApi().getLoginInfo().corp_id);
    }

    /** The scanner's QR code read in the camera: refused with the paid check's message; nothing reaches the hub. */
    @Test
    public void theCameraRefusesTheScannersCodeToAnUnpaidCompany() throws Exception {
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.openCameraForRecognition();
        BcrCaptureActivity camera = Robolectric.buildActivity(BcrCaptureActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The assertion requires checkScanner to return true for the scanner URL even though the
        // company is refused.
        assertTrue(camera.checkScanner("http://www.scanhost.example/sc2/" + sid, true));
        assertEquals(app.getString(R.string.c_corp_account_has_not_open_scanner),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The application's queue of started activities is empty, so the camera opened no scanner
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ScannerHub.get().received.stream().noneMatch(m -> sid.equals(m.optString("sid"))));
    }

    /** Paid by the test's own call: the camera opens the scanner, its batch of two reaches the team, and the client list brings both in. */
    @Test
    public void aPaidCompanysScannerBatchBecomesTheTeamsClients() throws Exception {
        TeamServerStub.get().setScannerPaid(MainApplication.getCCSApi().getLoginInfo().corp_id);
        // Permissions are queried again because the query in setup ran before the server marked
        // the company paid.
        app.queryBasePermission();
        ActivityController<MainFrameActivity> main = Robolectric.buildActivity(MainFrameActivity.class).setup();
        main.get().openCameraForRecognition();
        // The main frame is paused and stopped as it would be under the camera, and it is
        // restarted afterwards.
        main.pause().stop();
        BcrCaptureActivity camera = Robolectric.buildActivity(BcrCaptureActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertTrue(camera.checkScanner("http://www.scanhost.example/sc2/" + sid, true));
        // The scanner screen is read from the application's queue rather than the camera's.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), open.getComponent().getClassName());
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, open).setup().get();
        TextView status = scanner.findViewById(R.id.tv_scanner_status);
        // The lambda yields null while the status still shows the connecting text and true once it
        // has changed.
        Polling.await(() -> app.getString(R.string.c_scanner_connecting).contentEquals(status.getText()) ? null : true);
        // If the hub does not accept the two-card scan, the current status text becomes the
        // failure message.
        assertTrue(status.getText().toString(), ScannerHub.get().scan(sid, CardPictures.card(100, 80, 420, 300, "Rita Moss",
                "Buyer", "Moss Foods Ltd"), CardPictures.card(100, 80, 420, 300, "Sven Dahl", "Engineer", "Dahl Tools AB")));
        TextView scanned = scanner.findViewById(R.id.tv_scanner_scanned_num);
        // The expected counter text is formatted with 2 and 2, and it is then polled for until the
        // view shows it.
        String two = app.getString(R.string.c_scanner_scanned_num, 2, 2);
        assertEquals(two, Polling.await(two, () -> scanned.getText().toString()));
        scanner.findViewById(R.id.btn_scanner_close).performClick();

        main.restart().resume();
        PeoPleListFragment list = null;
        // The last CompanyClientListFragment found supplies the people list.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            list = f instanceof CompanyClientListFragment ? ((CompanyClientListFragment) f).getPeopleListFragment() : list;
        }
        String file = list.getCacheFile();
        // The wait ends only when the cache file contains both scanned names.
        assertNotNull(FileUtil.readFileString(file), Polling.await(() -> {
            String cache = FileUtil.readFileString(file);
            return cache != null && cache.contains("Rita Moss") && cache.contains("Sven Dahl") ? cache : null;
        }));
    }
}
