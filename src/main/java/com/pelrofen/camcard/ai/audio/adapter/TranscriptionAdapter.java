package com.pelrofen.camcard.ai.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.ai.AiAudioTranscriptionData;

import java.util.List;

import aiaudio.AudioPlayer;

/**
 * The transcript of a recording: one row per sentence with its speaker, time and text. The row
 * whose time span holds the player's position is the current one, shown in the theme colour.
 */
public class TranscriptionAdapter extends RecyclerView.Adapter<TranscriptionAdapter.VH> {
    private final List<AiAudioTranscriptionData.Transcription> transcriptions;
    /** The engine the server transcribed with, as the task reports it. */
    private final String transcriptionEngine;
    private final Context context;

    public TranscriptionAdapter(List<AiAudioTranscriptionData.Transcription> transcriptions,
            String transcriptionEngine, Context context) {
        this.transcriptions = transcriptions;
        this.transcriptionEngine = transcriptionEngine;
        this.context = context;
    }

    /**
     * Index of the sentence being played: the one whose start..end span (seconds) holds the
     * player's position; 0 when none does.
     */
    public int getCurrentPlayingIndex() {
        double seconds = AudioPlayer.Companion.getInstance().getCurrentPosition() / 1000.0;
        for (int i = 0; i < transcriptions.size(); i++) {
            AiAudioTranscriptionData.Transcription t = transcriptions.get(i);
            if (seconds >= t.start && seconds < t.end) {
                return i;
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_audio_transcription, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AiAudioTranscriptionData.Transcription t = transcriptions.get(position);
        holder.speakerText.setText(t.speaker);
        holder.timeText.setText(t.time);
        holder.contentText.setText(t.content);
        boolean current = AudioPlayer.Companion.getInstance().isPlaying() && position == getCurrentPlayingIndex();
        holder.contentText.setTextColor(ContextCompat.getColor(context, current ? R.color.color_005fd0 : R.color.color_212121));
    }

    @Override
    public int getItemCount() {
        return transcriptions.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView speakerText;
        final TextView timeText;
        final TextView contentText;

        VH(@NonNull View itemView) {
            super(itemView);
            speakerText = itemView.findViewById(R.id.tv_speaker);
            timeText = itemView.findViewById(R.id.tv_time);
            contentText = itemView.findViewById(R.id.tv_content);
        }
    }
}
