/*
 * Shows FilterItemBean rows in a popup list and checks the one whose getId equals selectedId.
 * setData supplies the selection and the list together and then redraws, so the checkmark always
 * refers to the list being shown. A click forwards the bean to the listener without changing
 * selectedId, so showing a new selection takes another setData call.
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
import com.pelrofen.camcard.enterprise.filter.bean.FilterItemBean;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.VH> {

    private final ArrayList items = new ArrayList();
    private OnPopupFilterClickListener itemClickListener;

    /**
     * Replaced on each setData; compared with getId of every row while binding.
     */
    private int selectedId = 0;

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popup_filter, parent, false);
        return new FilterAdapter.VH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        FilterItemBean item = (FilterItemBean) items.get(position);
        holder.titleView.setText(item.getTitle());
        // INVISIBLE rather than GONE keeps the checkmark's space reserved in unchecked rows.
        holder.checkmarkView.setVisibility(selectedId == item.getId() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(int selected, ArrayList<FilterItemBean> mDataList) {
        this.selectedId = selected;
        items.clear();
        items.addAll(mDataList);
        // Redraws every row, since both the list and the selected id may have changed.
        notifyDataSetChanged();
    }

    public void setListener(OnPopupFilterClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnPopupFilterClickListener {
        void onItemClick(FilterItemBean item);
    }

    public static class VH extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView checkmarkView;

        public VH(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_item_text);
            checkmarkView = itemView.findViewById(R.id.iv_checkmark);
        }
    }
}
