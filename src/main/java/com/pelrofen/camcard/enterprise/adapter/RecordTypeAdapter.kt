/*
 * Adapter for a list of record types. Each row shows the icon from item.res and the label from
 * item.type. A tap on a row passes that row's ResourceValueItem to the onItemClick callback.
 * setData replaces the whole list and redraws every row.
 */
package com.pelrofen.camcard.enterprise.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addcard.ResourceValueItem
import com.pelrofen.camcard.enterprise.R

class RecordTypeAdapter : RecyclerView.Adapter<RecordTypeAdapter.VH>() {

    private val items = mutableListOf<ResourceValueItem>()
    /**
     * When this is null, taps do nothing. It is read at click time, so it can be assigned before
     * or after setData.
     */
    var onItemClick: ((ResourceValueItem) -> Unit)? = null

    fun setData(list: List<ResourceValueItem>) {
        // Clears and refills the adapter's own list, so the caller's list is not kept.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val mIvIcon: ImageView = view.findViewById(R.id.img_record_type_item)
        val mTvItem: TextView = view.findViewById(R.id.tv_record_type_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_record_type, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.mIvIcon.setImageResource(item.res)
        holder.mTvItem.setText(item.type)

        holder.itemView.setOnClickListener {
            // Passes the item captured when the row was bound, and reads the callback only when
            // the tap happens.
            onItemClick?.invoke(item)
        }
    }
}
