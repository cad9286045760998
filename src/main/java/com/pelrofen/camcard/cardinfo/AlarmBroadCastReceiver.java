/*
 * Turns an alarm broadcast into a status-bar notification that, when tapped, opens the card detail
 * screen on phones or the tablet main activity, passing on every extra of the broadcast. The
 * notification's timestamp comes from "alarm_time", its text from "notification_content" and its
 * id from "rowId". A later alarm with the same rowId therefore replaces the earlier notification.
 */
package com.pelrofen.camcard.cardinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.NotificationChannelConfig;
import com.pelrofen.camcard.cardinfo.fragments.CardInfoFragment;

public class AlarmBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        // The legacy constructor sets the icon, ticker text and timestamp; recoverBuilder below
        // turns the result into a builder to add the title, text, tap intent and channel.
        notification = new Notification(R.drawable.notification_icon_cc, context.getString(R.string.app_name),
                intent.getLongExtra("alarm_time", System.currentTimeMillis()));

        // Assignment replaces any flags the constructor set; auto-cancel removes the notification
        // once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent cardIntent;
        if (CardUtils.isTabletDevice(context)) {
            cardIntent = new Intent(context, ((BcrApplication) context.getApplicationContext()).getTableMainClass());
        } else {
            cardIntent = new Intent(context, CardInfoFragment.Activity.class);
        }
        // Forwarding every extra gives the opened screen the same data the alarm carried. NEW_TASK
        // lets the activity start outside an existing task, and CLEAR_TOP reuses an existing
        // instance by clearing the activities above it.
        cardIntent.putExtras(intent.getExtras());
        cardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Request code 0 with FLAG_UPDATE_CURRENT means all alarms share one PendingIntent, whose
        // extras are replaced by the latest alarm's. From Android 12 a PendingIntent must name its
        // mutability.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, cardIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 通知栏title
        CharSequence title = context.getString(R.string.c_notification_title);
        
        // 通知栏content
        CharSequence content = intent.getStringExtra("notification_content");

        // From Android 8 a notification shows only on a channel: the app's default one.
        notification = Notification.Builder.recoverBuilder(context, notification)
                .setContentTitle(title).setContentText(content).setContentIntent(pIntent)
                .setChannelId(NotificationChannelConfig.NOTIFICATION_CHANNEL_ID_DEFAULT).build();

        // The long rowId is narrowed to int for the notification id; a missing rowId gives id 0.
        notificationManager.notify((int) intent.getLongExtra("rowId", 0), notification);
    }

}
