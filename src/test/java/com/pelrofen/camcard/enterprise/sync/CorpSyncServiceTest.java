package com.pelrofen.camcard.enterprise.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.camcard.sales.api.TaskList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.sync.ContactSaver;
import app.sync.TaskSyncStore;
import app.sync.VcfOptionStore;
import app.sync.VcfSyncManager;

/** Cards saved while the team server was out of reach are uploaded when CorpSyncService starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CorpSyncServiceTest {

    private CCSAPI api;

    /** Logged in to a new company, with two cards saved while the team server was out of reach. */
    @Before
    public void twoCardsSavedOffline() throws Exception {
        api = new TeamLogin("Owner", null).current().api;

        // Saved as the edit screen saves a card typed in by hand: the vCard is kept and queued.
        long now = System.currentTimeMillis();
        String[][] cards = {{"c1", "Ann Lee"}, {"c2", "Bob Ray"}};
        for (String[] c : cards) {
            ContactSaver.saveContactInfo(c[0], now, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + c[1] + "\r\nORG:Acme\r\nEND:VCARD\r\n",
                    null, c[1], "", "Acme", null, null, null, null, null, null);
        }
    }

    /**
     * One pass of each service, as the app starts them (the sync managers are the process's
     * singletons): the cards and the ticked tasks go up with CorpSyncService, then a client's job
     * change with VcfSyncOptionService.
     */
    @Test
    public void cardsTasksAndAJobChangeQueuedOfflineAreUploadedByTheSyncServices() throws Exception {
        long me = api.getLoginInfo().user_id;
        long now = System.currentTimeMillis();
        for (String title : new String[]{"Call Ann", "Visit Bob"}) {
            api.createTask(new TaskInfo(title, me, now, now + 86400000L, null, 0, ""), 0);
        }
        TaskSyncStore tasks = TaskSyncStore.getInstance();
        List<Long> ids = new ArrayList<>();
        TaskList list = api.queryUnfinishedTaskList("designee", "" + me, null, null, -1, 20);
        for (TaskList.TaskHeader[] group : new TaskList.TaskHeader[][]{list.today, list.expired, list.upcoming}) {
            for (TaskList.TaskHeader header : group) {
                ids.add(header.task_id);
                // Queued as the unfinished list queues a tick made while the network is down.
                tasks.put(new TaskSyncObject("" + header.task_id, TaskSyncStore.ACTION_MODIFY, now, "{\"state\":1}"));
            }
        }
        tasks.commit();
        assertEquals(2, ids.size());
        assertEquals(2, VcfSyncManager.getInstance().getAllValueSize());

        Robolectric.buildService(CorpSyncService.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && (VcfSyncManager.getInstance().getAllValueSize() > 0 || !tasks.getAllValue().isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, VcfSyncManager.getInstance().getAllValueSize());
        String[] page = api.loadMyClient(0, 0, 20, null, true, null);
        assertEquals(page[0], "2", page[1]);
        assertTrue(page[0], page[0].contains("Ann Lee") && page[0].contains("Bob Ray"));
        for (long id : ids) {
            assertEquals(TaskInfo.TASK_STATE_COMPLETE, api.queryTaskDetail(id).state);
        }

        // Queued as PersonalChangeDetailActivity queues a client's new card when its upload fails.
        VcfOptionStore store = VcfOptionStore.getInstance();
        store.put(new VcfSyncOptionObject("c1", System.currentTimeMillis(),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Zenith\r\nTITLE:Manager\r\nEND:VCARD\r\n"));
        store.commit();
        Robolectric.buildService(VcfSyncOptionService.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !store.getSyncVcfList().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(store.getSyncVcfList().isEmpty());
        page = api.loadMyClient(0, 0, 20, null, true, null);
        assertTrue(page[0], page[0].contains("Zenith") && page[0].contains("Bob Ray"));
    }
}
