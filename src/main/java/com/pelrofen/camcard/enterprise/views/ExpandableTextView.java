/*
 * Shows text cut to a line limit, with a toggle label below it that switches between the cut and
 * the full text. The layout must supply two child TextViews, which are looked up in
 * onFinishInflate. Calling setText or clicking the toggle sets needsMeasure, and the next
 * onMeasure counts the text's real lines to decide truncation and whether the toggle shows.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;

public class ExpandableTextView extends LinearLayout {
    TextView sourceTextView;
    TextView expandTextView;
    int maxLines = 0;
    boolean needsMeasure = false;
    boolean expanded = true;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public interface ExpandListener {

    }

    public void setText(String text) {
        needsMeasure = true;
        sourceTextView.setText(text);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        initAttributes(context, attrs);
    }

    public void setText(String text, boolean showAll) {
        expanded = showAll;
        if(expanded)
            expandTextView.setText(R.string.c_collapsible_text_all);
        else
            expandTextView.setText(R.string.c_collapsible_text_collapse);
        setText(text);
        // Resets the height to wrap content so that a height fixed earlier does not clip the newly
        // measured text.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextViewAttr);
        // Reads the first styleable attribute and defaults to 4 lines; with null attrs, as from
        // the one-argument constructor, the default applies.
        maxLines = attrArray.getInteger(0, 4);
        attrArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sourceTextView = (TextView) findViewById(R.id.id_source_textview);
        sourceTextView.setEllipsize(TextUtils.TruncateAt.END);
        expandTextView = (TextView) findViewById(R.id.id_expand_textview);
        expandTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                expanded = !expanded;
                if (expanded) {
                    expandTextView.setText(R.string.c_collapsible_text_all);
                } else {
                    expandTextView.setText(R.string.c_collapsible_text_collapse);
                }

                needsMeasure = true;
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getVisibility()==GONE)return;
        if (!needsMeasure) {
            return;
        }
        needsMeasure = false;

        // Hides the toggle and lifts the line limit so the next measure pass gives the text's true
        // line count.
        expandTextView.setVisibility(View.GONE);

        sourceTextView.setMaxLines(Integer.MAX_VALUE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: maxLines is 4, the text wraps to 6 lines and expanded is true, so 4 lines
        // ending in an ellipsis show, with the c_collapsible_text_all label; a click flips
        // expanded and all 6 lines show. Text of 4 lines or fewer leaves the toggle hidden.
        if (sourceTextView.getLineCount() > maxLines) {
            if (expanded) {
                sourceTextView.setMaxLines(maxLines);
            }
            expandTextView.setVisibility(View.VISIBLE);

            // Measured a third time because the toggle's visibility and the line limit changed the
            // children's sizes.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setListener(ExpandListener expandableTextViewListener) {

    }
}
