package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that reports the soft keyboard opening and closing from its own height changes
 * (the window resizes for the keyboard): a shrink means shown, a growth means hidden.
 */
public class KeyboardListenerLayout extends RelativeLayout {
    public static final int KEYBOARD_STATE_INIT = -1;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    private KeyboardStateListener listener;

    public interface KeyboardStateListener {
        void onKeyBoardStateChange(int state);
    }

    public KeyboardListenerLayout(Context context) {
        super(context);
    }

    public KeyboardListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardListenerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnkbdStateListener(KeyboardStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener == null) {
            return;
        }
        if (oldh == 0) {
            // First layout: nothing is known about the keyboard yet.
            listener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
        } else if (h < oldh) {
            listener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
        } else if (h > oldh) {
            listener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
        }
    }
}
