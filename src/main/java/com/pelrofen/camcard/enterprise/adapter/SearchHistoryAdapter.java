/*
 * Shows saved search keywords in a RecyclerView and, on a tap, either reports the keyword to the
 * OnItemClickListener or, in delete mode, removes it. setData fills the adapter's own list,
 * onBindViewHolder binds rows from that list, and each row's click handler reads deleteMode at tap
 * time to choose between the two paths. removeKeyword deletes the keyword from the SearchHistory
 * singleton and commits before it removes the row, so the stored history and the shown list stay
 * in step.
 */
package com.pelrofen.camcard.enterprise.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.SearchInfo;
import app.util.SearchHistory;
import app.util2.ToastUtils;

import java.util.ArrayList;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.VH> {

    private final ArrayList searchInfos = new ArrayList();
    
    private OnItemClickListener listener;

    /**
     * Every row is rebound because the delete icon's visibility is set only in onBindViewHolder.
     */
    public void changeDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return this.deleteMode;
    }

    private boolean deleteMode = false;

    public SearchHistoryAdapter() {

    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history_new, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final SearchInfo info = (SearchInfo) this.searchInfos.get(position);
        final int screenWidth = DisplayUtils.getScreenWidth(holder.itemView.getContext());
        final int max = screenWidth - ToastUtils.dp2px(80.0F);
        holder.keywordView.setMaxWidth(max);
        holder.keywordView.setText(info.key);
        holder.deleteView.setVisibility(this.deleteMode ? View.VISIBLE : View.GONE);
        // info is captured at bind time, but the position is read at click time because earlier
        // removals shift rows without rebinding them; -1 means the row is no longer in the
        // adapter.
        holder.itemView.setOnClickListener(v -> {
            if (deleteMode) {
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != -1 && adapterPosition < searchInfos.size()) {
                    this.removeKeyword(adapterPosition, info.key);
                }
            } else if (this.listener != null) {
                this.listener.onItemClick(info.key);
            }
        });
    }

    /**
     * The position may not hold key if the list changed after binding, so that index is checked
     * first and otherwise the key is found by a linear scan; if the key is nowhere, nothing is
     * removed. E.g. in [a, b, c], after a is removed c's row reports 1, index 1 holds c, and no
     * scan is needed.
     */
    private void removeKeyword(int position, String key) {
        if (position >= 0 && position < this.searchInfos.size()) {
            int realPosition = position;
            String findKey = ((SearchInfo) this.searchInfos.get(position)).key;
            if (!findKey.equals(key)) {
                realPosition = -1;

                int i = 0;
                while (i < this.searchInfos.size()) {
                    findKey = ((SearchInfo) this.searchInfos.get(i)).key;
                    if (findKey.equals(key)) {
                        realPosition = i;
                        break;
                    }
                    i++;
                }
            }

            if (realPosition != -1) {
                SearchHistory.getInstance().removeKey(key);
                SearchHistory.getInstance().commit();
                this.searchInfos.remove(realPosition);
                this.notifyItemRemoved(realPosition);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.searchInfos.size();
    }

    /**
     * Copies into the internal list, so later changes to the argument don't reach the adapter
     * until setData is called again.
     */
    public void setData(ArrayList<SearchInfo> searchInfos) {
        this.searchInfos.clear();
        this.searchInfos.addAll(searchInfos);
        this.notifyDataSetChanged();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public static class VH extends RecyclerView.ViewHolder {

        TextView keywordView;
        ImageView deleteView;
        public VH(@NonNull View itemView) {
            super(itemView);
            keywordView = itemView.findViewById(R.id.tv_keyword);
            deleteView = itemView.findViewById(R.id.iv_delete);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String key);
    }
}
