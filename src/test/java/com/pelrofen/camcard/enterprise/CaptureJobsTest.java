/*
 * Walks the capture and recognition flows through Robolectric. Before each test a company account
 * is logged in, the camera permission is granted and external storage is mounted. Helpers open
 * BcrCaptureActivity the way MainFrameActivity does and feed it CardPictures images or NV21 QR
 * frames. They follow the activities each screen starts. On the confirm screen they tap a button
 * and poll until a new id appears in VcfSyncManager's queue. The saved vCard is then read from
 * Const.DIR_VCF, with TRIMMED appended when a trimmed front image exists, so a test can assert on
 * text and image together.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrofen.camcard.CaptureBackSideImage;
import com.pelrofen.camcard.CaptureImageActivity;
import com.pelrofen.camcard.CropImageActivity;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.cardholder.UnZipCardFileActivity;
import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camera.CameraMode;
import com.pelrofen.nativelib.CardPictures;
import com.pelrofen.camcard.enterprise.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.files.PhotoIntents;
import app.sync.ContactSaver;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import app.sync.VcfSyncManager;

/** The capture and recognition jobs, from the main screen's camera through the engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CaptureJobsTest {

    /** A logged-in company account, its CCSAPI where MainApplication keeps it; the camera allowed. */
    @Before
    public void logIn() throws Exception {
        new TeamLogin("Owner", "capture").current();
        // The camera permission and a mounted storage state are set before any screen of the test
        // is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a fresh launch: no capture has asked the main screen to refresh purchase info yet.
        MainFrameActivity.isNeedQueryPurchaseProduct = false;
    }

    /** A camera picture: a light card with a bar per line on a dark table, the lines in a JPEG comment. */
    static byte[] card(String... lines) throws Exception {
        // Every test card uses the same placement arguments, so pictures differ only in their
        // lines.
        return CardPictures.card(100, 80, 420, 300, lines);
    }

    /** The screen of class cls that from starts next (other intents on the way are passed over). */
    static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        // Intents of other classes are kept in passed only to be reported on failure; they have
        // been taken from the shadow's queue, so a later call will not see them.
        List<Intent> passed = new ArrayList<>();
        // The lambda drains every intent started so far and returns the first one of class cls, or
        // null when none has been started yet; if the wait ends without one, the assertion names
        // the class, the passed intents and the latest toast and dialog.
        Intent next = Polling.await(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    return i;
                }
                passed.add(i);
            }
            return null;
        });
        assertNotNull(cls.getName() + " " + passed + shown(), next);
        return next;
    }

    /** The camera as the main screen's camera button opens it (its checks passed). */
    private BcrCaptureActivity openCamera() {
        return openCamera(Robolectric.buildActivity(MainFrameActivity.class).setup().get());
    }

    private BcrCaptureActivity openCamera(MainFrameActivity main) {
        // Opens the camera through openCameraForRecognition directly; the started intent must
        // target BcrCaptureActivity before that screen is built from it with setup.
        main.openCameraForRecognition();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(BcrCaptureActivity.class.getName(), camera.getComponent().getClassName());
        return Robolectric.buildActivity(BcrCaptureActivity.class, camera).setup().get();
    }

    /** The latest message and dialog shown, for failures. */
    static String shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Either part reads null when no toast or no alert dialog has been shown.
        return " toast=" + ShadowToast.getTextOfLatestToast() + " dialog=" + (dialog == null ? null : shadowOf(dialog).getMessage());
    }

    /** The ids of the cards queued for the team sync. */
    static List<String> queued() {
        List<String> ids = new ArrayList<>();
        // Collects the vcfId of each queued sync entry in getAllValueCreateTimeDecreased order,
        // though callers only compare membership.
        for (SyncVcfInfo info : VcfSyncManager.getInstance().getAllValueCreateTimeDecreased()) {
            ids.add(info.vcfId);
        }
        return ids;
    }

    /** The card that the screen's next started activity (the confirm screen) saves with its complete button. */
    private static String saveOnConfirm(Activity from) throws Exception {
        return saveOnConfirm(from, R.id.btn_complete);
    }

    private static String saveOnConfirm(Activity from, int button) throws Exception {
        Intent confirm = started(from, CaptureConfirmActivity.class);
        CaptureConfirmActivity screen = Robolectric.buildActivity(CaptureConfirmActivity.class, confirm).setup().get();
        // The queue is snapshotted before the tap, so the card this tap saves is the first id not
        // already present.
        List<String> before = queued();
        assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        screen.findViewById(button).performClick();
        // Polls until a new queued id appears; that id names both the vCard file in DIR_VCF and
        // the trimmed front image in DIR_IMG_TRIM.
        String id = Polling.await(() -> queued().stream().filter(v -> !before.contains(v)).findFirst().orElse(null));
        assertNotNull(screen.isFinishing() + " " + before + shown(), id);
        // For a saved card with a trimmed image, the result is the vCard text followed by TRIMMED,
        // which callers check with endsWith.
        return FileUtil.readFileString(Const.DIR_VCF + id + ".vcf")
                + (new File(Const.DIR_IMG_TRIM + id + "_front.jpg").exists() ? "TRIMMED" : "");
    }

    /** Job 1: the shutter's picture is recognised, confirmed, saved as a vCard with its image and queued. */
    @Test
    public void oneCardIsRecognisedConfirmedSavedAndQueued() throws Exception {
        String[][] cards = {{"Alice Zhang", "Sales Manager", "Northwind Ltd", "alice@northwind.example"},
                {"Bob Stone", "Tel: +44 20 7946 0000", "www.stone.example"}};
        // One main screen is reused for both cards, so the second pass also covers a second
        // capture started from the same screen.
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        for (String[] lines : cards) {
            BcrCaptureActivity camera = openCamera(main);
            // The picture is handed to onTaken with a 640 x 480 size as the shutter would hand it;
            // the check needs the first and third line of each card in the saved vCard.
            camera.onTaken(card(lines), 640, 480);
            String saved = saveOnConfirm(camera);
            assertTrue(saved, saved.contains(lines[0]) && saved.contains(lines[2]) && saved.endsWith("TRIMMED"));
        }
    }

    /** The next screen that from starts, of the class expected, started as the app starts it. */
    private static <A extends Activity> A follow(Activity from, Class<A> expected) throws Exception {
        // Waits for the expected intent with started, then builds and sets up that activity from
        // it.
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    private static File file(byte[] bytes) throws Exception {
        // A temp file with a .jpg suffix holds the bytes; the suffix alone does not make it a
        // picture, as the refusal test shows.
        File f = File.createTempFile("picked", ".jpg");
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Job 3: a picture picked from the gallery becomes a saved card. */
    @Test
    public void aGalleryImageBecomesACard() throws Exception {
        BcrCaptureActivity camera = openCamera();
        camera.findViewById(R.id.btn_gallery).performClick();
        // The gallery button starts a picker for a result; the test answers it itself with a file
        // URI, in place of the picker.
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        File picked = file(card("Dora Quinn", "Buyer", "Quinn Trading Co", "dora@quinn.example"));
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked picture opens ViewImageActivity, which leads to
        // ImageProcessFragment.Activity, whose confirm screen is then saved.
        ViewImageActivity view = follow(camera, ViewImageActivity.class);
        String saved = saveOnConfirm(follow(view, ImageProcessFragment.Activity.class));
        assertTrue(saved, saved.contains("Dora Quinn") && saved.contains("Quinn Trading Co") && saved.endsWith("TRIMMED"));
    }

    /** A picked file that is no picture is refused with the camera's message; nothing opens. */
    @Test
    public void aPickedFileThatIsNoPictureIsRefused() throws Exception {
        BcrCaptureActivity camera = openCamera();
        camera.findViewById(R.id.btn_gallery).performClick();
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        File text = file("not a picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // Text bytes under a .jpg name must give the CC61_jpeg_error toast and leave the camera
        // open.
        assertEquals(camera.getString(R.string.CC61_jpeg_error), ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFinishing());
    }

    /** An NV21 preview frame showing a QR code of text. */
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // An NV21 frame of 640 x 480 takes 460800 bytes: the first 307200 are the Y plane, filled
        // with 255 (white), and the remaining 153600 are interleaved chroma, filled with 128
        // (neutral).
        byte[] yuv = new byte[640 * 480 * 3 / 2];
        Arrays.fill(yuv, 0, 640 * 480, (byte) 255);
        Arrays.fill(yuv, 640 * 480, yuv.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    // Each dark module sets its Y byte to 0 at (y + 90) * 640 + x + 170, which
                    // centres the 300 x 300 code: (640 - 300) / 2 = 170 and (480 - 300) / 2 = 90.
                    yuv[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        return yuv;
    }

    /** Job 4: in the camera's QR mode a vCard, a share link and plain text each open their own screen. */
    @Test
    public void qrCodesInTheCameraOpenTheirScreens() throws Exception {
        String share = "https://www.cardapp.example/share?tarkey=t123";
        // Each row holds the QR text, the screen it must open and the extra that must carry the
        // text through unchanged.
        Object[][] codes = {{"BEGIN:VCARD\nVERSION:3.0\nFN:Finn Hart\nEND:VCARD", ExchangeResultActivity.class, "EXTRA_VCARD"},
                {share, UnZipCardFileActivity.class, "extra_data"},
                {"Meet at booth 12", QRCodeResultActivity.class, "extra_data"}};
        for (Object[] code : codes) {
            BcrCaptureActivity camera = openCamera();
            // switchMode(true) selects the QR mode, and idling lets the switch run before a frame
            // is delivered.
            camera.switchMode(true);
            shadowOf(Looper.getMainLooper()).idle();
            camera.onPreviewFrame(qrFrame((String) code[0]), 640, 480);
            // A single frame must be enough: the next started activity must be the expected screen
            // carrying the text, and the camera must already be finishing.
            Intent next = shadowOf(camera).getNextStartedActivity();
            assertEquals(((Class<?>) code[1]).getName(), next.getComponent().getClassName());
            assertEquals(code[0], next.getStringExtra((String) code[2]));
            assertTrue(camera.isFinishing());
        }
        // The plain-text result screen is then built on its own to check that tv_web_detail shows
        // the text.
        QRCodeResultActivity result = Robolectric.buildActivity(QRCodeResultActivity.class,
                new Intent().putExtra("extra_data", "Meet at booth 12")).setup().get();
        assertEquals("Meet at booth 12", ((TextView) result.findViewById(R.id.tv_web_detail)).getText().toString());
    }

    /** Job 6: retaking a failed card's image replaces its image and queues it for upload again. */
    @Test
    public void aFailedCardsRetakeReplacesItsImageAndQueuesIt() throws Exception {
        // A nanoTime suffix gives each run a distinct card id, so the files and queue entries of
        // earlier runs do not match it.
        String id = "fail" + System.nanoTime();
        ContactSaver.saveContactInfo(id, System.currentTimeMillis(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Gus Wong\r\nEND:VCARD\r\n",
                null, "Gus Wong", "", "", null, null, null, null, null, null);
        // The failure screen receives the id with .vcf appended as EXTRA_VCF_ID, the form under
        // which saveContactInfo stored the card.
        CCRecogFailCardActivity fail = Robolectric.buildActivity(CCRecogFailCardActivity.class,
                new Intent().putExtra("EXTRA_VCF_ID", id + ".vcf")).setup().get();
        fail.findViewById(R.id.retake_btn).performClick();
        Intent capture = shadowOf(fail).getNextStartedActivityForResult().intent;
        assertEquals(CaptureImageActivity.class.getName(), capture.getComponent().getClassName());
        CaptureImageActivity camera = Robolectric.buildActivity(CaptureImageActivity.class, capture).setup().get();
        byte[] picture = card("Gus Wong", "Courier");
        camera.onTaken(picture, 640, 480);
        assertTrue(camera.isFinishing());
        // The capture screen's result code and intent are handed back to the failure screen by
        // hand, as the system would deliver them.
        shadowOf(fail).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(fail.isFinishing());
        // The retake must leave both a trimmed front image in DIR_IMG_TRIM and an original in
        // DIR_IMG_ORI, each named with the card id plus _front.jpg.
        assertTrue(new File(Const.DIR_IMG_TRIM + id + "_front.jpg").exists());
        assertTrue(new File(Const.DIR_IMG_ORI + id + "_front.jpg").exists());
        // Queued again, now with its front image to upload.
        assertTrue(VcfSyncManager.getInstance().getAllValueCreateTimeDecreased().stream()
                .anyMatch(v -> v.vcfId.equals(id) && (v.action & SyncVcfInfo.ACTION_SYNC_FRONT) != 0));
    }

    /** A failed card whose vCard file is empty still opens, to be typed in or retaken. */
    @Test
    public void aFailedCardWithAnEmptyVcardFileOpens() throws Exception {
        String id = "fail" + System.nanoTime();
        // A zero-byte vCard file is written directly, without saveContactInfo, so the failure
        // screen opens on empty content.
        Files.write(new File(Const.DIR_VCF + id + ".vcf").toPath(), new byte[0]);
        CCRecogFailCardActivity fail = Robolectric.buildActivity(CCRecogFailCardActivity.class,
                new Intent().putExtra("EXTRA_VCF_ID", id + ".vcf")).setup().get();
        // The screen must stay open with the retake button visible instead of finishing on the
        // empty file.
        assertFalse(fail.isFinishing());
        assertEquals(View.VISIBLE, fail.findViewById(R.id.retake_btn).getVisibility());
    }

    /** Job 2: in continuous mode "next" saves the card and opens the camera again for the next one. */
    @Test
    public void continuousCaptureSavesEachCardAndReopensTheCamera() throws Exception {
        BcrCaptureActivity camera = openCamera();
        // CameraMode.MULTI selects continuous capture, and idling lets the change apply before the
        // first picture.
        camera.changeMode(CameraMode.MULTI);
        shadowOf(Looper.getMainLooper()).idle();
        camera.onTaken(card("Hana Mori", "Designer", "Mori Studio Ltd"), 640, 480);
        String first = saveOnConfirm(camera, R.id.btn_next);
        assertTrue(first, first.contains("Hana Mori") && first.contains("Mori Studio Ltd"));
        // After next, the camera is started again with EXTRA_CARD_NUM counting the cards saved so
        // far: 1 after the first card and 2 after the second.
        Intent again = started(camera, BcrCaptureActivity.class);
        assertEquals(1, again.getIntExtra("EXTRA_CARD_NUM", 0));
        BcrCaptureActivity next = Robolectric.buildActivity(BcrCaptureActivity.class, again).setup().get();
        next.onTaken(card("Ivo Brandt", "Director", "Brandt Group"), 640, 480);
        String second = saveOnConfirm(next, R.id.btn_next);
        assertTrue(second, second.contains("Ivo Brandt") && second.contains("Brandt Group"));
        assertEquals(2, started(next, BcrCaptureActivity.class).getIntExtra("EXTRA_CARD_NUM", 0));
    }

    /** Job 6: the editor's back side is captured without recognition, trimmed on the deal screen and handed back. */
    @Test
    public void theBackSideIsCapturedTrimmedAndHandedBack() throws Exception {
        // CaptureBackSideImage starts the capture screen for a result as soon as it is set up; its
        // request is read from the shadow right after.
        CaptureBackSideImage back = Robolectric.buildActivity(CaptureBackSideImage.class,
                new Intent().putExtra("EXTRA_IS_LOCAL", false)).setup().get();
        Intent capture = shadowOf(back).getNextStartedActivityForResult().intent;
        CaptureImageActivity camera = Robolectric.buildActivity(CaptureImageActivity.class, capture).setup().get();
        camera.onTaken(card("Jade Lin", "Back side"), 640, 480);
        shadowOf(back).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The capture result leads to the deal screen, started for a result with what_is_it set to
        // true.
        Intent deal = shadowOf(back).getNextStartedActivityForResult().intent;
        assertTrue(deal.getBooleanExtra("what_is_it", false));
        ImageProcessFragment.Activity process = Robolectric.buildActivity(ImageProcessFragment.Activity.class, deal).setup().get();
        // Waits until dealRelativeLayout is visible before tapping save.
        Polling.await(() -> process.findViewById(R.id.dealRelativeLayout).getVisibility() == View.VISIBLE ? true : null);
        process.findViewById(R.id.deal_image_saveButton).performClick();
        shadowOf(back).receiveResult(deal, shadowOf(process).getResultCode(), shadowOf(process).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        Intent result = shadowOf(back).getResultIntent();
        // Concatenating with a string turns a missing extra into the file name null, so a missing
        // path fails the assertion instead of throwing.
        assertTrue(result.getExtras().toString(), new File("" + result.getStringExtra("image_path")).exists());
    }

    /** Job 6: the deal screen turned while it trims the back side runs one processing, which still shows its result. */
    @Test
    public void theDealScreenTurnedWhileTrimmingProcessesOnce() throws Exception {
        CaptureBackSideImage back = Robolectric.buildActivity(CaptureBackSideImage.class,
                new Intent().putExtra("EXTRA_IS_LOCAL", false)).setup().get();
        Intent capture = shadowOf(back).getNextStartedActivityForResult().intent;
        CaptureImageActivity camera = Robolectric.buildActivity(CaptureImageActivity.class, capture).setup().get();
        camera.onTaken(card("Jade Lin", "Back side"), 640, 480);
        shadowOf(back).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent deal = shadowOf(back).getNextStartedActivityForResult().intent;
        // recreate right after setup destroys and rebuilds the screen while processing may still
        // be running; exactly one ImageProcessFragment must remain, and it must still reach the
        // visible result.
        ImageProcessFragment.Activity process = Robolectric.buildActivity(ImageProcessFragment.Activity.class, deal)
                .setup().recreate().get();
        assertEquals(1, process.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImageProcessFragment).count());
        assertNotNull(Polling.await(() -> process.findViewById(R.id.dealRelativeLayout).getVisibility() == View.VISIBLE ? true : null));
    }

    /** Job 5: the scanner batch needs the paid scanner service; an unpaid company is told so and no camera opens. */
    @Test
    public void theScannerBatchIsRefusedToAnUnpaidCompany() throws Exception {
        ((MainApplication) RuntimeEnvironment.getApplication()).queryBasePermission();
        // The main screen is built after queryBasePermission has been called; addFromScanner must
        // then show the scanner-not-opened message.
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.addFromScanner();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.c_corp_account_has_not_open_scanner), shadowOf(dialog).getMessage().toString());
        // Drains every intent the main screen started; none may target BcrCaptureActivity.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            assertFalse(i.toString(), BcrCaptureActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    /** Job 6: the avatar crop (as My Card starts it) cuts a 180 x 180 picture and returns where it wrote it. */
    @Test
    public void theAvatarCropWritesItsPictureAndReturnsIt() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // doCropPhoto is given the picture file, the host activity and request code 3021; the crop
        // screen it starts is then built from the recorded intent.
        PhotoIntents.doCropPhoto(file(card("Kim Park")), host, 3021);
        Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_crop);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent carries the written file as a URI in its action; its path must equal
        // getTempCropFilePath and the file must not be empty.
        File out = new File(Uri.parse(shadowOf(screen).getResultIntent().getAction()).getPath());
        assertEquals(PhotoIntents.getTempCropFilePath(), out.getPath());
        assertTrue(out.length() > 0);
    }

    /** Once the main screen has refreshed an unpaid company's purchase info (on return from capture), a card's save is refused. */
    @Test
    public void anUnpaidCompanysCardIsRefusedOnceItsPurchaseInfoIsKnown() throws Exception {
        ActivityController<MainFrameActivity> main = Robolectric.buildActivity(MainFrameActivity.class).setup();
        // The first camera intent is started before the pause and resume, so it cannot carry
        // refreshed purchase info yet.
        main.get().openCameraForRecognition();
        main.pause().resume();
        // Calls openCameraForRecognition again until the started intent carries
        // EXTRA_PURCHASE_INFO; the camera is then built from that intent.
        Intent intent = Polling.await(() -> {
            main.get().openCameraForRecognition();
            Intent i = shadowOf(main.get()).getNextStartedActivity();
            return i.getSerializableExtra("EXTRA_PURCHASE_INFO") != null ? i : null;
        });
        BcrCaptureActivity camera = Robolectric.buildActivity(BcrCaptureActivity.class, intent).setup().get();
        camera.onTaken(card("Lena Voss", "Manager", "Voss GmbH"), 640, 480);
        CaptureConfirmActivity confirm = follow(camera, CaptureConfirmActivity.class);
        List<String> before = queued();
        confirm.findViewById(R.id.btn_complete).performClick();
        // One idle runs what the save posted; the save-failed title must then show, the confirm
        // screen must stay open and the queue must be unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getString(R.string.ccb125_title_card_save_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(confirm.isFinishing());
        assertEquals(before, queued());
    }
}
