/*
 * Drives CCSAPI end to end after each test's setup has registered a company and logged in through
 * TeamLogin, whose api and files directory all tests share. Cards reach the server through upload,
 * which writes a plain vCard under the vcf folder and then calls addCardToCorp with a queued sync
 * action. The tests then read those cards back through listing, tag, task, note, purchase and
 * permission calls. The fatal error callback is attached before any call, so fatalErrors gathers
 * each code passed to it, and tests check that it stays empty or holds only the expired-token
 * code.
 */
package com.pelrofen.camcard.sales.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.tianshu.account.LoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AccountServer;

/** CCSAPI as the app calls it, against the team server stand-in, after a company registration and login. */
@RunWith(RobolectricTestRunner.class)
public class CCSAPITest {
    /**
     * Filled by the fatal error callback set in setup. JUnit builds a new test instance for each
     * test method, so each test starts with an empty list.
     */
    private final List<Integer> fatalErrors = new ArrayList<>();
    private CCSAPI api;
    private File dir;
    private LoginInfo login;

    /** As MainApplication joins it to the account API, then a company registered by e-mail logs in. */
    @Before
    public void registerCompanyAndLogIn() throws Exception {
        // The API and the files directory come from the same TeamLogin, so the vCards that upload
        // writes under dir are the files addCardToCorp sends and the place where loadPeople writes
        // its downloads.
        TeamLogin team = new TeamLogin("Owner", "ccsapi");
        api = team.api;
        dir = team.files;
        // This is registered before the first API call, so no fatal code reported during a test is
        // missed.
        api.setFatalErrorCallback(fatalErrors::add);
        // Its user_id becomes the task designee and the id that the task queries use.
        login = api.getLoginInfo();
    }

    /**
     * Writes the card as a vCard 3.0 file with CRLF line ends, named vcfId.vcf under dir/vcf. It
     * then builds a SyncVcfInfo that carries the sync-vcf action. The last argument passes
     * needSyncAction for that action, which is true right after addSyncAction. The created value
     * decides the order: c2 with 2000 lists before c1 with 1000.
     */
    private void upload(String vcfId, String name, long created) throws Exception {
        Files.write(new File(dir, "vcf/" + vcfId + ".vcf").toPath(),
                ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nORG:Acme\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        SyncVcfInfo info = new SyncVcfInfo(vcfId, created);
        info.addSyncAction(SyncVcfInfo.ACTION_SYNC_VCF);
        api.addCardToCorp(info, false, false, info.needSyncAction(SyncVcfInfo.ACTION_SYNC_VCF));
    }

    @Test
    public void uploadedCardsAreListedNewestFirstAndDownloadedBack() throws Exception {
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        // With offset 0, page size 20, an empty tag filter, the flag true and create_time as the
        // sort key, page[0] holds the JSON that PeopleInfo.parse reads and page[1] holds the total
        // count as a string.
        String[] page = api.loadAllClientICanSee(0, 20, "", true, "create_time");
        List<String> names = new ArrayList<>();
        for (PeopleInfo people : PeopleInfo.parse(page[0])) {
            names.add(people.name);
        }
        assertEquals(Arrays.asList("Bob Ray", "Ann Lee"), names);
        // The count is "2" because both uploaded cards are visible to the owner.
        assertEquals("2", page[1]);

        // Deleting the local copy means the content check below can only pass if loadPeople
        // downloaded the file again, not by reading what upload wrote.
        new File(dir, "vcf/c1.vcf").delete();
        // Nodes come back in the order the names were given. c9.vcf was never uploaded, so its
        // node reports that it does not exist.
        ArrayList<NodeInputStream.Node> nodes = api.loadPeople(new String[]{"c1.vcf", "c9.vcf"}, "clientvcf");
        assertTrue(nodes.get(0).isExist());
        assertFalse(nodes.get(1).isExist());
        // The download is kept encrypted, as the app keeps its vCard cache.
        try (InputStream in = ISEncryptFile.ISDecryptFileInStream(new File(dir, "vcf/c1.vcf").getPath())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("FN:Ann Lee"));
        }
    }

    @Test
    public void aTagSetOnACardIsListedWithItAndFiltersTheList() throws Exception {
        upload("c1", "Ann Lee", 1000);
        upload("c2", "Bob Ray", 2000);
        TagInfo vip = api.createTag(new ArrayList<>(Arrays.asList("VIP"))).get(0);
        // Only c1 is tagged, so filtering by the tag id below counts 1 of the 2 cards.
        api.setCardTag("c1", new String[]{vip.tag_id}, null);
        assertEquals("VIP", api.listCardTags("c1.vcf").get(0).tag_name);
        assertEquals("1", api.loadAllClientICanSee(0, 20, vip.tag_id, true, "create_time")[1]);
        try {
            api.createTag(new ArrayList<>(Arrays.asList("VIP")));
            fail("a second tag of the same name");
        } catch (BaseException e) {
            assertEquals(BaseException.TAG_NAME_ALREADY_EXISTS, e.code);
        }
        assertTrue("only an expired token is fatal", fatalErrors.isEmpty());
    }

    @Test
    public void aCreatedTaskIsUnfinishedUntilItIsMarkedDone() throws Exception {
        // The task starts now and is due one hour later, since 3600000 ms is 60 minutes.
        long now = System.currentTimeMillis();
        String me = "" + login.user_id;
        api.createTask(new TaskInfo("Call Ann", login.user_id, now, now + 3600000, "c1.vcf", 0, null), 0);
        // Unfinished tasks come back split into today, expired and upcoming groups. The unfinished
        // helper merges them, so the check does not depend on which group the new task falls into.
        List<TaskList.TaskHeader> open = unfinished(api.queryUnfinishedTaskList("designee", me, null, null, -1, 10));
        assertEquals("Call Ann", open.get(0).title);

        // Setting state to 1 through updateTask takes the task out of all three unfinished groups
        // and puts it in the completed list that is queried below.
        api.updateTask(new JSONObject().put("state", 1), "" + open.get(0).task_id, now, 0);
        assertTrue(unfinished(api.queryUnfinishedTaskList("designee", me, null, null, -1, 10)).isEmpty());
        assertEquals("Call Ann", api.queryCompletedTaskList("designee", me, null, -1, 10).get(0).title);
    }

    /**
     * Concatenates the groups in the order today, expired, upcoming. Each group must be a non-null
     * array, because Arrays.asList would throw on null.
     */
    private static List<TaskList.TaskHeader> unfinished(TaskList list) {
        List<TaskList.TaskHeader> all = new ArrayList<>();
        for (TaskList.TaskHeader[] group : new TaskList.TaskHeader[][]{list.today, list.expired, list.upcoming}) {
            all.addAll(Arrays.asList(group));
        }
        return all;
    }

    @Test
    public void aNoteWithAPictureIsListedForItsCard() throws Exception {
        upload("c1", "Ann Lee", 1000);
        // The picture is three known bytes, so the downloaded image can be compared byte for byte.
        File picture = new File(dir, "p.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        NoteInfo note = new NoteInfo();
        note.file_name = "c1.vcf";
        note.type = NoteInfo.TYPE_PHONE;
        // The value that addProgressRes returns is stored as the note's url. The listed note's
        // url[0] is later handed to downloadNoteImage, which ties the upload to the download.
        note.url = api.addProgressRes("c1.vcf", new FileItem[]{new FileItem("JPG", 1, picture.getPath(), true)});
        note.setText("Met at the fair");
        long noteId = api.uploadNoteV1(note);

        // Asking for the first note of c1.vcf must give back the note whose id uploadNoteV1
        // returned.
        NoteInfo listed = api.queryNoteListV1("c1.vcf", -1, 10).get(0);
        assertEquals(noteId, listed.note_id);
        assertEquals("Met at the fair", listed.getInfo());
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        api.downloadNoteImage(listed.url[0], image, "ori");
        assertArrayEquals(new byte[]{1, 2, 3}, image.toByteArray());
    }

    @Test
    public void theCompanyIsUnpaid() throws Exception {
        // A newly registered company reports package level 1, no fast registration number and no
        // scanner permission.
        PurchaseInfo purchase = api.queryPurchaseProduct();
        assertEquals(1, purchase.package_level);
        assertFalse(purchase.hasFastRegNum());
        assertFalse(new Permission(new JSONObject(api.queryBasePermission())).getPermission(Permission.KEY_USE_SCANNER));
    }

    @Test
    public void anExpiredTokenReachesTheFatalErrorListener() throws Exception {
        // Expiring the token on the account server makes the next call fail with
        // TOKEN_NOT_ACCEPTABLE. The same failure reaches the callback as code 105, and it is the
        // only entry.
        AccountServer.get().expire(api.getToken());
        try {
            api.listAllTags();
            fail("a call with an expired token");
        } catch (BaseException e) {
            assertEquals(BaseException.TOKEN_NOT_ACCEPTABLE, e.code);
        }
        assertEquals(Arrays.asList(105), fatalErrors);
    }
}
