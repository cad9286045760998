/*
 * Wraps a list of items for a RecyclerView, adding a footer row at the end and an optional header
 * view at position 0. Subclasses create and bind item rows through onCreateItemHolder and
 * onBindItemHolder. onBindViewHolder handles header and footer rows itself and passes subclasses
 * an index into items with the header offset removed. The context field is filled in
 * onCreateViewHolder, so subclasses can use it only once a holder has been created.
 */
package com.pelrofen.camcard.enterprise.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;

import java.util.ArrayList;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final int TYPE_ITEM = 0;
    private final int TYPE_FOOTER = 1;
    private final int TYPE_HEADER = 2;

    private View headerView = null;
    protected boolean loadMoreEnd = false;
    protected ArrayList<T> items = new ArrayList<>();
    protected Context context;

    @Override
    public int getItemCount() {
        // Counts the items plus the footer, plus one more when a header is set. With three items
        // and a header this returns 5, and an empty list still has its footer row.
        return items.size() + 1 + (hasHeaderView() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeaderView() && position == 0) {
            return TYPE_HEADER;
        }
        // The header check comes first and the last row is always the footer, so an empty list
        // with a header has the header at 0 and the footer at 1.
        int itemCount = getItemCount();
        if (position == itemCount - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept for subclasses to use while binding; it stays null until the first holder is
        // created.
        context = parent.getContext();
        if(viewType == TYPE_HEADER) {
            return new HeaderVH(headerView);
        }
        if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_footer, parent, false);
            return new FooterVH(view);
        }
        return onCreateItemHolder(parent);
    }

    protected abstract RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // The footer text is hidden once loadMoreEnd is true and shown again when the row is
        // rebound with it false.
        if (getItemViewType(position) == TYPE_FOOTER) {
            ((FooterVH)holder).footerText.setVisibility(loadMoreEnd ? View.GONE: View.VISIBLE);
            return;
        }
        // Shifts past the header, so with a header, adapter position 1 binds items index 0.
        onBindItemHolder((VH) holder, hasHeaderView() ? position - 1: position);
    }

    protected abstract void onBindItemHolder(VH holder, int position);

    public void setLoadMoreEnd(boolean loadMoreEnd) {
        this.loadMoreEnd = loadMoreEnd;
        if (loadMoreEnd) {
            // Only the footer row is refreshed, and only when loading has ended; a reset to false
            // shows on the footer's next bind.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public void setHeaderView(View headerView) {
        // An existing header is reported removed before the new one is reported inserted at
        // position 0.
        if (this.headerView != null) {
            notifyItemRemoved(0);
        }
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public ArrayList<T> getList() {
        return items;
    }

    public int getListCount() {
        return items.size();
    }

    public boolean hasHeaderView() {
        return headerView != null;
    }

    public static class HeaderVH extends RecyclerView.ViewHolder {

        public HeaderVH(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class FooterVH extends RecyclerView.ViewHolder {
        TextView footerText;

        public FooterVH(@NonNull View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.tv_footer_text);
        }
    }
}
