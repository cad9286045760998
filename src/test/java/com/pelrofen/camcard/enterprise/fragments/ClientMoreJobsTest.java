/*
 * More Robolectric client tests that reuse ClientJobsTest's login, and its private upload helper,
 * through an instance held in base. They cover ticking a card's tags, including changes made
 * offline that wait in TagSyncStore until a CorpSyncService pass sends them. They also cover
 * importing cards from Excel sheets written with jxl, and sharing my card by link, SMS, email and
 * a QR code that is checked by decoding it with ZXing. Results are read back from the team server
 * through CCSAPI, from the local CardContacts provider, or from ShareUrlLoader's static fields.
 * Static state such as TagUploader's instance and ShareUrlLoader's fields is reset before use, so
 * values from one test do not reach the next.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelrofen.camcard.CropImageActivity;
import com.pelrofen.camcard.OpenInterfaceActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.fragments.tag.TagSelectFragment2;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.TagSyncObject;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.camcard.sales.api.CardTagInfo;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.tianshu.TianShuAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.files.ShareUrlLoader;
import app.sync.TagSyncStore;
import app.sync.TagUploader;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AccountServer;

/** More client jobs: a card's tags, Excel import, sharing my card; logged in as ClientJobsTest does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ClientMoreJobsTest {
    /**
     * A plain instance that JUnit does not run; its logIn is called from here and its private
     * upload method is invoked on it by reflection.
     */
    private final ClientJobsTest base = new ClientJobsTest();
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        base.logIn();
        // The API client is taken from MainApplication, where the login leaves it, instead of from
        // the private field in base.
        api = MainApplication.getCCSApi();
        // TagUploader keeps an instance in a static field that outlives each test's application;
        // setting it to null stops state from an earlier test from carrying over.
        Field instance = TagUploader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Same polling as ClientJobsTest.waitFor: up to 400 rounds of a 50 ms sleep and a main-looper
     * idle, about 20 seconds, ending silently on timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Tag names the server holds for the card, in server order; on failure the exception text is
     * returned, so waitFor lambdas and assertions need no try block.
     */
    private String cardTags(String vcfId) {
        try {
            List<String> names = new ArrayList<>();
            for (CardTagInfo tag : api.listCardTags(vcfId)) {
                names.add(tag.tag_name);
            }
            return names.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Ticks or unticks the named tags in the company tag list and saves. */
    private static TagSelectFragment2.Activity setTags(Intent intent, String... names) throws InterruptedException {
        // Each call builds a fresh tag screen from intent, so the ticks start from whatever tags
        // that intent carries.
        TagSelectFragment2.Activity screen = Robolectric.buildActivity(TagSelectFragment2.Activity.class, intent).setup().get();
        ViewGroup all = screen.findViewById(R.id.fl_tag_container);
        // The tag views are added once the tags load; at least two are awaited because every
        // caller creates two tags first.
        waitFor(() -> all.getChildCount() >= 2);
        for (String name : names) {
            // A click toggles a tag, so naming a tag that is already ticked unticks it; every
            // child TextView whose text equals the name is clicked.
            for (int i = 0; i < all.getChildCount(); i++) {
                if (all.getChildAt(i) instanceof TextView && name.contentEquals(((TextView) all.getChildAt(i)).getText())) {
                    all.getChildAt(i).performClick();
                }
            }
        }
        // Saving through the menu must finish the screen; the returned screen lets callers assert
        // that it did.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        waitFor(screen::isFinishing);
        return screen;
    }

    @Test
    public void aCardsTagsAreSetFromItsDetailAndAChangeMadeOfflineIsSentOnceOnline() throws Exception {
        // ClientJobsTest's private upload is called by reflection on base, so the card is uploaded
        // just as in that class.
        Method upload = ClientJobsTest.class.getDeclaredMethod("upload", String.class, String.class, long.class);
        upload.setAccessible(true);
        upload.invoke(base, "c1", "Ann Lee", 1000L);
        // Both tags are created in one call, which gives the tag screen the two entries setTags
        // waits for.
        api.createTag(new ArrayList<>(Arrays.asList("VIP", "Lead")));
        // The card's entry in the server list supplies the file name, upload time and id the
        // detail screen is opened with.
        PeopleInfo item = PeopleInfo.parse(api.loadAllClientICanSee(0, 20, "", true, "create_time")[0]).get(0);
        Intent intent = new Intent().putExtra("EXTRA_NAME", item.name).putExtra("EXTRA_VCF_ID", item.file_name)
                .putExtra("EXTRA_LOADTYPE", 0).putExtra("EXTRA_MODIFY_TIME", item.upload_time)
                .putExtra("EXTRA_CARD_ID", item.id);
        ActivityController<ClientInfoFragment.Activity> detail = Robolectric.buildActivity(
                ClientInfoFragment.Activity.class, intent).setup();
        TextView shown = detail.get().findViewById(R.id.tv_client_info_tag_detail);
        Object fragment = detail.get().getSupportFragmentManager().getFragments().get(0);
        // cardPermission is a private field of ClientInfoFragment; the tag entry is clicked only
        // after it grants add_tag.
        Field permission = ClientInfoFragment.class.getDeclaredField("cardPermission");
        permission.setAccessible(true);
        // The card's permissions come with its info from the team server.
        waitFor(() -> {
            try {
                return ((CardPermission) permission.get(fragment)).getCardPermission("add_tag");
            } catch (IllegalAccessException e) {
                return false;
            }
        });
        // Clicking the tag entry starts the tag screen; the intent is taken from the
        // started-activity queue and used to build that screen here.
        detail.get().findViewById(R.id.container_tag).performClick();
        assertTrue(setTags(shadowOf(detail.get()).getNextStartedActivity(), "VIP").isFinishing());
        assertEquals("[VIP]", cardTags(item.file_name));
        // Pausing and resuming the detail makes it show the new tags, which the wait then checks.
        detail.pause().resume();
        waitFor(() -> shown.getText().toString().contains("VIP"));

        // Offline the change is kept in the tag queue; the next sync pass sends it.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        detail.get().findViewById(R.id.container_tag).performClick();
        // VIP is already ticked, so naming both tags unticks VIP and ticks Lead; while offline the
        // server still shows [VIP] and the change waits in TagSyncStore under the card's file
        // name.
        assertTrue(setTags(shadowOf(detail.get()).getNextStartedActivity(), "VIP", "Lead").isFinishing());
        assertEquals("[VIP]", cardTags(item.file_name));
        assertTrue(TagSyncStore.getInstance().get(item.file_name) != null);
        shadowOf(cm).setActiveNetworkInfo(online);
        // A sync pass with an empty intent sends the queued change; afterwards the server holds
        // [Lead] and the queue entry is gone.
        Robolectric.buildService(CorpSyncService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> cardTags(item.file_name).equals("[Lead]") && TagSyncStore.getInstance().get(item.file_name) == null);
        assertEquals("[Lead]", cardTags(item.file_name));
        assertTrue(TagSyncStore.getInstance().get(item.file_name) == null);
    }

    @Test
    public void twoOfflineTagChangesToOneCardAreBothKeptForTheSync() throws Exception {
        ArrayList<TagInfo> created = api.createTag(new ArrayList<>(Arrays.asList("VIP", "Lead")));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is switched off before any screen is built, so both tag changes below are
        // made offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, VIP is added to a card and then Lead: both wait in the tag queue.
        Intent intent = new Intent().putExtra("EXTRA_VCF_ID", "offline2.vcf").putExtra("EXTRA_TAGS", new ArrayList<TagInfo>());
        // The card id need not exist on the server because nothing is sent offline; the empty
        // EXTRA_TAGS means each setTags call starts with no tag ticked.
        setTags(intent, "VIP");
        setTags(intent, "Lead");
        // Both changes must end up in one queued TagSyncObject whose add_tag holds both tag ids.
        TagSyncObject queued = (TagSyncObject) TagSyncStore.getInstance().get("offline2.vcf");
        // The entry is removed and the store committed so that a later sync does not try to send
        // it.
        TagSyncStore.getInstance().remove("offline2.vcf");
        TagSyncStore.getInstance().commit();
        assertTrue(queued != null);
        List<String> added = new ArrayList<>(Arrays.asList(queued.add_tag));
        List<String> expected = new ArrayList<>(Arrays.asList(created.get(0).tag_id, created.get(1).tag_id));
        // Both lists are sorted because only the members of add_tag are checked, not their order.
        Collections.sort(added);
        Collections.sort(expected);
        assertEquals(expected, added);
    }

    /**
     * Writes an .xls file in the cache directory, with header cells "Column 0" up to "Column
     * columns-1" in row 0 and each given row below it; a row may hold fewer cells than columns,
     * and the cells it lacks are left out.
     */
    private static File sheet(String name, int columns, String[]... rows) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("Cards", 0);
        for (int c = 0; c < columns; c++) {
            sheet.addCell(new Label(c, 0, "Column " + c));
        }
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                sheet.addCell(new Label(c, r + 1, rows[r][c]));
            }
        }
        // write puts the workbook into the file and close completes it; both must run before the
        // file is opened.
        book.write();
        book.close();
        return file;
    }

    /**
     * Reads data1 of the local CardContacts rows whose content_mimetype is 1, sorted by data1; the
     * tests compare these with the imported full names.
     */
    private static List<String> importedNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CardContacts.CardContent.CONTENT_URI, new String[]{"data1"}, "content_mimetype=1", null, "data1")) {
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** The local cards with a detail row of the given kind. */
    private static ArrayList<Long> cardIds(String where) {
        // One id per matching row, so a card with two rows of that kind appears twice.
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CardContacts.CardContent.CONTENT_URI, new String[]{"contact_id"}, where, null, "contact_id")) {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Opens the file as another app's view request would, then waits until the screen either
     * finishes, for an accepted sheet, or shows an AlertDialog, for a refused one.
     */
    private static OpenInterfaceActivity openSheet(File file) throws InterruptedException {
        // A file manager's "open with" of an .xls file.
        OpenInterfaceActivity screen = Robolectric.buildActivity(OpenInterfaceActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel")).setup().get();
        waitFor(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    @Test
    public void anExcelSheetsRowsBecomeCardsAndASheetWithAColumnMissingIsRefused() throws Exception {
        // 18 columns are declared; the first row has cells up to index 10 and the second only
        // three.
        OpenInterfaceActivity screen = openSheet(sheet("two.xls", 18,
                new String[]{"Eve Park", "Eve", "Park", "", "+1 555 0100", "", "", "", "Work: eve@park.example", "", "Park Co"},
                new String[]{"Tom Hale", "Tom", "Hale"}));
        assertTrue(screen.isFinishing());
        assertEquals("[Eve Park, Tom Hale]", importedNames().toString());
        // The test expects one local row with content_mimetype 12 for each imported sheet row, so
        // two sheet rows give two ids.
        assertEquals(2, cardIds("content_mimetype=12").size());

        // The same kind of sheet with 17 columns must be refused: the screen stays open, a dialog
        // shows the not-supported message, and the names from the first import are unchanged.
        OpenInterfaceActivity refused = openSheet(sheet("short.xls", 17, new String[]{"Kim Dae", "Dae", "Kim"}));
        assertFalse(refused.isFinishing());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(refused.getString(R.string.c_import_excel_not_support), shadowOf(notice).getMessage().toString());
        assertEquals("[Eve Park, Tom Hale]", importedNames().toString());
    }

    /** A row with a phone number and neither a name nor a company is imported as a card too. */
    @Test
    public void anExcelRowWithOnlyAPhoneNumberBecomesACard() throws Exception {
        // The second row has only a number at index 4, and both numbers must be stored.
        OpenInterfaceActivity screen = openSheet(sheet("phones.xls", 18,
                new String[]{"Joy Hart", "Joy", "Hart", "", "+1 555 0170"},
                new String[]{"", "", "", "", "+1 555 0171"}));
        assertTrue(screen.isFinishing());
        List<String> phones = new ArrayList<>();
        // The LIKE pattern limits the query to the two numbers from this sheet.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CardContacts.CardContent.CONTENT_URI, new String[]{"data1"}, "content_mimetype=2 AND data1 LIKE '+1 555 017%'",
                null, "data1")) {
            while (c != null && c.moveToNext()) {
                phones.add(c.getString(0));
            }
        }
        assertEquals("[+1 555 0170, +1 555 0171]", phones.toString());
    }

    @Test
    public void anExcelEmailWrittenWithoutASpaceAfterItsLabelKeepsItsFirstLetter() throws Exception {
        // The email cell has its label joined to the address with no space; the stored email must
        // be the bare address with its first character kept.
        OpenInterfaceActivity screen = openSheet(sheet("mail.xls", 18,
                new String[]{"Ann Lake", "Ann", "Lake", "", "", "", "", "", "Work:ann@lake.example"}));
        assertTrue(screen.isFinishing());
        List<String> mails = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CardContacts.CardContent.CONTENT_URI, new String[]{"data1"}, "content_mimetype=5", null, null)) {
            while (c != null && c.moveToNext()) {
                mails.add(c.getString(0));
            }
        }
        assertTrue(mails.toString(), mails.contains("ann@lake.example"));
    }

    /** Opens the mine tab's share dialog and picks the way offered under that label. */
    private static void share(MainFrameActivity main, int way) {
        // Clicking share opens an AlertDialog whose view is a ListView of ways; every item whose
        // text equals the string for way is clicked, and nothing is clicked if none matches.
        main.findViewById(R.id.ll_my_card_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < items.getCount(); i++) {
            if (main.getString(way).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myCardIsSharedAsALinkBySmsAndByEmail() throws Exception {
        api.uploadFileV1(true, null, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Owen;;;\r\nFN:Owen Lee\r\n"
                        + "ORG:Corp\r\nTEL;TYPE=CELL:+1 555 0102\r\nEND:VCARD\r\n", CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                null, null, null, null);
        // share_url is static, so it is cleared first; the wait then sees only a link loaded in
        // this test.
        ShareUrlLoader.share_url = null;
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.findViewById(R.id.ll_tab_mine).performClick();
        waitFor(() -> main.findViewById(R.id.tv_mycard_name) != null && ShareUrlLoader.share_url != null
                && !ShareUrlLoader.share_url.isEmpty() && new File(Const.DIR_PRIVATE + "mycard.vcf").exists());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        List<Intent> sent = new ArrayList<>();
        // The four ways are tried in turn; each activity they start is kept, and a chooser is
        // unwrapped to the share intent in its EXTRA_INTENT.
        for (int way : new int[]{R.string.ccb117_share_copy_link, R.string.c_btn_send_by_sms, R.string.c_btn_send_by_email,
                R.string.ccb117_more}) {
            share(main, way);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                sent.add(next.hasExtra(Intent.EXTRA_INTENT) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next);
            }
        }
        // Copy link starts nothing and puts the link on the clipboard, so exactly three intents
        // are kept: SMS, email and more, in that order.
        assertTrue(ShareUrlLoader.share_url, ShareUrlLoader.share_url.startsWith("http"));
        assertEquals(ShareUrlLoader.share_url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(3, sent.size());
        // The SMS and email texts must hold the card's name and phone number; the email's subject
        // is the my-card label.
        for (Intent share : sent.subList(0, 2)) {
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("Owen Lee") && text.contains("555 0102"));
        }
        assertEquals(main.getString(R.string.label_mycard), sent.get(1).getStringExtra(Intent.EXTRA_SUBJECT));
        // The more way's text must end with the full name, a colon and the link.
        assertTrue(sent.get(2).getStringExtra(Intent.EXTRA_TEXT).endsWith("Owen Lee: " + ShareUrlLoader.share_url));

        // The mine tab's QR code: the card's full link, drawn by the QR engine.
        main.findViewById(R.id.tv_my_qrcode).performClick();
        // The QR screen is built from the intent that the QR entry started.
        QRExchangeActivity qr = Robolectric.buildActivity(QRExchangeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView code = qr.findViewById(R.id.imageView1);
        waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The shown bitmap is read into ARGB pixels and binarized for ZXing; the PURE_BARCODE hint
        // tells the reader the image holds only the code.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // The decoded text is compared with ShareUrlLoader.origin_url, not with share_url.
        assertEquals(ShareUrlLoader.origin_url, new MultiFormatReader().decode(image,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    @Test
    public void aProfileWithoutANameGetsNoLinkButANoticeToCompleteIt() throws Exception {
        // Blanking the account's first name on AccountServer makes the profile incomplete;
        // needComplete is static and is reset before the screen loads.
        AccountServer.get().accountOf(TianShuAPI.getToken()).firstName = "";
        ShareUrlLoader.needComplete = false;
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.findViewById(R.id.ll_tab_mine).performClick();
        waitFor(() -> ShareUrlLoader.needComplete && main.findViewById(R.id.ll_my_card_share) != null);
        // With an incomplete profile, copy link must show the complete-profile dialog and leave
        // the clipboard empty.
        share(main, R.string.ccb117_share_copy_link);
        assertEquals(main.getString(R.string.ccb117_need_complete_profile),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    /**
     * The mine tab's fragment, or null when none is attached; it is looked up again after
     * recreate, which makes new fragments.
     */
    private static MyCardFragment mine(MainFrameActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyCardFragment) {
                return (MyCardFragment) f;
            }
        }
        return null;
    }

    /** The mine tab's avatar photo is cropped although the main screen was made again while the camera was in front (low memory). */
    @Test
    public void theAvatarPhotoIsCroppedAfterTheMainScreenIsMadeAgain() throws Exception {
        ActivityController<MainFrameActivity> main = Robolectric.buildActivity(MainFrameActivity.class).setup();
        main.get().findViewById(R.id.ll_tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Where takePhoto(3023) has the camera write its picture.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        Field photoFile = MyCardFragment.class.getDeclaredField("photoFile");
        photoFile.setAccessible(true);
        // photoFile is set on the old fragment as if the camera had been started; recreate then
        // replaces the activity and its fragments, so the result reaches a new fragment that must
        // have kept the file path.
        photoFile.set(mine(main.get()), photo);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is delivered straight to the new fragment with RESULT_OK and no data.
        mine(main.get()).onActivityResult(3023, android.app.Activity.RESULT_OK, null);
        Intent crop = shadowOf(main.get()).getNextStartedActivity();
        // Started activities are popped until the crop screen's is found, and intents with no
        // component are skipped; if none is found crop is null and the assertion below throws.
        while (crop != null && (crop.getComponent() == null
                || !CropImageActivity.class.getName().equals(crop.getComponent().getClassName()))) {
            crop = shadowOf(main.get()).getNextStartedActivity();
        }
        // The crop must be asked to open the same file, which shows the path survived the
        // recreate.
        assertEquals(Uri.fromFile(photo), crop.getData());
    }
}
