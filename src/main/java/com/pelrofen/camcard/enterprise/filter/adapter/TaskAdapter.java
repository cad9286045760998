/*
 * Lists task-filter TagInfo rows in which the last position acts as a link and every earlier row
 * is selectable. selectedType is read once from TaskSelection in the constructor, and an earlier
 * row shows its checkmark when positionToType of its position equals it. Tapping such a row stores
 * that type and the tag id into TaskSelection, logs for ids -2 and -6, posts a FilterInfoHolder on
 * the EventBus and notifies the listener. The last row shows an arrow, logs and only notifies. The
 * count view is hidden on every row.
 */
package com.pelrofen.camcard.enterprise.filter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.selection.TaskSelection;
import app.cardholder.FilterInfoHolder;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.logagent.LogAgent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.VH> {

    private final ArrayList items = new ArrayList();
    private OnTaskItemClickListener itemClickListener;

    /**
     * Compared with the int from positionToType; the initial -1 is replaced in the constructor.
     */
    private long selectedType = -1;

    public TaskAdapter() {
        // Read only here, so a later change to TaskSelection's type is reflected only by a newly
        // built adapter.
        selectedType = TaskSelection.INSTANCE.getType();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_card_dialog, parent, false);
        return new VH(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        TagInfo item = (TagInfo) items.get(position);
        holder.countView.setVisibility(View.GONE);
        holder.titleView.setText(item.tag_name);

        // With three items position 2 is the link; with a single item the only row is the link and
        // nothing is selectable.
        if (position == getItemCount() - 1) {
            holder.checkmarkView.setImageResource(R.drawable.ic_arrow_right_gray_large);
            holder.checkmarkView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(view -> {
                LogAgent.action("CCB_TaskListPage", "click_subordinate_tasks", null);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            });
        } else {
            // The image is reset because a recycled holder may still carry the arrow from the last
            // row.
            holder.checkmarkView.setVisibility(View.GONE);
            holder.checkmarkView.setImageResource(R.drawable.ic_checkmark_blue);
            holder.checkmarkView.setVisibility(selectedType == positionToType(position) ? View.VISIBLE : View.GONE);
            // The click uses the position captured at bind time to pick the type it stores.
            holder.itemView.setOnClickListener(view -> {
                //记录选中的类型
                TaskSelection.INSTANCE.setSelect(positionToType(position), item.getId());
                // Only ids -2 and -6 log an action; every selectable row still updates
                // TaskSelection, posts the event and notifies.
                if (item.getId() == -2) {
                    LogAgent.action("CCB_TaskListPage", "click_my_tasks", null);
                } else if (item.getId() == -6) {
                    LogAgent.action("CCB_TaskListPage", "click_my_assigned_tasks", null);
                }
                EventBus.getDefault().post(new FilterInfoHolder(item));

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Maps 0 to MY_TASK, 1 to DISTRIBUTION_TASK and any other position to SUBORDINATE_TASK, e.g.
     * position 2 in a four-item list.
     */
    private int positionToType(int position) {
        if (position == 0) {
            return TaskSelection.TASK_SUBTYPE_MY_TASK;
        } else {
            if (position == 1) {
                return TaskSelection.TASK_SUBTYPE_DISTRIBUTION_TASK;
            }
            return TaskSelection.TASK_SUBTYPE_SUBORDINATE_TASK;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(ArrayList<TagInfo> mDataList) {
        items.clear();
        items.addAll(mDataList);
        // Redraws every row; the link row moves to whatever position is now last.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnTaskItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnTaskItemClickListener {
        void onItemClick(TagInfo item);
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
