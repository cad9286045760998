/*
 * Receives summary data on success, or a bare failure signal otherwise.
 */
package app.timer;

import com.pelrofen.tianshu.ai.AiAudioSummaryData;

public interface SummaryCallback {
    void onSuccess(AiAudioSummaryData aiAudioSummaryData);

    void onFail();
}
