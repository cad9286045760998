/*
 * Runs two capture jobs end to end under Robolectric, after the same log-in as CaptureJobsTest: a
 * picture of two cards taken in multi-card mode, and photos taken by the system camera. The
 * multi-card test builds a synthetic shot with twoCards, feeds its preview frame until the capture
 * fragment has located both cards, then takes the JPEG and saves from the recognition list. The
 * system-camera tests drive the main screen, the camera screen, the image processing screen and
 * the confirm screen in turn via snap or by hand. savedSince then compares the sync queue with a
 * snapshot taken before saving and reads each new card's vCard. FileProvider's static root cache
 * is shared by every test in the JVM, so the tests that hand out content Uris clear it first.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camera.CameraMode;
import com.pelrofen.camera.multi.ScanCard;
import com.pelrofen.camera.multicard.DatabasePresenter;
import com.pelrofen.camera.multicard.MultiCardRecognizeListActivity;
import com.pelrofen.camera.multicard.MultiOnceCaptureFragment;
import com.pelrofen.nativelib.CardPictures;
import com.pelrofen.nativelib.EngineImage;
import com.pelrofen.scanner.ScannerEngine;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.sync.VcfSyncManager;


/** More capture jobs: several cards in one shot, and the system camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CaptureMoreJobsTest {

    /** Logged in as CaptureJobsTest logs in. */
    @Before
    public void logIn() throws Exception {
        new CaptureJobsTest().logIn();
    }

    /** FileProvider keeps the roots of the first app that it served, in this JVM another test's. */
    public static void forgetFileProviderRoots() throws Exception {
        // Reads the private static cache by reflection, so the next FileProvider call rebuilds its
        // roots from this test's application.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The cards queued since before, as their vCards. */
    private static List<String> savedSince(List<String> before, int count) throws InterruptedException {
        // The lambda returns null until at least count new ids are queued, so ids is null only if
        // polling gives up; the assertion then prints the queue and what was shown.
        List<String> ids = Polling.await(() -> {
            List<String> now = CaptureJobsTest.queued();
            // Removing the earlier snapshot leaves only ids queued by this job; more than count
            // may come back, which callers check themselves.
            now.removeAll(before);
            return now.size() >= count ? now : null;
        });
        assertNotNull(CaptureJobsTest.queued() + CaptureJobsTest.shown(), ids);
        List<String> vcards = new ArrayList<>();
        for (String id : ids) {
            // Each queued id names its vCard file in Const.DIR_VCF, e.g. id abc is read from
            // DIR_VCF + "abc.vcf".
            vcards.add(FileUtil.readFileString(Const.DIR_VCF + id + ".vcf"));
        }
        return vcards;
    }

    /** A camera picture of two cards side by side on a dark table: a JPEG with a block of lines per card in its comment, and its NV21 preview frame. */
    private static Object[] twoCards(String[] left, String[] right) throws Exception {
        BufferedImage img = CardPictures.table();
        Graphics2D g = img.createGraphics();
        // The left card spans x 30–300 and y 120–340, the right one x 340–610; the gap between
        // them lets the two be found as separate regions.
        CardPictures.paintCard(g, 30, 120, 270, 220, left.length);
        CardPictures.paintCard(g, 340, 120, 270, 220, right.length);
        g.dispose();
        // An NV21 frame is a full luma plane followed by a half-size interleaved chroma plane: 640
        // × 480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] yuv = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Luma is taken from the low byte of each pixel, its blue channel, so the cards'
                // brightness against the dark table carries into the preview frame.
                yuv[y * 640 + x] = (byte) (img.getRGB(x, y) & 0xff);
            }
        }
        // 128 is zero chroma, so the frame has no colour and only luma matters.
        java.util.Arrays.fill(yuv, 640 * 480, yuv.length, (byte) 128);
        // The two cards' lines share one comment, separated by a blank line, left card first;
        // element 0 is the JPEG bytes, element 1 the preview frame.
        return new Object[] {CardPictures.jpeg(img, String.join("\n", left) + "\n\n" + String.join("\n", right)), yuv};
    }

    /** Job: several cards in one shot are cut apart, each recognised, and all saved at once, each with its own fields. */
    @Test
    public void twoCardsInOneShotBecomeTwoSavedCards() throws Exception {
        ((MainApplication) RuntimeEnvironment.getApplication()).queryBasePermission();
        // The camera screen is built from the intent that the main screen actually started, so it
        // gets the same extras a real launch would.
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.openCameraForRecognition();
        BcrCaptureActivity camera = Robolectric.buildActivity(BcrCaptureActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        camera.changeMode(CameraMode.MULTI_ONCE);
        // Runs the main-looper tasks queued by the mode change, so the multi-once fragment is
        // attached before frames arrive.
        shadowOf(Looper.getMainLooper()).idle();
        Object[] shot = twoCards(new String[] {"Mia Costa", "Sales Manager", "Costa Foods Ltd", "mia@costa.example"},
                new String[] {"Noah Berg", "Chief Engineer", "Berg Tools GmbH", "noah@berg.example"});
        // The fragment keeps the card regions it last found in a private field; reading it shows
        // when detection has settled.
        Field found = MultiOnceCaptureFragment.class.getDeclaredField("lastGoodRegions");
        found.setAccessible(true);
        Object fragment = camera.getSupportFragmentManager().findFragmentById(com.pelrofen.camera.R.id.extra_content_panel);
        // Frames are fed until the fragment holds 16 ints, two cards of four x,y corners each, in
        // the corner order used for the single region set in the next test.
        assertNotNull(Polling.await(() -> {
            camera.onPreviewFrame((byte[]) shot[1], 640, 480);
            try {
                int[] regions = (int[]) found.get(fragment);
                return regions != null && regions.length == 16 ? regions : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
        // The shot is taken only after detection, so the JPEG is cut along the regions just found.
        camera.onTaken((byte[]) shot[0], 640, 480);
        // Other activities may be started first, so polling skips intents until one opens the
        // recognition list.
        Intent list = Polling.await(() -> {
            Intent i = shadowOf(camera).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(MultiCardRecognizeListActivity.class.getName()) ? i : null;
        });
        assertNotNull(CaptureJobsTest.shown(), list);
        MultiCardRecognizeListActivity screen = Robolectric.buildActivity(MultiCardRecognizeListActivity.class, list).setup().get();
        List<String> before = CaptureJobsTest.queued();
        // Save is clicked until the button turns disabled, since it may not act while recognition
        // is still running.
        assertNotNull(Polling.await(() -> {
            screen.findViewById(R.id.multi_recognize_save).performClick();
            return screen.findViewById(R.id.multi_recognize_save).isEnabled() ? null : true;
        }));
        List<String> saved = savedSince(before, 2);
        assertEquals(saved.toString(), 2, saved.size());
        // The order of the saved cards is not fixed, so each is picked by its name.
        String mia = saved.get(0).contains("Mia Costa") ? saved.get(0) : saved.get(1);
        String noah = saved.get(0).contains("Mia Costa") ? saved.get(1) : saved.get(0);
        // Each card must hold its own company and none of the other card's, showing that the
        // cut-outs were recognised apart.
        assertTrue(mia, mia.contains("Costa Foods Ltd") && !mia.contains("Berg"));
        assertTrue(noah, noah.contains("Noah Berg") && noah.contains("Berg Tools GmbH") && !noah.contains("Costa"));
        // The sync queue's entries (the syncing list) carry each card's name, title and company.
        assertTrue(VcfSyncManager.getInstance().getAllPeopleInfos().stream().anyMatch(p -> "Noah Berg".equals(p.name)
                && "Chief Engineer".equals(p.title) && "Berg Tools GmbH".equals(p.company)));
    }

    /** A card of several in one shot is recognised from its cut-out; the cut-out's engine image is let go once it is written. */
    @Test
    public void aCardOfSeveralLetsGoOfItsCutOutOnceRecognised() throws Exception {
        Object[] shot = twoCards(new String[] {"Mia Costa", "Sales Manager", "Costa Foods Ltd"},
                new String[] {"Noah Berg", "Chief Engineer", "Berg Tools GmbH"});
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        java.nio.file.Files.write(photo.toPath(), (byte[]) shot[0]);
        ScanCard card = new ScanCard();
        // The card gets the engine context, decoded image, path and region that the capture screen
        // would otherwise have filled in.
        card.setThreadContext(ScannerEngine.initThreadContext());
        card.setImgReference(ScannerEngine.decodeImageS(photo.getPath()));
        card.setCardImagePath(photo.getPath());
        // The region is the left card's rectangle from twoCards, corners clockwise from top left:
        // (30,120), (300,120), (300,340), (30,340).
        card.setRegions(new int[] {30, 120, 300, 120, 300, 340, 30, 340});
        MultiCardRecognizeListActivity activity = Robolectric.buildActivity(MultiCardRecognizeListActivity.class).get();
        // A 1×1 sentinel is registered before and after the run; any handle strictly between the
        // two was registered during recognition, which the loop below relies on.
        int first = EngineImage.register(new EngineImage(1, 1, new int[1]));
        new DatabasePresenter.BcrScanCard(activity, card).run();
        int last = EngineImage.register(new EngineImage(1, 1, new int[1]));
        // The sentinels are released so that only handles left by recognition can fail the loop.
        EngineImage.release(first);
        EngineImage.release(last);
        // The expanded cut-out must be written before its engine image may be let go.
        assertTrue(new File(card.getExpandImagePath()).exists());
        for (int handle = first + 1; handle < last; handle++) {
            assertNull("image " + handle, EngineImage.get(handle));
        }
    }

    /** The system camera: the photo it writes is recognised and saved; once the main screen knows the unpaid purchase info, the next save is refused. */
    @Test
    public void theSystemCamerasPhotoBecomesACardUntilTheQuotaIsKnown() throws Exception {
        // With this preference on, opening the camera from the main screen starts
        // SysCameraActivity instead of the built-in camera.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_use_system_camera", true).commit();
        ActivityController<MainFrameActivity> main = Robolectric.buildActivity(MainFrameActivity.class).setup();
        List<String> before = CaptureJobsTest.queued();
        main.get().openCameraForRecognition();
        Intent first = CaptureJobsTest.started(main.get(), SysCameraActivity.class);
        // The first save has to succeed while the purchase info is not yet known.
        assertTrue(CaptureJobsTest.shown(), snap(first, "Olga Petrova", "Buyer", "Petrova Trade Co"));
        List<String> saved = savedSince(before, 1);
        assertTrue(saved.toString(), saved.get(0).contains("Olga Petrova") && saved.get(0).contains("Petrova Trade Co"));
        // Pausing and resuming the main screen lets it fetch the purchase info that blocks the
        // next save.
        main.pause().resume();
        before = CaptureJobsTest.queued();
        // The camera is reopened until the start intent carries the purchase info, because the
        // fetch finishes on its own time.
        Intent second = Polling.await(() -> {
            main.get().openCameraForRecognition();
            Intent i = shadowOf(main.get()).getNextStartedActivity();
            return i.getSerializableExtra("EXTRA_PURCHASE_INFO") != null ? i : null;
        });
        // The refusal shows as the failed-save dialog, and the queue stays as it was before this
        // attempt.
        assertFalse(snap(second, "Paul Weber", "Director", "Weber Group"));
        assertEquals(main.get().getString(R.string.ccb125_title_card_save_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(before, CaptureJobsTest.queued());
    }

    /** The system camera's screen is destroyed and made again while the camera is in front (low memory, rotation): the photo the camera wrote is the one recognised. */
    @Test
    public void theSystemCamerasPhotoIsReadAfterItsScreenIsRecreated() throws Exception {
        forgetFileProviderRoots();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_use_system_camera", true).commit();
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.openCameraForRecognition();
        ActivityController<SysCameraActivity> sys = Robolectric.buildActivity(SysCameraActivity.class,
                CaptureJobsTest.started(main, SysCameraActivity.class)).setup();
        // The output Uri is taken from the request the camera screen sent, as a real camera app
        // would receive it.
        Intent capture = shadowOf(sys.get()).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = sys.get().getContentResolver().openOutputStream(output)) {
            out.write(CaptureJobsTest.card("Rosa Diaz", "Buyer", "Diaz Imports"));
        }
        // Two seconds of main-looper time let the written photo and any pending work settle before
        // the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Recreating drops the old instance, so the photo's location has to survive the instance
        // being rebuilt for the result below to find it.
        sys.recreate();
        shadowOf(sys.get()).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        // The path handed to the processing screen must point at an existing file, the photo
        // written before recreation.
        String read = CaptureJobsTest.started(sys.get(), ImageProcessFragment.Activity.class).getStringExtra("imageFilePath");
        assertTrue(read, new File(read).exists());
    }

    /** The card exchange screen's recapture of my card with the system camera: the camera is handed a content Uri, as a file Uri can't be passed to another app. */
    @Test
    public void theCardExchangeRecaptureGivesTheSystemCameraAContentUri() throws Exception {
        forgetFileProviderRoots();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_use_system_camera", true).commit();
        CCCardExchangActivity exchange = Robolectric.buildActivity(CCCardExchangActivity.class).setup().get();
        // Setting preClickId before realOnClick makes the click act as one on the complete button,
        // which opens a list dialog.
        exchange.preClickId = R.id.container_complete;
        exchange.realOnClick();
        android.widget.ListView items = ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // The first list item starts the recapture with the system camera.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent capture = shadowOf(exchange).getNextStartedActivityForResult().intent;
        // The roots this test's app gave FileProvider are dropped again for the tests after it.
        forgetFileProviderRoots();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A file Uri here would fail this check; only a FileProvider content Uri passes.
        assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    /** From the main screen's start of the system camera through the system camera's photo to the confirm screen's complete; whether it finished. */
    private static boolean snap(Intent start, String... lines) throws Exception {
        SysCameraActivity sys = Robolectric.buildActivity(SysCameraActivity.class, start).setup().get();
        // The camera screen forwards to the system camera with a capture request whose output Uri
        // it chose itself.
        Intent capture = shadowOf(sys).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = sys.getContentResolver().openOutputStream(output)) {
            out.write(CaptureJobsTest.card(lines));
        }
        // The result comes back with an empty intent, as from a camera that wrote its photo to the
        // given Uri.
        shadowOf(sys).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        ImageProcessFragment.Activity process = Robolectric.buildActivity(ImageProcessFragment.Activity.class,
                CaptureJobsTest.started(sys, ImageProcessFragment.Activity.class)).setup().get();
        CaptureConfirmActivity confirm = Robolectric.buildActivity(CaptureConfirmActivity.class,
                CaptureJobsTest.started(process, CaptureConfirmActivity.class)).setup().get();
        // Complete saves the card; the main looper is idled so that any refusal dialog appears
        // before the check.
        confirm.findViewById(R.id.btn_complete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // True only when no refusal dialog is showing and the confirm screen finishes; a showing
        // dialog returns false without polling.
        return !(refused != null && refused.isShowing()) && Polling.await(() -> confirm.isFinishing() ? true : null) != null;
    }
}
