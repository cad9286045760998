/*
 * Lists DepartmentInfo rows and marks the one whose id equals selectedId. The constructor reads
 * selectedId once from a shared selection: from BusinessTalkSelection when filterType is 1, and
 * from CardholderSelector otherwise. A click only reports the current adapter position and the
 * item to the listener; the adapter stores no new selection, so the checkmark stays on the id
 * captured at construction. setData replaces the list and redraws it.
 */
package com.pelrofen.camcard.enterprise.filter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.DepartmentInfo;

import app.cardholder.CardholderSelector;
import app.selection.BusinessTalkSelection;

import java.util.ArrayList;

public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.VH> {
    /**
     * Filled by setData; binding casts each element to DepartmentInfo.
     */
    private ArrayList items = new ArrayList();
    private OnDepartmentItemClickListener itemClickListener;
    /**
     * Compared with each item's id while binding; departments with an equal id get the checkmark.
     */
    private long selectedId;
    private int filterType;

    public DepartmentAdapter(int filterType) {
        this.filterType = filterType;

        if (filterType == 1) {
            selectedId = BusinessTalkSelection.INSTANCE.getTagId();
        } else {
            selectedId = CardholderSelector.getSingleton().getId();
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_simple_info, parent, false);
        return new DepartmentAdapter.VH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        DepartmentInfo item = (DepartmentInfo) items.get(position);
        holder.titleView.setText(item.name);
        holder.checkmarkView.setVisibility(selectedId == item.id ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                // The position is read when the row is clicked, so it matches the row's current
                // place; it is RecyclerView.NO_POSITION (-1) if the row is no longer laid out.
                itemClickListener.onItemClick(holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(ArrayList<DepartmentInfo> mDataList) {
        items.clear();
        items.addAll(mDataList);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnDepartmentItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnDepartmentItemClickListener {
        void onItemClick(int index, DepartmentInfo item);
    }

    public static class VH extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView checkmarkView;

        public VH(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            checkmarkView = itemView.findViewById(R.id.iv_checkmark);
        }
    }
}
