package g6;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.pelrofen.database.AiAudioDatabase;
import com.pelrofen.database.entity.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade over the record DAO of AiAudioDatabase. It keeps no state of its own; every call
 * fetches the DAO again through getInstance(context).
 */
public class RecordRepository {
    public static void deleteAsyncRecordByLocalNoteId(Context context, String str) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteAsyncRecordByLocalNoteId(str);
    }

    public static void deleteLocalRecords(Context context) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteLocalRecords();
    }

    @WorkerThread
    public static void deleteRecordById(Context context, long l) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteRecordById(l);
    }

    public static void deleteRecordByLocalNoteId(Context context, String str) {
        AiAudioDatabase.getInstance(context).getRecordDao().deleteRecordByLocalNoteId(str);
    }

    @WorkerThread
    public static Record getLatestRecordNeedCommitSync(Context context, String str) {
        return AiAudioDatabase.getInstance(context).getRecordDao().getLatestRecordNeedCommitSync(str);
    }

    @WorkerThread
    public static Record getRecordByAudioId(Context context, String str) {
        return AiAudioDatabase.getInstance(context).getRecordDao().getRecordByAudioId(str);
    }

    @WorkerThread
    public static Record getRecordById(Context context, long l) {
        return AiAudioDatabase.getInstance(context).getRecordDao().getRecordById(l);
    }

    @WorkerThread
    public static long insertRecord(Context context, Record record) {
        return AiAudioDatabase.getInstance(context).getRecordDao().insertRecord(record);
    }

    @WorkerThread
    public static Record queryLocalRecording(Context context, String str) {
        return AiAudioDatabase.getInstance(context).getRecordDao().queryLocalRecording(str);
    }

    /**
     * The DAO result is copied into a new ArrayList, so callers can modify the returned list
     * freely.
     */
    @WorkerThread
    public static ArrayList<Record> queryRecordsByLocalNoteId(Context context, String str) {
        List<Record> lstQueryRecordsByLocalNoteId = AiAudioDatabase.getInstance(context).getRecordDao().queryRecordsByLocalNoteId(str);
        return new ArrayList<>(lstQueryRecordsByLocalNoteId);
    }

    public static void updateAsyncClickSaveByLocalNoteId(Context context, String str) {
        AiAudioDatabase.getInstance(context).getRecordDao().updateAsyncClickSaveByLocalNoteId(str);
    }

    public static int updateNoteIdByLocalNoteId(Context context, String str, long j) {
        return AiAudioDatabase.getInstance(context).getRecordDao().updateNoteIdByLocalNoteId(str, j);
    }

    /**
     * The stored noteId always wins. If a row with the same audio id exists, its noteId is copied
     * onto the passed record before writing, so this method cannot change noteId;
     * updateNoteIdByLocalNoteId does that. The passed record is modified in place, and the lookup
     * and the write are two separate DAO calls.
     */
    @WorkerThread
    public static void updateRecord(Context context, Record record) {
        Record recordByAudioId = getRecordByAudioId(context, record.getAudioId());
        if (recordByAudioId != null) {
            record.setNoteId(recordByAudioId.getNoteId());
        }
        AiAudioDatabase.getInstance(context).getRecordDao().updateRecord(record);
    }

    public static void updateRecordStatusById(Context context, long j, int i) {
        AiAudioDatabase.getInstance(context).getRecordDao().updateRecordStatusById(j, i);
    }
}
