/*
 * Centered dialog that asks whether to keep recording or drop the recording, with a plain cancel.
 * Each button dismisses first and then runs its callback. Cancel only dismisses, so the host gets
 * no callback for it. The host has to assign onContinueClick and onNotSaveClick after newInstance
 * and before showing, since nothing else sets them.
 */
package com.pelrofen.camcard.ai.audio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.pelrofen.camcard.DisplayUtils
import com.pelrofen.camcard.enterprise.R
import app.util2.ToastUtils

class RecordingCancelDialogFragment : DialogFragment() {
    companion object {
        const val TAG = "dialog_fragment_recording_cancel"
        fun newInstance(): RecordingCancelDialogFragment {
            return RecordingCancelDialogFragment()
        }
    }

    var onContinueClick: (() -> Unit)? = null//继续录音
    var onNotSaveClick: (() -> Unit)? = null//不保存

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_recording_cancel, container, false)
    }

    /**
     * Sizing is done in onStart because the dialog's window exists by then; the window spans the
     * screen width minus 64dp and wraps its content height.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val wlp = window.attributes
                wlp.width = DisplayUtils.getScreenWidth(dialog.context) - ToastUtils.dp2px(64f)
                wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = wlp

                // A transparent window background leaves only the inflated layout's own drawing
                // visible.
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_continue_recording).setOnClickListener {
            dismiss()
            onContinueClick?.invoke()
        }
        view.findViewById<TextView>(R.id.tv_not_save).setOnClickListener {
            dismiss()
            onNotSaveClick?.invoke()
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }
}
