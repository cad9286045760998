package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.pelrofen.camcard.BcrCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.scanner.ScannerHub;

/**
 * Issue 10 item 5, the hardware scanner batch, against the scanner hub stand-in. The company is
 * unpaid (no "use_scanner"), so the batch is refused by the camera when it reads the scanner's
 * code.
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
        assertTrue(camera.checkScanner("http://www.scanhost.example/sc2/" + sid, true));
        assertEquals(app.getString(R.string.c_corp_account_has_not_open_scanner),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ScannerHub.get().received.stream().noneMatch(m -> sid.equals(m.optString("sid"))));
    }
}
