/*
 * Shows StaffInfo rows and implements Filterable so that a search constraint can narrow them.
 * allStaff holds the full list from setList, and visibleStaff holds what is shown: setList copies
 * everything into visibleStaff, StaffFilter matches the query against allStaff, and publishResults
 * replaces visibleStaff and redraws. The checked row is the staff member whose user_id equals
 * selectedUserId, which setList reads from TaskSelection, BusinessTalkSelection or
 * CardholderSelector depending on the constructor type. A click passes the current adapter
 * position and the item to the listener without changing the selection.
 */
package com.pelrofen.camcard.enterprise.filter.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.selection.BusinessTalkSelection;
import app.selection.TaskSelection;
import app.cardholder.CardholderSelector;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.StaffInfo;

import java.util.ArrayList;

public class SubordinateAdapter extends RecyclerView.Adapter<SubordinateAdapter.VH> implements Filterable {

    /**
     * Locked while setList writes it and while performFiltering copies it, because Filter runs
     * performFiltering on a worker thread.
     */
    private final ArrayList allStaff = new ArrayList();
    /**
     * Rows currently shown; replaced by setList and by publishResults, and read by getItemCount
     * and binding.
     */
    private final ArrayList visibleStaff = new ArrayList();
    private StaffFilter staffFilter;
    private OnSubordinateClickListener itemClickListener;

    /**
     * Starts at -2 and changes only in setList; for cardholder types it keeps its earlier value
     * when the selector holds another subtype.
     */
    private long selectedUserId = -2L;
    private int filterType;

    public SubordinateAdapter(int type) {
        filterType = type;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_card_dialog, parent, false);
        return new SubordinateAdapter.VH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        StaffInfo item = (StaffInfo) visibleStaff.get(position);
        holder.titleView.setText(item.name);
        holder.checkmarkView.setVisibility(selectedUserId == item.user_id ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return visibleStaff.size();
    }

    public void setList(ArrayList<StaffInfo> list) {
        synchronized (allStaff) {
            allStaff.clear();
            allStaff.addAll(list);
        }
        visibleStaff.clear();
        visibleStaff.addAll(allStaff);
        // Type 2 reads the BusinessTalkSelection tag id, type 1 reads the TaskSelection tag id,
        // and any other type falls through to CardholderSelector.
        if (filterType == 2) {
            selectedUserId = BusinessTalkSelection.INSTANCE.getTagId();
        } else if (filterType == 1) {
            selectedUserId = TaskSelection.INSTANCE.getTagId();
        } else {
            // This local holds the selector's type and hides the field, which the condition below
            // reaches as this.filterType.
            int filterType = CardholderSelector.getSingleton().getType();
            int filterSubType = CardholderSelector.getSingleton().getSubType();
            CardholderSelector.getSingleton().getIndex();
            long userId = CardholderSelector.getSingleton().getId();
            // Example: the selector's type is TYPE_CARDHOLDER, this adapter was built with that
            // same value and the subtype is SUBORDINATE, so selectedUserId becomes the selector's
            // id; with any other subtype the earlier value stays.
            if (filterType == CardholderSelector.TYPE_CARDHOLDER && this.filterType == filterType && filterSubType == CardholderSelector.CARDHOLDER_SUBTYPE_SUBORDINATE) {//子类型为6时需要记住选中的值以回填（其他选项不回填）
                selectedUserId = userId;
            }
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnSubordinateClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnSubordinateClickListener {
        void onItemClick(int index, StaffInfo item);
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

    /**
     * 过滤
     */
    private class StaffFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Lowercased so that matching ignores case; a null constraint counts as empty.
            String prefixString = constraint == null ? "" : constraint.toString().toLowerCase();
            if (TextUtils.isEmpty(prefixString)) {
                // An empty query returns allStaff itself; publishResults then copies its contents
                // into visibleStaff.
                results.values = allStaff;
                results.count = allStaff.size();
            } else {
                final ArrayList snapshot;
                synchronized (allStaff) {
                    // Copied under the lock so that a concurrent setList cannot change the list
                    // during the loop.
                    snapshot = new ArrayList(allStaff);
                }
                final int count = snapshot.size();
                final ArrayList<StaffInfo> newValues = new ArrayList();

                for (int i = 0; i < count; i++) {
                    final StaffInfo value = (StaffInfo) snapshot.get(i);
                    // Matching uses StaffInfo.toString(), not the name field shown in the row;
                    // entries whose text is empty never match a non-empty query.
                    final String nameText = value.toString();
                    if (!TextUtils.isEmpty(nameText)) {
                        final String pinyinText = nameText.toLowerCase();
                        // 先判断字符串包含
                        if (pinyinText.contains(prefixString)) {
                            newValues.add(value);
                            continue;
                        }
                        // 再判断按空格拆分后的各个单词包含
                        String[] words = pinyinText.split(" ");
                        for (String word : words) {
                            if (word.contains(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only ArrayList results are applied; any other value leaves visibleStaff as it was.
            if (results.values instanceof ArrayList) {
                final ArrayList<StaffInfo> showValues = (ArrayList<StaffInfo>) results.values;
                visibleStaff.clear();
                visibleStaff.addAll(showValues);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Filter getFilter() {
        // A single StaffFilter is created lazily and reused for every query.
        if (staffFilter == null) {
            staffFilter = new StaffFilter();
        }
        return staffFilter;
    }
}
