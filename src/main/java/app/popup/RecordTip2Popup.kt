/*
 * One-time tip popup dropped below an anchor. show() does nothing unless the CorpSettings flag is
 * still true, and clears the flag after showing. The close icon dismisses it, as do outside
 * touches.
 */
package app.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.pelrofen.camcard.enterprise.R

import app.util.CorpSettings

class RecordTip2Popup(context: Context): PopupWindow() {
    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_record_tip_popup_2, null)
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT

        isOutsideTouchable = true

        // The color comes from the com.pelrofen.camera R class, not this module's.
        val backgroundColor = ContextCompat.getColor(context, com.pelrofen.camera.R.color.color_transparent)
        setBackgroundDrawable(ColorDrawable(backgroundColor))

        val close: ImageView = contentView.findViewById(R.id.iv_close)
        close.setOnClickListener {
            dismiss()
        }
    }

    fun show(anchorView: View) {
        // The tip is shown only once
        if(CorpSettings.getRecordTip2(contentView.context)) {
            showAsDropDown(anchorView)
            // Cleared after showing, so later calls return without showing.
            CorpSettings.setRecordTip2(contentView.context, false)
        }
    }
}
