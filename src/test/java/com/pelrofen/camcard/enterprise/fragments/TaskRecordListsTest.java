/*
 * Covers the task lists and the records tab on the team server. companyOfTwo makes Ann the owner
 * and the device's account, with Bob reporting to her, and keeps api, the two emails and Ann's
 * user id in fields for the tests. Tasks and notes are created through api. The screens are then
 * read with helpers that turn adapter contents into sorted text, which await polls until it
 * matches. Actions are taken with clicks, long presses and EventBus filter posts, and the server's
 * state is read back through api afterwards.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static com.pelrofen.camcard.enterprise.Polling.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.adapter.BaseRecyclerAdapter;
import com.pelrofen.camcard.enterprise.fragments.task.TaskInfoFragment;
import com.pelrofen.camcard.enterprise.fragments.task.TaskListFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.camcard.sales.api.TaskList;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cardholder.FilterInfoHolder;
import stubs.server.AccountServer;

/** The task lists (unfinished, completed, a task's detail) and the records tab's lists, on the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TaskRecordListsTest {
    /**
     * Ann's CCSAPI from TeamLogin, used to create data and check the server's state.
     */
    private CCSAPI api;
    private String ann, bob;
    /**
     * Ann's user id, used as each task's designee and as the filter of task queries.
     */
    private long me;

    /** Ann opens a company and is the device's account; Bob, who reports to her, is a colleague in it. */
    @Before
    public void companyOfTwo() throws Exception {
        TeamLogin team = new TeamLogin("Ann", "lists");
        api = team.api;
        ann = team.owner.email;
        AccountServer.Account b = team.colleague("Bob");
        // Setting superior on Bob's server account makes him report to Ann.
        b.superior = team.owner.uid;
        bob = b.email;
        me = api.getLoginInfo().user_id;
        team.current();
        ((MainApplication) RuntimeEnvironment.getApplication()).queryBasePermission();
        MainFrameActivity.isNeedQueryPurchaseProduct = false;
    }

    /** The rows of the unfinished list as "title#flat position". */
    private static List<String> rows(ExpandableListView list) {
        // Lists each child row of every group as title#flat position, sorted as strings; the flat
        // position counts group headers too, and it is what the click and long-click calls need.
        List<String> rows = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A null adapter, before the list has loaded, gives an empty list, so polling continues.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(((TaskList.TaskHeader) adapter.getChild(g, c)).title + "#"
                        + list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
            }
        }
        rows.sort(null);
        return rows;
    }

    private static String titles(ExpandableListView list) {
        // Removing the #position part leaves only the sorted titles, for example "[Call Ann, Send
        // the offer]".
        return rows(list).toString().replaceAll("#\\d+", "");
    }

    private static String titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Only TaskHeader items count; other item types in the adapter are skipped, and the order
        // is the adapter's.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TaskList.TaskHeader) {
                titles.add(((TaskList.TaskHeader) adapter.getItem(i)).title);
            }
        }
        return titles.toString();
    }

    @Test
    public void aTaskMarkedDoneInItsDetailMovesToCompletedAndOneIsDeleted() throws Exception {
        for (String title : new String[]{"Call Ann", "Send the offer"}) {
            // Each task is designated to Ann, starts now and ends an hour later (3600000 ms), so
            // both start out unfinished.
            api.createTask(new TaskInfo(title, me, System.currentTimeMillis(), System.currentTimeMillis() + 3600000, null, 0, null), 0);
        }
        // The tasks tab as the main screen shows it, outside the main screen.
        Activity tasks = Robolectric.buildActivity(TaskListFragment.Activity.class).setup().get();
        ExpandableListView unfinished = ((PullToRefreshExpandableListView) tasks
                .findViewById(R.id.expandablelistview_unfinished_tasks)).getExpandableListView();
        ListView completed = ((PullToRefreshListView) tasks.findViewById(R.id.listview_complete_task_list)).getRefreshableView();
        assertEquals("[Call Ann, Send the offer]", await("[Call Ann, Send the offer]", () -> titles(unfinished)));
        assertEquals("[]", titles(completed));

        // A tap opens the task's detail, where its box marks it done.
        int call = Integer.parseInt(rows(unfinished).get(0).split("#")[1]);
        unfinished.performItemClick(null, call, unfinished.getItemIdAtPosition(call));
        // The tap only records the intent; the test checks its target and builds the detail screen
        // from it.
        Intent intent = shadowOf(tasks).getNextStartedActivity();
        assertEquals(TaskInfoFragment.Activity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(TaskInfoFragment.Activity.class, intent).setup().get();
        CheckBox box = detail.findViewById(R.id.task_checked_box);
        assertEquals("Call Ann", await("Call Ann", () -> "" + box.getText()));
        // Ticking the box completes the task on the server, and both lists must then update.
        box.performClick();
        assertEquals("[Call Ann]", await("[Call Ann]", () -> titles(completed)));
        assertEquals("[Send the offer]", await("[Send the offer]", () -> titles(unfinished)));
        assertEquals("Call Ann", api.queryCompletedTaskList("designee", "" + me, null, 0, 20).get(0).title);

        // A long press on the other asks to delete it.
        int offer = Integer.parseInt(rows(unfinished).get(0).split("#")[1]);
        unfinished.getOnItemLongClickListener().onItemLongClick(unfinished, null, offer, unfinished.getItemIdAtPosition(offer));
        // The long press opens a confirm dialog; its positive button deletes the task.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[]", await("[]", () -> titles(unfinished)));
        TaskList left = api.queryUnfinishedTaskList("designee", "" + me, null, null, -1, 20);
        // The server keeps unfinished tasks in three groups, and all of them must now be empty.
        assertEquals(0, left.today.length + left.expired.length + left.upcoming.length);
    }

    @Test
    public void tickingATaskDeletedMeanwhileSaysItIsGone() throws Exception {
        api.createTask(new TaskInfo("Call Ann", me, System.currentTimeMillis(), System.currentTimeMillis() + 3600000, null, 0, null), 0);
        TaskList list = api.queryUnfinishedTaskList("designee", "" + me, null, null, -1, 20);
        // Depending on the clock the new task falls in today or upcoming, so whichever one is
        // non-empty is used.
        long id = (list.today.length > 0 ? list.today : list.upcoming)[0].task_id;
        Activity detail = Robolectric.buildActivity(TaskInfoFragment.Activity.class, new Intent().putExtra("EXTRA_TASK_ID", id)).setup().get();
        CheckBox box = detail.findViewById(R.id.task_checked_box);
        assertEquals("Call Ann", await("Call Ann", () -> "" + box.getText()));
        api.deleteTask(id); // on another device
        // The tick reaches a task the server no longer has, and the screen must report it in a
        // dialog.
        box.performClick();
        String gone = detail.getString(R.string.c_task_not_exits);
        // Null until a dialog exists, then its message, for comparison with the c_task_not_exits
        // text.
        assertEquals(gone, await(gone, () -> ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Uploads a note on the given card file under whichever account is then logged in.
     */
    private void note(String vcfId, String text) throws Exception {
        NoteInfo note = new NoteInfo();
        note.file_name = vcfId;
        note.create_time = System.currentTimeMillis();
        note.setText(text);
        api.uploadNoteV1(note);
    }

    /**
     * Returns the sorted texts of the records list, or "[]" while the list or its adapter is
     * missing.
     */
    private static String records(Activity main) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.rv_record);
        if (list != null && list.getAdapter() != null) {
            for (Object item : ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getList()) {
                texts.add(((note.NoteItem) item).getNoteInfo().getInfo());
            }
        }
        texts.sort(null);
        return texts.toString();
    }

    /** Picks a filter as the records tab's filter sheets do, and waits for the list it gives. */
    private static String filter(Object choice, Activity main, String expected) throws InterruptedException {
        // Filter sheets deliver the choice as a FilterInfoHolder on the default EventBus, so
        // posting one applies the same filter.
        EventBus.getDefault().post(new FilterInfoHolder(choice));
        return await(expected, () -> records(main));
    }

    @Test
    public void recordsOfTwoColleaguesLandInTheRecordsTabsLists() throws Exception {
        // Bob's note goes up under his login, and getLoginInfo then gives his user id for the
        // staff filter.
        TeamLogin.logIn(bob, "secret8");
        note("c2", "Bob met Carl");
        long bobId = api.getLoginInfo().user_id;
        // The device must be back on Ann's login before the main screen opens.
        TeamLogin.logIn(ann, TeamLogin.PASSWORD);
        note("c1", "Ann met Dora");

        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        main.findViewById(R.id.ll_tab_note).performClick();
        String both = "[Ann met Dora, Bob met Carl]";
        assertEquals(both, await(both, () -> records(main)));
        // The "my record" tag with 1L keeps only Ann's note, while the "all record" tag with 0L
        // and the first department show both.
        assertEquals("[Ann met Dora]", filter(new TagInfo(main.getString(R.string.c_my_record), 1L), main, "[Ann met Dora]"));
        assertEquals("[Bob met Carl]", filter(new StaffInfo("Bob", bobId), main, "[Bob met Carl]"));
        // The "all" staff choice with id -1 still lists only Bob's note, not Ann's.
        assertEquals("[Bob met Carl]", filter(new StaffInfo("all", -1), main, "[Bob met Carl]"));
        assertEquals(both, filter(api.getDepartmentList(false).get(0), main, both));
        assertEquals(both, filter(new TagInfo(main.getString(R.string.c_all_record), 0L), main, both));
    }
}
