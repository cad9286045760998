/*
 * Binds card-holder filter TagInfo rows in a single layout. The last position gets headerViewType;
 * every other row is a normal row. A normal row shows its checkmark when the constructor's
 * filterType equals the CardholderSelector subtype that positionToSelector gives for its position,
 * and it shows a count taken from the ClientListNum set by setClientNum, matched by tag id.
 * Tapping a normal row writes the type, subtype and position into the CardholderSelector
 * singleton, logs by id, posts a FilterInfoHolder on the EventBus and notifies the listener. The
 * last row shows subordinateNum and either a blue checkmark or an arrow, and a tap on it only logs
 * and notifies. setData, setClientNum and setSubordinateNum each trigger their own redraw.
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
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.logagent.LogAgent;

import app.cardholder.FilterInfoHolder;
import app.cardholder.CardholderSelector;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CardPersonalAdapter extends RecyclerView.Adapter<CardPersonalAdapter.VH> {

    /**
     * View type of every position except the last.
     */
    private final int normalViewType = 0;
    /**
     * Given to the last position by getItemViewType, not the first.
     */
    private final int headerViewType = 1;
    /**
     * A CardholderSelector subtype fixed at construction; each row compares it with
     * positionToSelector of its own position.
     */
    private final int filterType;
    /**
     * Null until setClientNum is called; while null, normal rows show no count.
     */
    private ClientListNum clientNum;
    /**
     * Shown only on the last row; at 0 formatCount yields an empty string, so no count appears.
     */
    private int subordinateNum = 0;
    private final ArrayList items = new ArrayList();
    private OnCardItemClickListener itemClickListener;

    public CardPersonalAdapter(int filter_type) {
        filterType = filter_type;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_card_dialog, parent, false);
        return new VH(itemView);
    }

    /**
     * Wraps a positive count in full-width parentheses, e.g. 12 becomes "（12）"; zero or a negative
     * count gives "".
     */
    private String formatCount(int num) {
        if (num > 0) {
            return "（" + num + "）";
        }
        return "";
    }


    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        TagInfo item = (TagInfo) items.get(position);
        holder.titleView.setText(item.tag_name);
        int viewType = getItemViewType(position);
        if (viewType == normalViewType) {
            // For example, position 1 maps to ME_CREATE, so its checkmark shows only when
            // filterType is ME_CREATE.
            holder.checkmarkView.setVisibility(filterType == positionToSelector(position) ? View.VISIBLE : View.GONE);
            // Counts appear only after setClientNum. The ids -1, -2, -3, -7 and -8 each pick one
            // total; any other id shows no count.
            holder.countView.setText("");
            if (clientNum != null) {
                if (item.getId() == -1) {// 所有名片
                    holder.countView.setText(formatCount(clientNum.icansee));
                } else if (item.getId() == -2) {// 我创建的
                    holder.countView.setText(formatCount(clientNum.icreate));
                } else if (item.getId() == -3) {// 分享给我的
                    holder.countView.setText(formatCount(clientNum.shared2me));
                } else if (item.getId() == -7) {// 我的分享
                    holder.countView.setText(formatCount(clientNum.shared));
                } else if (item.getId() == -8) {// 名片夹分享
                    holder.countView.setText(formatCount(clientNum.ccbshared2me));
                }
            }
            // Re-reads the adapter position at click time and uses it both for the subtype and as
            // the stored index, with -1 as the id.
            holder.itemView.setOnClickListener(view -> {
                CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, positionToSelector(holder.getAdapterPosition()), holder.getAdapterPosition(), -1);
                // Only these five ids log an action; a row with any other id still updates the
                // selector, posts the event and notifies the listener.
                if (item.getId() == -1) {// 所有名片
                    LogAgent.action("CCB_CmpCardholder", "click_crad_all", null);
                } else if (item.getId() == -2) {// 我创建的
                    LogAgent.action("CCB_CmpCardholder", "click_my_created", null);
                } else if (item.getId() == -7) {// 我的分享
                    LogAgent.action("CCB_CmpCardholder", "click_my_sharing", null);
                } else if (item.getId() == -3) {// 分享给我的
                    LogAgent.action("CCB_CmpCardholder", "click_shared_with_me", null);
                } else if (item.getId() == -8) {// 名片夹分享
                    LogAgent.action("CCB_CmpCardholder", "click_shared_add", null);
                }
                EventBus.getDefault().post(new FilterInfoHolder(item));
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            });
        } else {
            // Set explicitly because a recycled holder may come from a normal row where the
            // checkmark was GONE.
            holder.checkmarkView.setVisibility(View.VISIBLE);
            holder.countView.setText(formatCount(subordinateNum));
            // For a list of six items the last position is 5, which maps to SUBORDINATE, so the
            // blue checkmark shows when filterType is SUBORDINATE and the arrow shows otherwise.
            holder.checkmarkView.setImageResource(filterType == positionToSelector(position) ? R.drawable.ic_checkmark_blue : R.drawable.ic_arrow_right_gray_large);
            holder.itemView.setOnClickListener(view -> {
                LogAgent.action("CCB_CmpCardholder", "click_subordinate_card", null);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Fixed mapping from positions 0 to 5 onto subtypes; any other position, including -1, gives
     * -1, e.g. a seventh row at position 6.
     */
    private int positionToSelector(int position) {
        int selector = 0;
        switch (position) {
            case 0:
                selector = CardholderSelector.CARDHOLDER_SUBTYPE_ALL_CARDS;
                break;
            case 1:
                selector = CardholderSelector.CARDHOLDER_SUBTYPE_ME_CREATE;
                break;
            case 2:
                selector = CardholderSelector.CARDHOLDER_SUBTYPE_I_SHARE;
                break;
            case 3:
                selector = CardholderSelector.CARDHOLDER_SUBTYPE_SHARE_TO_ME;
                break;
            case 4:
                selector = CardholderSelector.CARDHOLDER_SUBTYPE_ADD_FROM_SHARE;
                break;
            case 5:
                selector = CardholderSelector.CARDHOLDER_SUBTYPE_SUBORDINATE;
                break;
            default:
                selector = -1;
                break;
        }
        return selector;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With six items position 5 gets headerViewType; with one item the only row does; an empty
        // list has no rows at all.
        if (position == getItemCount() - 1) {
            return headerViewType;
        }
        return normalViewType;
    }

    /**
     * Redraws every row so the counts appear, or vanish when null is passed, since binding clears
     * the count text first.
     */
    public void setClientNum(ClientListNum num) {
        this.clientNum = num;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<TagInfo> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnCardItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Refreshes only the last row, the only one that shows this number.
     */
    public void setSubordinateNum(int num) {
        subordinateNum = num;
        notifyItemChanged(getItemCount() - 1);
    }

    public interface OnCardItemClickListener {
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
