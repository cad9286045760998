/*
 * Shows a filter bar with three drop-downs, for sort order, company tag and creator display, each
 * opened as a FilterPopupWindow anchored below the bar. Tapping a section builds that section's
 * items and shows the popup with the current choice marked. A pick is first forwarded to the
 * FilterClickListener, then the section's label and colour are updated through changSort,
 * changeCompanyTag or changeCreator. Callers can use those same methods to set the initial state,
 * and initCompanyTagList has to supply the tags before the tag popup lists any.
 */
package com.pelrofen.camcard.enterprise.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.bean.FilterItemBean;
import com.pelrofen.camcard.sales.api.TagInfo;

import java.util.ArrayList;
import java.util.List;

public class CardFilterView extends FrameLayout {

    private LinearLayout filterBar;

    private TextView sortText;
    /**
     * 0 sorts by time, 1 by name and 2 by company, matching the item ids from buildSortItems; any
     * other value leaves the label empty.
     */
    private int sortType;

    private LinearLayout companyTagLayout;
    private TextView companyTagText;
    /**
     * -1 means no tag chosen, as sent by the popup's all-tags entry; otherwise it is the tag's
     * position in companyTags, not its tag_id.
     */
    private int companyTagId = -1;
    /**
     * Raw list that holds TagInfo objects, cast back in buildCompanyTagItems.
     */
    private final ArrayList companyTags = new ArrayList();

    private TextView creatorText;
    /**
     * true corresponds to creator item 0 and false to item 1.
     */
    private boolean creatorShown;

    /**
     * Time each popup was last dismissed; a tap within 200 ms of that is ignored, e.g. dismissed
     * at 1000 ms, a tap at 1150 ms does nothing and one at 1250 ms opens it.
     */
    private long sortClickTime = 0L;
    private long companyTagClickTime = 0L;
    private long creatorClickTime = 0L;

    private FilterClickListener listener;

    public CardFilterView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public CardFilterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CardFilterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = LayoutInflater.from(this.getContext());
        // Inflated with attachToRoot true, so rootView is this frame and the bar's views are its
        // children.
        View rootView = mInflater.inflate(R.layout.view_card_holder_filter, this, true);

        filterBar = (LinearLayout) rootView.findViewById(R.id.ll_filter_bar);

        LinearLayout sortLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter_sort);
        sortText = (TextView) rootView.findViewById(R.id.tv_sort);
        sortLayout.setOnClickListener(v -> {
            showSortPopup();
        });

        companyTagLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter_tag);
        companyTagText = (TextView) rootView.findViewById(R.id.tv_company_tag);
        companyTagLayout.setOnClickListener(v -> {
            showCompanyTagPopup();
        });

        LinearLayout creatorLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter_create);
        creatorText = (TextView) rootView.findViewById(R.id.tv_sort_creator);
        creatorLayout.setOnClickListener(v -> {
            showCreatorPopup();
        });
    }

    private void showSortPopup() {
        long time = System.currentTimeMillis();
        if ((time - sortClickTime) < 200L) {
            return;
        }
        ArrayList<FilterItemBean> items = buildSortItems();
        FilterPopupWindow popupWindow = new FilterPopupWindow(getContext(), 0, items);
        popupWindow.setOnDismissListener(() -> {
            sortClickTime = System.currentTimeMillis();
        });
        // The listener is notified before the label changes, so at that moment sortType still
        // holds the previous choice.
        popupWindow.setListener((clickType, bean) -> {
            if (listener != null) {
                listener.onFilterClick(clickType, bean);
            }
            changSort(bean.getId(), true);
        });
        popupWindow.show(filterBar, sortType);
    }

    private void showCompanyTagPopup() {
        long time = System.currentTimeMillis();
        if ((time - companyTagClickTime) < 200L) {
            return;
        }
        ArrayList<FilterItemBean> items = buildCompanyTagItems();
        FilterPopupWindow popupWindow = new FilterPopupWindow(getContext(), 1, items);
        popupWindow.setOnDismissListener(() -> {
            companyTagClickTime = System.currentTimeMillis();
        });
        popupWindow.setListener((clickType, bean) -> {
            if (listener != null) {
                listener.onFilterClick(clickType, bean);
            }
            changeCompanyTag(bean, true);
        });
        // companyTagId is a list position, matching the ids buildCompanyTagItems assigns, so the
        // current tag is marked.
        popupWindow.show(filterBar, companyTagId);
    }

    private void showCreatorPopup() {
        long time = System.currentTimeMillis();
        if ((time - creatorClickTime) < 200L) {
            return;
        }
        ArrayList<FilterItemBean> items = buildCreatorItems();
        FilterPopupWindow popupWindow = new FilterPopupWindow(getContext(), 2, items);
        popupWindow.setOnDismissListener(() -> {
            creatorClickTime = System.currentTimeMillis();
        });
        popupWindow.setListener((clickType, bean) -> {
            if (listener != null) {
                listener.onFilterClick(clickType, bean);
            }
            // Item 0 means show the creator and any other id hides it; the show call below maps
            // creatorShown back to 0 or 1.
            boolean creator = bean.getId() == 0;
            changeCreator(creator, true);
        });
        popupWindow.show(filterBar, creatorShown ? 0 : 1);
    }

    /**
     * Both the popup and outside callers use this; lightColor picks the dark label colour.
     */
    public void changSort(int sortId, boolean lightColor) {
        sortType = sortId;
        String sortName = "";
        if (sortType == 0) {
            sortName = getContext().getString(R.string.ccb_142_sort_by_time);
        } else if (sortType == 1) {
            sortName = getContext().getString(R.string.ccb_142_sort_by_name);
        } else if (sortType == 2) {
            sortName = getContext().getString(R.string.ccb_142_sort_by_company);
        }
        sortText.setText(sortName);
        setTextColorState(sortText, lightColor);
    }

    public void changeCompanyTag(FilterItemBean bean, boolean lightColor) {
        companyTagId = bean.getId();
        String name = bean.getTitle();
        companyTagText.setText(name);
        // The label stays grey for the all-tags choice (-1) even when lightColor is true.
        setTextColorState(companyTagText, (companyTagId != -1) && lightColor);
    }

    public void changeCreator(boolean creator, boolean lightColor) {
        creatorShown = creator;
        String creatorName;
        if (creator) {
            creatorName = getContext().getString(R.string.ccb_142_sort_show_creator);
        } else {
            creatorName = getContext().getString(R.string.ccb_142_sort_hide_creator);
        }
        creatorText.setText(creatorName);
        setTextColorState(creatorText, lightColor);
    }

    /**
     * Replaces the stored tags; null leaves the list empty, so the tag popup then offers only its
     * fixed entries.
     */
    public void initCompanyTagList(List<TagInfo> list) {
        companyTags.clear();
        if (list != null) {
            companyTags.addAll(list);
        }
    }

    public void setFilterTagVisible(boolean visible) {
        companyTagLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(FilterClickListener listener) {
        this.listener = listener;
    }

    private ArrayList buildSortItems() {
        ArrayList<FilterItemBean> items = new ArrayList<>();
        items.add(new FilterItemBean(0, getContext().getString(R.string.ccb_142_sort_by_time)));
        items.add(new FilterItemBean(1, getContext().getString(R.string.ccb_142_sort_by_name)));
        items.add(new FilterItemBean(2, getContext().getString(R.string.ccb_142_sort_by_company)));
        return items;
    }

    private ArrayList buildCompanyTagItems() {
        ArrayList<FilterItemBean> items = new ArrayList<>();
        for (int i = 0; i < companyTags.size(); i++) {
            TagInfo tag = (TagInfo) companyTags.get(i);
            // The item id is the list index i, while tag_id is carried along as the third
            // argument.
            items.add(new FilterItemBean(i, tag.tag_name, tag.tag_id));
        }
        return items;
    }

    private ArrayList buildCreatorItems() {
        ArrayList<FilterItemBean> items = new ArrayList<>();
        items.add(new FilterItemBean(0, getContext().getString(R.string.ccb_142_sort_show_creator)));
        items.add(new FilterItemBean(1, getContext().getString(R.string.ccb_142_sort_hide_creator)));
        return items;
    }

    /**
     * lightColor true selects color_212121, used after a pick; false selects color_999999.
     */
    private void setTextColorState(TextView textView, boolean lightColor) {
        int textColor;
        if (lightColor) {
            textColor = R.color.color_212121;
        } else {
            textColor = R.color.color_999999;
        }
        textView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    public interface FilterClickListener {
        void onFilterClick(int clickType, FilterItemBean bean);
    }
}
