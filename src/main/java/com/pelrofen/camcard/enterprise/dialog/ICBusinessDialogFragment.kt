/*
 * Shows a full-width dialog that promotes the incoming-call feature. The image picks a tip
 * drawable by CardUtils.isJapan(). The enable button logs a click with the user's role, opens
 * IncomingCallActivity and dismisses. The close icon only dismisses. Window size and background
 * are set in onStart, which runs once the dialog exists and just before it is shown.
 */
package com.pelrofen.camcard.enterprise.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelrofen.camcard.CardUtils
import com.pelrofen.camcard.enterprise.IncomingCallActivity
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.logagent.LogAgent
import com.pelrofen.tianshu.TianShuAPI

class ICBusinessDialogFragment : DialogFragment() {

    companion object {
        /**
         * Tag string that callers can pass to show() and use to find the fragment again. It
         * matches the layout name.
         */
        const val TAG = "dialog_incoming_call_business"

        fun newInstance(): ICBusinessDialogFragment {
            return ICBusinessDialogFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_incoming_call_business, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width fills the screen and the height follows the content. The transparent
            // background lets the layout's own background show instead of the default dialog
            // frame.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ivIncomingCall: ImageView = view.findViewById(R.id.iv_incoming_call)
        // True selects the _ja tip image; false uses the _en one.
        val isJA = CardUtils.isJapan()
        ivIncomingCall.setImageDrawable(
            ContextCompat.getDrawable(
                view.context,
                if (isJA) R.drawable.ic_dialog_incoming_call_tip_ja
                else R.drawable.ic_dialog_incoming_call_tip_en,
            )
        )
        val btEnableNow: Button = view.findViewById(R.id.bt_enable_now)
        btEnableNow.setOnClickListener {
            // Role falls back to 0 when there is no account API or no login info, so the log event
            // always carries a role_type value.
            val role = TianShuAPI.getAccountAPI()?.loginInfo?.role ?: 0
            LogAgent.action(
                "CCB_CmpCardholder", "click_enable_now",
                LogAgent.json().add("role_type", role).get()
            )
            // startActivity needs the fragment to be attached to a host, so it runs before
            // dismiss.
            startActivity(Intent(activity, IncomingCallActivity::class.java))
            dismiss()
        }
        val ivClose: ImageView = view.findViewById(R.id.iv_close)
        ivClose.setOnClickListener {
            dismiss()
        }
    }
}
