/*
 * Turns the result of an AI audio task commit into handler messages on the owning fragment. A
 * stored record, when recordId is positive, first gets the returned status. Statuses 1 to 3 store
 * the task id and post messages 1 then 4, also broadcasting an AudioStatusInfo on EventBus when
 * enterType is 2. Other known statuses post their own messages or, for 7, none. Unknown statuses
 * and request failure go through getAiAudioProcessMessage and message 20.
 */
package com.pelrofen.camcard.ai.audio;

import android.os.Message;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;

import app.ai.AudioStatusInfo;
import app.timer.TaskCommitCallback;
import aiaudio.AiAudioHelper;
import g6.RecordRepository;

import org.greenrobot.eventbus.EventBus;

class TaskStatusCallback implements TaskCommitCallback {
    final AiAudioResultDialogFragment fragment;

    TaskStatusCallback(AiAudioResultDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailed() {
        Message message = fragment.handler.obtainMessage(20);
        // A failed request is reported as status -2; its resource id travels in arg1 of message
        // 20, the same route as unknown statuses.
        message.arg1 = AiAudioHelper.getAiAudioProcessMessage(-2);
        fragment.handler.sendMessage(message);
    }

    @Override
    public void onSuccess(AiAudioTaskCommitData responseBase) {
        // The stored record is updated only when a positive recordId is set.
        if (fragment.recordId > 0) {
            RecordRepository.updateRecordStatusById(BcrApplication.getApplication(), fragment.recordId, responseBase.data.status);
        }
        int status = responseBase.data.status;
        switch (status) {
            case 1:
            case 2:
            case 3:
                // taskId is stored before the messages are posted, so their handling can already
                // use it.
                fragment.taskId = responseBase.data.task_id;
                fragment.handler.sendMessage(fragment.handler.obtainMessage(1));
                fragment.handler.sendMessage(fragment.handler.obtainMessage(4));
                if (fragment.enterType == 2) {
                    EventBus.getDefault().post(new AudioStatusInfo(fragment.audioId, responseBase.data.status));
                }
                break;
            case 4:
                fragment.handler.sendMessage(fragment.handler.obtainMessage(22));
                break;
            case 5: // AI service used up
                // The retry text is set on the view before messages 8 and 9 are posted.
                fragment.failedRetryText.setText(R.string.ccb_144_ai_audio_task_quota_retry);
                fragment.handler.sendMessage(fragment.handler.obtainMessage(8));
                fragment.handler.sendMessage(fragment.handler.obtainMessage(9));
                break;
            case 7:
                // Status 7 updates nothing and posts no message.
                break;
            case 8:
                fragment.handler.sendMessage(fragment.handler.obtainMessage(18));
                fragment.handler.sendMessage(fragment.handler.obtainMessage(19));
                break;
            default:
                int errorMessage = AiAudioHelper.getAiAudioProcessMessage(status);
                // Only a positive resource id is posted; 0 or less sends nothing.
                if (errorMessage > 0) {
                    Message message = fragment.handler.obtainMessage(20);
                    message.arg1 = errorMessage;
                    fragment.handler.sendMessage(message);
                }
                break;
        }
    }
}
