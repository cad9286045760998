/*
 * Receives callbacks from the shared recorder for one dialog. Only onRecording acts: it posts each
 * amplitude sample and elapsed time onto the fragment's main handler, where elapsedMillis is
 * updated and the sample is appended to the ruler adapter, while the other callbacks do nothing.
 */
package com.pelrofen.camcard.ai.audio;

import audio.convert.AmplitudeHolder;

import java.io.File;

import aiaudio.AudioRecorderManager;

class RecordingCallback implements AudioRecorderManager.RecordingCallback {

    final AiAudioRecordDialogFragment fragment;

    RecordingCallback(AiAudioRecordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRecording(int audioAmplitude, long ms) {
        // Any error while updating the fragment is printed so a single bad sample cannot stop
        // later posts.
        fragment.mainHandler.post(() -> {
            try {
                fragment.elapsedMillis = ms;
                fragment.rulerAdapter.addAmplitude(new AmplitudeHolder(audioAmplitude));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onRecordingComplete(File outputFile) {

    }

    @Override
    public void onError(String errorMessage) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
