/*
 * Binds record notes into list rows, and each row holds a nested list of the note's audio.
 * onBindItemHolder fills the client, creator, content, address, time, images and type icon from
 * the item's NoteInfo. It then builds a fresh RecordAudioAdapter for the note's audio and stores
 * it in audioAdapterMap under note_id. updateAudioStatusByAudioId changes an AudioBean from a
 * recognition result and rebinds the row. notifyAudioPlayStatusByAudioId forwards a play status
 * straight to the stored audio adapter. Long presses on several views all go through
 * dispatchLongClick.
 */
package com.pelrofen.camcard.enterprise.fragments.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aiaudio.AudioRecorderManager
import com.pelrofen.camcard.enterprise.util.CCEUtils
import app.util.NoteShareUtils
import com.pelrofen.camcard.ai.audio.AiAudioResultDialogFragment
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.camcard.enterprise.adapter.RecordAudioAdapter
import com.pelrofen.camcard.enterprise.views.ExpandableTextView
import com.pelrofen.camcard.enterprise.views.RecordListImageView
import com.pelrofen.camcard.sales.api.NoteInfo
import com.pelrofen.database.entity.Record
import com.pelrofen.tianshu.message.data.AIRecognizeResultMessage
import com.pelrofen.widget.DividerItemDecoration
import note.NoteItem

/**
 * type only switches sections: 11 hides the client block and skips its text and listeners, 1 and 7
 * hide the creator, and any other value shows both.
 */
class RecordAdapter(var type: Int = 0) : BaseRecyclerAdapter<NoteItem, RecordAdapter.VH>() {

    var onLongClickListener: ((Int, NoteInfo) -> Unit)? = null
    /**
     * Holds only the audio adapter of the most recently bound row. Other rows' adapters are
     * reached through audioAdapterMap.
     */
    var mAudioAdapter: RecordAudioAdapter? = null
    var onAIRecognizeClick: ((record: Record) -> Unit)? = null
    /**
     * Keyed by note_id. Rebinding the same note replaces its entry with the new adapter.
     */
    var audioAdapterMap = HashMap<Long, RecordAudioAdapter>()

    override fun onCreateItemHolder(parent: ViewGroup): VH {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.record_list_item, parent, false)
        return VH(view)
    }

    override fun onBindItemHolder(holder: VH, position: Int) {
        // Items without noteInfo are skipped, and their holder is left as it was.
        val noteInfo = items[position].noteInfo ?: return
        val isCollapsed = items[position].isCollapsed
        val context = holder.itemView.context
        if (type == 11) {
            holder.mCustomerContainer.visibility = View.GONE
        } else {
            holder.mCustomerContainer.visibility = View.VISIBLE
        }
        if (type != 11) {
            // Whitespace-only names count as empty: "  " trims to "" and shows no_name_label.
            if (TextUtils.isEmpty(noteInfo.name.trim())) {
                holder.mName.text = context.resources.getString(R.string.no_name_label)
            } else {
                holder.mName.text = noteInfo.name
            }
            if (!TextUtils.isEmpty(noteInfo.company)) {
                holder.mCompany.text = noteInfo.company
                holder.mCompany.visibility = View.VISIBLE
            } else  {
                holder.mCompany.visibility = View.GONE
            }
            holder.mCustomerContainer.setOnClickListener(
                ClientOpenClickListener(
                    context, noteInfo
                )
            )
            // adapterPosition is read when the press happens, so a row that moved after binding
            // still reports its current index.
            holder.mCustomerContainer.setOnLongClickListener { view ->
                dispatchLongClick(holder.adapterPosition, noteInfo)
                true
            }
        }
        if (type == 7 || type == 1) {
            holder.mCreator.visibility = View.GONE
        } else {
            holder.mCreator.visibility = View.VISIBLE
            holder.mCreator.text = noteInfo.user_name
        }
        val info = noteInfo.getInfo()
        // With no info text, the content line shows the record type's label instead.
        if (TextUtils.isEmpty(info)) {
            holder.mContent.visibility = View.VISIBLE
            holder.mContent.setText(NoteShareUtils.getRecordType(context.resources, noteInfo.type), isCollapsed)
        } else {
            holder.mContent.visibility = View.VISIBLE
            holder.mContent.setText(noteInfo.getInfo(), isCollapsed)
        }
        if (TextUtils.isEmpty(noteInfo.position)) {
            holder.mAddress.visibility = View.GONE
        } else {
            holder.mAddress.text = noteInfo.position
            holder.mAddress.visibility = View.VISIBLE
            holder.mAddress.setOnClickListener {
                // Uses the adapter's own context rather than the row's. position is passed twice,
                // together with the coordinates that CCEUtils.getLatLng parses from lnglat.
                CCEUtils.showAddressView(
                    this@RecordAdapter.context,
                    noteInfo.position,
                    CCEUtils.getLatLng(
                        noteInfo.lnglat
                    ),
                    noteInfo.position
                )
            }
            holder.mAddress.setOnLongClickListener { view ->
                dispatchLongClick(holder.adapterPosition, noteInfo)
                true
            }
        }
        // A create_time of 0 or below hides the time instead of showing a relative date.
        if (noteInfo.create_time > 0) {
            holder.mTime.text =
                CCEUtils.getComparedDate(context.resources, noteInfo.create_time)
            holder.mTime.visibility = View.VISIBLE
        } else {
            holder.mTime.visibility = View.GONE
        }
        val imgUrls = noteInfo.url
        if (imgUrls != null && imgUrls.size > 0) {
            var aryStr = ArrayList<String>()
            // Only non-null URLs ending in .jpg reach the image view: ["a.jpg", "b.png", null]
            // becomes ["a.jpg"]. The check is case-sensitive, so "c.JPG" is dropped as well.
            for (item in imgUrls) {
                if (item != null && item.endsWith(".jpg")) {
                    aryStr.add(item)
                }
            }
            holder.mImageView.setImageViews(aryStr)
            holder.mImageView.setOnLongClickListener { view ->
                dispatchLongClick(holder.adapterPosition, noteInfo)
                true
            }
        } else {
            holder.mImageView.visibility = View.GONE
        }
        holder.mType.setImageResource(NoteShareUtils.getTypeResource(noteInfo.type))
        holder.itemView.setOnLongClickListener { view ->
            dispatchLongClick(holder.adapterPosition, noteInfo)
            true
        }
        // Null audio becomes an empty list, which hides rv_audio at the end of the bind. Mutable lists
        // both: the cast to MutableList refuses Kotlin's read-only emptyList().
        val audioList = (noteInfo.audio?.toMutableList() ?: mutableListOf()) as MutableList<NoteInfo.AudioBean>
        holder.mRvAudio.layoutManager = LinearLayoutManager(context)
        // Holders are recycled, so the divider is added only when the RecyclerView has none.
        // Adding it on every bind would stack the spacing.
        if (holder.mRvAudio.itemDecorationCount == 0) {
            holder.mRvAudio.addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL,
                    ContextCompat.getColor(context, R.color.color_transparent),
                    8f,
                    0,
                    0,
                    false
                )
            )
        }
        // Each bind creates a new audio adapter from the current AudioBean list. This is how
        // notifyItemChanged in updateAudioStatusByAudioId makes the updated status, summary and
        // URL appear.
        mAudioAdapter = RecordAudioAdapter(1)
        mAudioAdapter?.setDataFormat(noteInfo.note_id, audioList)
        mAudioAdapter?.onRecordResultClick = { record ->
            showAiAudioResult(record)
        }
        mAudioAdapter?.onAIRecognizeClick = {
            onAIRecognizeClick?.invoke(it)
        }
        holder.mRvAudio.adapter = mAudioAdapter
        // Stored so that notifyAudioPlayStatusByAudioId can reach this row's adapter without a
        // rebind.
        audioAdapterMap[noteInfo.note_id] = mAudioAdapter as RecordAudioAdapter
        holder.mRvAudio.isVisible = audioList.isNotEmpty()
    }

    private fun dispatchLongClick(position: Int, noteInfo: NoteInfo) {
        // While the recorder reports that it is recording, long presses reach no listener.
        if (!AudioRecorderManager.getInstance().isRecording) {
            onLongClickListener?.invoke(position, noteInfo)
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCustomerContainer: View = itemView.findViewById(R.id.container_customer_info)
        val mName: TextView = itemView.findViewById(R.id.tv_record_item_name)
        val mCompany: TextView = itemView.findViewById(R.id.tv_record_item_company)
        val mContent: ExpandableTextView = itemView.findViewById(R.id.tv_record_item_content)
        val mAddress: TextView = itemView.findViewById(R.id.tv_record_item_address)
        val mTime: TextView = itemView.findViewById(R.id.tv_record_item_time)
        val mCreator: TextView = itemView.findViewById(R.id.tv_record_item_creator)
        val mImageView: RecordListImageView = itemView.findViewById(R.id.layout_record_item_img)
        val mType: ImageView = itemView.findViewById(R.id.img_record_item_type)
        val mRvAudio: RecyclerView = itemView.findViewById(R.id.rv_audio)
    }

    /**
     * 根据 audioId 来更新对应的 item
     */
    fun updateAudioStatusByAudioId(message: AIRecognizeResultMessage) {
        // A message without an audio_id cannot be matched and is ignored.
        val audioId = message.audio_id ?: return
        var noteItem: NoteItem?
        var audioBean: NoteInfo.AudioBean?

        val targetIndex = items.indexOfFirst { item ->
            val note = item.noteInfo
            val audioBeanList = note?.audio
            if (audioBeanList == null) {
                false
            } else {
                audioBeanList.any { it.audio_id == audioId }
            }
        }
        // 找到了才继续执行
        if (targetIndex != -1) {
            noteItem = items[targetIndex]
            audioBean =
                noteItem.noteInfo?.audio?.firstOrNull { it.audio_id == audioId }

            // 更新数据源
            audioBean?.status = message.status
            // A null or empty summary keeps the existing ai_summary, while status and file_url are
            // always overwritten from the message.
            if (!message.summary_info.isNullOrEmpty()) {
                audioBean?.ai_summary = message.summary_info
            }
            audioBean?.file_url = message.audio_url

            // 刷新这个 item
            this.notifyItemChanged(targetIndex)
        }
    }

    fun clear() {
        items.clear()
        // Every position is gone, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    fun remove(position: Int) {
        items.removeAt(position)
        // Only this row is animated out. Rows after it shift up by one position.
        notifyItemRemoved(position)
    }

    fun notifyAudioPlayStatusByAudioId(audioId: String, status: Int?) {
        // The search stops at the first bean whose audio_id matches. If that note has no adapter
        // in audioAdapterMap, nothing is notified and later notes are not searched.
        for (item in items) {
            val noteInfo = item.noteInfo ?: continue
            for (audioBean in noteInfo.audio ?: continue) {
                if (audioBean.audio_id == audioId) {
                    val audioAdapter = audioAdapterMap[noteInfo.note_id] ?: return
                    audioAdapter.notifyRecord(audioId, status)
                    return
                }
            }
        }
    }

    private fun showAiAudioResult(record: Record) {
        val fragment = AiAudioResultDialogFragment.newInstance(2, record)
        // The result dialog needs a support FragmentManager. With any other kind of context, the
        // tap shows nothing.
        if (context is AppCompatActivity) {
            fragment.show(
                (context as AppCompatActivity).supportFragmentManager,
                "dialog_fragment_ai_audio_result"
            )
        }
    }
}
