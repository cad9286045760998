/*
 * A full-screen popup that offers two choices, adding a record or adding audio, over a shaded
 * background. The constructor inflates the layout and wires the clicks. show() pads the backdrop's
 * content down to just below the anchor, so the options appear beneath it. Each option reports
 * through onAddRecordListener and then closes the popup, while a tap on the backdrop only closes
 * it.
 */
package app.addcard

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelrofen.camcard.enterprise.R
import app.util2.ToastUtils

class AddRecordPopup (context: Context) : PopupWindow() {
    /**
     * Called with true when the audio option is tapped and false for the record option; while
     * null, taps only dismiss.
     */
    var onAddRecordListener: ((isAddAudio: Boolean) -> Unit)? = null

    private var shadowLayout: LinearLayout? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_add_record_popup, null)
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = true
        val shadowColor = ContextCompat.getColor(context, R.color.color_transparent_10)
        val colorDrawable = ColorDrawable(shadowColor)
        setBackgroundDrawable(colorDrawable)
        // Turning clipping off lets the window extend beyond the screen bounds.
        isClippingEnabled = false
        shadowLayout = contentView.findViewById<LinearLayout>(R.id.ll_shadow)
        if (shadowLayout != null) {
            shadowLayout?.setOnClickListener { onShadowClick(it) }
        }
        contentView.findViewById<TextView>(R.id.tv_add_record).setOnClickListener {
            onAddRecordClick(it)
        }
        contentView.findViewById<TextView>(R.id.tv_add_audio).setOnClickListener {
            onAddAudioClick(it)
        }
    }

    private fun onShadowClick(v: View) {
        dismiss()
    }

    private fun onAddRecordClick(v: View) {
        onAddRecordListener?.invoke(false)
        dismiss()
    }

    private fun onAddAudioClick(v: View) {
        onAddRecordListener?.invoke(true)
        dismiss()
    }

    fun show(anchorView: View) {
        val anchorLocation = IntArray(2)
        anchorView.getLocationOnScreen(anchorLocation)
        // Top padding is the anchor's bottom edge on screen plus a 5dp gap converted by
        // ToastUtils.dp2px; e.g. an anchor at y=200 with height 100 gives 300 plus that gap.
        val y = anchorLocation[1] + anchorView.height + ToastUtils.dp2px(5f)
        shadowLayout?.setPadding(0, y, 0, 0)
        // Shown at 0,0 with no gravity, so the window origin is the screen origin and the
        // screen-space padding above lines up with the anchor.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
    }
}
