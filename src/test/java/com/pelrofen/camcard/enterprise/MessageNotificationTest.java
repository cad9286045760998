/*
 * Posts a day-count message and two task assignments to AccountServer for a signed-in member,
 * starts one MessageService poll, and checks the notifications left in Robolectric's
 * NotificationManager. The test waits for two unread assignments and expects one notification
 * under NOTIFICATION_ID_ASSIGNEE_TASK and none under NOTIFICATION_ID_TASK_NUM. It then replays the
 * notification's content intent into HandleNotificationClickActivity to see which screen that
 * starts.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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

/**
 * Polled messages: two task assignments become one notification that opens the task messages; a
 * stale count of today's tasks is not shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MessageNotificationTest {

    @Test
    public void twoAssignedTasksAreNotifiedAndTheNotificationOpensTheTaskMessages() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AccountServer.Account me = TeamLogin.member(1, "Ann");
        TeamLogin.storeAccount(String.valueOf(me.uid), me.email, "secret8");

        long now = System.currentTimeMillis() / 1000;
        // A day-old count of today's tasks is stale: it is read but not shown.
        AccountServer.get().post(me, new JSONObject().put("Type", 23)
                .put("Task_num", 3).put("Operate_time", (now - 86400 * 2) * 1000).put("time", now));
        for (String title : new String[]{"Call Ann back", "Send the offer"}) {
            // Each task's id is its title's length, 13 and 14, so the two ids differ.
            AccountServer.get().post(me, new JSONObject().put("Type", 21)
                    .put("Task_id", title.length()).put("Assignee", "Bob").put("Title", title)
                    .put("Operate_time", now).put("time", now));
        }
        Robolectric.buildService(MessageService.class, new Intent("com.pelrofen.camcard.QUERY_MSG")).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && MessageUtil.getUnreadAssignMessageNum(app) < 2; i++) {
            Thread.sleep(50);
        }
        // A further half second after the count is reached, before the notifications are read.
        Thread.sleep(500);
        assertEquals(2, MessageUtil.getUnreadAssignMessageNum(app));
        Notification notification = shadowOf(manager).getNotification(MainApplication.NOTIFICATION_ID_ASSIGNEE_TASK);
        assertNotNull(notification);
        assertNull(shadowOf(manager).getNotification(MainApplication.NOTIFICATION_ID_TASK_NUM));

        // The intent saved in the notification's PendingIntent is what a tap would deliver.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        HandleNotificationClickActivity handler = Robolectric.buildActivity(HandleNotificationClickActivity.class, click).setup().get();
        assertEquals(TaskCooperationListActivity.class.getName(),
                shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
    }
}
