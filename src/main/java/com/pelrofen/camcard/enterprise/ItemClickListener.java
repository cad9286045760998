/*
 * Handles clicks on one row of the task message list. It captures the row's read status, message
 * ids and task id when the row is built, and on click opens the task detail screen for that task.
 * Unread rows also start a ConfirmMessageThread, which reads these same fields.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.view.View;

import com.pelrofen.camcard.enterprise.fragments.task.TaskInfoFragment;

class ItemClickListener implements View.OnClickListener {
    final TaskCooperationListActivity.MessageCursorAdapter adapter;
    final int status;
    final String messageIds;
    final String msgId;
    final long taskId;

    ItemClickListener(TaskCooperationListActivity.MessageCursorAdapter adapter, int status, String messageIds, String msgId, long taskId) {
        this.adapter = adapter;
        this.status = status;
        this.messageIds = messageIds;
        this.msgId = msgId;
        this.taskId = taskId;
    }

    @Override public void onClick(View v) {

        // Only status 0 triggers confirmation. The thread runs in parallel, so the detail screen
        // opens without waiting for the server.
        if (status == 0) {
            ConfirmMessageThread confirmMessageThread = new ConfirmMessageThread(this);
            confirmMessageThread.start();
        }
        Intent intent = new Intent(adapter.activity,
                TaskInfoFragment.Activity.class);
        intent.putExtra("EXTRA_TASK_ID", taskId);
        adapter.activity.startActivity(intent);
    }
}
