/*
 * Static pass-through layer over the record DAO of the audio database: each method gets the
 * database instance for the given context and calls the DAO method of the same name, returning its
 * result. updateRecord is the only method that adds a step, reading the stored row with the same
 * audio id first. Several methods carry @WorkerThread, which marks them for use off the main
 * thread.
 */
package g6;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.pelrofen.database.AiAudioDatabase;
import com.pelrofen.database.entity.Record;

import java.util.ArrayList;

public class RecordRepository {
    public static void deleteAsyncRecordByLocalNoteId(Context context, String localNoteId) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteAsyncRecordByLocalNoteId(localNoteId);
    }

    public static void deleteLocalRecords(Context context) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteLocalRecords();
    }

    @WorkerThread
    public static void deleteRecordById(Context context, long id) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteRecordById(id);
    }

    public static void deleteRecordByLocalNoteId(Context context, String localNoteId) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteRecordByLocalNoteId(localNoteId);
    }

    @WorkerThread
    public static Record getLatestRecordNeedCommitSync(Context context, String uid) {
        return AiAudioDatabase.getInstance(context).getRecordDao().getLatestRecordNeedCommitSync(uid);
    }

    @WorkerThread
    public static Record getRecordByAudioId(Context context, String audioId) {
        return AiAudioDatabase.getInstance(context).getRecordDao().getRecordByAudioId(audioId);
    }

    @WorkerThread
    public static Record getRecordById(Context context, long id) {
        return AiAudioDatabase.getInstance(context).getRecordDao().getRecordById(id);
    }

    @WorkerThread
    public static long insertRecord(Context context, Record record) {
        return AiAudioDatabase.getInstance(context).getRecordDao().insertRecord(record);
    }

    @WorkerThread
    public static Record queryLocalRecording(Context context, String localNoteId) {
        return AiAudioDatabase.getInstance(context).getRecordDao().queryLocalRecording(localNoteId);
    }

    @WorkerThread
    public static ArrayList<Record> queryRecordsByLocalNoteId(Context context, String localNoteId) {
        // Copies the DAO's list into a new ArrayList, so the caller gets a modifiable list of its
        // own.
        return new ArrayList<>(AiAudioDatabase.getInstance(context).getRecordDao().queryRecordsByLocalNoteId(localNoteId));
    }

    public static void updateAsyncClickSaveByLocalNoteId(Context context, String localNoteId) {
        AiAudioDatabase.getInstance(context).getRecordDao().updateAsyncClickSaveByLocalNoteId(localNoteId);
    }

    public static int updateNoteIdByLocalNoteId(Context context, String localNoteId, long noteId) {
        return AiAudioDatabase.getInstance(context).getRecordDao().updateNoteIdByLocalNoteId(localNoteId, noteId);
    }

    @WorkerThread
    public static void updateRecord(Context context, Record record) {
        // The stored note id wins over the one on the passed record: it is copied onto record
        // before the update, so updating from an object without a note id does not clear it. If no
        // row has this audio id, record is written exactly as given.
        Record recordByAudioId = getRecordByAudioId(context, record.getAudioId());
        if (recordByAudioId != null) {
            record.setNoteId(recordByAudioId.getNoteId());
        }
        AiAudioDatabase.getInstance(context).getRecordDao().updateRecord(record);
    }

    public static void updateRecordStatusById(Context context, long id, int status) {
        AiAudioDatabase.getInstance(context).getRecordDao().updateRecordStatusById(id, status);
    }
}
