/*
 * Renders the conversation-assistant categories, with each row showing the category icon and name
 * together in one text. The row at selectedPosition gets one background drawable and every other
 * row gets another. Tapping a row only reports its position and item to the registered
 * OnCategoryClickListener. The adapter never changes its own selection, so the caller has to call
 * setSelected to move the highlight, and selectedCategoryId reads the id from the same list.
 * setData replaces all items and redraws every row.
 */
package com.pelrofen.camcard.ai.audio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelrofen.camcard.enterprise.R
import com.pelrofen.tianshu.ai.AiAudioCategoryListData.AiAudioTemplateList

/**
 *@description：对话助手,分类列表
 */
class AiAudioCategoryAdapter: RecyclerView.Adapter<AiAudioCategoryAdapter.VH>() {
    private var items = mutableListOf<AiAudioTemplateList>()
    /**
     * -1 means no row is highlighted, since no bound position equals it.
     */
    private var selectedPosition = -1
    fun setData(data: Array<AiAudioTemplateList>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    private var categoryClickListener: OnCategoryClickListener? = null

    fun setOnCategoryClickListener(categoryClickListener: OnCategoryClickListener) {
        this.categoryClickListener = categoryClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_audio_category, parent, false)
        return VH(view)
    }


    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvCategory.text = "${item.category_icon} ${item.category_name}"

        if (selectedPosition == position) {
            holder.rlCategory.setBackgroundResource(R.drawable.shape_rect_e4f5ff_border_1da9ff_33)
        } else {
            holder.rlCategory.setBackgroundResource(R.drawable.shape_rect_bg_f2f2f2_33)
        }

        holder.rlCategory.setOnClickListener {
            categoryClickListener?.onCategoryClick(position,item)
        }

    }

    /**
     * Valid only after setSelected has stored an index inside the current list; the initial -1
     * matches no item.
     */
    val selectedCategoryId: String get() = items[selectedPosition].category_id
    fun setSelected(pos: Int) {
        selectedPosition = pos
        notifyDataSetChanged()
    }

    interface OnCategoryClickListener{
        fun onCategoryClick(position: Int, item:AiAudioTemplateList)
    }

    override fun getItemCount(): Int = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rlCategory: RelativeLayout =itemView.findViewById(R.id.rl_category)
        val tvCategory: TextView=itemView.findViewById(R.id.tv_category)
    }
}
