/*
 * Answers permission questions from the application's base permission record. For AI audio
 * transcription, it blocks the action and explains why with a dialog. The add checks require the
 * passed context itself to be MainApplication, while the audio check reaches the application
 * through applicationContext. checkAiAudioTranscribePermission first confirms the activity and its
 * fragment manager can still host a dialog. It then shows the dialog under one fixed tag, with the
 * message chosen by the login role.
 */
package com.pelrofen.manager

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.pelrofen.camcard.enterprise.MainApplication
import com.pelrofen.camcard.sales.api.Permission
import com.pelrofen.tianshu.TianShuAPI
import com.pelrofen.widget.AlertDialogFragment
import unnamed.ColorRes
import unnamed.StringRes2

object CCBPermissionManager {

    private const val TAG_AI_AUDIO_PRIVILEGE_DIALOG = "dialog_ai_audio_privilege"

    fun isAddContact(context: Context): Boolean {
        // Only a context that is itself MainApplication qualifies, so an Activity gets false even
        // when the flag is set; a null permission record also yields false.
        return if (context is MainApplication) {
            context.basePermission?.getPermission("add_contacts")
                ?: false
        } else {
            false
        }
    }

    fun isAddRecord(context: Context): Boolean {
        return if (context is MainApplication) {
            context.basePermission?.getPermission("enable_biz_activity")
                ?: false
        } else {
            false
        }
    }

    fun isAddTask(context: Context): Boolean {
        return if (context is MainApplication) {
            context.basePermission?.getPermission("enable_tasks")
                ?: false
        } else {
            false
        }
    }

    fun isAudioRecordingAllowed(context: Context): Boolean {
        // Unlike the add checks, this resolves the application from any context, so an Activity
        // works here too.
        val app = context.applicationContext as? MainApplication
        return isAudioRecordingAllowed(app?.basePermission)
    }

    // Recording is allowed unless the permission explicitly says "n"
    fun isAudioRecordingAllowed(permission: Permission?): Boolean {
        // A null permission or a null field compares unequal to "n", so both count as allowed.
        return permission?.can_record_audio != "n"
    }

    @StringRes
    fun aiAudioUpgradeMessageRes(role: Int?): Int {
        // Role 1 gets the administrator wording, everyone else the employee wording
        return if (role == 1) {
            StringRes2.ccb_ai_audio_upgrade_required_admin
        } else {
            StringRes2.ccb_ai_audio_upgrade_required_employee
        }
    }

    fun checkAiAudioTranscribePermission(activity: FragmentActivity?): Boolean {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return false
        }
        val fm = activity.supportFragmentManager
        // showNow commits synchronously, so once state is saved or the manager is gone this
        // returns false without trying to show anything.
        if (fm.isDestroyed || fm.isStateSaved) {
            return false
        }
        if (isAudioRecordingAllowed(activity)) {
            return true
        }
        // The tag lookup keeps repeated calls from stacking a second dialog while one is already
        // attached.
        if (fm.findFragmentByTag(TAG_AI_AUDIO_PRIVILEGE_DIALOG) == null) {
            // A null account API or login info leaves role null, which selects the employee
            // wording.
            val role = TianShuAPI.getAccountAPI()?.loginInfo?.role
            AiAudioPrivilegeDialogFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString(
                            "title",
                            activity.getString(StringRes2.ccb_ai_audio_upgrade_required_title)
                        )
                        putString(
                            "description",
                            activity.getString(aiAudioUpgradeMessageRes(role))
                        )
                    }
                }
                .showNow(fm, TAG_AI_AUDIO_PRIVILEGE_DIALOG)
        }
        // False whenever recording is not allowed, whether or not a dialog was shown this time.
        return false
    }

    class AiAudioPrivilegeDialogFragment : AlertDialogFragment() {
        /**
         * Configures a single-button dialog whose OK only dismisses it, leaving the caller's
         * action blocked.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setTitleTypefaceStyle(Typeface.BOLD)
            setDescriptionColor(ColorRes.color_5F5F5F)
            setDescriptionSize(16f)
            setDescriptionGravity(Gravity.START)
            setSingle(true)
            setPositiveText(getString(StringRes2.button_ok))
            setOnPositiveClickListener {
                it.dismiss()
            }
        }
    }

}
