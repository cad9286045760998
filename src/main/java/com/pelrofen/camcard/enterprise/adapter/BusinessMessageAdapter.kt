/*
 * Adapter for the business message list. The row content depends on each BusinessMessageItem's
 * type. Only type 0 is handled here: it shows the incoming-call icon and text, logs a trace, and a
 * tap opens IncomingCallActivity. For any other type, onBindViewHolder sets nothing.
 */
package com.pelrofen.camcard.enterprise.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.message.BusinessMessageItem
import com.pelrofen.camcard.enterprise.IncomingCallActivity
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.logagent.LogAgent

class BusinessMessageAdapter : RecyclerView.Adapter<BusinessMessageAdapter.VH>() {
    private val items = ArrayList<BusinessMessageItem>()

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mIvMessage: ImageView = itemView.findViewById(R.id.iv_message)
        val mTvMessage: TextView = itemView.findViewById(R.id.tv_message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_business_message, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        when (item.type) {
            0 -> {
                // This runs on every bind, so the trace is logged again each time the row is
                // rebound, such as when it scrolls back into view.
                LogAgent.trace("CCB_MessageCenter", "show_team_share_card_ready", null)
                holder.mIvMessage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_business_message_incoming_call_bg))
                holder.mTvMessage.text = context.getString(R.string.ccb_143_business_message_incoming_call)
                holder.itemView.setOnClickListener {
                    // Uses the row view's context, so the launch below does not depend on the
                    // adapter holding a context.
                    openIncomingCall(context, it)
                }
            }
        }
    }

    private fun openIncomingCall(context: Context, view: View) {
        val i = Intent(context, IncomingCallActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
        // The click event is logged after the activity launch has been requested.
        LogAgent.action("CCB_MessageCenter", "click_turn_on_caller_id_now", null)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Copies the given list into the adapter's own list, so later changes to the caller's list do
     * not show until setData is called again, and then redraws every row.
     */
    fun setData(list: ArrayList<BusinessMessageItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }
}
