/*
 * Opens the client detail screen for a note's client. On click it starts
 * ClientInfoFragment.Activity with the note's name, company and file_name as extras, plus
 * EXTRA_LOADTYPE set to 0.
 */
package com.pelrofen.camcard.enterprise.fragments.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment
import com.pelrofen.camcard.sales.api.NoteInfo

class ClientOpenClickListener(val context: Context, val info: NoteInfo) : View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(context, ClientInfoFragment.Activity::class.java)
        intent.putExtra(
            "EXTRA_LOADTYPE",
            0
        )
        intent.putExtra("EXTRA_NAME", info.name)
        intent.putExtra("EXTRA_COMPANY", info.company)
        // The note's file_name travels under the VCF id key.
        intent.putExtra("EXTRA_VCF_ID", info.file_name)
        context.startActivity(intent)
    }
}
