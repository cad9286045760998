/*
 * A compact recording bar that is visible only while AudioRecorderManager reports an active
 * recording. Tapping the animation opens AddRecordActivity to continue the recording there. The
 * action button toggles pause and resume on both the recorder and RecordingDurationController, and
 * switches the icon and the animation to match. The view does not watch the recorder, so hosts
 * call resetStatus to bring visibility and controls in line with the recorder's state.
 */
package com.pelrofen.camcard.ai.audio.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.record.AddRecordActivity;
import com.pelrofen.logagent.LogAgent;

import aiaudio.AudioRecorderManager;
import aiaudio.RecordingDurationController;

import app.files.ClickThrottle;

public class AiAudioBackgroundView extends LinearLayout {

    private LottieAnimationView lottieView;
    private ImageView actionButton;


    /**
     * Every constructor calls init, so the layout is inflated before its children are looked up.
     */
    public AiAudioBackgroundView(Context context) {
        super(context);
        init();
    }

    public AiAudioBackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AiAudioBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void setupListeners() {
        lottieView = findViewById(R.id.la_ai_audio);
        lottieView.setOnClickListener(v -> {
            // Works only when the view sits in an AppCompatActivity. ClickThrottle drops rapid
            // repeated taps so the activity is not opened twice.
            if (getContext() instanceof AppCompatActivity && ClickThrottle.getInstance().isClick()) {
                LogAgent.action("CCB_BusinessRecordListPage", "click_minimize_recording", null);
                Intent intent = new Intent(getContext(), AddRecordActivity.class);
                intent.putExtra("key_auto_audio", true);
                // The result comes back to the host activity's onActivityResult with request code
                // 101.
                ActivityCompat.startActivityForResult(((AppCompatActivity) getContext()), intent, 101, null);
            }
        });
        actionButton = findViewById(R.id.iv_ai_audio_action);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the recorder's own paused flag rather than on the icon shown, so the
                // toggle stays correct even if the icon is stale.
                if (AudioRecorderManager.getInstance().isPaused()) {
                    // Recorder and duration controller are resumed or paused together so that the
                    // shown elapsed time stops while audio is paused.
                    AudioRecorderManager.getInstance().resumeRecording();
                    RecordingDurationController.getInstance(100L).resume();
                    lottieView.playAnimation();
                    AiAudioBackgroundView.this.actionButton.setImageResource(R.drawable.svg_pause);
                } else {
                    AudioRecorderManager.getInstance().pauseRecording();
                    RecordingDurationController.getInstance(100L).pause();
                    lottieView.pauseAnimation();
                    AiAudioBackgroundView.this.actionButton.setImageResource(R.drawable.svg_play);
                }
            }
        });
        // Runs last, after both views have listeners, so a freshly inflated bar starts in the
        // recorder's current state.
        resetStatus();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_ai_audio_background, this);
        setupListeners();
    }

    public void resetStatus() {
        // When no recording is active, the bar is hidden whatever the paused flag says. Otherwise
        // the icon shows the opposite action: play while paused, pause while recording.
        if (AudioRecorderManager.getInstance().isRecording()) {
            setVisibility(VISIBLE);
            if (AudioRecorderManager.getInstance().isPaused()) {
                actionButton.setImageResource(R.drawable.svg_play);
                lottieView.pauseAnimation();
            } else {
                actionButton.setImageResource(R.drawable.svg_pause);
                lottieView.playAnimation();
            }
        } else {
            setVisibility(GONE);
        }
    }

}
