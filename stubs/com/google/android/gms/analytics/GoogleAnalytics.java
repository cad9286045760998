/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which can't be had here and
 * has no server here: hits queue locally; a dispatch, asked for or due by the dispatch period,
 * empties the queue, since there is nowhere to send them.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    public static class Logger {
        private int level;

        public void setLogLevel(int level) {
            this.level = level;
        }
    }

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private int dispatchPeriodSeconds = 1800;
    private long lastDispatch = System.currentTimeMillis();
    private final List<String> startedActivities = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    /** Seconds between dispatches; zero or less: only when dispatchLocalHits is called. */
    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    public synchronized void dispatchLocalHits() {
        hits.clear();
        lastDispatch = System.currentTimeMillis();
    }

    synchronized void queue(Map<String, String> hit) {
        hits.add(hit);
        if (dispatchPeriodSeconds > 0 && System.currentTimeMillis() - lastDispatch >= dispatchPeriodSeconds * 1000L) {
            dispatchLocalHits();
        }
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getName());
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities.remove(activity.getClass().getName());
    }
}
