package com.pelrofen.actionbar;

import android.app.Activity;

/**
 * Filtrate activity and do some processing by self interest
 */
public interface ActivityActionListener {
    /**
     * Do action onCreate
     */
    int ACTION_CREATE = 0;
    /**
     * Do action onStart
     */
    int ACTION_START = 1;
    /**
     * Do action onResume
     */
    int ACTION_RESUME = 2;
    /**
     * Do action onPause
     */
    int ACTION_PAUSE = 3;
    /**
     * Do action onStop
     */
    int ACTION_STOP = 4;
    /**
     * Do action onDestroy
     */
    int ACTION_DESTROY = 5;

    /**
     * Called by ActionBarActivity after each super lifecycle call, with one of the ACTION_ codes
     * above.
     */
    void onActivityAction(Activity activity, int action);
}
