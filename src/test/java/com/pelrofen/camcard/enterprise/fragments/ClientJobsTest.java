/*
 * Robolectric tests that drive the app's client screens from start to finish. Each test first puts
 * cards, tags or given-back cards on the team server through the logged-in CCSAPI, then builds the
 * screen under test, acts on its views, and checks both the views and what the server or local
 * files now hold. Work the screens start on other threads is awaited with waitFor, which polls a
 * condition while draining the main looper, so each assertion follows a wait instead of a fixed
 * delay. Private fields are read by reflection through field and shownNames, so renaming those
 * fields in the app breaks these tests. Screens that queue a CorpSyncService start have it run by
 * runStartedSync, because Robolectric does not run started services by itself.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.cytatia.activitys.GiveBackCardListActivity;
import com.pelrofen.camcard.ImportPhoneContactsActivity;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.AdvanceSearchResultActivity;
import com.pelrofen.camcard.enterprise.AdvancedSearchActivity;
import com.pelrofen.camcard.enterprise.CompanySearchActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.edit.EditHandContactsFragment;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.fragments.tag.CompanyTagManageFragment;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.TagInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.FilterManager;
import app.util.SearchHistory;
import model.SearchModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** The client jobs from the main screen, against the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ClientJobsTest {
    /**
     * API client of the company logged in by logIn; the helpers and tests use it both to seed
     * server data and to read back what the screens sent.
     */
    private CCSAPI api;

    /** A company registered and logged in; its CCSAPI where MainApplication keeps it, its account current. */
    @Before
    public void logIn() throws Exception {
        // ClientMoreJobsTest calls this method on its own instance of this class, so the client
        // stored here is also the one its reflective upload calls go through.
        api = new TeamLogin("Owner", null).current().api;
    }

    /**
     * Writes a minimal vCard to Const.DIR_VCF under vcfId plus .vcf, then asks addCardToCorp to
     * sync it; created is the card's creation time, which the list test relies on for its
     * newest-first order.
     */
    private void upload(String vcfId, String name, long created) throws Exception {
        // name must hold at least two space-separated words: parts[1] goes to the family part of N
        // and parts[0] to the given part, so "Given Family" becomes N:Family;Given;;; and a single
        // word throws ArrayIndexOutOfBoundsException.
        String[] parts = name.split(" ");
        Files.write(new File(Const.DIR_VCF + vcfId + ".vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + parts[1] + ";"
                + parts[0] + ";;;\r\nFN:" + name + "\r\nORG:Acme\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        SyncVcfInfo info = new SyncVcfInfo(vcfId, created);
        info.addSyncAction(SyncVcfInfo.ACTION_SYNC_VCF);
        api.addCardToCorp(info, false, false, true);
    }

    /**
     * Polls done up to 400 times, each time sleeping 50 ms and then running the queued main-looper
     * tasks, so it gives up after about 20 seconds; on timeout it returns without failing and
     * leaves the following assertion to report it.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Under Robolectric's paused looper, tasks posted to the main thread run only when the
            // test idles it, so any UI update a background job posts shows up here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> shownNames(PeoPleListFragment list) throws Exception {
        // peopleList is private in PeoPleListFragment; if it is renamed, getDeclaredField throws
        // NoSuchFieldException, which the waitFor lambdas turn into false until the timeout.
        Field field = PeoPleListFragment.class.getDeclaredField("peopleList");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        // Only each entry's name is kept, in list order, so comparing the toString result checks
        // both content and order.
        for (PeopleInfo people : (List<PeopleInfo>) field.get(list)) {
            names.add(people.name);
        }
        return names;
    }

    /**
     * Returns the main screen's CompanyClientListFragment, or null when none is attached, in which
     * case the caller's next call throws NullPointerException.
     */
    private static CompanyClientListFragment clientTab(MainFrameActivity main) {
        // Idling first lets any fragment work posted during setup run before the fragment manager
        // is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CompanyClientListFragment) {
                return (CompanyClientListFragment) f;
            }
        }
        return null;
    }

    @Test
    public void theClientTabListsTheCompanyCardsNewestFirstAndCachesThem() throws Exception {
        // c2 is created at 2000, later than c1 at 1000, so newest first means c2 is listed before
        // c1.
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        PeoPleListFragment list = clientTab(main).getPeopleListFragment();
        // The list loads off the main thread; the wait ends once both cards are in the fragment's
        // list.
        waitFor(() -> {
            try {
                return shownNames(list).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("[Bob Ray, Ann Lee]", shownNames(list).toString());
        // The fragment also writes what it loaded to its cache file; finding one of the names
        // there shows the loaded list was written.
        String cache = FileUtil.readFileString(list.getCacheFile());
        assertTrue(cache, cache.contains("Ann Lee"));

        // The filter sheet's company tags, as RightMenuCardFragment hands them to the main screen.
        TagInfo vip = api.createTag(new ArrayList<>(Arrays.asList("VIP"))).get(0);
        // Only c1 gets the first tag; the second tag is created with no card, so filtering by it
        // must show an empty list.
        api.setCardTag("c1", new String[]{vip.tag_id}, null);
        api.createTag(new ArrayList<>(Arrays.asList("Unused")));
        // Each tag the server lists is applied in turn as the filter, as the filter sheet does;
        // the expected result is an empty list for any tag other than VIP.
        for (TagInfo tag : api.listAllTags()) {
            main.onTagChange(tag);
            // idleFor advances the main looper's clock by 200 ms and runs the tasks due in that
            // window, which a plain idle would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            String expected = "VIP".equals(tag.tag_name) ? "[Ann Lee]" : "[]";
            waitFor(() -> {
                try {
                    return expected.equals(shownNames(list).toString());
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals(expected, shownNames(list).toString());
        }
    }

    @Test
    public void aSearchFindsTheMatchingCardKeepsItsKeyAndShowsWhenNothingMatches() throws Exception {
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        CompanySearchActivity search = Robolectric.buildActivity(CompanySearchActivity.class,
                new Intent().putExtra("EXTRA_TAG_TYPE", 0)).setup().get();
        // The screen's private SearchModel holds the result count read after each search.
        SearchModel model = field(search, "searchModel");
        EditText input = search.findViewById(R.id.et_card_search);
        // The first key matches one uploaded card and the second matches none, so the loop covers
        // both a result and the empty case.
        for (String key : new String[]{"Ann", "Zed"}) {
            input.setText(key);
            // The search is started the way the keyboard's search key starts it, through the
            // editor action.
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // searchInProgress is a private flag of the screen read through field; the wait ends
            // once it is false.
            waitFor(() -> !(Boolean) field(search, "searchInProgress"));
            // The newest history entry comes first, and a search that found nothing is recorded
            // too.
            assertEquals(key, SearchHistory.getInstance().getSearchInfo().get(0).key);
            assertEquals(key.equals("Ann") ? 1 : 0, model.getSearchCount());
            // tv_search_empty must be hidden when the count is 1 and shown when it is 0.
            assertEquals(key.equals("Ann") ? View.GONE : View.VISIBLE,
                    search.findViewById(R.id.tv_search_empty).getVisibility());
        }
    }

    @Test
    public void aCompanyTagIsCreatedAndASecondOfTheSameNameIsRefused() throws Exception {
        // The tool box's "company tags" entry.
        CompanyTagManageFragment.Activity screen = Robolectric.buildActivity(CompanyTagManageFragment.Activity.class,
                new Intent()).setup().get();
        // Two passes with the same name: the first creates the tag, the second must be refused.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.ll_create_new_tag).performClick();
            // The create entry opens an AlertDialog whose content view is the EditText the name is
            // typed into.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(" VIP ");
            // The name is typed with spaces around it, and the checks below expect a tag stored as
            // VIP, so the surrounding spaces must be trimmed before the name is compared and
            // saved.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> {
                // The screen's first fragment keeps the tags it shows in a private tagList; on the
                // second pass VIP is already there, so this wait returns at once.
                for (TagInfo tag : (List<TagInfo>) field(screen.getSupportFragmentManager().getFragments().get(0), "tagList")) {
                    if ("VIP".equals(tag.tag_name)) {
                        return true;
                    }
                }
                return false;
            });
        }
        // The refusal is shown by a toast, and the server must still hold exactly one tag.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.card_category_exist)));
        assertEquals(1, api.listAllTags().size());
        assertEquals("VIP", api.listAllTags().get(0).tag_name);
    }

    @Test
    public void theMineTabShowsMyCardFromTheTeamServer() throws Exception {
        // My own card is stored on the server first with OPERATION_MODIFY, so the mine tab has a
        // card to fetch.
        api.uploadFileV1(true, null, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Owen;;;\r\nFN:Owen Lee\r\n"
                        + "ORG:Corp\r\nTITLE:Owner\r\nEND:VCARD\r\n", CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                null, null, null, null);
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.findViewById(R.id.ll_tab_mine).performClick();
        // tv_mycard_name can only be found once the mine tab's view is in place, hence the null
        // check before its text is read.
        waitFor(() -> main.findViewById(R.id.tv_mycard_name) != null
                && "Owen Lee".contentEquals(((TextView) main.findViewById(R.id.tv_mycard_name)).getText()));
        assertEquals("Owen Lee", ((TextView) main.findViewById(R.id.tv_mycard_name)).getText().toString());
        // The fetched card must also be written to Const.DIR_PRIVATE as mycard.vcf.
        assertTrue(new File(Const.DIR_PRIVATE + "mycard.vcf").exists());
    }

    @Test
    public void theDetailOfAListedCardDownloadsItAndShowsItsTags() throws Exception {
        upload("c1", "Ann Lee", 1000);
        TagInfo vip = api.createTag(new ArrayList<>(Arrays.asList("VIP"))).get(0);
        api.setCardTag("c1", new String[]{vip.tag_id}, null);
        // The local vCard is deleted so that showing the card makes the detail screen download it
        // again; the file's return is checked below.
        new File(Const.DIR_VCF + "c1.vcf").delete();
        // The extras PeoPleListFragment.openCardDetail sends for a listed card.
        PeopleInfo item = PeopleInfo.parse(api.loadAllClientICanSee(0, 20, "", true, "create_time")[0]).get(0);
        Intent intent = new Intent().putExtra("EXTRA_NAME", item.name).putExtra("EXTRA_TITLE", item.title)
                .putExtra("EXTRA_COMPANY", item.company).putExtra("EXTRA_VCF_ID", item.file_name)
                .putExtra("EXTRA_PHOTO", item.photo).putExtra("EXTRA_LOADTYPE", 0)
                .putExtra("EXTRA_MODIFY_TIME", item.upload_time).putExtra("EXTRA_CARD_ID", item.id)
                .putExtra("EXTRA_TEMLATE_ID", item.templateid).putExtra("EXTRA_ROTATION", item.rotate);
        ClientInfoFragment.Activity detail = Robolectric.buildActivity(ClientInfoFragment.Activity.class, intent)
                .setup().get();
        TextView tags = detail.findViewById(R.id.tv_client_info_tag_detail);
        // The wait needs both the tag text and the downloaded file.
        waitFor(() -> tags.getText().toString().contains("VIP") && new File(Const.DIR_VCF + "c1.vcf").exists());
        assertEquals("Ann Lee", ((TextView) detail.findViewById(R.id.tv_client_info_name)).getText().toString());
        assertTrue(tags.getText().toString(), tags.getText().toString().contains("VIP"));
        assertTrue(new File(Const.DIR_VCF + "c1.vcf").exists());
    }

    /** The names of the company's cards, as the team server lists them. */
    private String companyNames() {
        try {
            List<String> names = new ArrayList<>();
            // Only the first element of the array from loadAllClientICanSee is parsed into
            // PeopleInfo objects; their names are kept in server order.
            for (PeopleInfo people : PeopleInfo.parse(api.loadAllClientICanSee(0, 20, "", true, "create_time")[0])) {
                names.add(people.name);
            }
            return names.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void aScannedCardIsExchangedSavedAndUploaded() throws Exception {
        // The QR scanner hands the decoded vCard on.
        ExchangeResultActivity screen = Robolectric.buildActivity(ExchangeResultActivity.class, new Intent()
                .putExtra(ExchangeResultActivity.EXTRA_VCARD, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;Dae;;;\r\n"
                        + "FN:Dae Kim\r\nORG:Hana\r\nTEL;TYPE=CELL:+82 10 1234 5678\r\nEND:VCARD\r\n")).setup().get();
        TextView name = screen.findViewById(R.id.label_name);
        // The vCard fills the screen's views after setup, so the name label is awaited before
        // saving.
        waitFor(() -> "Dae Kim".contentEquals(name.getText()));
        assertEquals("Dae Kim", name.getText().toString());
        screen.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen and queues a CorpSyncService start, which runStartedSync then
        // runs so the card reaches the server.
        waitFor(screen::isFinishing);
        runStartedSync();
        waitFor(() -> companyNames().contains("Dae Kim"));
        assertEquals("[Dae Kim]", companyNames());
    }

    /** Runs the sync service the screen started, as the system would. */
    private static void runStartedSync() {
        // Precondition: a CorpSyncService start is queued; any other started services ahead of it
        // are taken off the queue and dropped, and if none is queued getNextStartedService returns
        // null and the loop throws NullPointerException.
        Intent sync;
        do {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!CorpSyncService.class.getName().equals(sync.getComponent().getClassName()));
        // Robolectric does not run started services, so the service is built here with the queued
        // intent and its start command is delivered with flags 0 and start id 1.
        Robolectric.buildService(CorpSyncService.class, sync).create().startCommand(0, 1);
    }

    @Test
    public void aCardTypedByHandIsDrawnSavedAndUploaded() throws Exception {
        // MainFrameActivity's "create by hand" entry.
        EditHandContactsFragment.Activity screen = Robolectric.buildActivity(EditHandContactsFragment.Activity.class,
                new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen shows one of two name layouts; the typed names go into whichever is visible,
        // as both hold the same first and last name boxes.
        View name = screen.findViewById(R.id.name_field).getVisibility() == View.VISIBLE
                ? screen.findViewById(R.id.name_field) : screen.findViewById(R.id.name_field_asia);
        ((EditText) name.findViewById(R.id.box_first_name)).setText("Min");
        ((EditText) name.findViewById(R.id.box_last_name)).setText("Cho");
        // Saving is a menu item, so it is clicked through the activity's shadow.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        waitFor(screen::isFinishing);
        runStartedSync();
        waitFor(() -> companyNames().contains("Min"));
        // The stored full name is accepted with its two parts in either order.
        assertTrue(companyNames(), companyNames().matches("\\[(Min Cho|Cho Min)\\]"));
    }

    @Test
    public void aCardGivenBackByALeavingColleagueIsAcceptedFromItsList() throws Exception {
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        // giveBack puts both cards into the company's given-back list on the server, under the
        // corp id of the logged-in account.
        TeamServerStub.get().giveBack(api.getLoginInfo().corp_id, "c1");
        TeamServerStub.get().giveBack(api.getLoginInfo().corp_id, "c2");
        GiveBackCardListActivity screen = Robolectric.buildActivity(GiveBackCardListActivity.class, new Intent())
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview_give_back);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list at a fixed 1080 by 1920 size makes it create row views
        // for the items that arrived, so getChildAt(0) returns the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Accepting the first row must remove that card from the server's list and its row from
        // the adapter, leaving 1 of 2.
        list.getChildAt(0).findViewById(R.id.btn_accept_card).performClick();
        waitFor(() -> {
            try {
                return api.loadGiveBackCardList(0, 20).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, api.loadGiveBackCardList(0, 20).size());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Accepting a given-back card while the server is down keeps its row and says the save failed. */
    @Test
    public void aGivenBackCardWhoseAcceptFailsStaysInItsList() throws Exception {
        upload("c1", "Ann Lee", 1000);
        TeamServerStub.get().giveBack(api.getLoginInfo().corp_id, "c1");
        GiveBackCardListActivity screen = Robolectric.buildActivity(GiveBackCardListActivity.class, new Intent())
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview_give_back);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Taking the server down makes the accept request fail; the finally brings it back up even
        // if the click or wait throws, so the checks below and later tests find it running.
        StubServer.get().down();
        try {
            list.getChildAt(0).findViewById(R.id.btn_accept_card).performClick();
            waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.save_failed)));
        } finally {
            StubServer.get().up();
        }
        // After the failure no success toast may appear, the row stays, and the server still lists
        // the card.
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.ccb122_give_back_save_success_toast)));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, api.loadGiveBackCardList(0, 20).size());
    }

    /** Accepting a given-back card from its detail while the server is down keeps the detail open. */
    @Test
    public void aGivenBackCardWhoseAcceptFailsOnItsDetailStaysOpen() throws Exception {
        upload("c1", "Ann Lee", 1000);
        TeamServerStub.get().giveBack(api.getLoginInfo().corp_id, "c1");
        // The extras GiveBackCardListFragment.openCardDetail sends.
        Intent intent = new Intent().putExtra("EXTRA_NAME", "Ann Lee").putExtra("EXTRA_VCF_ID", "c1.vcf")
                .putExtra("EXTRA_LOADTYPE", 0).putExtra("from_give_back_card", true);
        ClientInfoFragment.Activity detail = Robolectric.buildActivity(ClientInfoFragment.Activity.class, intent)
                .setup().get();
        // from_give_back_card makes the detail show the give-back operations layout holding the
        // accept button; the wait is for it to become visible.
        View operations = detail.findViewById(R.id.layout_give_back_card_operation);
        waitFor(() -> operations.getVisibility() == View.VISIBLE);
        StubServer.get().down();
        try {
            detail.findViewById(R.id.btn_accept_card).performClick();
            waitFor(() -> ShadowToast.showedToast(detail.getString(R.string.save_failed)));
        } finally {
            StubServer.get().up();
        }
        assertFalse(ShadowToast.showedToast(detail.getString(R.string.ccb122_give_back_card_accept)));
        // A failed accept must leave the detail open and the card in the server's given-back list.
        assertFalse(detail.isFinishing());
        assertEquals(1, api.loadGiveBackCardList(0, 20).size());
    }

    @Test
    public void anEditedCardIsUploadedAndAnEditWithoutANameIsNot() throws Exception {
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        // The extras ClientInfoFragment sends for a client card's edit.
        Intent intent = new Intent().putExtra("edit_contact_from", 10).putExtra("EXTRA_VCF_ID", "c1.vcf")
                .putExtra("EXTRA_NAME", "Ann Lee");
        // The same intent is used twice: first with both name boxes cleared, which must be
        // refused, then with only the given name changed.
        for (String given : new String[]{"", "Anna"}) {
            CCEditContactActivity screen = Robolectric.buildActivity(CCEditContactActivity.class, intent).setup().get();
            View name = screen.findViewById(R.id.name_field);
            ((EditText) name.findViewById(R.id.box_first_name)).setText(given);
            // Only the empty pass clears the family name, so the second pass keeps the family name
            // from the vCard.
            if (given.isEmpty()) {
                ((EditText) name.findViewById(R.id.box_last_name)).setText("");
            }
            shadowOf(screen).clickMenuItem(R.id.menu_save);
            // On the refused pass neither condition becomes true, so this wait runs its full 20
            // seconds before the assertion checks that the screen stayed open.
            waitFor(() -> screen.isFinishing() || !companyNames().contains("Ann Lee"));
            assertEquals(!given.isEmpty(), screen.isFinishing());
        }
        // The edited card keeps its family name with the new given name, and c2, created later, is
        // still listed first.
        assertEquals("[Bob Ray, Anna Lee]", companyNames());
    }

    @Test
    public void anAdvancedSearchIsSavedAsAFilterRunsAndASecondOfTheSameNameIsRefused() throws Exception {
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        upload("c3", "Cid Roe", 3000);
        // TYPE_NEW_FILTER opens the advanced search as a screen that saves a named filter.
        Intent save = new Intent().putExtra(AdvancedSearchActivity.EXTRA_ADVANCE_SEARCH_TYPE, AdvancedSearchActivity.TYPE_NEW_FILTER);
        // Two passes with the same filter name: the first must save and finish, the second must
        // stay open and show the name-used toast.
        for (int i = 0; i < 2; i++) {
            AdvancedSearchActivity screen = Robolectric.buildActivity(AdvancedSearchActivity.class, save).setup().get();
            ((EditText) screen.findViewById(R.id.et_filter_name)).setText("Acme people");
            ((EditText) screen.findViewById(R.id.et_search_company)).setText("Acme");
            screen.findViewById(R.id.btn_advanced_search).performClick();
            // Finishing is checked right after the click with no wait, so the test expects the
            // save and finish to happen during the click.
            assertEquals(i == 0, screen.isFinishing());
        }
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.cc_advanced_search_name_used)));
        List<FilterInfo> filters = FilterManager.getInstance(RuntimeEnvironment.getApplication()).getFilterInfo();
        // The newly saved filter is taken as the last entry of FilterManager's list; its data is
        // the search key handed to the result screen.
        FilterInfo saved = filters.get(filters.size() - 1);
        assertEquals("Acme people", saved.name);

        AdvanceSearchResultActivity result = Robolectric.buildActivity(AdvanceSearchResultActivity.class,
                new Intent().putExtra("EXTRA_SEARCH_KEY", saved.data)).setup().get();
        // The result screen's first fragment is taken to be its PeoPleListFragment; all three
        // uploaded cards carry the company searched for, so all three must appear.
        PeoPleListFragment list = (PeoPleListFragment) result.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> {
            try {
                return shownNames(list).size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(3, shownNames(list).size());
    }

    /** The phone's contacts provider: contacts and their data rows (a data row's raw contact is its contact). */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Database made in onCreate; it lives only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory SQLite database, so each test's provider starts
            // empty.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                    + " raw_contact_id INTEGER, mimetype TEXT");
            // The data table gets columns data1 to data15 as ContactsContract's Data rows have
            // them, with data15 as a BLOB as there.
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
            }
            db.execSQL(data.append(")").toString());
            return true;
        }

        /**
         * Adds one contact with two data rows, a structured name and a phone number, both using
         * the same id as contact and raw contact.
         */
        void add(long id, String given, String family, String mobile) {
            String name = given + " " + family;
            db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[]{id, name});
            // In a StructuredName row data1 is the display name, data2 the given name and data3
            // the family name.
            db.execSQL("INSERT INTO data (contact_id, raw_contact_id, mimetype, data1, data2, data3) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{id, id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, given, family});
            // In a Phone row data1 is the number and data2 its type; 2 is Phone.TYPE_MOBILE.
            db.execSQL("INSERT INTO data (contact_id, raw_contact_id, mimetype, data1, data2) VALUES (?, ?, ?, ?, 2)",
                    new Object[]{id, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, mobile});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The first path segment is used as the table name, so a contacts URI reads the
            // contacts table and a data URI the data table; any other first segment names a
            // missing table and SQLite throws. Selection, arguments and order pass through
            // unchanged.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenPhoneContactsAreImportedAndUploadedAndNoChoiceImportsNothing() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the import screen's queries on the
        // contacts URIs to this database.
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add(1, "Eve", "Park", "+1 555 0100");
        phone.add(2, "Tom", "Hale", "+1 555 0101");
        // The contact permissions are granted before the screen is built so it can read the
        // provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        ImportPhoneContactsActivity screen = Robolectric.buildActivity(ImportPhoneContactsActivity.class, new Intent())
                .setup().get();
        // Saving before any contact is ticked must show the no-selection toast and keep the screen
        // open.
        screen.findViewById(R.id.importSaveButton).performClick();
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.no_contacts_selected)));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.no_contacts_selected)));
        assertFalse(screen.isFinishing());

        ListView list = screen.findViewById(R.id.importListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < 2; i++) {
            // Clicking both rows ticks both contacts; each click passes the row view, its position
            // and its adapter id.
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        }
        screen.findViewById(R.id.importSaveButton).performClick();
        waitFor(screen::isFinishing);
        runStartedSync();
        waitFor(() -> companyNames().contains("Tom") && companyNames().contains("Eve"));
        // The two cards may reach the server in either order, so the reversed list is rewritten
        // before the comparison.
        assertEquals("[Eve Park, Tom Hale]", companyNames().replace("[Tom Hale, Eve Park]", "[Eve Park, Tom Hale]"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
