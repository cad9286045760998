/*
 * Shows a panel with an optional icon and text inside a parent ViewGroup, and runs an OnClick
 * action when the panel is tapped. init runs from the constructor: it fills the panel, hides it
 * and adds it to the parent. show makes the panel visible and, for a positive delay, schedules
 * dismiss. destroy removes the panel from the parent.
 */
package com.pelrofen.camcard.main;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcard.R;

public class Notice {
    
    public static interface OnClick {
        public void onClick(Notice notice);
    };
    
    Context context;
    String content;
    /**
     * No constructor path shown sets this, so it stays -1 and init takes the text from content.
     */
    int contentId = -1;
    int iconId = -1;
    /**
     * Milliseconds before show hides the panel on its own; zero or a negative value keeps it up
     * until dismiss is called.
     */
    long delay = -1;
    OnClick action;
    ViewGroup parentView;
    
    View panelView;
    
    public Notice(Context context, ViewGroup parent, String content, int iconId, OnClick action, long delay) {
        this.content = content;
        this.iconId = iconId;
        this.action = action;
        this.delay = delay;
        this.context = context;
        this.parentView = parent;
        init();
    }
    
    public static Notice make(Context context, ViewGroup parent, String content, int iconId, OnClick action, long delay) {
        return new Notice(context, parent, content, iconId, action, delay);
    }
    
    void init() {
        panelView = null;
        
        // -1 means no icon, so the icon view is set to GONE and takes no space in the layout.
        if(iconId == -1) {
            panelView.findViewById(R.id.icon).setVisibility(View.GONE);
        } else {
            ImageView iv = (ImageView)panelView.findViewById(R.id.icon);
            iv.setImageResource(iconId);
            iv.setVisibility(View.VISIBLE);
        }
        
        TextView tv = (TextView) panelView.findViewById(R.id.text);
        
        if (contentId != -1) {
            tv.setText(contentId);
        } else {
            tv.setText(content);
        }
        
        panelView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (action != null) {
                    action.onClick(Notice.this);
                }
            }
        });
        
        panelView.setVisibility(View.GONE);
        parentView.addView(panelView);
        
    }
    
    public Notice show() {
        
        if ( delay > 0) {
            // new Handler() binds to the calling thread's Looper, so show must run on a thread
            // that has one. The delayed dismiss still fires even if dismiss was already called.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    dismiss();                
                }
            }, delay);
        }
        
        panelView.setVisibility(View.VISIBLE);
        return this;
    }
    
    public void dismiss() {
        panelView.setVisibility(View.GONE);
    }
    
    /**
     * Detaches the panel from the parent; show or dismiss after this only change a view that is no
     * longer attached.
     */
    public void destroy() {
        parentView.removeView(panelView);
    }
}
