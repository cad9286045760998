/*
 * Shows a list of image paths as RecyclerView items, each with an image and a remove button.
 * setData replaces the list. onBindViewHolder turns each path into a thumbnail path and passes it
 * to a shared ImageLoader, and a fresh ImageLoadCallback fills the view. Image clicks report the
 * holder's current position through onItemClick. The remove button deletes the entry from the
 * adapter's list and redraws every item.
 */
package com.pelrofen.camcard.enterprise.fragments.adapter

import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.pelrofen.camcard.enterprise.util.Const
import util.ImageLoader
import com.pelrofen.camcard.enterprise.R

import java.io.File

class RecordAddImageAdapter: RecyclerView.Adapter<RecordAddImageAdapter.VH>(){
    private var items: ArrayList<String> = arrayListOf()
    private var clickListener: ((Int) -> Unit)? = null
    private var imageLoader: ImageLoader?

    init {
        // Handler() binds to the constructing thread's Looper, so the adapter must be created on a
        // thread that has one, such as the main thread.
        imageLoader = ImageLoader.getInstance(Handler())
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mIvImage: ImageView = itemView.findViewById(R.id.iv_image)
        val mIvClean: ImageView = itemView.findViewById(R.id.iv_clean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_add_image, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val path = items[position]
        val resolvedPath = resolveThumbPath(path)
        imageLoader?.load(resolvedPath, holder.mIvImage, false, 1, 0,
            false, ImageLoadCallback())
        // The position is read when the click happens, not when the item is bound, so it stays
        // correct after earlier items are removed.
        holder.mIvImage.setOnClickListener { clickListener?.invoke(holder.adapterPosition) }
        holder.mIvClean.setOnClickListener {
            val pos = holder.adapterPosition
            // NO_POSITION is returned while the holder is detached or a layout is pending, and
            // removeAt(-1) would throw.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            items.removeAt(pos)
            // Every item is rebound, so each remaining item's listeners pick up its new position.
            notifyDataSetChanged()
        }
    }

    /**
     * A name starting with "LOCAL_" maps to its temp thumbnail: "/x/LOCAL_a.jpg" becomes
     * Const.DIR_TMP + "THUMB_LOCAL_a.jpg". Empty or other paths come back unchanged.
     */
    private fun resolveThumbPath(oriPath: String): String {
        var path = oriPath
        if(!TextUtils.isEmpty(path)){
            var oriFileName = File(path).name
            if(oriFileName.startsWith("LOCAL_")){
                path = Const.DIR_TMP + "THUMB_" + oriFileName
            }
        }
        return path
    }

    var onItemClick: ((Int) -> Unit)?
        get() {
            return clickListener
        }
        set(value) {
            clickListener = value
        }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setData(list: ArrayList<String>?) {
        // Null becomes an empty list. A non-null list is kept by reference, so removals made with
        // the clean button also change the caller's list.
        items = list ?: arrayListOf()
        notifyDataSetChanged()
    }

}
