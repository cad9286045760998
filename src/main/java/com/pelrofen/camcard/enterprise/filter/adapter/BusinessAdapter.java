package com.pelrofen.camcard.enterprise.filter.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.TagInfo;

import app.cardholder.FilterInfoHolder;
import app.selection.BusinessTalkSelection;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists TagInfo entries for a business-talk filter, all in one layout. The first two positions are
 * selectable: the checkmark shows when selectedType, read from the BusinessTalkSelection singleton
 * in setData, equals the type positionToType gives for the row. Tapping one stores that type and
 * the tag id back into the selection, posts a FilterInfoHolder on the EventBus and then tells the
 * listener. Rows from position 2 on show a right arrow instead and only forward the click. Because
 * selectedType starts at 0, the checkmarks reflect the selection only after setData has run.
 */
public class BusinessAdapter extends RecyclerView.Adapter<BusinessAdapter.VH> {

    private final ArrayList items = new ArrayList();
    private OnBusinessItemClickListener itemClickListener;

    /**
     * Copied from BusinessTalkSelection on each setData; compared with positionToType(position)
     * for the first two rows.
     */
    private int selectedType = 0;

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_card_dialog, parent, false);
        return new VH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        TagInfo item = (TagInfo) items.get(position);
        holder.titleView.setText(item.tag_name);
        if (position < 2) {
            // Holders are recycled, so one that last showed the arrow must get its checkmark back;
            // checkmarkDrawable is the image the layout carried when the holder was built.
            holder.checkmarkView.setImageDrawable(holder.checkmarkDrawable);
            holder.checkmarkView.setVisibility(selectedType == positionToType(position) ? View.VISIBLE : View.GONE);
            // The position is re-read from the holder at click time, so a row that has moved still
            // maps to its current type.
            holder.itemView.setOnClickListener(view -> {
                //记录选中的类型
                BusinessTalkSelection.INSTANCE.setSelect(positionToType(holder.getAdapterPosition()), item.getId());
                EventBus.getDefault().post(new FilterInfoHolder(item));
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            });
        } else {
            // From position 2 on the arrow is shown whatever the selection, and the click leaves
            // BusinessTalkSelection untouched.
            holder.checkmarkView.setImageResource(R.drawable.ic_arrow_right_gray_large);
            holder.checkmarkView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Maps 0 to ALL, 1 to MY, 2 to SUBORDINATE and any other value, including -1, to DEPARTMENT;
     * binding only uses it for positions 0 and 1.
     */
    private int positionToType(int position) {
        int type = 0;
        switch (position) {
            case 0:
                type = BusinessTalkSelection.BUSINESS_TALK_SUBTYPE_ALL;
                break;
            case 1:
                type = BusinessTalkSelection.BUSINESS_TALK_SUBTYPE_MY;
                break;
            case 2:
                type = BusinessTalkSelection.BUSINESS_TALK_SUBTYPE_SUBORDINATE;
                break;
            default:
                type = BusinessTalkSelection.BUSINESS_TALK_SUBTYPE_DEPARTMENT;
                break;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(ArrayList<TagInfo> mDataList) {
        items.clear();
        items.addAll(mDataList);
        notifyDataSetChanged();

        // Set in the same call, before the requested rebind runs, so the redrawn rows compare
        // against the new value.
        selectedType = BusinessTalkSelection.INSTANCE.getType();
    }

    public void setOnItemClickListener(OnBusinessItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnBusinessItemClickListener {
        void onItemClick(TagInfo item);
    }

    public static class VH extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView countView;
        ImageView checkmarkView;
        Drawable checkmarkDrawable;

        public VH(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            countView = itemView.findViewById(R.id.tv_count);
            checkmarkView = itemView.findViewById(R.id.iv_checkmark);
            checkmarkDrawable = checkmarkView.getDrawable();
        }
    }
}
