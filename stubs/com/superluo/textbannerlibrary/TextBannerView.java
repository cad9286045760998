/*
 * Stand-in for the text banner view library (com.superluo.textbannerlibrary), which isn't served
 * from Maven Central or Google's Maven: shows its lines one at a time, the next every 3 seconds.
 */
package com.superluo.textbannerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextBannerView extends TextView {
    private static final long INTERVAL = 3000;
    private final List<String> lines = new ArrayList<>();
    private int shown;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!lines.isEmpty()) {
                shown = (shown + 1) % lines.size();
                setText(lines.get(shown));
            }
            postDelayed(this, INTERVAL);
        }
    };

    public TextBannerView(Context context) {
        super(context);
    }

    public TextBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDatas(List<String> datas) {
        lines.clear();
        lines.addAll(datas);
        shown = 0;
        setText(lines.isEmpty() ? "" : lines.get(0));
        removeCallbacks(next);
        if (lines.size() > 1) {
            postDelayed(next, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
