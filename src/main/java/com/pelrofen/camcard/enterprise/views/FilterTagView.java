/*
 * Builds a filter tag row from an inflated layout: a label, an optional "(n)" count, a select icon
 * and a divider. Every constructor inflates and looks up the child views first, because
 * setTagText, setFilterCount and setChecked all write to those children. The checked state shows
 * only through text colours and the divider.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;

public class FilterTagView extends LinearLayout {

    private TextView tagText;
    private TextView countText;
    private ImageView selectIcon;
    /** 标签的分隔线 */
    private View divider;

    public FilterTagView(Context context) {
        super(context);
        initViews(context);
    }

    public FilterTagView(Context context, String tag, int count, boolean checked) {
        super(context);
        initViews(context);
        setTagText(tag);
        setFilterCount(count);
        setChecked(checked);
    }

    public FilterTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Attaching the inflated layout to this view makes its children descendants of it, so the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.item_filter_tag_view, this, true);
        tagText = (TextView) findViewById(R.id.tv_filter_tag);
        countText = (TextView) findViewById(R.id.tv_filter_tag_count);
        selectIcon = (ImageView) findViewById(R.id.iv_filter_tag_select);
        divider = findViewById(R.id.filter_tag_divider);
    }

    private void setTagText(String tag) {
        tagText.setText(tag);
    }

    /**
     * Checked turns both texts blue and shows the divider; unchecked gives dark tag text and grey
     * count text and hides the divider. A later setDivider call overrides the divider part.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            tagText.setTextColor(getResources().getColor(R.color.color_1d7ff0));
            countText.setTextColor(getResources().getColor(R.color.color_1d7ff0));
            divider.setVisibility(VISIBLE);
        } else {
            tagText.setTextColor(getResources().getColor(R.color.color_212121));
            countText.setTextColor(getResources().getColor(R.color.color_cccccc));
            divider.setVisibility(GONE);
        }
    }
    public void setDivider(boolean showDivider){
        if(showDivider){
            divider.setVisibility(VISIBLE);
        }else{
            divider.setVisibility(GONE);
        }
    }

    public void setFilterCount(int count) {
        // A count of 12 shows "(12)"; a count of zero or less hides the count text.
        if (count > 0) {
            countText.setText("(" + count + ")");
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
    }
}
