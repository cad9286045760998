/*
 * Saves a finished recording on a pool thread. It fills the fragment's Record with a status,
 * duration, file path, start time, current user id, title, source and speaker flag, then writes it
 * with RecordRepository.updateRecord. If the activity is still alive, it calls the complete
 * listener and dismisses the dialog on the UI thread. Any exception is printed, which leaves the
 * dialog open.
 */
package com.pelrofen.camcard.ai.audio;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;

import g6.RecordRepository;

class SaveRecordTask implements Runnable {

    final AiAudioRecordDialogFragment fragment;
    final long durationMillis;

    SaveRecordTask(AiAudioRecordDialogFragment fragment, long millis) {
        this.fragment = fragment;
        durationMillis = millis;
    }

    @Override
    public void run() {
        try {
            fragment.record.setStatus(-8);
            // Stores whole seconds by truncation, e.g. 65400 ms becomes 65.
            fragment.record.setDuration(durationMillis / 1000);
            fragment.record.setPath(fragment.outputFile.getPath());
            fragment.record.setCreateTime(fragment.startTime);
            fragment.record.setUid(((BcrApplication) BcrApplication.getApplication()).getCurrentUserId());
            fragment.record.setTaskName(fragment.titleText.getTextContent());
            fragment.record.setSource("recording");
            fragment.record.setDistinguishSpeaker(1);
            RecordRepository.updateRecord(fragment.getActivity(), fragment.record);
            // When the activity is already destroyed, the record is still saved but no listener
            // runs and the dialog is not dismissed.
            if (!CardUtils.isActivityDestroyed(fragment.getActivity())) {
                fragment.getActivity().runOnUiThread(() -> {
                    if (fragment.completeListener != null) {
                        fragment.completeListener.onComplete(fragment.record);
                    }
                    fragment.dismiss();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
