package app.util;

import android.content.Context;

import com.pelrofen.camcard.enterprise.util.FilterInfo;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The user's client filters, kept as a JSON array in the corp preferences (which logout clears,
 * together with clearInstance). getFilterInfo returns the live list; commit saves it.
 */
public class FilterManager {
    private static final String KEY_FILTER_INFO = "KEY_FILTER_INFO";

    private static FilterManager instance;

    private final Context context;
    private final ArrayList<FilterInfo> filterInfos;

    private FilterManager(Context context) {
        this.context = context.getApplicationContext();
        ArrayList<FilterInfo> saved = FilterInfo.parse(
                CorpSettings.getSharedPreferences(this.context).getString(KEY_FILTER_INFO, null));
        filterInfos = saved != null ? saved : new ArrayList<FilterInfo>();
    }

    public static synchronized FilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterManager(context);
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public ArrayList<FilterInfo> getFilterInfo() {
        return filterInfos;
    }

    public void remove(FilterInfo filterInfo) {
        filterInfos.remove(filterInfo);
    }

    public void commit() {
        JSONArray array = new JSONArray();
        for (FilterInfo info : filterInfos) {
            array.put(info.toJSONObject());
        }
        CorpSettings.getSharedPreferences(context).edit().putString(KEY_FILTER_INFO, array.toString()).commit();
    }
}
