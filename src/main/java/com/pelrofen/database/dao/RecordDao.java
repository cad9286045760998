/*
 * Room DAO for the record table, keyed by _id and grouped by local_note_id. A row receives its
 * server note_id later by local note id. Deletes and lookups go by id, audio id, local note id or
 * status codes, and the sync query picks the oldest record per uid that still needs committing.
 */
package com.pelrofen.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.pelrofen.database.entity.Record;

import java.util.List;

@Dao
public interface RecordDao {
    @Insert
    long insertRecord(final Record r);

    @Update
    void updateRecord(final Record r);

    @Query("Update record set status = :status where _id = :id")
    void updateRecordStatusById(final long id, final int status);

    /**
     * Returns the number of rows updated, so 0 means no record had that local note id.
     */
    @Query("Update record set note_id = :noteId where local_note_id = :localNoteId")
    int updateNoteIdByLocalNoteId(final String localNoteId, final long noteId);

    @Query("Update record set note_id = :noteId where local_note_id = :localNoteId")
    int updateS(final String localNoteId, final long noteId);

    /**
     * Rows marked with async_click_save = 1 by updateAsyncClickSaveByLocalNoteId are kept, and
     * only rows still at 0 are removed.
     */
    @Query("DELETE from record where local_note_id=(:localNoteId) and async_click_save=0")
    void deleteAsyncRecordByLocalNoteId(final String localNoteId);

    @Query("DELETE from record where _id=(:id)")
    void deleteRecordById(final long id);

    @Query("DELETE from record where local_note_id=(:localNoteId)")
    void deleteRecordByLocalNoteId(final String localNoteId);

    @Query("Select * from record where local_note_id=:localNoteId order by create_time desc")
    List<Record> queryRecordsByLocalNoteId(final String localNoteId);

    @Query("Select * from record where _id=(:id)")
    Record getRecordById(final long id);

    @Query("Select * from record where audio_id=(:audioId)")
    Record getRecordByAudioId(final String audioId);

    @Query("Select * from record where local_note_id=:localNoteId and status in (-7) order by create_time desc LIMIT 1")
    Record queryLocalRecording(final String localNoteId);

    /**
     * Removes records that never received a note_id but do belong to a local note. Rows with a
     * null or empty local_note_id are kept.
     */
    @Query("DELETE FROM record WHERE (note_id IS NULL) AND (local_note_id IS NOT NULL AND local_note_id != '')")
    void deleteLocalRecords();

    @Query("Update record set async_click_save = 1 where local_note_id = :localNoteId")
    void updateAsyncClickSaveByLocalNoteId(final String localNoteId);

    /**
     * Ascending create_time with limit 1 returns the oldest qualifying record of that uid, or null
     * when none match.
     */
    @Query("Select * from record where status in (-3, -5, -8 ,-9) and uid=:uid and (note_id is not null) order by create_time asc limit 1")
    Record getLatestRecordNeedCommitSync(final String uid);
}
