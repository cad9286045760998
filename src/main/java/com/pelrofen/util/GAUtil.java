/*
 * Wraps Google Analytics for the app. Each sending method gets a tracker through getTracker, which
 * builds one Tracker per TrackerName on first use and caches it in the static trackers map. The
 * senders then send screen view, event, timing, campaign or dimension hits on the APP_TRACKER
 * instance. Dispatch and activity start and stop reports go straight to the shared GoogleAnalytics
 * instance. The remaining methods build report values: a language code from the default locale,
 * utm referrer strings and a check for them, bucketed card and group counts read from the content
 * provider, and a text label for a binding progress state.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelrofen.res.R;

import java.util.HashMap;
import java.util.Locale;

public class GAUtil {

    /**
     * Language codes returned by getLanguageLong; the values do not follow declaration order, and
     * ENGLISH (0) is also the fallback.
     */
    public static final long CHINESE = 6;
    public static final long ENGLISH = 0;
    public static final long FRENCH = 2;
    public static final long GERMANY = 1;
    public static final long JAPANESE = 3;
    public static final long KOREAN = 4;

    public static final long TRADITIONAL_CHINESE = 5;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    ;

    /**
     * Cache of built trackers shared by all calls; it is only read and written inside the
     * synchronized getTracker, so concurrent first calls for one id build a single tracker.
     */
    static HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Builds a tracker on the first request for an id and returns the cached one afterward, so the
     * logger level and advertising id setting are applied once per id. Each id gets its own
     * Tracker object built from the same XML configuration.
     */
    synchronized static Tracker getTracker(Context context, TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.getLogger().setLogLevel(0);

            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.analytics_app_tracker);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.analytics_app_tracker);
            } else {
                t = analytics.newTracker(R.xml.analytics_app_tracker);
            }
            // Set before caching, so every tracker this method returns has advertising id
            // collection turned on.
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    public static void disableGaDispatch(Context context) {
        // In the GA library a period of zero or less turns off periodic automatic dispatch, so
        // queued hits stay on the device until requesGaDispatch sends them.
        GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(-1);
    }

    /**
     * Only the language code is compared, so the region is ignored, except that Chinese in Taiwan
     * (the region of Locale.TRADITIONAL_CHINESE) is TRADITIONAL_CHINESE. Any language not matched
     * keeps ENGLISH.
     */
    public static long getLanguageLong() {
        long lan_local = ENGLISH;

        // Read on every call, so a change of the system locale is seen the next time this runs.
        Locale mLocale = Locale.getDefault();

        String lang = mLocale.getLanguage();
        // Locale.ENGLISH has no country, so its toString() is the bare code "en" and compares like
        // getLanguage().
        if (Locale.ENGLISH.toString().equals(lang)) {
            lan_local = ENGLISH;
        } else if (Locale.GERMANY.getLanguage().equals(lang)) {
            lan_local = GERMANY;
        } else if (Locale.FRENCH.toString().equals(lang)) {
            lan_local = FRENCH;
        } else if (Locale.JAPANESE.toString().equals(lang)) {
            lan_local = JAPANESE;
        } else if (Locale.KOREAN.toString().equals(lang)) {
            lan_local = KOREAN;
        } else if (Locale.TRADITIONAL_CHINESE.getLanguage().equals(lang) && Locale.TRADITIONAL_CHINESE.getCountry().equals(mLocale.getCountry())) {
            lan_local = TRADITIONAL_CHINESE;
        } else if (Locale.CHINESE.toString().equals(lang)) {
            lan_local = CHINESE;
        }

        return lan_local;

    }

    /**
     * Arguments are joined as given, with no URL encoding, and a null appears as the text "null".
     * Example: ("spring", "mail", "email") gives
     * utm_campaign=spring&utm_source=mail&utm_medium=email.
     */
    public static String getReferffer(String campaign, String source, String medium) {
        return "utm_campaign=" + campaign + "&utm_source=" + source + "&utm_medium=" + medium;
    }

    /**
     * Checks only that the three key names occur somewhere as substrings; order and values are not
     * checked, so the output of either getReferffer passes. Null or empty input returns false.
     */
    public static boolean isRefferValid(String mRefferer) {
        if (!TextUtils.isEmpty(mRefferer)) {
            if (mRefferer.contains("utm_campaign") && mRefferer.contains("utm_source") && mRefferer.contains("utm_medium")) {
                return true;
            }
        }
        return false;
    }

    public static void requesGaDispatch(Context context) {
        // Sends the queued hits at once, whatever the periodic dispatch setting is.
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    public static void setActivityStartEasyTracker(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void setActivityStopEasyTracker(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void setCampaign(Context context, String page_name, String uri_name) {
        Tracker mTracker = getTracker(context, TrackerName.APP_TRACKER);
        // The screen name is stored on the shared tracker, so later hits from this class also
        // carry it until trackView or another setCampaign replaces it.
        mTracker.setScreenName(page_name);
        // GA parses the utm campaign fields from uri_name and attaches them to this screen view
        // hit.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(uri_name).build());
    }

    /**
     * Sends the dimension on an otherwise empty timing hit. Unlike the other senders, it catches
     * any exception and prints it instead of passing it to the caller.
     */
    public static void setCustomDimension(Context context, int dimension_index, String dimension_value) {
        try {
            Tracker mTracker = getTracker(context, TrackerName.APP_TRACKER);
            if (mTracker != null) {
                mTracker.send(new HitBuilders.TimingBuilder().setCustomDimension(dimension_index, dimension_value).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(Context context, String category, String action, String label, long value) {
        // The tracker is built on first use, so the first call to any sender also creates and
        // caches it.
        Tracker mTracker = getTracker(context, TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    public static void trackTiming(Context context, String category, String variable, String label, long value) {
        Tracker mTracker = getTracker(context, TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setVariable(variable).setLabel(label).build());
    }

    public static void trackView(Context context, String screen_name) {
        Tracker mTracker = getTracker(context, TrackerName.APP_TRACKER);
        // Set before the send so the view hit carries the name; it also stays on the tracker for
        // later hits.
        mTracker.setScreenName(screen_name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * 设置引荐跟踪点
     */
    public static String getReferffer(String campaign, String source, String medium, String term, String content) {
        // Like the three-argument form, values are joined without encoding; term and content
        // follow medium.
        return "utm_campaign=" + campaign + "&utm_source=" + source + "&utm_medium=" + medium + "&utm_term=" + term + "&utm_content=" + content;

    }

    /**
     * 返回分段的字符串
     */
    public static String getCardsDimension(int num) {
        // Bounds rise in order, so each branch only sees numbers above the previous bound: 37
        // passes num <= 30 as false and lands in "31-40". A negative count is neither 0 nor 1 and
        // is caught by num <= 5, giving "2-5".
        String str_num = "0";
        if (num == 0) {
            str_num = "0";

        } else if (num == 1) {
            str_num = "1";
        } else if (num <= 5) {
            str_num = "2-5";
        } else if (num <= 10) {
            str_num = "6-10";
        } else if (num <= 20) {
            str_num = "11-20";
        } else if (num <= 30) {
            str_num = "21-30";
        } else if (num <= 40) {
            str_num = "31-40";
        } else if (num <= 50) {
            str_num = "41-50";
        } else if (num <= 75) {
            str_num = "51-75";
        } else if (num <= 100) {
            str_num = "76-100";
        } else if (num <= 200) {
            str_num = "101-200";
        } else if (num <= 500) {
            str_num = "201-500";
        } else if (num <= 1000) {
            str_num = "501-1000";
        } else if (num <= 2000) {
            str_num = "1001-2000";
        } else if (num <= 5000) {
            str_num = "2001-5000";
        } else if (num <= 10000) {
            str_num = "5001-10000";
        } else {
            str_num = "10000+";
        }
        return str_num;
    }

    /**
     * 返回分段的字符串
     */
    public static String getGroupDimension(int num) {
        // Counts 0 to 5 get their own label and larger counts get ranges: 15 gives "11-20" and 101
        // gives "100+". A negative count skips the exact tests and lands in "6-10" through num <=
        // 10.
        String str_num = "0";
        if (num == 0) {
            str_num = "0";

        } else if (num == 1) {
            str_num = "1";
        } else if (num == 2) {
            str_num = "2";
        } else if (num == 3) {
            str_num = "3";
        } else if (num == 4) {
            str_num = "4";
        } else if (num == 5) {
            str_num = "5";
        } else if (num <= 10) {
            str_num = "6-10";
        } else if (num <= 20) {
            str_num = "11-20";
        } else if (num <= 50) {
            str_num = "21-50";
        } else if (num <= 100) {
            str_num = "51-100";
        } else {
            str_num = "100+";
        }
        return str_num;
    }

    /** The number of cards in the card holder, 0 when it cannot be read. */
    public static int getCardNumber(Context context) {
        return countRows(context, com.pelrofen.camcard.provider.CardContacts.CardTable.CONTENT_URI);
    }

    /** The number of groups, 0 when they cannot be read. */
    public static int getGroupNumber(Context context) {
        return countRows(context, com.pelrofen.camcard.provider.CardContacts.Groups.CONTENT_URI);
    }

    private static int countRows(Context context, android.net.Uri uri) {
        // Only the _id column is requested, since just the row count is used.
        android.database.Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        // The finally block closes the cursor even if getCount throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The dimension text of a card binding progress (key_pre_bind_progress), after BindUtil's
     * BIND_* states: 1 binding, 2 authenticating, 3 bound, 4 failed, 5 verified; anything else
     * is "None".
     */
    public static String get5dStatus(int progress) {
        // Each case returns directly, so no break is needed and nothing falls through.
        switch (progress) {
            case 1:
                return "Binding";
            case 2:
                return "Authenticating";
            case 3:
                return "Bound";
            case 4:
                return "Failed";
            case 5:
                return "Verified";
            default:
                return "None";
        }
    }
}
