/*
 * Declares a callback that is handed an Activity and one of the integer codes below, naming its
 * lifecycle step.
 */
package com.pelrofen.actionbar;

import android.app.Activity;

public interface ActivityRecorder {
    /**
     * Action codes run 0 to 5 in lifecycle order.
     */
    public int ACTION_CREATE = 0;
    public int ACTION_START = 1;
    public int ACTION_RESUME = 2;
    public int ACTION_PAUSE = 3;
    public int ACTION_STOP = 4;
    public int ACTION_DESTROY = 5;

    public void onActivityAction(Activity activity, int action);
}
