/*
 * Exercises the client tab's filter sheet, the client detail's contact actions, the
 * exchange-request list, card export and note photos under Robolectric. Each test starts from a
 * fresh TeamLogin as the Owner user. Cards reach the company through upload, which writes a vCard
 * into Const.DIR_VCF and passes a SyncVcfInfo to addCardToCorp. Screens load data asynchronously,
 * so the tests poll with waitFor, which idles the main looper on every round. layOut forces a
 * fixed size so that list and recycler rows exist as children before they are read or clicked;
 * shownNames and find reach into a fragment's private list and into nested fragment managers.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.cytatia.activitys.CytaTiaListActivity;
import com.pelrofen.camcard.entity.CytaTiaEntity;
import com.pelrofen.camcard.enterprise.AdvancedSearchActivity;
import com.pelrofen.camcard.enterprise.CCAddImageNoteActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.dialog.FilterCardDialogFragment;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.fragments.client.ClientProgressInfoFragment;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.main.activitys.MainActivity;
import com.pelrofen.camcard.main.fragments.ExportConfirmDialog;
import com.pelrofen.camcard.main.fragments.PeopleFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.util.ContactManager;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.files.MessageUtil;
import jxl.Workbook;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The client tab's filter sheet, the client detail's contact actions, exchange lists; logged in as ClientJobsTest does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ClientDetailJobsTest {
    /**
     * The logged-in company API; upload sends cards through it and the detail test reads the
     * client listing from it.
     */
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        // A new login before every test, so each test holds its own current API.
        api = new TeamLogin("Owner", null).current().api;
    }

    /**
     * Splits the name on spaces and writes the N line as family;given. For example "First Last"
     * gives N:Last;First;;; and FN:First Last. A name without a space makes parts[1] throw
     * ArrayIndexOutOfBoundsException. The text in more is inserted as written, so each of its
     * lines must end in CRLF.
     */
    private void upload(String vcfId, String name, String more) throws Exception {
        String[] parts = name.split(" ");
        Files.write(new File(Const.DIR_VCF + vcfId + ".vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + parts[1] + ";"
                + parts[0] + ";;;\r\nFN:" + name + "\r\nORG:Acme\r\n" + more + "END:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        // The number is 1000 plus the id's hashCode, so the ids used here, c1 and c2, get
        // different values.
        SyncVcfInfo info = new SyncVcfInfo(vcfId, 1000 + vcfId.hashCode());
        info.addSyncAction(SyncVcfInfo.ACTION_SYNC_VCF);
        api.addCardToCorp(info, false, false, true);
    }

    /**
     * Allows up to 400 rounds of 50 ms, about 20 s, and idles the main looper each round. On
     * timeout it returns quietly and the next assertion reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Exact 1080x1920 measure specs followed by layout make the list create its row views; without
     * this, getChildCount and getChildAt see no rows.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Reads the fragment's private peopleList field by reflection and returns the names in list
     * order, in the form "[A, B]". On any exception it returns the exception's text instead of
     * throwing, so a waitFor comparison simply keeps failing until it times out.
     */
    @SuppressWarnings("unchecked")
    private static String shownNames(PeoPleListFragment list) {
        try {
            Field field = PeoPleListFragment.class.getDeclaredField("peopleList");
            field.setAccessible(true);
            List<String> names = new ArrayList<>();
            for (PeopleInfo people : (List<PeopleInfo>) field.get(list)) {
                names.add(people.name);
            }
            return names.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void aSavedFilterChosenInTheSheetChangesWhatTheClientTabLists() throws Exception {
        upload("c1", "Ann Lee", "");
        upload("c2", "Bob Ray", "");
        // Saves a filter named Bobs that searches names for Bob; the advanced search button stores
        // it so that the sheet below can offer it.
        AdvancedSearchActivity save = Robolectric.buildActivity(AdvancedSearchActivity.class, new Intent().putExtra(
                AdvancedSearchActivity.EXTRA_ADVANCE_SEARCH_TYPE, AdvancedSearchActivity.TYPE_NEW_FILTER)).setup().get();
        ((EditText) save.findViewById(R.id.et_filter_name)).setText("Bobs");
        ((EditText) save.findViewById(R.id.et_search_name)).setText("Bob");
        save.findViewById(R.id.btn_advanced_search).performClick();

        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The people list comes from whichever CompanyClientListFragment the main screen holds; it
        // stays null if there is none.
        PeoPleListFragment list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CompanyClientListFragment) {
                list = ((CompanyClientListFragment) f).getPeopleListFragment();
            }
        }
        // Copied into an effectively final local so that the lambdas below can use it.
        PeoPleListFragment tab = list;
        // Before any filter is applied, both uploaded cards are listed, the later upload first.
        waitFor(() -> shownNames(tab).equals("[Bob Ray, Ann Lee]"));
        // The tab's title opens the filter sheet; its saved filters list under the advanced search row.
        tab.getView().findViewById(R.id.rtv_card_holder_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = tab.getChildFragmentManager().findFragmentByTag(FilterCardDialogFragment.TAG);
        RecyclerView filters = sheet.getView().findViewById(R.id.rv_filter_advanced);
        // Without layout the RecyclerView has no child rows to scan.
        layOut(filters);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView title = filters.getChildAt(i).findViewById(R.id.tv_title);
            rows.add(title == null ? null : title.getText().toString());
            // contentEquals compares with any CharSequence, so the view text need not be a String.
            // Rows without a tv_title are recorded as null in rows.
            if (title != null && "Bobs".contentEquals(title.getText())) {
                filters.getChildAt(i).performClick();
            }
        }
        // The collected row titles form the failure message, so a missing filter shows what was
        // listed instead.
        assertTrue(rows.toString(), rows.contains("Bobs"));
        // The main screen hands the choice on to the tab 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The screen title takes the chosen filter's name once the choice has been passed on to
        // the tab.
        assertEquals("Bobs", main.getTitle().toString());
        waitFor(() -> shownNames(tab).equals("[Bob Ray]"));
        // Repeated after waitFor because waitFor itself never fails; this line reports what the
        // tab actually shows.
        assertEquals("[Bob Ray]", shownNames(tab));
    }

    @Test
    public void theDetailCallsMailsAndTextsTheCardAndSavesItToThePhonesContacts() throws Exception {
        // The extra lines give the card a mobile number and a work e-mail for the contact rows.
        upload("c1", "Ann Lee", "TEL;TYPE=CELL:+1 555 0100\r\nEMAIL;TYPE=WORK:ann@acme.example\r\n");
        // The card is read back from the company's client listing to get the id, file name and
        // upload time the detail screen expects as extras.
        PeopleInfo item = PeopleInfo.parse(api.loadAllClientICanSee(0, 20, "", true, "create_time")[0]).get(0);
        Intent intent = new Intent().putExtra("EXTRA_NAME", item.name).putExtra("EXTRA_VCF_ID", item.file_name)
                .putExtra("EXTRA_LOADTYPE", 0).putExtra("EXTRA_MODIFY_TIME", item.upload_time)
                .putExtra("EXTRA_CARD_ID", item.id);
        ClientInfoFragment.Activity detail = Robolectric.buildActivity(ClientInfoFragment.Activity.class, intent)
                .setup().get();
        View root = detail.getWindow().getDecorView();
        // The detail tags each contact row with its value, so the rows are found by tag once
        // loading has finished.
        waitFor(() -> root.findViewWithTag("+1 555 0100") != null && root.findViewWithTag("ann@acme.example") != null);
        View mobile = root.findViewWithTag("+1 555 0100");
        mobile.performClick();
        // A click on the number itself opens the dialler with a tel: URI.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0100", dial.getDataString());
        // The row's action text sends a text message; the started Intent carries the SMS Intent
        // itself under EXTRA_INTENT.
        mobile.findViewById(R.id.actionTextView).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertEquals("+1 555 0100", sms.getData().getSchemeSpecificPart());
        root.findViewWithTag("ann@acme.example").performClick();
        // Item 1 of the e-mail row's dialog is the send-mail choice, as the mailto check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ann@acme.example", mail.getDataString());

        // Save to the phone's contacts: the account sheet's OK writes the card with ContactSaveTask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // The contacts and accounts permissions granted above must be in place before the
        // save-to-local menu item runs.
        shadowOf(detail).clickMenuItem(R.id.save_to_local);
        shadowOf(Looper.getMainLooper()).idle();
        // The account sheet is a child of the detail's first fragment, tagged unziper in that
        // fragment's child manager.
        Fragment fragment = detail.getSupportFragmentManager().getFragments().get(0);
        DialogFragment accounts = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("unziper");
        ((AlertDialog) accounts.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The card is written in the background.
        waitFor(() -> !shadowOf(detail.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        // All recorded operations are joined into one string, so a single contains check covers
        // the name, number and e-mail, and the failure message shows everything written.
        StringBuilder written = new StringBuilder();
        for (ContentProviderOperation op : shadowOf(detail.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY)) {
            written.append(op).append('\n');
        }
        assertTrue(written.toString(), written.toString().contains("Ann") && written.toString().contains("+1 555 0100")
                && written.toString().contains("ann@acme.example"));
    }

    @Test
    public void anExchangeRequestReceivedIsListedAndOpensItsResultForAcceptance() throws Exception {
        // MessageThread stores a colleague's request (message type 18) under message type 5.
        MessageUtil.insertCytaTiaMessage(RuntimeEnvironment.getApplication(), "Dae Kim", new RequestExchangeMessage(
                new JSONObject().put("Exchange_token", "t1").put("From_userid", "u9").put("Mode", 2).put("Msg_type", 1)
                        .put("From_profile_key", "pk9")), new MsgChannelMsg(new JSONObject().put("msgid", "m1").put("time", 1000)));
        // The message centre's exchange row opens the list.
        CytaTiaListActivity list = Robolectric.buildActivity(CytaTiaListActivity.class, new Intent()).setup().get();
        // The list fills asynchronously; exactly one row is expected from the single message
        // inserted above.
        ListView rows = list.findViewById(R.id.cardexchangelist_listView);
        waitFor(() -> rows.getCount() == 1);
        // Layout is needed before getChildAt(0) returns a row.
        layOut(rows);
        assertEquals("Dae Kim", ((TextView) rows.getChildAt(0).findViewById(R.id.cytatia_item_name)).getText().toString());
        // The source column must show the nearby-exchange label for this request.
        assertEquals(list.getString(R.string.c_text_exchange_by_nearby),
                ((TextView) rows.getChildAt(0).findViewById(R.id.cytatia_item_source)).getText().toString());
        // Clicking the row starts ExchangeResultActivity with the request as a serialized
        // CytaTiaEntity.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        CytaTiaEntity entity = (CytaTiaEntity) open.getSerializableExtra(ExchangeResultActivity.EXTRA_CYTATIA);
        // The entity carries the request's From_userid, From_profile_key and Exchange_token
        // values, joined here so that one comparison checks all three.
        assertEquals("u9 pk9 t1", entity.userId + " " + entity.profileKey + " " + entity.exchange_token);
        ExchangeResultActivity result = Robolectric.buildActivity(ExchangeResultActivity.class, open).setup().get();
        // The request can be turned down there.
        assertEquals(View.VISIBLE, result.findViewById(R.id.btn_delete).getVisibility());
    }

    /**
     * Depth-first search through each fragment and then its child fragments. It returns the first
     * instance of kind it finds, or null when none exists at any depth.
     */
    private static <T> T find(androidx.fragment.app.FragmentManager manager, Class<T> kind) {
        for (Fragment f : manager.getFragments()) {
            T found = kind.isInstance(f) ? kind.cast(f) : find(f.getChildFragmentManager(), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theCardHoldersChosenCardsAreExportedAsVCardAndAsExcel() throws Exception {
        // Makes Robolectric perform real spinner selection for this test; the property is cleared
        // again at the end.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Binds SyncService to an instance created here, so that the screens' bindService calls
        // for it connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
        // A local card row for the current account, with its name then stored as a content row
        // under the card's new id.
        ContentValues card = new ContentValues();
        card.put("recognize_state", 4);
        card.put("created_date", System.currentTimeMillis());
        card.put("sync_account_id", app.getCurrentAccountId());
        long id = ContentUris.parseId(app.getContentResolver().insert(CardContacts.CardTable.CONTENT_URI, card));
        ContentValues name = new ContentValues();
        name.put("content_mimetype", 1);
        name.put("data1", "Ada Lane");
        app.getContentResolver().insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), name);

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        PeopleFragment people = find(screen.getSupportFragmentManager(), PeopleFragment.class);
        ListView cards = people.getCardListView().getRefreshableView();
        // The card list loads asynchronously; the test waits until the adapter has at least one
        // row.
        waitFor(() -> cards.getAdapter().getCount() > 0);
        String[] written = new String[2];
        // Two passes over the same card: format 0 writes the vCard and format 1 the Excel file,
        // the index also being the item clicked in the format dialog.
        for (int format = 0; format < 2; format++) {
            // A long press on the card ticks it in several-cards mode; then "more", "export", the format, OK.
            int row = cards.getHeaderViewsCount();
            // row is the first card after the list's header views, and layout makes its view exist
            // for the long press.
            layOut(cards);
            cards.getOnItemLongClickListener().onItemLongClick(cards, cards.getChildAt(row), row, cards.getItemIdAtPosition(row));
            // Exactly one card must be ticked before the more menu is used.
            assertEquals(1, cards.getCheckedItemIds().length);
            people.getView().findViewById(R.id.menu_item_actionmode_more).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // If the more menu produced no dialog, the latest toast becomes the failure message.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowAlertDialog.getLatestAlertDialog() != null);
            // Item 0 of the more dialog is the export entry; the next dialog then takes the format
            // index.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("EXPORT_CONFIRM");
            // The output path is read from the confirm dialog's arguments before OK is pressed, so
            // the test knows which file to check.
            File file = new File(confirm.getArguments().getString(ExportConfirmDialog.PATH));
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Export is done once the file has content and the PROGRESS fragment has gone away.
            waitFor(() -> file.length() > 0 && screen.getSupportFragmentManager().findFragmentByTag("PROGRESS") == null);
            written[format] = file.getName();
            if (format == 0) {
                assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("FN:Ada Lane"));
            } else {
                jxl.Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
                // The card's name is read from the first column of the sheet's last row.
                assertEquals("Ada Lane", sheet.getCell(0, sheet.getRows() - 1).getContents());
            }
        }
        // The two passes must produce a .vcf file and then a .xls file.
        assertTrue(written[0] + " " + written[1], written[0].endsWith(".vcf") && written[1].endsWith(".xls"));
        // Cleared so that later tests run without real spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aNotePhotoTakenWhileTheNotesScreenIsRecreatedReachesTheNoteEditor() throws Exception {
        Intent notes = new Intent().putExtra("EXTRA_IS_LOCAL", false).putExtra("EXTRA_CARD_ID", 1L)
                .putExtra("EXTRA_VCF_ID", "c1.vcf");
        ActivityController<ClientProgressInfoFragment.Activity> screen = Robolectric.buildActivity(
                ClientProgressInfoFragment.Activity.class, notes).setup();
        // Add, image note, take a photo.
        shadowOf(screen.get()).clickMenuItem(R.id.note_add);
        shadowOf(Looper.getMainLooper()).idle();
        // Each click shows its next dialog by posting, so the looper is idled before the latest
        // dialog is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera Intent's EXTRA_OUTPUT gives the file path where the screen expects the photo.
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        // Writes a small non-empty file at that path, as a camera would before returning.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0});
        // The system takes the screen down while the camera is in front.
        screen.recreate();
        // The result reaches the recreated instance, which must still know the pending photo path;
        // the editor Intent then carries that path as image_path.
        shadowOf(screen.get()).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(photo.getPath(), editor.getStringExtra("image_path"));
        assertEquals(CCAddImageNoteActivity.class.getName(), editor.getComponent().getClassName());
    }

    /** As the detail saves an already saved card again: no accounts, only the stored id string. */
    @Test
    public void savingACardAgainKeepsAnAccountNameWithAnUnderscore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Called with an empty VCardEntry, no accounts and only the stored id string. The account
        // part of that string, including its underscores, must come back as the prefix of the
        // returned ids.
        String ids = new ContactManager(RuntimeEnvironment.getApplication())
                .replaceCamCardContact2SystemContact(new VCardEntry(), "ann_lee@mail.example_com.google:42;", null);
        assertTrue(ids, ids.startsWith("ann_lee@mail.example_com.google:"));
    }
}
