/*
 * Backs a RecyclerView list of audio records. The host fills or edits the list through the public
 * setters and notify methods. Each bind reads the shared AudioRecorderManager, AudioPlayer and
 * RecordingDurationController singletons to choose icons, time text and which status panel shows.
 * Row taps and the long-press popup only hand the record to the callback properties the host sets.
 * Live recording time reaches the screen only through updateRecordingProgress, which calls the
 * lambda stored by the latest bind of a status -7 row. The context field is set on the first
 * onCreateViewHolder, and the methods that need it return early before then.
 */
package com.pelrofen.camcard.enterprise.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.camcard.sales.api.NoteInfo
import com.pelrofen.database.entity.Record
import com.pelrofen.logagent.LogAgent

import app.files.ClickThrottle
import app.files.DateTimeUtils
import app.files.ParseUtils

import app.popup.AudioLongClickPopup

import aiaudio.AiAudioHelper
import aiaudio.AudioPlayer
import aiaudio.AudioRecorderManager
import aiaudio.RecordingDurationController

import app.util2.ToastUtils

import g6.RecordRepository

/**
 * A type of 0 picks the negotiation page and event names for the play analytics, and any other
 * value picks the business list names; only type 1 makes playback look up a local file through
 * AiAudioHelper.
 */
class RecordAudioAdapter(val type: Int) : RecyclerView.Adapter<RecordAudioAdapter.VH>() {
    /**
     * Backing list owned by the adapter; setData and setDataFormat copy items into it, so the
     * caller's list object itself is not kept.
     */
    private val records = ArrayList<Record>()
    /**
     * Stays null until the first row is created; until then notifyRecordByAudioId,
     * showRecognizingGif and showItemMenu return without doing anything.
     */
    private var context: Context? = null
    
    var onRecordCompleteClick: ((Record) -> Unit)? = null
    var onRecordingClick: ((Record) -> Unit)? = null
    var onRecordResultClick: ((Record) -> Unit)? = null
    var onAIRecognizeClick: ((Record) -> Unit)? = null
    var onEditTitleClick: ((Record) -> Unit)? = null
    var onDeleteClick: ((Record) -> Unit)? = null
    var onChangeTemplateClick: ((Record) -> Unit)? = null
    /**
     * When false, a long press returns false and no popup shows, so the event is left unconsumed.
     */
    var usePopupWindow = false

    /**
     * Replaces all rows and redraws the whole list; an empty list leaves the adapter empty.
     */
    fun setData(list: ArrayList<Record>) {
        records.clear()
        records.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Maps server audio entries to Record rows for one note; duration, upload time and size go
     * through ParseUtils.formatLong, and every row gets distinguishSpeaker 1. With needClear false
     * the new rows are appended after the existing ones, so passing the same list twice adds the
     * rows twice.
     */
    fun setDataFormat(
        noteId: Long,
        audioList: List<NoteInfo.AudioBean>,
        needClear: Boolean = true
    ) {
        val data = audioList.map {
            Record().apply {
                this.noteId = noteId
                this.taskName = it.title
                this.status = it.status
                this.duration = ParseUtils.INSTANCE.formatLong(it.duration)
                this.audioId = it.audio_id
                this.task_id = it.task_id
                this.url = it.file_url
                this.createTime = ParseUtils.INSTANCE.formatLong(it.upload_time)
                this.creator = it.uploader
                this.aiSummary = it.ai_summary
                this.fileSize = ParseUtils.INSTANCE.formatLong(it.size)
                this.distinguishSpeaker = 1
            }
        }
        if (needClear) {
            records.clear()
        }
        records.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * New rows go to the top at index 0, then the whole list is redrawn.
     */
    fun addData(item: Record) {
        records.add(0, item)
        notifyDataSetChanged()
    }

    /**
     * Updates only the first row whose audioId matches. It copies the player's current position
     * into playingDuration and sets status only when one is given, then redraws that row. A null
     * audioId matches a row whose audioId is also null.
     */
    fun notifyRecord(audioId: String?, status: Int?) {
        for (i in records.indices) {
            val record = records[i]
            if (record.audioId == audioId) {
                record.playingDuration = AudioPlayer.getInstance().currentPosition
                if (status != null) {
                    record.status = status
                }
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Collects rows by exact localNoteId match in list order; returns an empty list when none
     * match.
     */
    fun getAudioListByLocalNoteId(localNoteId: String): ArrayList<Record> {
        val audioBeanList = ArrayList<Record>()
        for (record in records) {
            if (record.localNoteId == localNoteId) {
                audioBeanList.add(record)
            }
        }
        return audioBeanList
    }

    /**
     * Works like notifyRecord, but the position comes from the caller and status is never touched;
     * an unknown audioId does nothing.
     */
    fun updateAudioPlayingDuration(audioId: String, currentPosition: Int) {
        val index = records.indexOfFirst { it.audioId == audioId }
        if (index != -1) {
            records[index].playingDuration = currentPosition
            notifyItemChanged(index)
        }
    }

    /**
     * True if any row has a null, zero or negative noteId; a null noteId counts as 0.
     */
    fun isHasNotBindAudio(): Boolean {
        val list = ArrayList<Record>()
        for (p in records) {
            if ((p.noteId ?: 0L) <= 0L) {
                list.add(p)
            }
        }
        return list.isNotEmpty()
    }

    /**
     * Forwards elapsed recording time in milliseconds to the lambda stored by the last bound -7
     * row; does nothing if no such row has been bound.
     */
    fun updateRecordingProgress(durationMs: Long) {
        recordingProgressCallback?.invoke(durationMs)
    }

    /**
     * Reloads the row from RecordRepository and swaps it in for the first row with the same
     * audioId. It carries playingDuration over so the shown playback time is not reset. A null
     * audioId is looked up as an empty string but compared as null. The whole list is redrawn even
     * when no row matched. Nothing happens if the context is not set yet or the repository returns
     * null.
     */
    fun notifyRecordByAudioId(audioId: String?) {
        val context = context ?: return
        val latest = RecordRepository.getRecordByAudioId(context, audioId ?: "") ?: return
        for ((index, record) in records.withIndex()) {
            if (record.audioId == audioId) {
                latest.playingDuration = record.playingDuration
                records[index] = latest
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * A record whose id is null, zero or negative is swapped in directly and takes the player's
     * current position. A record with a positive id is reloaded from the repository by audioId
     * instead. Example: id null gives an in-memory replace, and id 12 goes through
     * notifyRecordByAudioId.
     */
    fun notifyAndReplaceRecord(record: Record) {
        if ((record.id ?: 0L) <= 0L) {
            val index = records.indexOfFirst { it.audioId == record.audioId }
            if (index >= 0) {
                records[index] = record
                record.playingDuration = (AudioPlayer.getInstance().currentPosition)
                notifyItemChanged(index)
            }
        } else {
            notifyRecordByAudioId(record.audioId)
        }
    }


    /**
     * True only when every row has asyncClickSave set; an empty list also returns true.
     */
    fun checkAsyncClickAllSave(): Boolean {

        for (p in records) {
            if (!p.asyncClickSave) {
                return false
            }
        }

        return true
    }

    /**
     * Renames only the first matching row; the return inside forEachIndexed leaves the whole
     * method.
     */
    fun notifyTitleByAudioId(audioId: String?, title: String) {
        records.forEachIndexed { index, record ->
            if (record.audioId == audioId) {
                record.taskName = title
                notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * Uses the same first-match rule as notifyTitleByAudioId; a null or empty summaryInfo hides
     * the tip and summary panels on a status 3 row.
     */
    fun notifySummaryInfo(audioId: String?, summaryInfo: String?) {
        records.forEachIndexed { index, record ->
            if (record.audioId == audioId) {
                record.aiSummary = (summaryInfo)
                notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * Removes the first matching row and animates only that removal; the rows below move up by one
     * position.
     */
    fun deleteRecordByAudioId(audioId: String?) {
        val index = records.indexOfFirst { it.audioId == audioId }
        if (index >= 0) {
            records.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Holds one lambda at a time; each bind of a status -7 row replaces it, so only the row bound
     * last gets updates.
     */
    var recordingProgressCallback: ((Long) -> Unit)? = null

    /**
     * Also stores the parent's context for later Glide, repository and popup calls.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_list_audio, parent, false)
        return VH(view)
    }

    /**
     * Handlers are set again on every bind and capture this record, so a reused holder always acts
     * on the record it currently shows.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val record = records[position]
        holder.mTvTitle.text = record.taskName ?: ""
        holder.mTvDate.text = DateTimeUtils.format(record.createTime, "yyyy-MM-dd HH:mm:ss")

        println("=====音频状态===== ${record.status} / ${record.audioId}")


        // 设置按钮显示（包括播放图标和完成按钮）
        bindItemStatus(holder, record)

        // 播放和暂停按钮（复用播放图标按钮）
        holder.mIvPlay.setOnClickListener {
            LogAgent.action(
                if (type == 0) "CCB_NegotiationRecordCreate" else "CCB_BusinessRecordListPage",
                if (type == 0) "click_play_audio" else "click_play_recording",
                null
            )
            // While a recording runs, the play icon on the -7 row pauses or resumes both the
            // duration counter and the recorder together; on any other row it only shows a toast,
            // so playback cannot start during recording.
            if (AudioRecorderManager.getInstance().isRecording) {
                if (record.status == -7) {
                    if (AudioRecorderManager.getInstance().isPaused) {
                        RecordingDurationController.getInstance(100).resume()
                        AudioRecorderManager.getInstance().resumeRecording()
                    } else {
                        RecordingDurationController.getInstance(100).pause()
                        AudioRecorderManager.getInstance().pauseRecording()
                    }
                    // Reads isPaused after the toggle, so the icon shows pause while recording
                    // goes on and play while it is paused.
                    updatePlayButton(holder, !AudioRecorderManager.getInstance().isPaused)
                } else {
                    ToastUtils.showToast(R.string.ccb_146_record_add_audio_has_recroding_toast, false)
                }
            } else {
                //播放
                var audioPath = if(TextUtils.isEmpty(record.url)) record.path else record.url
                // For type 1 the path comes from AiAudioHelper instead of url or path; an empty
                // result stops here with a toast.
                if(type == 1){
                    audioPath = AiAudioHelper.queryAudioFile(record.audioId, record.url)
                    if(TextUtils.isEmpty(audioPath)){
                        //文件不存在,禁止播放
                        ToastUtils.showToast(R.string.ccb_146_ai_audio_export_audio_hint, false)
                        return@setOnClickListener
                    }
                }
                // A null id or path falls back to an empty string before the shared player takes
                // over.
                AudioPlayer.getInstance().init(record.audioId?:"", audioPath?:"",true)
            }
        }

        // Outside recording the icon follows the player. During recording every row except the -7
        // row shows the play icon, and the -7 row's icon is left to the progress lambda and the
        // toggle handler.
        if (!AudioRecorderManager.getInstance().isRecording) {
            bindPlayingState(record, holder)
        } else if (record.status != -7) {
            updatePlayButton(holder, false)
        }

        // 完成按钮（录音中显示）
        holder.mTvComplete.setOnClickListener {
            //1秒限制
            if(ClickThrottle.getInstance().isClick(1000)){
                // Runs only behind a 1000 ms throttle; the row is redrawn right after the callback
                // so it shows whatever the callback changed on the record.
                onRecordCompleteClick?.invoke(record)
                //强行触发更新
                notifyItemChanged(holder.adapterPosition)
            }
        }

        // 点击条目
        holder.itemView.setOnClickListener {
            // Rows with status -10, -9 or 9 only show a toast; status -7 goes to onRecordingClick
            // and every other status goes to onRecordResultClick.
            if (ClickThrottle.getInstance().isClick()) {
                //上传录音文件提示不可点击
                if(setOf(-10, -9, 9).contains(record.status)){
                    ToastUtils.showToast(R.string.ccb_146_ai_audio_item_error_uploading, false)
                } else {
                    if(record.status == -7){
                        onRecordingClick?.invoke(record)
                    } else {
                        onRecordResultClick?.invoke(record)
                    }
                }
            }
        }

        // 长按显示菜单
        holder.itemView.setOnLongClickListener {
            if (!usePopupWindow) return@setOnLongClickListener false
            showItemMenu(record, holder.itemView)
            true
        }

        // AI 速记按钮
        holder.mLlAiRecognize.setOnClickListener {
            // This analytics page and event name do not depend on type.
            if (ClickThrottle.getInstance().isClick()) {
                LogAgent.action("CCB_NegotiationRecordCreate", "click_ai_transcribe", null)
                onAIRecognizeClick?.invoke(record)
            }
        }
    }

    override fun getItemCount(): Int = records.size

    /**
     * Cancels the rotate animator kept in the view tag, since an infinite ObjectAnimator keeps
     * running after the view is reused.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        //停止上传动画
        stopRotateAnimation(holder.mIvUploading)
    }

    /**
     * Stops only view Animations started with startAnimation, such as the shimmer; Animators like
     * the rotation are not affected.
     */
    private fun clearViewAnimation(button: View) {
        button.clearAnimation()
    }

    /**
     * True shows the pause icon tinted color_FF4b31, false shows the play icon tinted
     * color_212121.
     */
    private fun updatePlayButton(holder: VH, isPlaying: Boolean) {
        if (isPlaying) {
            holder.mIvPlay.setImageResource(R.drawable.svg_pause)
            holder.mIvPlay.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.color_FF4b31))
        } else {
            holder.mIvPlay.setImageResource(R.drawable.svg_play)
            holder.mIvPlay.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.color_212121))
        }
    }

    /**
     * Resets every optional view to its default first because holders are reused, then turns on
     * the views for the record's status; a status not listed keeps only the defaults.
     */
    private fun bindItemStatus(holder: VH, item: Record) {
        val context = holder.itemView.context
        holder.mLlAiRecognize.visibility = View.GONE
        holder.mTvComplete.visibility = View.GONE
        holder.mLlUploading.visibility = View.GONE
        holder.mIvPlay.visibility = View.VISIBLE
        holder.mLlAiTip.visibility = View.GONE
        holder.mTvRecognizeFail.visibility = View.GONE
        holder.mLlAiRecognizing.visibility = View.GONE
        holder.mLlAiSummary.visibility = View.GONE
        clearViewAnimation(holder.mViewLoadingShimmer)

        // On the -7 row the time text is left to the recording lambda. Other rows show duration
        // passed as is, unlike playingDuration, which is divided by 1000 first.
        if(item.status != -7){
            holder.mTvTime.text = DateTimeUtils.formatSecondsToHHMMSS(item.duration)
            holder.mTvTime.setTextColor(ContextCompat.getColor(context, R.color.color_999999))
        }

        when (item.status) {
            -1, -8 -> {
                // AI 速记步骤0：未开始
                holder.mLlAiRecognize.visibility = View.VISIBLE
            }
            1, 2 -> {
                // AI 速记步骤1：语音识别中
                holder.mLlAiTip.visibility = View.VISIBLE
                holder.mLlAiRecognizing.visibility = View.VISIBLE
                startShimmerAnimation(holder.mViewLoadingShimmer)
                showRecognizingGif(holder.mIvRecognizingGif)
            }
            3 -> {
                // AI 速记步骤3：完成
                holder.mLlAiTip.visibility = if (item.aiSummary.isNullOrEmpty()) View.GONE else View.VISIBLE
                // A null or empty summary hides both the tip and the summary panel.
                holder.mLlAiSummary.visibility = if (item.aiSummary.isNullOrEmpty()) View.GONE else View.VISIBLE
                holder.mTvAiSummary.text = item.aiSummary
            }
            4, 6, 7, 8 -> {
                // AI 速记失败
                holder.mLlAiTip.visibility = View.VISIBLE
                holder.mTvRecognizeFail.visibility = View.VISIBLE
                holder.mTvRecognizeFail.setText(R.string.ccb_146_ai_audio_item_error_recognize_fail)
            }
            5 -> {
                // AI 速记失败
                holder.mLlAiTip.visibility = View.VISIBLE
                holder.mTvRecognizeFail.visibility = View.VISIBLE
                holder.mTvRecognizeFail.setText(R.string.ccb_146_ai_audio_item_error_recognize_fail_retry)
            }
            9, -9, -10 -> {
                // 上传中
                holder.mLlUploading.visibility = View.VISIBLE
                holder.mIvPlay.visibility = View.GONE
                // startRotateAnimation cancels any animator left in the tag first, so repeated
                // binds do not stack spinners.
                startRotateAnimation(holder.mIvUploading)

            }
            -7 -> {
                // 录音中 - 显示播放按钮和完成按钮
                holder.mTvComplete.visibility = View.VISIBLE
                // The identity check stops a stale lambda from writing into a holder that now
                // shows another record. At each tick the text, color and icon follow isPaused; for
                // example, 65000 ms becomes 65 seconds before formatting.
                recordingProgressCallback = { duration ->
                    if (records.getOrNull(holder.adapterPosition) === item) {
                        if (AudioRecorderManager.getInstance().isPaused) {
                            holder.mTvTime.text = context.getString(R.string.ccb_146_ai_audio_item_time_paused, DateTimeUtils.formatSecondsToHHMMSS(duration / 1000))
                            holder.mTvTime.setTextColor(ContextCompat.getColor(context, R.color.color_999999))
                            updatePlayButton(holder, false)
                        } else {
                            holder.mTvTime.text = context.getString(R.string.ccb_146_ai_audio_item_time_recording, DateTimeUtils.formatSecondsToHHMMSS(duration / 1000))
                            holder.mTvTime.setTextColor(ContextCompat.getColor(context, R.color.color_ff4b31))
                            updatePlayButton(holder, true)
                        }
                    }
                }
                // A paused row shows its elapsed time from the controller at bind, without waiting
                // for the next updateRecordingProgress call.
                if (AudioRecorderManager.getInstance().isPaused) {
                    val duration = RecordingDurationController.getInstance(100).elapsed
                    holder.mTvTime.text = context.getString(R.string.ccb_146_ai_audio_item_time_paused, DateTimeUtils.formatSecondsToHHMMSS(duration / 1000))
                }
            }
            -8 -> {
                holder.mLlAiRecognize.visibility = View.VISIBLE
                holder.mTvComplete.visibility = View.GONE
            }
        }
    }

    /**
     * Uses the adapter's context field, so nothing loads before onCreateViewHolder;
     * GifLoopListener makes the animation repeat forever.
     */
    @Suppress("DEPRECATION")
    private fun showRecognizingGif(view: ImageView) {
        val context = context ?: return
        
        Glide.with(context)
                .asGif()
                .load(R.drawable.gif_ai_recognizing_line)
                .apply(RequestOptions().skipMemoryCache(false))
                .listener(GifLoopListener())
                .into(view)
    }

    /**
     * Only the row whose audioId equals the player's current id mirrors its play state. Its time
     * text becomes played/total only when the player position is non-zero. Example:
     * playingDuration 65000 and duration 120 are formatted as 65 and 120 seconds, joined by a
     * slash.
     */
    private fun bindPlayingState(item: Record, holder: VH) {
        val playingAudioId = AudioPlayer.getInstance().playingAudioId
        val context = holder.itemView.context
        if (playingAudioId == item.audioId) {
            val isPlaying = AudioPlayer.getInstance().isPlaying()
            val pos = AudioPlayer.getInstance().currentPosition
            updatePlayButton(holder, isPlaying)
            if(pos != 0){
                holder.mTvTime.text = "${DateTimeUtils.formatSecondsToHHMMSS(item.playingDuration / 1000L)}/${DateTimeUtils.formatSecondsToHHMMSS(item.duration)}"
                holder.mTvTime.setTextColor(ContextCompat.getColor(context, R.color.color_999999))
            }
        } else {
            updatePlayButton(holder, false)
        }

    }

    /**
     * The popup mode is 1 for status 3 and 0 otherwise; each menu choice forwards this record to
     * the matching adapter callback and logs an event.
     */
    private fun showItemMenu(record: Record, anchorView: View) {
        LogAgent.action("CCB_NegotiationRecordCreate", "click_longpress_recording", null)
        val context = context ?: return
        val popup = AudioLongClickPopup(context, if(record.status == 3)1 else 0)
        
        popup.onEditNameClick = {
            onEditTitleClick?.invoke(record)
            LogAgent.action("CCB_NegotiationRecordCreate", "click_rename_recording", null)
        }
        
        popup.onDeleteClick = {
            onDeleteClick?.invoke(record)
            LogAgent.action("CCB_NegotiationRecordCreate", "click_delete_recording", LogAgent.json().add("record_duration",record.duration).get())
        }

        popup.onChangeTemplateClick = {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_change_summary_template", null)
            onChangeTemplateClick?.invoke(record)
        }
        
        popup.show(anchorView)
    }



    /**
     * Keeps the running Animator in the view tag so a later rebind or recycle can cancel it; it
     * turns once every 1000 ms at a linear pace and repeats forever.
     */
    private fun startRotateAnimation(view: View) {
        val existing = view.tag as? Animator
        existing?.cancel()
        view.rotation = 0f
        val animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f)
        animator.duration = 1000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        animator.interpolator = LinearInterpolator()
        view.tag = animator
        animator.start()
    }

    /**
     * Slides the view horizontally across its parent's width, from 0 to 1 relative to the parent,
     * every 1500 ms without end; the vertical position stays fixed.
     */
    private fun startShimmerAnimation(view: View) {
        view.clearAnimation()
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 1f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 1500
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
        animation.interpolator = LinearInterpolator()
        view.startAnimation(animation)
    }

    /**
     * When the tag holds no Animator, this only clears the tag and resets the rotation.
     */
    private fun stopRotateAnimation(view: ImageView) {
        val existing = view.tag as? Animator
        existing?.cancel()
        view.tag = null
        view.rotation = 0f
    }

    /**
     * Looks up every child view once per holder, so binds do not search the layout again.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val mTvDate: TextView = itemView.findViewById(R.id.tv_date)
        val mTvTime: TextView = itemView.findViewById(R.id.tv_time)
        val mIvPlay: ImageView = itemView.findViewById(R.id.iv_play)
        val mTvComplete: TextView = itemView.findViewById(R.id.tv_complete)

        val mLlAiRecognize: LinearLayout = itemView.findViewById(R.id.ll_ai_recognize)
        val mLlUploading: LinearLayout = itemView.findViewById(R.id.ll_uploading)
        val mIvUploading: ImageView = itemView.findViewById(R.id.iv_uploading)
        val mLlAiTip: LinearLayout = itemView.findViewById(R.id.ll_ai_tip)
        val mTvRecognizeFail: TextView = itemView.findViewById(R.id.tv_recognize_fail)
        val mLlAiRecognizing: LinearLayout = itemView.findViewById(R.id.ll_ai_recognizing)
        val mLlAiSummary: LinearLayout = itemView.findViewById(R.id.ll_ai_summary)
        val mTvAiSummary: TextView = itemView.findViewById(R.id.tv_ai_summary)
        val mViewLoadingShimmer: View = itemView.findViewById(R.id.v_loading_shimmer)
        val mIvRecognizingGif: ImageView = itemView.findViewById(R.id.iv_recognizing_gif)
    }
}
