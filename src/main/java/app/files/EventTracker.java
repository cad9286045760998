package app.files;

import android.content.Context;

import com.pelrofen.util.GAUtil;

import eventlog.EventLogger;

/** One user action, sent to the analytics tracker and written to the event log under eventId. */
public class EventTracker {

    public static void trackEvent(Context context, String category, String action, String label, long value, int eventId) {
        GAUtil.trackEvent(context, category, action, label, value);
        EventLogger.print(eventId);
    }
}
