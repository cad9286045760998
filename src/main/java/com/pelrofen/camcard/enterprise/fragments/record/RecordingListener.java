/*
 * Recorder callback that onCreate registers and onDestroy removes. It mirrors recording time into
 * the activity's audio list. Each update moves to the UI thread before touching the adapter, and
 * only the recording and pause events do anything.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import java.io.File;

import aiaudio.AudioRecorderManager;
import aiaudio.RecordingDurationController;

class RecordingListener implements AudioRecorderManager.RecordingCallback {
    final AddRecordActivity activity;

    RecordingListener(AddRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRecording(int progress, long durationMs) {
        // Recorder ticks may arrive off the main thread, so the duration is posted to the UI
        // thread and applied to the recording row.
        activity.runOnUiThread(() -> {
            if (activity.audioAdapter != null) {
                //更新录音上特定record的时长
                activity.audioAdapter.updateRecordingProgress(durationMs);
            }
        });
    }

    @Override
    public void onPause() {
        activity.runOnUiThread(() -> {
            if (activity.audioAdapter != null) {
                // On pause the elapsed time is read from the shared duration controller, so the
                // row shows the time at which recording stopped.
                long pauseElapsed = RecordingDurationController.getInstance(100L).getElapsed();
                activity.audioAdapter.updateRecordingProgress(pauseElapsed);
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRecordingComplete(File audioFile) {

    }

    @Override
    public void onError(String message) {

    }
}
