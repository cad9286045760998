/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which can't be had here: a
 * tracker that queues its hits in GoogleAnalytics until they are dispatched.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final int configResId;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    /** Queues the hit, with the current screen name added. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        analytics.queue(hit);
    }
}
