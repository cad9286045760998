/*
 * Receives category list data on success, or a bare failure signal.
 */
package app.timer;

import com.pelrofen.tianshu.ai.AiAudioCategoryListData;

public interface CategoryListCallback {
    void onSuccess(AiAudioCategoryListData aiAudioCategoryListData);

    void onFailed();
}
