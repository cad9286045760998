/*
 * Drives TaskDetailEditActivity through its save and delete buttons, then checks the server's
 * unfinished tasks through CCSAPI. save builds the screen from an intent, types a title, clicks a
 * button and waits for the screen to finish. unfinishedTitles flattens the three task groups into
 * "title#id" strings, so a test can compare titles and also recover ids. The create, edit and
 * delete steps run in that order on one login, since editing and deleting use the id that creating
 * produced.
 */
package com.pelrofen.camcard.enterprise.fragments.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TaskDetail;
import com.pelrofen.camcard.sales.api.TaskList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Creating, editing and deleting a task in TaskDetailEditActivity, against the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    private CCSAPI api;
    /**
     * The logged-in user's id. It is the person in charge of new tasks and also the designee
     * filter when listing.
     */
    private long me;

    /** A company registered and logged in, its CCSAPI where MainApplication keeps it. */
    @Before
    public void logIn() throws Exception {
        api = new TeamLogin("Owner", "tasks").api;
        me = api.getLoginInfo().user_id;
    }

    /**
     * Waits at most 100 rounds of 50 ms and returns the activity even if it never finished; the
     * refusal test relies on that.
     */
    private TaskDetailEditActivity save(Intent intent, String title, int button) throws Exception {
        ActivityController<TaskDetailEditActivity> controller =
                Robolectric.buildActivity(TaskDetailEditActivity.class, intent).setup();
        TaskDetailEditActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edt_task_title)).setText(title);
        activity.findViewById(button).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private List<String> unfinishedTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Lists tasks whose designee is the current user, with the id passed in as a string.
        TaskList list = api.queryUnfinishedTaskList("designee", "" + me, null, null, -1, 20);
        // Tasks come back split into today, expired and upcoming; all three groups are read, so a
        // task is found whatever its due date.
        for (TaskList.TaskHeader[] group : new TaskList.TaskHeader[][]{list.today, list.expired, list.upcoming}) {
            for (TaskList.TaskHeader header : group) {
                titles.add(header.title + "#" + header.task_id);
            }
        }
        return titles;
    }

    @Test
    public void aTaskIsCreatedEditedAndDeleted() throws Exception {
        // The task list's add button hands on the person in charge.
        save(new Intent().putExtra("EXTRA_CHARGE_ID", me), "Call Ann back", R.id.btn_task_save);
        List<String> titles = unfinishedTitles();
        assertEquals(1, titles.size());
        assertTrue(titles.get(0).startsWith("Call Ann back#"));

        // The part after "#" is the created task's id.
        long id = Long.parseLong(titles.get(0).split("#")[1]);
        TaskDetail detail = api.queryTaskDetail(id);
        // The edit intent carries both the id and the detail fetched from the server; the delete
        // step reuses it.
        Intent edit = new Intent().putExtra("EXTRA_TASK_ID", id).putExtra("extra_task_detail", detail);
        save(edit, "Visit Ann", R.id.btn_task_save);
        // The edit replaces the title and keeps one task under the same id.
        assertEquals("[Visit Ann#" + id + "]", unfinishedTitles().toString());

        TaskDetailEditActivity deleting = save(edit, "Visit Ann", R.id.btn_task_delete);
        // Deletion is reported in the result intent under EXTRA_TASK_EDIT_DELETED, read with false
        // as the default.
        assertTrue(shadowOf(deleting).getResultIntent().getBooleanExtra(TaskInfoFragment.EXTRA_TASK_EDIT_DELETED, false));
        assertTrue(unfinishedTitles().isEmpty());
    }

    @Test
    public void aTaskWithoutATitleIsRefused() throws Exception {
        // A title of only spaces leaves the screen open, shows the no-title toast and creates
        // nothing.
        TaskDetailEditActivity activity = save(new Intent().putExtra("EXTRA_CHARGE_ID", me), "  ", R.id.btn_task_save);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.c_task_no_title_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(unfinishedTitles().isEmpty());
    }
}
