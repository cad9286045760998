/*
 * Keeps at most one draft TempRecordEntity, stored as a JSON string under a single
 * SharedPreferences key. It reads and writes the draft through JsonConverter. The draft can be
 * turned into a NoteInfo. The two clean methods remove the key and can also delete recorded files
 * through RecordRepository: one deletes only the draft's local note, the other deletes all local
 * records.
 */
package aiaudio

import android.content.Context
import android.text.TextUtils
import androidx.core.content.edit
import g6.RecordRepository
import app.util.CorpSettings
import com.pelrofen.camcard.sales.api.NoteInfo
import json.JsonConverter

object TempRecordManager {

    /**
     * Each call replaces the previously saved draft.
     */
    fun setTempRecordEntity(context: Context, entity: TempRecordEntity) {
        val sp = CorpSettings.getSharedPreferences(context)
        val converter = JsonConverter()
        sp.edit {
            putString("sp_temp_record_entity", converter.toJson(entity))
        }
    }

    fun getTempRecordEntity(context: Context): TempRecordEntity? {
        val sp = CorpSettings.getSharedPreferences(context)
        // A missing key and a stored null both end up as an empty string, so the method returns
        // null.
        val entityJson = sp.getString("sp_temp_record_entity", "") ?: ""
        return if (!TextUtils.isEmpty(entityJson)) {
            JsonConverter().fromJson(entityJson, TempRecordEntity::class.java)
        } else {
            null
        }
    }

    /**
     * Returns null when no draft is saved; the image list is copied into a new array.
     */
    fun formatToNoteInfo(context: Context): NoteInfo? {
        val entity = getTempRecordEntity(context)
        if (entity != null) {
            return NoteInfo().apply {
                type = entity.type
                file_name = entity.vcfId
                name = entity.vcfName
                setText(entity.content)
                position = entity.address
                lnglat = entity.lngLat
                create_time = entity.createTime
                images = entity.imageList.toTypedArray()
                audio = entity.audioArray
            }
        }
        return null
    }

    fun cleanByLocalNoteId(context: Context, isDeleteFiles: Boolean = true) {
        if (isDeleteFiles) {
            // The draft is read before the key is cleared below, because clearing it first would
            // lose the local note id.
            val entity = getTempRecordEntity(context)
            val localNoteId = entity?.localRecordNoteId ?: ""
            RecordRepository.deleteRecordByLocalNoteId(context, localNoteId)
        }

        CorpSettings.getSharedPreferences(context).edit {
            // Putting null through the editor removes the key, so getTempRecordEntity returns null
            // afterwards.
            putString("sp_temp_record_entity", null)
        }
    }

    /**
     * Unlike cleanByLocalNoteId, this deletes all local records rather than only the draft's note.
     */
    fun clean(context: Context, isDeleteFiles: Boolean = true) {
        CorpSettings.getSharedPreferences(context).edit {
            putString("sp_temp_record_entity", null)
        }
        if (isDeleteFiles) {
            RecordRepository.deleteLocalRecords(context)
        }
    }

}
