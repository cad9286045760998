package com.pelrofen.camcard.ai.audio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.R;

import org.greenrobot.eventbus.EventBus;

import app.ai.AiTemplateInfo;

/**
 * Shows the preview of one summary template (the HTML AiAudioTemplateChooseActivity fetched).
 * "Use this template" posts the template with the chooser's enter type (0: transcribe with it, 1:
 * regenerate the summary) and returns RESULT_OK, which closes the chooser too.
 */
public class AiAudioTemplatePreviewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_ai_audio_template_preview);
        final String templateId = getIntent().getStringExtra("EXTRA_TEMPLATE_ID");
        final int enterType = getIntent().getIntExtra("EXTRA_CHOOSE_TEMPLATE_ENTER_TYPE", 0);
        String html = getIntent().getStringExtra("EXTRA_PREVIEW_HTML");
        WebView previewView = findViewById(R.id.wb_template_preview);
        previewView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
        TextView useButton = findViewById(R.id.tv_use_template);
        useButton.setOnClickListener(v -> {
            EventBus.getDefault().post(new AiTemplateInfo(enterType, templateId == null ? "basic" : templateId));
            setResult(Activity.RESULT_OK);
            finish();
        });
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
}
