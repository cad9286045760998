/*
 * Displays a list of FilterItemBean choices in a full-width popup placed directly under an anchor
 * view. The constructor copies the items and builds the content: a RecyclerView, a tap-outside
 * area and, for type 1 only, the all-tags and tag-settings entries. show then hands the items and
 * the selected id to the FilterAdapter and positions the window. A picked list item, like the
 * all-tags entry with its bean of id -1, is reported to PopupClickListener with the popup's type,
 * and the window then dismisses itself.
 */
package com.pelrofen.camcard.enterprise.filter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.adapter.FilterAdapter;
import com.pelrofen.camcard.enterprise.filter.bean.FilterItemBean;
import com.pelrofen.camcard.enterprise.fragments.tag.CompanyTagManageFragment;
import com.pelrofen.camcard.enterprise.views.MaxHeightRecyclerView;
import com.pelrofen.widget.DividerItemDecoration;

import java.util.ArrayList;

public class FilterPopupWindow extends PopupWindow {

    /**
     * Returned with every click so the receiver knows which popup the item came from;
     * CardFilterView uses 0 for sort, 1 for company tag and 2 for creator.
     */
    private final int type;
    private final ArrayList items = new ArrayList();
    private FilterAdapter adapter;
    private PopupClickListener listener;

    public FilterPopupWindow(Context context, int type, ArrayList<FilterItemBean> items) {
        super(context);
        this.type = type;
        this.items.clear();
        this.items.addAll(items);
        initPopup(context);
    }

    private void initPopup(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_filter_popup, null);
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable but outside-touchable, so a touch outside dismisses the popup while the
        // views below still receive touches.
        this.setFocusable(false);
        this.setOutsideTouchable(true);
        this.setClippingEnabled(false);

        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        initList(context, contentView);
    }

    private void initList(Context context, View parent) {
        MaxHeightRecyclerView recyclerView = parent.findViewById(R.id.rv_filter_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        int decorationColor = ContextCompat.getColor(context, R.color.color_e7e7e7);
        DividerItemDecoration decoration = new DividerItemDecoration(context, RecyclerView.VERTICAL, decorationColor, 0.5f, 16, 0, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(decoration);

        adapter = new FilterAdapter();
        // The listener is read at click time, so setListener may be called after construction.
        adapter.setListener(item -> {
            if (listener != null) {
                listener.onPopupClick(type, item);
            }
            this.dismiss();
        });
        recyclerView.setAdapter(adapter);

        parent.findViewById(R.id.view_outside).setOnClickListener(view -> {
            this.dismiss();
        });

        // The tag management entries are only shown in the company tag popup
        LinearLayout tagSettingLayout = (LinearLayout) parent.findViewById(R.id.ll_tag_setting);
        View tagDivider = parent.findViewById(R.id.view_divider);
        tagSettingLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        tagDivider.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        TextView tagAllView = (TextView) parent.findViewById(R.id.tv_tag_all);
        tagAllView.setOnClickListener(view -> {
            if (listener != null) {
                String name = parent.getContext().getString(R.string.ccb_142_filter_type_company_tag);
                // The all-tags entry sends a bean with id -1 and an empty third field, which
                // CardFilterView treats as no tag chosen.
                FilterItemBean bean = new FilterItemBean(-1, name, "");
                listener.onPopupClick(type, bean);
            }
            this.dismiss();
        });

        TextView tagSettingView = (TextView) parent.findViewById(R.id.tv_tag_setting);
        tagSettingView.setOnClickListener(view -> {
            Intent intent = new Intent(context, CompanyTagManageFragment.Activity.class);
            // NEW_TASK lets the tag management screen start even when the given context is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            this.dismiss();
        });
    }

    /**
     * Items are set on every show; the popup's top edge sits at the anchor's bottom on screen,
     * e.g. an anchor at y=300 with height 120 puts it at y=420 and x=0.
     */
    public void show(View parent, int selectedId) {
        adapter.setData(selectedId, items);
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int xOffset = 0;
        int yOffset = location[1] + parent.getHeight();
        this.showAtLocation(parent, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    public void setListener(PopupClickListener listener) {
        this.listener = listener;
    }

    public interface PopupClickListener {
        void onPopupClick(int type, FilterItemBean item);
    }
}
