/*
 * Shows summary templates as square cards, filling each with the item's title, up to three
 * sub-lines and its own background colour. A card tap reports the bound position and the
 * template's summary_template_id through listener. The caller marks the choice with setSelected,
 * which shows the v_selected view on that position only and rebinds every row. setData replaces
 * the list wholesale, while addData appends one item and notifies only that insertion.
 */
package com.pelrofen.camcard.ai.audio.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelrofen.camcard.DisplayUtils
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.tianshu.ai.AiAudioCategoryListData.AiAudioTemplateData

import app.timer.ItemClickCallback
import app.util2.ToastUtils

/**
 *@description：对话助手,模板列表
 */
class AiAudioTemplateAdapter : RecyclerView.Adapter<AiAudioTemplateAdapter.VH>() {
    private var items = mutableListOf<AiAudioTemplateData>()
    /**
     * -1 leaves every selection overlay hidden.
     */
    private var selectedPosition = -1

    fun setData(data: Array<AiAudioTemplateData>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    var listener: ItemClickCallback? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_ai_audio_template, parent, false)
        return VH(view)
    }


    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvTemplate.text = item.title
        holder.tvSubTitle1.text = item.image_text?.text_1
        holder.tvSubTitle2.text = item.image_text?.text_2
        holder.tvSubTitle3.text = item.image_text?.text_3
        // background_color must be a string that Color.parseColor accepts, such as #RRGGBB, or
        // this call throws.
        holder.cvRoot.setCardBackgroundColor(Color.parseColor(item.background_color))
        holder.cvRoot.setOnClickListener {
            listener?.onClick(position, item.summary_template_id)
        }

        //设置宽高
        val width: Int = DisplayUtils.getScreenWidth(holder.itemView.context)
        val layoutParams: ViewGroup.LayoutParams = holder.itemView.layoutParams
        // Width and height share one value, so each card is square and two fit across with 48dp
        // left over; if 48dp is 144px on a 1080px screen, each side is (1080-144)/2 = 468px.
        layoutParams.width = (width - ToastUtils.dp2px(48f)) / 2
        layoutParams.height = (width - ToastUtils.dp2px(48f)) / 2
        holder.itemView.layoutParams = layoutParams
        holder.vSelected.visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
    }


    override fun getItemCount(): Int = items.size

    fun setSelected(pos: Int) {
        selectedPosition = pos
        notifyDataSetChanged()
    }
    fun addData(data: AiAudioTemplateData) {
        items.add(data)
        notifyItemInserted(items.size - 1)
    }
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTemplate: TextView = itemView.findViewById(R.id.mTvTemplate)
        val tvSubTitle1: TextView = itemView.findViewById(R.id.mTvSubTitle1)
        val tvSubTitle2: TextView = itemView.findViewById(R.id.mTvSubTitle2)
        val tvSubTitle3: TextView = itemView.findViewById(R.id.mTvSubTitle3)
        val cvRoot: CardView = itemView.findViewById(R.id.cv_root)
        val vSelected: View = itemView.findViewById(R.id.v_selected)
    }
}
