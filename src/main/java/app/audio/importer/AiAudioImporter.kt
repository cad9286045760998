/*
 * Imports an audio file the user picks, or a finished recording, into a local Record and queues it
 * for recognition. createImportLocalAudioIntent builds the picker intent, and dealActivityResult
 * passes the returned Uri to AiAudioHelper for checking. ImportCallback then copies the Uri's
 * content into a temp file and, on the UI thread, reads its duration and inserts the Record.
 * createRecognizeTask checks the quota before queueing a task off the main thread.
 * bindAudioWithRecord ties a local note's records to the given id and restarts the queue on
 * success.
 */
package app.audio.importer

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.audio.task.AudioTaskQueue
import g6.RecordRepository
import com.pelrofen.camcard.enterprise.util.FileUtil
import app.net.ShortUuid
import app.util2.ToastUtils
import audio.convert.AudioConverter
import aiaudio.AiAudioHelper
import aiaudio.AudioRecorderManager
import com.pelrofen.camcard.BcrApplication
import com.pelrofen.camcard.CardUtils
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.camera.multi.ThreadPoolSingleton
import com.pelrofen.database.entity.Record
import com.pelrofen.logagent.LogAgent
import com.pelrofen.tianshu.TianShuAPI
import com.pelrofen.widget.AlertDialogFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class AiAudioImporter {

    companion object {
        /**
         * The note-id update and the bind run on the io scheduler, and the result is delivered on
         * the main thread. An empty list reports success at once, with no database or bind call.
         * The callback gets true only when bindAudio returns 0, and only then is the task queue
         * started if idle. Any thrown error gives false plus an error toast.
         */
        fun bindAudioWithRecord(
            localNoteId: String,
            id: Long,
            audioList: ArrayList<Record>,
            function: ((isSuccess: Boolean) -> Unit)?
        ) {
            if (audioList.isEmpty()) {
                function?.invoke(true)
            } else {
                // The update runs before the bind because both are steps of one chain. The
                // callable returns id only to pass it downstream.
                Observable.fromCallable {
                    RecordRepository.updateNoteIdByLocalNoteId(
                        BcrApplication.getApplication(),
                        localNoteId,
                        id
                    )
                    id
                }
                    .subscribeOn(Schedulers.io())
                    .map {
                        val result =
                            AiAudioHelper.bindAudio(id, audioList) == 0 // 0 代表成功
                        result
                    }
                    .map { isSuccess ->
                        if (isSuccess) {
                            AudioTaskQueue.getInstance(BcrApplication.getApplication())
                                .startQueueIfNotRunning()
                        } // 重新排队
                        isSuccess
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { isSuccess ->
                        function?.invoke(isSuccess)
                    }
                    .doOnError { throwable ->
                        throwable.printStackTrace()
                        function?.invoke(false)
                        ToastUtils.showToast(
                            R.string.ccb_146_ai_audio_bind_error,
                            false
                        )
                    }
                    .subscribe({ }, { })
            }
        }
    }

    /**
     * 创建本地数据
     */
    fun createLocalRecord(
        distinguishSpeaker: Int,
        duration: Long,
        path: String,
        createTime: Long,
        taskName: String,
        localNoteId: String
    ): Record {
        // Duration arrives in milliseconds and is stored as whole seconds, truncated, so 65,900 ms
        // becomes 65. The returned record carries the id produced by the insert.
        val record = Record()
        record.status = -8
        record.duration=duration / 1000
        record.localNoteId=localNoteId
        record.audioId=ShortUuid.gen()
        record.path=path
        record.createTime=createTime
        record.taskName=taskName
        record.distinguishSpeaker = distinguishSpeaker
        // The record gets a fresh audioId and the current user's uid.
        record.uid=(BcrApplication.getApplication() as BcrApplication).currentUserId
        record.source="import"
        val id = RecordRepository.insertRecord(
            BcrApplication.getApplication(),
            record
        )
        record.id= id
        return record
    }

    /**
     * 返回当前用户是否为管理员
     */
    private fun isAdminRole(): Boolean {
        // getAccountAPI is called three times. Each null check guards the next access, and only
        // role 1 counts as admin.
        return TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().loginInfo != null
                && TianShuAPI.getAccountAPI().loginInfo.role == 1
    }

    /**
     * 弹出次数不足的弹窗（普通成员及管理员共同弹窗）
     */
    private fun showQuotaInsufficientDialog(activity: FragmentActivity) {
        // The trace logs the same role flag that picks the message below: 1 for admin, 0
        // otherwise.
        LogAgent.trace(
            "CCB_BusinessRecordListPage",
            "show_ai_transcription_insufficient",
            LogAgent.json().add("role", if (isAdminRole()) 1 else 0).get()
        )
        val message: String
        val title = activity.getString(R.string.ccb_146_ai_audio_quota_not_enough_title)
        message = if (isAdminRole()) {
            activity.getString(R.string.ccb_146_ai_audio_quota_not_enough_description_2)
        } else {
            activity.getString(R.string.ccb_146_ai_audio_quota_not_enough_description_1)
        }
        val dialog = AlertDialogFragment.newInstance(title, message)
        dialog.setDescriptionColor(R.color.color_5F5F5F)
        dialog.setDescriptionSize(16f)
        dialog.setDescriptionGravity(Gravity.START)
        // A single-button dialog whose positive button only dismisses it.
        dialog.setSingle(true)
        dialog.setPositiveText(activity.getString(R.string.multi_once_know))
        dialog.setOnPositiveClickListener { fragment -> dismissDialog(fragment) }
        // Allowing state loss lets the dialog commit even after the activity has saved its state.
        dialog.showCommitAllowingStateLoss(activity.supportFragmentManager)
    }
    private fun dismissDialog(dialog: AlertDialogFragment?) {
        dialog?.dismissAllowingStateLoss()
    }

    /**
     * 创建导入音频文件
     */
    fun createImportLocalAudioIntent(): Intent? {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "audio/*"
        val mimeTypes = arrayOf(
            "audio/aac",
            "audio/m4a",
            "audio/mp4",
            "audio/flac",
            "audio/mpeg",
            "audio/x-wav",
            "audio/wav"
        )
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        return intent
    }

    /**
     * 创建识别任务
     */
    fun createRecognizeTask(
        activity: FragmentActivity,
        record: Record,
        templateId: String,
        function: ((taskId: Int) -> Unit)?
    ) {
        // The quota is compared directly with the stored duration in seconds. For example, a quota
        // of 120 and a duration of 130 show the dialog and create no task. A null duration counts
        // as 0.
        if (AiAudioHelper.ai_audio_quota_left < (record.duration ?: 0L)) {
            // 额度不足弹窗
            showQuotaInsufficientDialog(activity)
            return
        }
        // createTask runs on a pool thread, so the callback is invoked on that thread, not the
        // main thread.
        ThreadPoolSingleton.getInstance()
            .executeTask(CreateTaskRunnable(record, templateId, function))
    }

    /**
     * 处理带回来的结果
     */
    fun dealActivityResult(
        activity: AppCompatActivity,
        uri: Uri,
        localNoteId: String,
        function: ((record: Record) -> Unit)?
    ) {
        // The time is taken before the check, so createTime marks when the result arrived, not
        // when the copy finished.
        val createTime = System.currentTimeMillis()

        val fileName = AiAudioHelper.getFileNameFromUri(activity, uri)
        // 不带拓展名
        val taskName = FileUtil.getNameWithoutExtension(fileName)
        // 检测文件
        AiAudioHelper.checkImportAudioFile(
            activity,
            uri,
            ImportCallback(
                activity,
                uri,
                this,
                createTime,
                taskName,
                localNoteId,
                function
            ),
            fileName
        )
    }

    /**
     * Returns the metadata duration in milliseconds. It returns 0 when the key is missing or
     * empty, or when any step throws, including a non-numeric string. The retriever is released in
     * finally in every case, and errors from the release are only logged.
     */
    fun getMediaDuration(path: String): Long {
        var duration: Long = 0
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(path)
            val durationStr =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (!TextUtils.isEmpty(durationStr)) {
                duration = durationStr.toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                mediaMetadataRetriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return duration
    }

    /**
     * Reads the recorder's current output file, so it relies on recording having stopped. The
     * record is updated in place, with the same seconds truncation as createLocalRecord.
     */
    fun updateRecordingToCompleteStatus(record: Record) {
        // 录音已经结束
        val dataSource =
            AudioRecorderManager.getInstance().outputFile.path // dataSource 就是本地文件路径
        val duration: Long = getMediaDuration(dataSource) // 单位：毫秒
        record.status=-8
        record.duration=duration / 1000
        record.path=dataSource
        RecordRepository.updateRecord(BcrApplication.getApplication(), record)
    }

    /**
     * Carries the record and template to a worker thread. The id from createTask goes to the
     * callback unchanged.
     */
    class CreateTaskRunnable(
        private val record: Record,
        private val templateId: String,
        private val function: ((taskId: Int) -> Unit)?
    ) : Runnable {
        override fun run() {
            val taskId = AudioTaskQueue.getInstance(BcrApplication.getApplication())
                .createTask(record, templateId)
            function?.invoke(taskId)
        }
    }

    /**
     * Receives the outcome of checkImportAudioFile and holds everything needed to build the record
     * afterwards.
     */
    class ImportCallback(
        private val activity: AppCompatActivity,
        private val uri: Uri,
        private val importer: AiAudioImporter,
        private val createTime: Long,
        private val taskName: String?,
        private val localNoteId: String,
        private val function: ((record: Record) -> Unit)?
    ) : AiAudioHelper.ImportCheckListener {


        companion object {
            private fun buildRecord(
                importer: AiAudioImporter,
                path: String,
                createTime: Long,
                taskName: String?,
                localNoteId: String,
                function: ((record: Record) -> Unit)?
            ) {
                // Runs on the UI thread, so the metadata read and the insert both happen there.
                // taskName must be non-null here, or the !! throws. The speaker flag is fixed at
                // 1.
                val duration = importer.getMediaDuration(path)
                // 这里也需要创建本地数据
                val record = importer.createLocalRecord(
                    1,
                    duration,
                    path,
                    createTime,
                    taskName!!,
                    localNoteId
                )
                function?.invoke(record)
            }
        }

        override fun onFail(message: String) {
            // Skips the toast once the activity is destroyed. runOnUiThread lets this be called
            // from any thread.
            if (!CardUtils.isActivityDestroyed(activity)) {
                activity.runOnUiThread(ShowToastRunnable(activity, message))
            }
        }

        override fun onSuccess(isPass: Boolean) {
            // isPass only chooses which temp file from AiAudioHelper receives the copy. The bytes
            // come from the same Uri either way.
            val path: String = if (isPass) {
                AiAudioHelper.getAiAudioTempFile(activity).absolutePath
            } else {
                // 没有通过的情况下，复制加密后的文件
                AiAudioHelper.getAiAudioTempFileEncoded(activity).absolutePath
            }
            val dest = File(path)
            try {
                // The copy runs on the calling thread, and the record is built only after it
                // succeeds and while the activity is alive. A failed copy is only logged, and
                // function is not called.
                AudioConverter.createFileFromUri(activity, uri, dest)
                if (!CardUtils.isActivityDestroyed(activity)) {
                    activity.runOnUiThread(Runnable {
                        buildRecord(importer, path, createTime, taskName, localNoteId, function)
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        class ShowToastRunnable(
            private val activity: AppCompatActivity,
            private val message: String
        ) : Runnable {
            override fun run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
