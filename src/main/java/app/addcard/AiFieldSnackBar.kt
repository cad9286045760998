/*
 * Shows a transparent, indefinite Snackbar with a custom view telling how many fields were
 * recognised, and removes it after two seconds. A main-thread Handler holds the timed removal.
 * dismiss() cancels that pending timer, slides the bar down and only then hides it and drops the
 * reference. The dismissing flag keeps repeated calls from starting a second animation.
 */
package app.addcard

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.pelrofen.camcard.enterprise.R

class AiFieldSnackBar {
    private var snackbar: Snackbar? = null
    private val handler = Handler(Looper.getMainLooper())
    private var dismissing = false

    fun show(anchorView: View, fieldNum: Int) {
        val context = anchorView.context
        // Empty text and indefinite length: the inflated view supplies the content and the handler
        // below supplies the timeout.
        snackbar = Snackbar.make(anchorView, "", Snackbar.LENGTH_INDEFINITE)
        val layout = snackbar!!.view as ViewGroup
        // Padding and background are cleared so only the custom view's own styling shows.
        layout.setPadding(0, 0, 0, 0)
        layout.setBackgroundColor(Color.TRANSPARENT)

        val customView = LayoutInflater.from(context)
            .inflate(R.layout.view_ai_recognied_field_snack_bar, null)
        val tv: TextView = customView.findViewById<TextView>(R.id.tv_filed_num)
        tv.setText(context.getString(R.string.ccb_143_ai_recognize_field_tip, fieldNum))
        // Inserted at index 0, ahead of the Snackbar's default children.
        layout.addView(customView, 0)
        snackbar?.show()

        // After 2000 ms the bar closes through the Snackbar's own dismiss, not the slide animation
        // in dismiss().
        handler.postDelayed(Runnable { dismissAndClear() }, 2000)
    }

    private fun dismissAndClear() {
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        handler.removeCallbacksAndMessages(null)
    }

    private fun hideView() {
        dismissing = false
        if (snackbar != null && snackbar!!.view != null) {
            snackbar!!.view.visibility = View.GONE
        }
        snackbar = null
    }

    fun dismiss() {
        // Does nothing unless a bar exists and is on screen; calls made while the animation runs
        // are ignored.
        if (snackbar != null && snackbar!!.isShown) {
            if (!dismissing) {
                dismissing = true
                handler.removeCallbacksAndMessages(null)
                val snackbarView = snackbar?.view as ViewGroup
                // Translating by the view's own height moves it fully below its resting place,
                // e.g. a 150 px bar ends 150 px lower.
                val targetY: Float = snackbarView.height.toFloat()
                snackbarView.animate()
                    .translationY(targetY)
                    .setDuration(250)
                    .withEndAction {
                        hideView()
                    }
                    .start()
            }
        }
    }
}
