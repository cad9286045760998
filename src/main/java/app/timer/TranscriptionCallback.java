/*
 * Receives transcription data on success, or a bare failure signal.
 */
package app.timer;

import com.pelrofen.tianshu.ai.AiAudioTranscriptionData;

public interface TranscriptionCallback {
    void onSuccess(AiAudioTranscriptionData aiAudioTranscriptionData);

    void onFail();
}
