/*
 * Tests quick-adding tasks from a client's task list screen and reads the results back through
 * CCSAPI. logIn signs in through TeamLogin's current session and runs the base-permission query
 * that enables tasks. quickAdd types into the quick-add field, sends enter and waits. titles
 * gathers client c1's unfinished task titles from all three groups and sorts them, so the order in
 * which tasks were created does not matter.
 */
package com.pelrofen.camcard.enterprise.fragments.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TaskList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Quick-adding tasks in a client's task list (opened from the client's detail), on the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TaskListJobsTest {
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        api = new TeamLogin("Owner", null).current().api;
        // As the app does on login: the company's permissions (enable_tasks) open the task list.
        ((MainApplication) RuntimeEnvironment.getApplication()).queryBasePermission();
    }

    /**
     * A fixed wait with no condition: 20 rounds, each sleeping 30 ms and then advancing the main
     * looper's clock by 50 ms. That is about 0.6 s of real time and 1 s of looper time.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Types a title into the quick-add bar and presses enter. */
    private static void quickAdd(Activity activity, String title) throws InterruptedException {
        EditText input = activity.findViewById(R.id.edt_add_quicktask);
        input.setText(title);
        // A single key-up enter event is what submits the title here.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private List<String> titles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Filters by client id c1 rather than by designee.
        TaskList list = api.queryUnfinishedTaskList(null, null, "c1", null, -1, 20);
        for (TaskList.TaskHeader[] group : new TaskList.TaskHeader[][]{list.today, list.expired, list.upcoming}) {
            for (TaskList.TaskHeader header : group) {
                titles.add(header.title);
            }
        }
        // Natural string order puts "Call Ann" before "Send Ann the offer".
        titles.sort(null);
        return titles;
    }

    @Test
    public void tasksAreQuickAddedToAClientAndAnEmptyTitleIsRefused() throws Exception {
        // As the client detail's task entry opens it.
        Intent intent = new Intent().putExtra("EXTRA_TASK_TYPE", 11).putExtra("EXTRA_VCF_ID", "c1").putExtra("EXTRA_NAME", "Ann Lee");
        Activity activity = Robolectric.buildActivity(TaskListFragment.Activity.class, intent).setup().get();
        idle();
        quickAdd(activity, "Call Ann");
        quickAdd(activity, "Send Ann the offer");
        assertEquals("[Call Ann, Send Ann the offer]", titles().toString());

        quickAdd(activity, "   ");
        // The spaces-only title is refused with the no-title toast, and the server still holds two
        // tasks.
        assertEquals(activity.getString(R.string.c_task_no_title_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, titles().size());
    }
}
