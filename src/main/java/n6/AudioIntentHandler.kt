/*
 * Routes incoming audio intents to AddRecordActivity. ACTION_VIEW is accepted with a
 * content-scheme audio MIME type, and the uri comes from the intent data. ACTION_SEND is accepted
 * with an audio MIME type, and the uri comes from EXTRA_STREAM. Any other intent is ignored. Any
 * exception raised while reading the intent is printed rather than thrown.
 */
package n6

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.pelrofen.camcard.BcrApplication
import com.pelrofen.camcard.enterprise.fragments.record.AddRecordActivity
import aiaudio.AudioRecorderManager

object AudioIntentHandler {

    private fun openAddRecord(uri: Uri) {
        // An active recording takes precedence, so the incoming audio is dropped without opening
        // the record screen.
        if (AudioRecorderManager.getInstance().isRecording) {

            return
        }
        val context = BcrApplication.getApplication()
        val intent = Intent(context, AddRecordActivity::class.java).apply {
            // NEW_TASK is needed because the application context has no task of its own; CLEAR_TOP
            // reuses an existing AddRecordActivity rather than stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("intent_out_audio_uri", uri)
        }
        context.startActivity(intent)
    }

    fun dealExportedIntentFilter(intent: Intent) {
        try {
            val action = intent.action
            val scheme = intent.scheme
            val type = intent.type

            if (Intent.ACTION_VIEW == action) {
                // Only content uris with a non-empty type pass, e.g. audio/mpeg on content passes,
                // while image/png fails.
                if (!TextUtils.isEmpty(type) && ContentResolver.SCHEME_CONTENT == scheme) {
                    if (type!!.startsWith("audio/")) {
                        val uri = intent.data
                        if (uri != null) {

                            openAddRecord(uri)
                        }
                    }
                }
            } else if (Intent.ACTION_SEND == action) {
                if (!TextUtils.isEmpty(type) && type!!.startsWith("audio/")) {
                    // From Android 13 the typed getParcelableExtra is used; older versions use the
                    // untyped form.
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    } else {
                        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    }
                    if (uri == null) return
                    openAddRecord(uri)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
