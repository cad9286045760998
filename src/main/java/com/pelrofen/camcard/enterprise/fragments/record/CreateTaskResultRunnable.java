/*
 * Runs on the UI thread once an AI task creation returns for a record. It dismisses the fragment's
 * loading dialog and then acts on the result code: 0 refreshes that record's audio row, 2401 does
 * nothing, 2402 reloads the list and shows a toast, and any other code shows a failure toast.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.database.entity.Record;

import app.util2.ToastUtils;

class CreateTaskResultRunnable implements Runnable {
    final int resultCode;
    final Record record;
    final RecordListFragment fragment;

    CreateTaskResultRunnable(RecordListFragment fragment, int resultCode, Record record) {
        this.fragment = fragment;
        this.resultCode = resultCode;
        this.record = record;
    }

    @Override
    public void run() {
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.dismiss();
        }
        if (resultCode == 0) {
            if (fragment.adapter != null) {
                fragment.adapter.notifyAudioPlayStatusByAudioId(record.getAudioId(), null);
            }
        } else if (resultCode == 2401) {
            // no message is shown for this code
        } else if (resultCode == 2402) {
            fragment.updateList();
            ToastUtils.showToast(fragment.getString(R.string.ccb_146_create_task_errno_2402), false);
        } else {
            // For example, code 500 shows the failure text followed by "(500)".
            ToastUtils.showToast(fragment.getString(R.string.ccb_144_ai_audio_process_transcription_failed) + "(" + resultCode + ")", false);
        }
    }
}
