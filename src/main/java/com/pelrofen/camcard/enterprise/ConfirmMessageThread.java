/*
 * Runs off the main thread so the network confirmation does not block the list screen. All of its
 * inputs come from the ItemClickListener that created it. When the server rejects the
 * confirmation, it calls showServerError on the list activity instead of updating local storage.
 */
package com.pelrofen.camcard.enterprise;

import com.pelrofen.camcard.BcrApplication;
import android.text.TextUtils;

import app.files.MessageUtil;

import java.util.Arrays;
import java.util.List;

// Confirms the clicked message on the server and marks it as read locally.
class ConfirmMessageThread extends Thread {
    final ItemClickListener listener;

    ConfirmMessageThread(ItemClickListener l) {
        listener = l;
    }

    @Override public void run() {

        // A null or empty id list means a single message, so only msgId is sent to the server.
        if (TextUtils.isEmpty(listener.messageIds)) {
            boolean confirmResult = MessageUtil.confirmMessage((BcrApplication)listener.adapter.activity.getApplication(), listener.msgId);
            if (confirmResult) {
                MessageUtil.updateMessageStatusByMsgId(listener.adapter.activity, listener.msgId);
            } else {
                listener.adapter.activity.showServerError();
            }
        } else {
            // A comma-joined list such as "7,9" becomes ["7", "9"] and is confirmed as one batch;
            // the local status update afterwards uses msgId alone.
            String[] messageIdArr = listener.messageIds.split(",");
            List<String> messageIdList = Arrays.asList(messageIdArr);
            boolean confirmResult = MessageUtil.confirmMessage((BcrApplication)listener.adapter.activity.getApplication(), messageIdList);
            if (confirmResult) {
                MessageUtil.updateMessageStatusByMsgId(listener.adapter.activity, listener.msgId);
            } else {
                listener.adapter.activity.showServerError();
            }
        }


    }
}
