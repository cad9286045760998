/*
 * Delivers a template category result to its callback on the UI thread, for queryAiAudioTemplates.
 * Null, unsuccessful or data-less results go to onFailed, and all others go to onSuccess.
 */
package aiaudio;

import com.pelrofen.tianshu.ai.AiAudioCategoryListData;

import app.timer.CategoryListCallback;

class CategoryListRunnable implements Runnable {

    final CategoryListCallback callback;
    final AiAudioCategoryListData data;

    CategoryListRunnable(final AiAudioCategoryListData data, final CategoryListCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (data == null || !data.isSuccess() || data.data == null) {
            callback.onFailed();
        } else {
            callback.onSuccess(data);
        }
    }
}
