/*
 * Opens every activity the manifest lists, one after another, signed in as a new team's owner. It
 * collects each screen that throws, and each that finishes when it should stay open or stays open
 * when it should finish. myCard and callers prepare the data first: a picture file, an own card in
 * the card holder, a card file with a recorded job change, and a map from simple class name to the
 * intent the app's callers send. The other tests each look at one screen: an empty album's
 * preview, the media editor's options dialog across recreation, and how the description field
 * draws and pads its count.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.pelrofen.camcard.Image;
import com.pelrofen.camcard.chooseimage.ImagePreviewActivity;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.mycard.SelectVerifyEmailActivity;
import com.pelrofen.camcard.mycard.view.MultimediaCardEditFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.widget.LimitEditText;

import app.message2.MessageContract;
import app.util.CorpSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowViewGroup;

import stubs.server.ShopServer;

/** Each screen the manifest registers opens, logged in, with the data the app's own callers give it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class,
        shadows = {RegisteredScreensTest.DeviceTabHost.class, RegisteredScreensTest.DeviceTabSpec.class})
public class RegisteredScreensTest {
    /** Screens that finish on purpose: they hand on to another screen (or to none) and go. */
    private static final List<String> FINISHING = Arrays.asList("BlankActivity", "WebUrlRedirectActivity",
            "HandleNotificationClickActivity", "ViewImageActivity",
            // a call from another app, answered with the licence stand-in's refusal
            "OpenApiActivity",
            // LinkedIn's stand-in finds no people: the search fails and the screen closes, as offline
            "LinkedInSearchList");

    /** The device's TabHost: Robolectric's shadow finds the tab widget only through an activity's window. */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    // Registered in @Config with DeviceTabHost; because it declares no methods, TabSpec calls run
    // the framework's own code.
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    /** A card in the card holder, made the account's own card, as saving one's card does. */
    private static long myCard(MainApplication app, File jpg) {
        // The card row is inserted first because its id, parsed from the returned URI, is the key
        // for the content rows and for the account's own-card setting.
        ContentValues card = new ContentValues();
        card.put("created_date", System.currentTimeMillis());
        long id = ContentUris.parseId(app.getContentResolver().insert(CardContacts.CardTable.CONTENT_URI, card));
        ContentValues name = new ContentValues();
        name.put("content_mimetype", 1);
        name.put("data1", "Ann Lee");
        // One content row holds the name in data1 and another the picture's path, both tied to the
        // card through its id in the URI.
        app.getContentResolver().insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), name);
        ContentValues image = new ContentValues();
        image.put("content_mimetype", 12);
        image.put("data1", jpg.getPath());
        app.getContentResolver().insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), image);
        ContentValues account = new ContentValues();
        account.put("def_mycard", id);
        // Setting def_mycard on the current account's row is what makes this card the account's
        // own.
        app.getContentResolver().update(ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                app.getCurrentAccountId()), account, null, null);
        return id;
    }

    /** The intents the app's callers send the screens that need data (found by who starts each). */
    private static Map<String, Intent> callers(MainApplication app, String me, File jpg, long card) throws Exception {
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Acme\r\nTITLE:Buyer\r\nEND:VCARD\r\n";
        // Written where the app keeps card files, as screens1.vcf, the id several callers below
        // pass as EXTRA_VCF_ID.
        Files.write(new File(Const.DIR_VCF, "screens1.vcf").toPath(), vcf.getBytes(StandardCharsets.UTF_8));
        // the client on the team server, with a job change a colleague's newer card of hers reports
        CCSAPI api = MainApplication.getCCSApi();
        api.uploadFileV1(false, "screens1", vcf, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        api.uploadFileV1(false, "screens1", vcf.replace("Buyer", "Sales Manager"),
                CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);
        // The change id lets the change detail screen open a change the server really has.
        String change = api.getPersonalChangeInfoHistory("screens1.vcf").get(0).change_id;
        // A separate temporary copy, so the import screen reads its own file through a file URI.
        File share = File.createTempFile("card", ".vcf");
        Files.write(share.toPath(), vcf.getBytes(StandardCharsets.UTF_8));
        ContentValues upload = new ContentValues();
        upload.put("type", 11);
        upload.put("data2", System.currentTimeMillis() / 1000);
        upload.put("data3", "Ann Lee");
        // A message row in MessageContract with a timestamp in seconds and a name, for screens
        // that read messages.
        app.getContentResolver().insert(MessageContract.CONTENT_URI, upload);
        ArrayList<SelectVerifyEmailActivity.SelectEmailOrMobileEntity> emails = new ArrayList<>();
        emails.add(new SelectVerifyEmailActivity.SelectEmailOrMobileEntity());
        emails.get(0).mData = "ann@example.com";
        ArrayList<Long> cards = new ArrayList<>(Arrays.asList(card));
        Uri image = Uri.fromFile(jpg);
        // An NDEF message with one MIME record whose payload joins the current time, the word wifi
        // and the owner's uid with semicolons.
        NdefMessage nfc = new NdefMessage(new NdefRecord[] {new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                "text/plain".getBytes(), new byte[0], (System.currentTimeMillis() + ";wifi;" + me).getBytes())});
        // Keys are the text after the last dot of the manifest name, so nested classes appear as
        // Outer$Activity; screens not in the map get an empty intent.
        Map<String, Intent> m = new HashMap<>();
        // ViewImageActivity is also in FINISHING: given this picture, it is expected to hand on
        // and close.
        m.put("ViewImageActivity", new Intent().setData(image).putExtra("capture_by_sys_camera", true));
        m.put("UnZipCardFileActivity", new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(share), "text/x-vcard"));
        m.put("MultiCardRecognizeListActivity", new Intent().putExtra("EXTRA_MULTI_CARD_IDS", new long[] {card}));
        m.put("ImageProcessFragment$Activity", new Intent().setData(image).putExtra("edit_contact_from", 2)
                .putExtra("EXTRA_RAW_IMAGE_ROTATION", 0).putExtra("imageFilePath", jpg.getPath()));
        m.put("CCRecogFailCardActivity", new Intent().putExtra("EXTRA_VCF_ID", "screens1.vcf"));
        m.put("DrawGesturePasswordActivity", new Intent().putExtra("EXTRA_DRAW_GESTURE_MODE", "OPEN"));
        // A parsed type-21 task assignment, the message a notification click carries.
        m.put("HandleNotificationClickActivity", new Intent().putExtra("EXTRA_BASE_MESSAGE",
                BaseMessage.parse("{\"Type\":21,\"Task_id\":1,\"Assignee\":\"Bob\",\"Title\":\"Call Ann\"}")));
        m.put("PersonalChangeDetailActivity", new Intent().putExtra("EXTRA_CHANGE_ID", change)
                .putExtra("vcf_file_name", "screens1.vcf").putExtra("EXTRA_LATEST_CHANGE_ID", change));
        m.put("QRCodeResultActivity", new Intent().putExtra("extra_data", "https://www.example.com/"));
        m.put("ShowImageActivity", new Intent().putExtra("EXTRA_VCF_ID", "screens1.vcf"));
        m.put("ViewOriginalImageActivity", new Intent().putExtra("EXTRA_PATH", jpg.getPath()).putExtra("EXTRA_IS_LOCAL", true));
        m.put("ColleagueInfoFragment$Activity", new Intent().putExtra("EXTRA_VCF_ID", "screens1.vcf")
                .putExtra("EXTRA_COLLEAGUE_ID", me));
        m.put("RecordImageShowActivity", new Intent().putStringArrayListExtra("EXTRA_ARRAY_DATA",
                new ArrayList<>(Arrays.asList(jpg.getPath()))).putExtra("EXTRA_POSITION", 0));
        // An order placed on ShopServer for the owner, passed in its string form.
        m.put("PaymentEntryActivity", new Intent().putExtra("EXTRA_ORDER",
                ShopServer.get().placeOrder(me, "S1", "Team plan", "99.00").toString()));
        m.put("SelectVerifyEmailActivity", new Intent().putExtra("contact_id", card)
                .putExtra("SelectVerifyEmailActivity.selected_entities", emails));
        m.put("NFCActivity", new Intent().putExtra("NFCActivitiy.select.id", card));
        m.put("RecogFailCardActivity", new Intent().putExtra("contact_id", card));
        m.put("CompanyDeepSearchActivity", new Intent().putExtra("EXTRA_KEYWORD_SEARCH", "Acme"));
        m.put("ExportContactsActivity", new Intent().putExtra("ExportContactsActivity.contacts.ids", cards));
        m.put("CropImageActivity", new Intent().setData(image).putExtra("outputW", 180).putExtra("outputH", 180)
                .putExtra("output", Uri.fromFile(new File(jpg.getParent(), "crop.jpg"))));
        m.put("GroupSendActivity", new Intent().putExtra("GroupSendActivity.cardIds", cards)
                .putExtra("GroupSendActivity.groupActionType", 2));
        m.put("QRShareActivity", new Intent().setData(ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, card)));
        m.put("NoteSlideShowActivity", new Intent().putExtra("noteId", 1L));
        m.put("CaptureConfirmActivity", new Intent().putExtra("image_path", jpg.getPath())
                .putExtra("trimed_image_path", jpg.getPath()).putExtra("image_trimed", true).putExtra("edit_contact_from", 2));
        m.put("ClientProgressInfoFragment$Activity", new Intent().putExtra("EXTRA_IS_LOCAL", false)
                .putExtra("EXTRA_CARD_ID", card).putExtra("EXTRA_VCF_ID", "screens1.vcf"));
        m.put("ShowNoteTextActivity", new Intent().putExtra("EXTRA_DATA", "Met at the fair").putExtra("noteId", 1L)
                .putExtra("EXTRA_IS_LOCAL", false).putExtra("contact_id", card).putExtra("EXTRA_PERMISSION", true));
        ArrayList<Image> images = new ArrayList<>(Arrays.asList(new Image(1, 320, 200, jpg.length(), "Camera", jpg.getPath())));
        m.put("ImagePreviewActivity", new Intent().putExtra("intent_selected_image", images));
        m.put("ShowMediaInfoActivity", new Intent().putExtra("infoFlowImagePath", images).putExtra("infoFlowImageIndex", 0));
        m.put("CardInfoFragment$Activity", new Intent().putExtra("contact_id", card));
        // Delivered as an NFC discovery with the message built above.
        m.put("TagLoadActivity", new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {nfc}));
        return m;
    }

    @Test
    public void everyRegisteredScreenOpens() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The team's owner becomes the signed-in user; me holds that owner's uid as text.
        String me = String.valueOf(new TeamLogin("Owner", null).current().owner.uid);
        File jpg = new File(Const.DIR_NOTE_IMAGE, "screens1.jpg");
        // The folder is created first so the JPEG can be written into it; the picture is a 320x200
        // all-black image.
        jpg.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpeg", jpg);
        // myCard runs first so its id can go into the intents that name a card.
        Map<String, Intent> callers = callers(app, me, jpg, myCard(app, jpg));
        // the device as the screens expect it: NFC present, the sync service bound, a spinner telling its
        // listener of a selection when it is laid out
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Binding to SyncService hands back the binder of a created service, so screens that bind
        // to it get a connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
        // GET_ACTIVITIES fills the activities array from the manifest.
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : screens) {
            String name = info.name.substring(info.name.lastIndexOf('.') + 1);
            // Copying the caller's intent leaves the map unchanged; setClassName then aims the
            // copy at this screen.
            Intent intent = new Intent(callers.getOrDefault(name, new Intent())).setClassName(app, info.name);
            // the lock screen is started only once a gesture password is set, the phone check for a digital card
            CorpSettings.saveLocalGesturePassword(name.equals("GesturePasswordLockActivity") ? "0124" : "");
            // Set before every screen, whichever of them reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("extra_binded_card_type", "digital").apply();
            try {
                // Only create runs here, so a screen that finishes in onCreate can be told apart.
                ActivityController<? extends Activity> screen =
                        Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).create();
                // as on a device, a screen that finishes in onCreate goes no further
                if (!screen.get().isFinishing()) {
                    screen.start().postCreate(null).resume().visible();
                }
                // Three rounds of a 100 ms sleep and a looper idle let work the screen started
                // come back.
                for (int i = 0; i < 3; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // A mismatch either way is a failure: a screen in FINISHING that stays open, or
                // any other screen that finishes. The next started intent is peeked, not taken,
                // and shows where the screen handed on.
                if (screen.get().isFinishing() != FINISHING.contains(name)) {
                    Intent next = shadowOf(screen.get()).peekNextStartedActivity();
                    failures.add(name + (screen.get().isFinishing() ? " finished" : " stayed open") + " -> " + next);
                }
            } catch (Throwable e) {
                failures.add(name + ": " + cause(e));
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void anAlbumWithNoPicturesOpensAnEmptyPreview() throws Exception {
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent().putExtra(ImagePreviewActivity.INTENT_ALBUM, "Screenshots")).setup().get();
        // the album is read off the main thread; the pager is set up, and the title set, once it is read
        for (int i = 0; i < 50 && !preview.getTitle().toString().endsWith("/0"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(preview.getTitle().toString(), preview.getTitle().toString().endsWith("/0"));
        // An empty album still leaves the preview open.
        assertTrue(!preview.isFinishing());
    }

    @Test
    public void theMyCardMediaPictureOpensItsOptionsAlsoAfterTurning() throws Exception {
        new TeamLogin("Owner", null);
        ActivityController<MultimediaCardEditFragment.Activity> screen =
                Robolectric.buildActivity(MultimediaCardEditFragment.Activity.class).setup();
        // the card's media are read off the main thread
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clicking the media picture shows the options dialog under its tag.
        screen.get().findViewById(R.id.media_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("MultimediaCardEditFragmentimage_video")
                instanceof MultimediaCardEditFragment.ImageAndVideoOptionFragmentDialog);
        // Recreating, as turning the phone does, must bring the dialog back with its target
        // fragment pointing at the new MultimediaCardEditFragment.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment options = screen.get().getSupportFragmentManager()
                .findFragmentByTag("MultimediaCardEditFragmentimage_video");
        assertTrue(String.valueOf(options), options != null && options.getTargetFragment() instanceof MultimediaCardEditFragment);
    }

    @Test
    public void theMyCardMediaDescriptionsCountIsDrawnInsideItsField() throws Exception {
        new TeamLogin("Owner", null);
        Activity screen = Robolectric.buildActivity(MultimediaCardEditFragment.Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LimitEditText description = screen.findViewById(R.id.description_edittext);
        // The field must be laid out at a positive offset inside its parent before its own drawing
        // is checked.
        assertTrue(description.getLeft() > 0 && description.getTop() > 0);
        int width = description.getWidth();
        int height = description.getHeight();
        List<float[]> drawn = new ArrayList<>();
        // A Canvas whose drawText records each text origin and draws nothing; the last text drawn
        // is taken to be the count.
        description.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new float[] {x, y});
            }
        });
        float[] count = drawn.get(drawn.size() - 1);
        // Both coordinates must fall strictly inside the field's own width and height, in the
        // field's canvas coordinates.
        assertTrue(Arrays.toString(count), count[0] > 0 && count[0] < width && count[1] > 0 && count[1] < height);
    }

    @Test
    public void theMyCardMediaDescriptionsCountLeavesTheParentsCanvasAsItWas() throws Exception {
        new TeamLogin("Owner", null);
        Activity screen = Robolectric.buildActivity(MultimediaCardEditFragment.Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LimitEditText description = screen.findViewById(R.id.description_edittext);
        List<Integer> depths = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(description.getWidth(), description.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Records the canvas's save depth at each text drawn.
                depths.add(getSaveCount());
            }
        };
        // the parent's state for this child, as a parent saves it before drawing the child
        canvas.save();
        int parents = canvas.getSaveCount();
        description.draw(canvas);
        // The count must be drawn at the parent's depth, and after draw the depth must be back
        // where it was, so every save made inside is restored.
        assertEquals(parents, (int) depths.get(depths.size() - 1));
        assertEquals(parents, canvas.getSaveCount());
    }

    @Test
    public void theMyCardMediaDescriptionsPaddingStaysWhenItsLinesAreSetAgain() throws Exception {
        new TeamLogin("Owner", null);
        Activity screen = Robolectric.buildActivity(MultimediaCardEditFragment.Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LimitEditText description = screen.findViewById(R.id.description_edittext);
        int right = description.getPaddingRight();
        int bottom = description.getPaddingBottom();
        // Each setter is called twice with the same value; padding added on every call would pile
        // up and fail the checks below.
        description.setMaxLines(5);
        description.setMaxLines(5);
        assertEquals(right, description.getPaddingRight());
        assertEquals(bottom, description.getPaddingBottom());
        // After single line is toggled on and off and the maximum lines are set again, the right
        // and bottom padding must still be the original ones.
        description.setSingleLine();
        description.setSingleLine();
        description.setSingleLine(false);
        description.setMaxLines(8);
        assertEquals(right, description.getPaddingRight());
        assertEquals(bottom, description.getPaddingBottom());
    }

    /** The root cause and the app's frame it came from. */
    private static String cause(Throwable e) {
        // Unwraps to the innermost cause.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        for (StackTraceElement at : e.getStackTrace()) {
            // Names the first frame in a com.pelrofen or app. class. For example, a
            // NullPointerException wrapped in a RuntimeException and thrown in an app class gives
            // the NullPointerException with that frame. With no such frame, only the exception's
            // text is returned.
            if (at.getClassName().startsWith("com.pelrofen") || at.getClassName().startsWith("app.")) {
                return e + " at " + at;
            }
        }
        return e.toString();
    }
}
