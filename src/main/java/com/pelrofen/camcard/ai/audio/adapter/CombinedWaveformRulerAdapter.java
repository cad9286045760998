package com.pelrofen.camcard.ai.audio.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.ai.audio.view.CombinedWaveformRulerView;

import java.util.ArrayList;
import java.util.List;

import audio.convert.AmplitudeHolder;

/**
 * The recording ruler: one CombinedWaveformRulerView (a 0.1 s slot) per amplitude sample, in the
 * order the recorder delivers them. The time labels start at the initial offset, so a restored
 * recording continues its clock.
 */
public class CombinedWaveformRulerAdapter extends RecyclerView.Adapter<CombinedWaveformRulerAdapter.VH> {
    private final List<AmplitudeHolder> amplitudes = new ArrayList<>();
    private float timeOffsetSeconds = 0;

    /** Appends one sample as the newest slot. */
    public void addAmplitude(AmplitudeHolder holder) {
        amplitudes.add(holder);
        notifyItemInserted(amplitudes.size() - 1);
    }

    /** Seconds already recorded before the first slot of this ruler. */
    public void setInitialTimeOffsetSeconds(float offset) {
        this.timeOffsetSeconds = offset;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(new CombinedWaveformRulerView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.rulerView.setInitialTimeOffsetSeconds(timeOffsetSeconds);
        holder.rulerView.setAmplitude(amplitudes.get(position).amplitude);
    }

    @Override
    public int getItemCount() {
        return amplitudes.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final CombinedWaveformRulerView rulerView;

        VH(@NonNull CombinedWaveformRulerView itemView) {
            super(itemView);
            rulerView = itemView;
        }
    }
}
