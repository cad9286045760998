/*
 * Posts a task assignment and a join request to AccountServer for a signed-in member, then lets
 * MessageService fetch them. The test waits for the join count to reach the Requests value, then
 * for the centre's adapter to hold two rows. It checks each row's text and clicks each row to see
 * which screen it starts.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.fragments.CCNotificationFragment;
import com.pelrofen.tsapp.message.MessageService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.files.MessageUtil;
import stubs.server.AccountServer;

/** A polled task assignment and a polled join request fill the message centre's lists; each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MessageCentreMoreTest {

    @Test
    public void aTaskAndAJoinRequestFillTheMessageCentreAndOpenTheirScreens() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Member 1 of a team, signed in on the phone with that password.
        AccountServer.Account me = TeamLogin.member(1, "Ann");
        TeamLogin.storeAccount(String.valueOf(me.uid), me.email, "secret8");

        long now = System.currentTimeMillis() / 1000;
        AccountServer.get().post(me, new JSONObject().put("Type", 21).put("Task_id", 7).put("Assignee", "Bob")
                .put("Title", "Call Ann back").put("Operate_time", now).put("time", now));
        // The Requests value, 3, is what both the join count and the row text are expected to
        // show.
        AccountServer.get().post(me, new JSONObject().put("Type", 33).put("Requests", 3).put("Operator", "someone")
                .put("time", now));
        Robolectric.buildService(MessageService.class, new Intent("com.pelrofen.camcard.QUERY_MSG")).create().startCommand(0, 1);
        // Up to 200 rounds of 50 ms; the request has been stored once the count reads 3.
        for (int i = 0; i < 200 && MessageUtil.getApplyJoinCorpNum(app) < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, MessageUtil.getApplyJoinCorpNum(app));

        Activity centre = Robolectric.buildActivity(CCNotificationFragment.Activity.class).setup().get();
        ListView list = centre.findViewById(R.id.notification_listView);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // The two rows have no fixed order, so the task row is found by its type "7" and the join
        // row is the other one: with "7" at 0, task is 0 and join is 1.
        int task = "7".equals(adapter.getItem(0)) ? 0 : 1;
        int join = 1 - task;
        assertEquals("8", adapter.getItem(join));
        // The task row's text is the assignee-task string formatted with the Assignee field.
        assertEquals(app.getString(R.string.c_task_cooperation_assignee_task_content, "Bob"),
                ((TextView) adapter.getView(task, null, list).findViewById(R.id.notification_item_content)).getText().toString());
        assertEquals(app.getString(R.string.ccb1_7_50, 3),
                ((TextView) adapter.getView(join, null, list).findViewById(R.id.notification_item_content)).getText().toString());

        list.performItemClick(adapter.getView(task, null, list), task, task);
        assertEquals(TaskCooperationListActivity.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(adapter.getView(join, null, list), join, join);
        // The join row opens the web screen with EXTRA_TYPE set to its invite-check mode.
        Intent web = shadowOf(centre).getNextStartedActivity();
        assertEquals(ShowWebDataActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ShowWebDataActivity.TYPE_INVITE_VERIFY, web.getIntExtra("EXTRA_TYPE", 0));
    }
}
