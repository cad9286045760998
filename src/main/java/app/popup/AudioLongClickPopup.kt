/*
 * Full-screen popup menu with change-template, edit-name and delete entries; each entry calls its
 * caller-set callback and then closes the popup. The constructor inflates the layout and wires the
 * taps. show() pads the shadow layer so the menu sits 5dp below the anchor, then shows the window
 * at the screen origin. Tapping the shadow area closes the popup without calling any callback.
 */
package app.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelrofen.camcard.enterprise.R

import app.util2.ToastUtils

class AudioLongClickPopup(context: Context, type: Int): PopupWindow() {
    /**
     * Kept so show() can set its top padding; it also works as a tap-to-dismiss backdrop.
     */
    private var shadowView: FrameLayout? = null
    var onChangeTemplateClick: (() -> Unit)? = null
    var onEditNameClick: (() -> Unit)? = null
    var onDeleteClick: (() -> Unit)? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_audio_long_click_popup, null)
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.MATCH_PARENT

        isOutsideTouchable = true

        val backgroundColor = ContextCompat.getColor(context, R.color.color_transparent_10)
        setBackgroundDrawable(ColorDrawable(backgroundColor))
        // With clipping off, the window may extend beyond the screen's bounds.
        isClippingEnabled = false

        shadowView = contentView.findViewById(R.id.fl_shadow)
        shadowView?.setOnClickListener {
            dismiss()
        }

        val changeTemplate: TextView = contentView.findViewById(R.id.tv_change_template)
        // type 0 hides the change-template entry; any other value shows it.
        changeTemplate.visibility = if(type == 0) View.GONE else View.VISIBLE
        changeTemplate.setOnClickListener {
            onChangeTemplateClick?.invoke()
            dismiss()
        }

        val editName: TextView = contentView.findViewById(R.id.tv_edit_name)
        editName.setOnClickListener {
            onEditNameClick?.invoke()
            dismiss()
        }

        val delete: TextView = contentView.findViewById(R.id.tv_delete)
        delete.setOnClickListener {
            onDeleteClick?.invoke()
            dismiss()
        }
    }

    fun show(anchorView: View) {
        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        // Push the menu content just below the anchor
        val top = location[1] + anchorView.height + ToastUtils.dp2px(5f)
        shadowView?.setPadding(0, top, 0, 0)

        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
    }
}
