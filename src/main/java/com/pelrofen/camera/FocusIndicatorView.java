/*
 * Focus-ring view whose background drawable shows the current focus state: cleared, focusing,
 * focused or failed. Each show method records the new status and swaps the drawable only when the
 * status actually changes. Repeated focus callbacks with the same result therefore do not reload
 * resources. showStatus reports the last state set.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusIndicatorView extends View {

    public static final int STATUS_CLEAR = 0, STATUS_START = 1, STATUS_SUCCESS = 2, STATUS_FAIL = 3;
    private int mShowStatus = STATUS_CLEAR;

    public FocusIndicatorView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void clear() {
        if (mShowStatus == STATUS_CLEAR) {
            return;
        } else {
            mShowStatus = STATUS_CLEAR;
            setBackgroundDrawable(null);
        }
    }

    private void setDrawable(int resId) {
        setBackgroundDrawable(this.getResources().getDrawable(resId));
    }

    public void showFail() {
        if (mShowStatus == STATUS_FAIL) {
            return;
        } else {
            mShowStatus = STATUS_FAIL;
            setDrawable(R.drawable.ic_focus_failed);
        }
    }

    public void showStart() {
        if (mShowStatus == STATUS_START) {
            return;
        } else {
            mShowStatus = STATUS_START;
            setDrawable(R.drawable.ic_focus_focusing);
        }
    }

    /**
     * Returns one of the STATUS_ constants, STATUS_CLEAR until a show method is called.
     */
    public int showStatus() {
        return mShowStatus;
    }

    public void showSuccess() {
        if (mShowStatus == STATUS_SUCCESS) {
            return;
        } else {
            mShowStatus = STATUS_SUCCESS;
            setDrawable(R.drawable.ic_focus_focused);
        }
    }

}
