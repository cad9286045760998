/*
 * One-time tip popup below an anchor whose title is formatted with a name supplied by the caller.
 * The add action calls onAddTap and then closes the popup; the close icon only closes it. show()
 * checks the detail-tip flag in CorpSettings and clears it after showing, so the title is set only
 * on that first display.
 */
package app.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelrofen.camcard.enterprise.R

import app.util.CorpSettings

class RecordTipDetailPopup(context: Context): PopupWindow() {
    /**
     * Looked up once in init so that show() can fill it in.
     */
    private var titleView: TextView? = null
    var onAddTap: (() -> Unit)? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_record_tip_popup, null)
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT

        isOutsideTouchable = true

        val backgroundColor = ContextCompat.getColor(context, com.pelrofen.camera.R.color.color_transparent)
        setBackgroundDrawable(ColorDrawable(backgroundColor))

        titleView = contentView.findViewById(R.id.tv_title)

        val close: ImageView = contentView.findViewById(R.id.iv_close)
        close.setOnClickListener {
            dismiss()
        }

        val add: TextView = contentView.findViewById(R.id.tv_to_add)
        add.setOnClickListener {
            onAddTap?.invoke()
            dismiss()
        }
    }

    fun show(anchorView: View, title: String?) {
        if(CorpSettings.getDetailRecordTip(contentView.context)) {
            showAsDropDown(anchorView)

            // The text is set after the window is shown, and the view updates in place.
            titleView?.text = contentView.context.getString(R.string.ccb_146_record_popup_title_1, title)
            CorpSettings.setDetailRecordTip(contentView.context, false)
        }
    }
}
