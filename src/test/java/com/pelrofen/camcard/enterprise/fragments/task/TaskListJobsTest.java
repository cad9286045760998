package com.pelrofen.camcard.enterprise.fragments.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TaskList;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import java.lang.reflect.Field;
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

import network.TianShuAdapter;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** Quick-adding tasks in a client's task list (opened from the client's detail), on the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TaskListJobsTest {
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        api = new CCSAPI(1, Const.DIR_IMG_TRIM, Const.DIR_VCF, Const.DIR_NOTE_IMAGE, "test");
        api.setAccountAPI(TianShuAPI.getAccountAPI());
        String email = "owner" + System.nanoTime() + "@corp.example";
        api.sendActivateEmail(email, "Owner", "Corp", "secret7", "13800000000", 1, "en", "test", "vendor", 5);
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, "secret7", "Android-test", "device-1", "test", "email", uid, -1, "pid", false, "vendor");
        Field field = MainApplication.class.getDeclaredField("ccsApi");
        field.setAccessible(true);
        field.set(null, api);
        ContentValues values = new ContentValues();
        values.put("account_state", 1);
        values.put("account_uid", uid);
        values.put("account_name", email);
        app.getContentResolver().insert(CamCardContract.Accounts.CONTENT_URI, values);
        app.updateCurrentAccount();
        // As the app does on login: the company's permissions (enable_tasks) open the task list.
        app.queryBasePermission();
    }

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
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private List<String> titles() throws Exception {
        List<String> titles = new ArrayList<>();
        TaskList list = api.queryUnfinishedTaskList(null, null, "c1", null, -1, 20);
        for (TaskList.TaskHeader[] group : new TaskList.TaskHeader[][]{list.today, list.expired, list.upcoming}) {
            for (TaskList.TaskHeader header : group) {
                titles.add(header.title);
            }
        }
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
        assertEquals(activity.getString(R.string.c_task_no_title_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, titles().size());
    }
}
