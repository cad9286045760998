/*
 * Bottom sheet that lets the user choose how to make a record: import a local file, start live
 * recording, or read a guide for importing from other apps. The host sets the two callback fields
 * before showing it, and each matching button runs its callback and then closes the sheet. The
 * other-app button logs a click event and opens AiAudioImportGuideActivity itself. Every close
 * uses dismissAllowingStateLoss, so a tap after the host has saved its state does not throw.
 */
package com.pelrofen.camcard.ai.audio.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelrofen.camcard.ai.audio.AiAudioImportGuideActivity
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.logagent.LogAgent

/**
 *@description：记录选择弹框
 */
class AiAudioImportDialogFragment : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "dialog_ai_audio_import"
        fun newInstance(): AiAudioImportDialogFragment {
            return AiAudioImportDialogFragment()
        }
    }

    /**
     * Held only in this instance, so a sheet recreated by the system has both callbacks null until
     * the host sets them again.
     */
    var onImportLocalClick: (() -> Unit)? = null//导入本地
    var onRealTimeRecordingClick: (() -> Unit)? = null//实时录音

    override fun getTheme(): Int {
        return R.style.BottomSheetDialog_Material3
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_ai_audio_import, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_import_local).setOnClickListener {
            onImportLocalClick?.invoke()
            dismissAllowingStateLoss()
        }

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_import_other).setOnClickListener {
            dismissAllowingStateLoss()
            LogAgent.action("CCB_NegotiationRecordCreate", "click_import_from_other_app", null)
            requireActivity().startActivity(Intent(requireActivity(), AiAudioImportGuideActivity::class.java))
        }
        view.findViewById<TextView>(R.id.tv_real_time_recording).setOnClickListener {
            onRealTimeRecordingClick?.invoke()
            dismissAllowingStateLoss()
        }
    }
}
