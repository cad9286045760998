/*
 * One-time tip shown just above an anchor that closes itself two seconds after appearing. show()
 * measures the content to get its height and offsets the drop-down by that amount. It then clears
 * the CorpSettings flag and schedules the auto-dismiss.
 */
package app.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.pelrofen.camcard.enterprise.R

import app.util.CorpSettings

class RecordTip3Popup(context: Context): PopupWindow() {
    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_record_tip_popup_3, null)
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT

        isOutsideTouchable = true

        val backgroundColor = ContextCompat.getColor(context, com.pelrofen.camera.R.color.color_transparent)
        setBackgroundDrawable(ColorDrawable(backgroundColor))
    }

    /**
     * The user may already have closed it with an outside touch before the timer fires.
     */
    private fun dismissIfShowing() {
        if(isShowing) {
            dismiss()
        }
    }

    fun show(anchorView: View) {
        if(CorpSettings.getRecordTip3(contentView.context)) {
            // The window is not laid out yet, so an unspecified measure is needed to get a height.
            contentView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            val height = contentView.measuredHeight
            // Show above the anchor
            showAsDropDown(anchorView, 0, -(height + anchorView.height))

            CorpSettings.setRecordTip3(contentView.context, false)
            contentView.postDelayed({
                dismissIfShowing()
            }, 2000)
        }
    }
}
