/*
 * Runs on the UI thread after a recognize task request reports its status. It redraws the
 * activity's current record and, for any non-zero status, shows a toast: a dedicated message for
 * 2402, otherwise the generic failure text with the code in brackets, for example "(1005)".
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import com.pelrofen.camcard.enterprise.R;

import app.util2.ToastUtils;

class TranscriptionResultTask implements Runnable {
    final AddRecordActivity activity;
    final Integer taskStatus;

    TranscriptionResultTask(AddRecordActivity activity, Integer taskStatus) {
        this.activity = activity;
        this.taskStatus = taskStatus;
    }

    @Override
    public void run() {
        // currentRecord is read when this runs, not when the request was made, so a later request
        // may already have replaced it.
        activity.audioAdapter.notifyAndReplaceRecord(activity.currentRecord);
        // Status 0 only refreshes the row; the Integer is unboxed for each comparison.
        if (taskStatus != 0) {
            if (taskStatus == 2402) {
                String tips = activity.getString(R.string.ccb_146_create_task_errno_2402);
                ToastUtils.showToast(tips, false);
            } else {
                String tips = activity.getString(R.string.ccb_144_ai_audio_process_transcription_failed) + "(" + taskStatus + ")";
                ToastUtils.showToast(tips, false);
            }
        }
    }
}
