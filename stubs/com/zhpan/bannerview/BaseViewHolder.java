/*
 * Stand-in for the banner view library (com.zhpan.bannerview), which isn't served from Maven
 * Central or Google's Maven: holds the views of one banner page.
 */
package com.zhpan.bannerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder<T> {
    public final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return (V) itemView.findViewById(id);
    }

    public void setImageResource(int viewId, int resId) {
        ImageView view = findViewById(viewId);
        view.setImageResource(resId);
    }

    public void setText(int viewId, String text) {
        TextView view = findViewById(viewId);
        view.setText(text);
    }
}
