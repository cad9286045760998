/*
 * Receives task-commit data on success, or a bare failure signal.
 */
package app.timer;

import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;

public interface TaskCommitCallback {
    void onSuccess(AiAudioTaskCommitData data);

    void onFailed();
}
