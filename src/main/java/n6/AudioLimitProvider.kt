/*
 * Reads audio transcription limits from CorpSettings, a JSON string parsed into
 * WebLoginInfo.AudioTranscriptionInfo on every call. Both getters fall back to a fixed default
 * when the stored string is empty.
 */
package n6

import android.content.Context
import android.text.TextUtils
import com.pelrofen.tianshu.account.WebLoginInfo
import app.util.CorpSettings
import json.JsonConverter

object AudioLimitProvider {

    fun getAudioSizeLimit(context: Context): Int {
        val audioLimit = CorpSettings.getAudioLimit(context)
        if (!TextUtils.isEmpty(audioLimit)) {
            val info = JsonConverter().fromJson(
                audioLimit, WebLoginInfo.AudioTranscriptionInfo::class.java
            )
            return info.file_size_limit
        }
        // Default size limit of 80 when no setting is stored.
        return 80
    }

    fun getAudioDurationLimit(context: Context): Int {
        val audioLimit = CorpSettings.getAudioLimit(context)
        if (!TextUtils.isEmpty(audioLimit)) {
            val info = JsonConverter().fromJson(
                audioLimit, WebLoginInfo.AudioTranscriptionInfo::class.java
            )
            return info.audio_duration_limit
        }
        // Default duration limit of 4 * 60 * 60 = 14400 when no setting is stored.
        return 4 * 60 * 60;
    }
}
