/*
 * Shows a RecyclerView filter list in which position 0 is a fixed entry row and each later
 * position shows one FilterInfo from the list passed to setList. Because of that extra row,
 * getItemCount adds one and binding subtracts one to reach the list index, while getItemViewType
 * marks only position 0 as ITEM_TYPE_ADVANCED so onCreateViewHolder inflates its own layout for
 * it. Tapping a list row writes the choice into the shared CardholderSelector singleton, logs it,
 * posts a FilterInfoHolder on the default EventBus and reports 0 to the listener. Tapping the
 * first row only logs and reports 1.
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
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.logagent.LogAgent;

import app.cardholder.FilterInfoHolder;
import app.cardholder.CardholderSelector;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AdvancedFilterAdapter extends RecyclerView.Adapter<AdvancedFilterAdapter.VH> {

    /**
     * Filled only by setList; element i appears at adapter position i + 1.
     */
    private ArrayList items = new ArrayList();
    /**
     * Compared with CARDHOLDER_SUBTYPE_ADVANCED while binding; when it differs, no list row shows
     * a checkmark.
     */
    private final int filterType;
    private OnFilterItemClickListener itemClickListener;

    /**
     * View type of position 0; every other position reports 0 and is bound as a list row.
     */
    public static final int ITEM_TYPE_ADVANCED = 1;

    public AdvancedFilterAdapter(int filter_type) {
        filterType = filter_type;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if(viewType == ITEM_TYPE_ADVANCED){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_advanced, parent, false);
        }else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_card_dialog, parent, false);
        }
        return new VH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            // Shifts past the fixed first row, e.g. position 3 reads items.get(2); position 0
            // never gets here because its view type is ITEM_TYPE_ADVANCED.
            int index = position - 1;
            FilterInfo item = (FilterInfo) items.get(index);
            holder.titleView.setText(item.name);
            if (filterType == CardholderSelector.CARDHOLDER_SUBTYPE_ADVANCED) {
                // The checkmark follows the index stored in the selector at bind time, so a stored
                // index of 2 marks position 3.
                int selectedIndex = CardholderSelector.getSingleton().getIndex();
                holder.checkmarkView.setVisibility(selectedIndex == index ? View.VISIBLE : View.GONE);
            } else {
                holder.checkmarkView.setVisibility(View.GONE);
            }
            // The lambda captures the index computed at bind time and stores it with type
            // TYPE_CARDHOLDER, subtype ADVANCED and -1 as the id.
            holder.itemView.setOnClickListener(view -> {
                CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_ADVANCED, index, -1);
                LogAgent.action("CCB_CmpCardholder", "click_custom_filter_tag", LogAgent.json().add("filter_name", item.name).get());
                EventBus.getDefault().post(new FilterInfoHolder(item));
                if (itemClickListener != null) {
                    // 0 tells the listener that a list row was tapped; the first row passes 1
                    // instead.
                    itemClickListener.onItemClick(0);
                }
            });
        } else {
            holder.itemView.setOnClickListener(view -> {
                LogAgent.action("CCB_CmpCardholder", "click_senior_filter", null);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(1);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_ADVANCED;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // One more than the list for the fixed first row, so an empty list still yields one row.
        return items.size() + 1;
    }

    public void setList(ArrayList<FilterInfo> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnFilterItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnFilterItemClickListener {
        void onItemClick(int index);
    }

    public static class VH extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView countView;
        ImageView checkmarkView;

        public VH(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            countView = itemView.findViewById(R.id.tv_count);
            checkmarkView = itemView.findViewById(R.id.iv_checkmark);
        }
    }
}
