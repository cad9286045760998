/*
 * Shows a static import guide screen with a white status bar and the newer toolbar, and closes
 * itself when the got-it text is tapped.
 */
package com.pelrofen.camcard.ai.audio

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.pelrofen.actionbar.ActionBarActivity
import com.pelrofen.actionbar.manager.EdgeToEdgeManager
import com.pelrofen.camcard.enterprise.R

class AiAudioImportGuideActivity : ActionBarActivity() {
    override fun getStatusBarStyle(): EdgeToEdgeManager.BarStyle {
        return EdgeToEdgeManager.BarStyle.WHITE
    }

    override fun useNewToolBar(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_audio_import_guide)

        val mTvGotIt = findViewById<View>(R.id.mTvGotIt) as TextView
        // The guide holds no state, so finishing is the only action it takes.
        mTvGotIt.setOnClickListener { finish() }
    }
}
