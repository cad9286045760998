/*
 * Moves recorded audio through upload and server task creation. Each record's progress is kept in
 * its status field and saved after every change. A lazily created singleton owns one single-thread
 * executor. start() submits processQueue, which repeatedly takes the current user's pending
 * record, encodes it if needed, uploads it, writes the URL back to the server task, and deletes
 * the record when it is done. createTask runs on the caller's thread: it uploads first if the
 * record has no URL, then commits a task through AiAudioHelper. queueLock guards the running flag
 * that start, stop and the worker loop share.
 */
package app.audio.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.ai.audio.AudioConstant;
import com.pelrofen.database.entity.Record;
import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;


import audio.convert.AudioConverter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import aiaudio.AiAudioHelper;

import g6.RecordRepository;

import storage.FileUtils;

import org.greenrobot.eventbus.EventBus;

public class AudioTaskQueue {

    private Context context;

    // 单例实例
    private volatile static AudioTaskQueue instance = null;

    /**
     * Uses double-checked locking on the volatile instance. Only the first call uses the context
     * argument; later calls ignore it.
     */
    public static AudioTaskQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioTaskQueue.class) {
                if (instance == null) {
                    instance = new AudioTaskQueue(context);
                }
            }
        }
        return instance;
    }


    /**
     * Has a single worker thread, so at most one processQueue run executes at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object queueLock = new Object();

    // 标志变量，标识队列是否正在后台线程运行
    private boolean queueRunning = false;


    /**
     * Blocks on encoding, upload and network calls. Returns -1 for a null record, a null status, a
     * null commit response or an exception. Returns the server errno when the commit is rejected.
     * Returns 0 otherwise, including when the upload or URL write-back returned false; in that
     * case the outcome is left only in the record's status.
     */
    @WorkerThread
    public int createTask(Record record, String asrLang) {
        // 上传操作
        int r = -1;
        if (record != null) {
            try {
                if (record.getStatus() == null) {
                    return -1;
                }
                record.setStatus(-10);
                RecordRepository.updateRecord(context, record);
                boolean status = true;
                long fileSize = 0;
                // Without a URL, the file is uploaded now and its size is read from disk.
                // Otherwise the size stored on the record is used, or 0 if there is none.
                if (TextUtils.isEmpty(record.getUrl())) {
                    status = uploadRecordFile(record);
                    fileSize = FileUtils.getFileSize(record.getPath());
                } else {
                    fileSize = record.getFileSize() != null ? record.getFileSize() : 0;
                }
                if (status) {
                    // For a record with a database id, the stored copy is looked up by audio id.
                    // If that copy has a noteId above 0, it replaces the local record and its URL
                    // is written back before the commit.
                    if (record.getId() != null && record.getId() > 0) {
                        Record dbRecord = RecordRepository.getRecordByAudioId(BcrApplication.getApplication(), record.getAudioId());
                        if (dbRecord != null && dbRecord.getNoteId() != null && dbRecord.getNoteId() >0 ) {
                            record = dbRecord;
                            status = updateAudioUrl(record);
                        }
                    }
                    if (status) {
                        // 创建任务
                        System.out.println("====创建任务====" + record.getAudioId());
                        // Only records with a positive id send their URL; the others commit with
                        // an empty string.
                        String url = "";
                        if (record.getId() != null && record.getId() > 0) {
                            url = record.getUrl();
                        }
                        AiAudioTaskCommitData commitData = AiAudioHelper.commitTask(record.getAudioId(),
                                record.getDuration(),
                                fileSize, url, record.getCreateTime(), record.getTaskName(), CardUtils.getLang(),
                                record.getDistinguishSpeaker(), record.getSource(), asrLang);
                        // On success, the server's status and task id are saved. The CreateEvent
                        // is posted directly, without postTaskEvent's current-user check.
                        if (commitData != null && commitData.isSuccess()) {
                            r = 0;
                            record.setStatus(commitData.data.status);
                            record.setTask_id(commitData.data.task_id);
                            RecordRepository.updateRecord(context, record);
                            EventBus.getDefault().post(new AudioTaskEvent(AudioConstant.TaskEvent.CreateEvent, record));
                            if (commitData.data.status == 4) {
                                // 直接查询收费点
                                AiAudioHelper.queryPurchaseProduct(null);
                            }
                        } else {
                            record.setStatus(-2);
                            RecordRepository.updateRecord(context, record);
                            r = commitData == null ? -1 : commitData.errno;
                        }
                    } else {
                        r = 0;
                    }
                } else {
                    r = 0;
                }
            } catch (Exception e) {
                record.setStatus(-2);
                RecordRepository.updateRecord(context, record);
                r = -1;
                e.printStackTrace();
            }
        }
        return r;
    }

    private AudioTaskQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Treats a null uid as an empty string, so a null uid matches a null or empty current user id.
     */
    private boolean isCurrentUser(String uid) {
        String localUid = ((BcrApplication)BcrApplication.getApplication()).getCurrentUserId();
        if (uid == null) {
            uid = "";
        }
        if (localUid == null) {
            localUid = "";
        }
        if (!uid.equals(localUid)) {
            return false;
        }
        return true;
    }

    /**
     * Drops events for records that belong to a user other than the current one.
     */
    private void postTaskEvent(AudioConstant.TaskEvent event, Record record) {
        if (!isCurrentUser(record.getUid())) {
            return;
        }
        AudioTaskEvent taskEvent = new AudioTaskEvent(event, record);
        EventBus.getDefault().post(taskEvent);
    }

    /**
     * Runs on the executor. Status -9 means the file is already uploaded, so only the URL
     * write-back runs; any other status uploads first. If every step succeeds, the record is
     * deleted; otherwise its new status is saved, and the loop queries again.
     */
    private void processQueue() {
        while (isQueueRunning()) {
            Record record = RecordRepository.getLatestRecordNeedCommitSync(context,
                    ((BcrApplication)BcrApplication.getApplication()).getCurrentUserId());
            if (record == null || record.getStatus() == null) {
                synchronized (queueLock) {
                    // Query again under the lock so that start() either sees the flag cleared or
                    // its record is found here.
                    record = RecordRepository.getLatestRecordNeedCommitSync(context,
                            ((BcrApplication)BcrApplication.getApplication()).getCurrentUserId());
                    if (record == null || record.getStatus() == null) {
                        stop();
                    }
                }
                // If stop() cleared the flag, continue ends the loop; otherwise the loop queries again.
                continue;
            }
            boolean status = true;
            if (record.getStatus() == -9) {
                status = updateAudioUrl(record);
            } else {
                // 上传操作
                record.setStatus(-5);
                RecordRepository.updateRecord(context, record);
                status = uploadRecordFile(record);
                if (status) {
                    status = updateAudioUrl(record);
                }
            }
            if (status) {
                RecordRepository.deleteRecordById(context, record.getId());
            } else {
                RecordRepository.updateRecord(context, record);
            }
        }
    }

    /**
     * Sends the URL and the local file size to the server task. Sets status -2 when the URL is
     * empty or an exception occurs, and -11 when the server result is not 0.
     */
    private boolean updateAudioUrl(Record record) {
        boolean status = false;
        try {
            if (TextUtils.isEmpty(record.getUrl())) {
                record.setStatus(-2);
                RecordRepository.updateRecord(context, record);
                return false;
            }
            long fileSize = FileUtils.getFileSize(record.getPath());
            int r = AiAudioHelper.updateAudioTask(record.getAudioId(), false, null, record.getUrl(), fileSize);
            // Only a result of -1 is retried. The condition retry++ < 3 passes for retry values 0,
            // 1 and 2, giving three retries and four calls in all. Any other nonzero result fails
            // at once.
            int retry = 0;
            while (r == -1 && retry++ < 3) {
                Log.e("updateAudioUrl", "update url fail:"+r + " Retrying:" + retry);
                r = AiAudioHelper.updateAudioTask(record.getAudioId(), false, null, record.getUrl(), fileSize);
            }
            if (r == 0) {
                status = true;
            } else {
                record.setStatus(-11);
                RecordRepository.updateRecord(context, record);
            }
        } catch (Exception e) {
            record.setStatus(-2);
            RecordRepository.updateRecord(context, record);
            e.printStackTrace();
        }
        return status;
    }

    /**
     * On success, stores the returned URL with status -9, so the next step is the URL write-back.
     * Sets -2 for an empty path or an exception, -6 when encoding fails, and -11 when no URL is
     * returned or the user has changed.
     */
    private boolean uploadRecordFile(Record record) {
        boolean status = false;
        try {
            if (TextUtils.isEmpty(record.getPath())) {
                record.setStatus(-2);
                RecordRepository.updateRecord(context, record);
                return false;
            }
            // Files with this suffix are first converted to M4A in a temp file. The source file is
            // deleted only after the conversion succeeds. The record is then pointed at the new
            // path, and ResetAudioFile announces the change.
            if (record.getPath().endsWith("_temp_need_encode")) {
                try {
                    File saveFile = AiAudioHelper.getAiAudioTempFileEncoded(context);
                    String newPath = saveFile.getAbsolutePath();
                    boolean encodeResult = AudioConverter.convertAudioToM4a(new File(record.getPath()), new File(newPath));
                    if (!encodeResult) {
                        record.setStatus(-6);
                        RecordRepository.updateRecord(context, record);
                        return false;
                    }
                    CardUtils.deleteFile(record.getPath());
                    record.setPath(newPath);
                    RecordRepository.updateRecord(context, record);
                    postTaskEvent(AudioConstant.TaskEvent.ResetAudioFile, record);
                } catch (Exception e) {
                    e.printStackTrace();
                    record.setStatus(-6);
                    RecordRepository.updateRecord(context, record);
                    return false;
                }
            }
            String url = AiAudioHelper.uploadFile(record);
            int retry = 0;
            // Retries an empty URL up to three times, for four upload attempts in all.
            while (TextUtils.isEmpty(url) && retry++ < 3) {
                Log.e("TAVIN", "Url Null, Retrying:" + retry);
                url = AiAudioHelper.uploadFile(record);
            }
            // The uid check keeps an upload that finishes after the current user changed from
            // advancing that record.
            if (TextUtils.isEmpty(url) || !isCurrentUser(record.getUid())) {
                record.setStatus(-11);
                RecordRepository.updateRecord(context, record);
            } else {
                // Copies the uploaded file to the per-user, per-audio M4A location before
                // recording the URL.
                File file = new File(record.getPath());
                File saveFile = AiAudioHelper.getAiAudioFileByType(context, AiAudioHelper.FileFormat.M4a, ((BcrApplication) BcrApplication.getApplication()).getCurrentUserId(), record.getAudioId());
                FileUtil.copyFile(file, saveFile);
                System.out.println("====上传成功====" + url);
                record.setUrl(url);
                // 将状态流转为待回写音频地址
                record.setStatus(-9);
                RecordRepository.updateRecord(context, record);
                status = true;
            }
        } catch (Exception e) {
            record.setStatus(-2);
            RecordRepository.updateRecord(context, record);
            e.printStackTrace();
        }
        return status;
    }


    public boolean isQueueRunning() {
        synchronized (queueLock) {
            return queueRunning;
        }
    }

    /**
     * The flag check and set happen under the lock, so only one processQueue is submitted while
     * the queue runs.
     */
    public void start() {
        synchronized (queueLock) {
            if (queueRunning) return;
            queueRunning = true;
        }
        executor.submit(this::processQueue);
    }

    // 定义一个名为startQueueIfNotRunning的公共方法，用于在队列未运行时启动队列
    public void startQueueIfNotRunning() {
        // 如果队列未运行，则启动队列
        if (!isQueueRunning()) {
            // start repeats this check under the lock, so a race here still submits only one
            // worker.
            start();
        }
    }

    /**
     * Only clears the flag. The worker finishes its current record and exits at the next loop
     * check.
     */
    public void stop() {
        synchronized (queueLock) {
            queueRunning = false;
        }
    }
}
