/*
 * Room entity for the "record" table. Every column except asyncClickSave is nullable and defaults
 * to null, so a Record can be built with no arguments. playingDuration is marked @Ignore, so it
 * exists only in memory and is never stored. equals and hashCode identify a record by task_id, or
 * by id when task_id is blank, rather than by all fields. Records are Serializable, so they can be
 * passed as a whole.
 */
package com.pelrofen.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import java.io.Serializable

/**
 * id is autoGenerate with a null default, so Room assigns it on insert when it is left null.
 */
@Entity(tableName = "record")
data class Record(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long? = null,

    @ColumnInfo(name = "create_time")
    var createTime: Long? = null,

    @ColumnInfo(name = "task_name")
    var taskName: String? = null,

    @ColumnInfo(name = "status")
    var status: Int? = null,

    @ColumnInfo(name = "is_distinguish_speak")
    var distinguishSpeaker: Int? = null,

    @ColumnInfo(name = "path")
    var path: String? = null,

    @ColumnInfo(name = "duration")
    var duration: Long? = null,

    @ColumnInfo(name = "audio_url")
    var url: String? = null,

    @ColumnInfo(name = "task_id")
    var task_id: String? = null,

    @ColumnInfo(name = "source")
    var source: String? = null,

    @ColumnInfo(name = "uid")
    var uid: String? = null,

    @ColumnInfo(name = "keywords")
    var keywords: String? = null,

    @ColumnInfo(name = "full_summary")
    var fullSummary: String? = null,

    @ColumnInfo(name = "is_example_task")
    var isExampleTask: Int? = null,

    @ColumnInfo(name = "audio_id")
    var audioId: String? = null,

    @ColumnInfo(name = "local_note_id")
    var localNoteId: String? = null,

    @ColumnInfo(name = "note_id")
    var noteId: Long? = null,

    @ColumnInfo(name = "creator")
    var creator: String? = null,

    @ColumnInfo(name = "ai_summary")
    var aiSummary: String? = null,

    @ColumnInfo(name = "file_size")
    var fileSize: Long? = null,

    @ColumnInfo(name = "async_click_save")
    var asyncClickSave: Boolean = false,

    ) : Serializable {
    // 播放时长
    @Ignore
    var playingDuration = 0

    // All other fields are ignored. Because id and task_id are vars, changing either while the
    // record sits in a HashSet or HashMap key breaks lookups.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Record) {
            return false
        }
        // When either side has a non-blank task_id, it alone decides equality. Records with
        // different ids but the same task_id are equal.
        if (!this.task_id.isNullOrBlank() || !other.task_id.isNullOrBlank()) {
            return this.task_id == other.task_id
        }
        // This branch is reached only when both task_ids are blank. Two unsaved records with null
        // ids are unequal unless they are the same instance.
        if (this.id != null && this.id == other.id) {
            return true
        }
        return false
    }

    // Uses task_id when non-blank, then id, then 0 when both are missing.
    override fun hashCode(): Int {
        // This stays consistent with equals: records equal by task_id hash that string, and
        // records equal by id have blank task_ids on both sides, so they both fall through to id's
        // hash.
        task_id?.takeIf { it.isNotBlank() }?.let {
            return it.hashCode()
        }
        id?.let {
            return it.hashCode()
        }
        return 0
    }

    // The output lists every column but leaves out playingDuration.
    override fun toString(): String {
        return "Record(id=$id, createTime=$createTime, taskName=$taskName, status=$status, distinguishSpeaker=$distinguishSpeaker, path=$path, duration=$duration, url=$url, task_id=$task_id, source=$source, uid=$uid, keywords=$keywords, fullSummary=$fullSummary, isExampleTask=$isExampleTask, audioId=$audioId, localNoteId=$localNoteId, noteId=$noteId, creator=$creator, aiSummary=$aiSummary, fileSize=$fileSize, asyncClickSave=$asyncClickSave)"
    }


}
