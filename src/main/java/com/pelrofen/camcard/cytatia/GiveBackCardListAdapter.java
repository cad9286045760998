/*
 * Shows a list of GiveBackListInfo entries as rows with a name, company, position and a fixed
 * source line, each row with reject and accept buttons. onCreateViewHolder inflates
 * item_give_back, and the holder looks up its views once. onBindViewHolder fills those views and
 * installs click handlers that forward the row's position to the listener given to
 * setGiveBackItemClickListener. The listener is read at click time, so it may be set before or
 * after rows are bound.
 */
package com.pelrofen.camcard.cytatia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.GiveBackListInfo;

import java.util.ArrayList;
import java.util.List;

public class GiveBackCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * This initial list is replaced by the one passed to the constructor. The adapter keeps that
     * same list object, and getItemCount reads its size on each call.
     */
    private List<GiveBackListInfo> infos = new ArrayList<>();
    private OnGiveBackItemClickListener itemClickListener;

    public GiveBackCardListAdapter(Context context, List<GiveBackListInfo> infos) {
        this.context = context;
        this.infos = infos;
    }

    public OnGiveBackItemClickListener getGiveBackItemClickListener() {
        return itemClickListener;
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder creates only GiveBackViewHolder, so this check passes for every
        // holder it made.
        if (holder instanceof GiveBackViewHolder) {
            try {
                GiveBackViewHolder viewHolder = (GiveBackViewHolder) holder;

                final GiveBackListInfo model = infos.get(position);
                if (model != null) {
                    viewHolder.nameView.setText(model.getName());
                    viewHolder.companyView.setText(model.getCompany());
                    viewHolder.positionView.setText(model.getPosition());
                    // Every row shows the same source string, not a value taken from the model.
                    viewHolder.fromView.setText(context.getString(R.string.ccb122_give_back_from_source));
                    // Reject and accept both call onSubViewClick with the clicked view, so the
                    // listener tells them apart by that view. The position passed is the one
                    // captured at this bind.
                    viewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onSubViewClick(view, position);
                            }
                        }
                    });
                    viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onSubViewClick(view, position);
                            }
                        }
                    });

                    // A tap on the row body goes to onItemClick instead, without a view.
                    viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(position);
                            }
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the row's root layout params be resolved.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_give_back, parent, false);
        return new GiveBackViewHolder(v);
    }

    public void setGiveBackItemClickListener(OnGiveBackItemClickListener onGiveBackItemClickListener) {
        this.itemClickListener = onGiveBackItemClickListener;
    }


    /**
     * Caches the row's views so that binding does no lookups.
     */
    class GiveBackViewHolder extends RecyclerView.ViewHolder {

        private View contentView;
        private TextView nameView;
        private TextView companyView;
        private TextView positionView;
        private TextView fromView;
        private View rejectButton;
        private View acceptButton;

        public GiveBackViewHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.give_back_content);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            fromView = (TextView) itemView.findViewById(R.id.tv_from);
            companyView = (TextView) itemView.findViewById(R.id.tv_company);
            positionView = (TextView) itemView.findViewById(R.id.tv_position);
            rejectButton = itemView.findViewById(R.id.btn_reject_card);
            acceptButton = itemView.findViewById(R.id.btn_accept_card);
        }
    }

    /**
     * Callbacks from a row. onItemClick fires for the row body, and onSubViewClick fires for the
     * reject and accept buttons.
     */
    public interface OnGiveBackItemClickListener {
        void onItemClick(int itemPosition);

        void onSubViewClick(View view, int itemPosition);
    }

}
