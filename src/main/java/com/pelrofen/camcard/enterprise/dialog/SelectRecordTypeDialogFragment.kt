/*
 * Shows a bottom sheet that lists the five record types in typeArray and reports the one the user
 * taps. onViewCreated sets up a vertical RecyclerView with dividers and hands a mutable copy of
 * typeArray to a RecordTypeAdapter. It then wires the adapter's item click to
 * onTypeChangeListener, followed by dismiss. The caller must assign onTypeChangeListener before
 * the user taps; with no listener set, a tap only closes the sheet.
 */
package com.pelrofen.camcard.enterprise.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.camcard.enterprise.adapter.RecordTypeAdapter
import com.pelrofen.widget.DividerItemDecoration
import app.addcard.ResourceValueItem

class SelectRecordTypeDialogFragment : BottomSheetDialogFragment() {
    private val items: MutableList<Any> = ArrayList()
    private var adapter: RecordTypeAdapter? = null
    /**
     * Receives the chosen ResourceValueItem. It is invoked once per tap, just before the sheet
     * dismisses.
     */
    var onTypeChangeListener: ((ResourceValueItem) -> Unit)? = null

    companion object {
        const val TAG = "dialog_select_record_type"
        /**
         * Array order is the display order. Each entry pairs an icon, a label string and a key
         * string. For example, the third row shows ic_type_call with the phone label and carries
         * the key conference_call.
         */
        val typeArray: Array<ResourceValueItem> = arrayOf(
            ResourceValueItem(R.drawable.ic_type_visit_out, R.string.c_record_type_visit_other, "visit_to"),
            ResourceValueItem(R.drawable.ic_type_visit_in, R.string.c_record_type_visit_me, "to_visit"),
            ResourceValueItem(R.drawable.ic_type_call, R.string.c_record_type_phone, "conference_call"),
            ResourceValueItem(R.drawable.ic_type_email, R.string.c_record_type_email, "email"),
            ResourceValueItem(R.drawable.ic_type_more, R.string.c_record_type_other, "other"),
        )

        fun newInstance(): SelectRecordTypeDialogFragment {
            // The arguments are an empty Bundle, and the fragment reads nothing from them.
            val args = Bundle()
            val fragment = SelectRecordTypeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getTheme(): Int {
        // Replaces the default dialog theme with this Material3 bottom sheet style.
        return R.style.BottomSheetDialog_Material3
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_select_record_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvType = view.findViewById<RecyclerView>(R.id.mRvType)
        rvType.layoutManager = LinearLayoutManager(activity)
        rvType.addItemDecoration(
            DividerItemDecoration(
                view.context,
                DividerItemDecoration.VERTICAL,
                ContextCompat.getColor(view.context, R.color.color_e7e7e7),
                0.5f,
                16,
                0,
                false
            )
        )
        adapter = RecordTypeAdapter().apply {
            // toMutableList makes a new list, so any reordering or resizing inside the adapter
            // leaves the shared companion array untouched.
            setData(typeArray.toMutableList())
        }
        rvType.adapter = adapter
        // The item is forwarded before dismiss, so the listener runs while the sheet is still
        // showing.
        adapter?.onItemClick = {
            onTypeChangeListener?.invoke(it)
            dismiss()
        }
    }
}
