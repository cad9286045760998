/*
 * Holds one in-memory list of client filters, loaded on the first getInstance call from
 * DIR_LIST/filterlist.dat, or seeded with the three built-ins when FilterInfo.parse gives null.
 * add and remove edit only that list; commit serializes the whole list to a JSON array and writes
 * it to the file. clearInstance drops the singleton, so the next getInstance reloads from disk.
 */
package app.util;

import android.content.Context;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.enterprise.util.FilterInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The account's client filters: the built-in "0" (all), "1" (mine) and "3" (shared) and the
 * custom ones the user saved, kept in DIR_LIST/filterlist.dat. Changes are written by commit().
 */
public class FilterManager {
    private static final String FILE_FILTERS = "filterlist.dat";
    private static FilterManager instance;

    /**
     * Both getters return this same live list, so callers' changes to it are saved by the next
     * commit().
     */
    private final ArrayList<FilterInfo> filters;

    private FilterManager() {
        ArrayList<FilterInfo> saved = FilterInfo.parse(FileUtil.readFileString(Const.DIR_LIST + FILE_FILTERS));
        if (saved == null) {
            saved = new ArrayList<FilterInfo>();
            saved.add(new FilterInfo(null, "0", null, null));
            saved.add(new FilterInfo(null, "1", null, null));
            saved.add(new FilterInfo(null, "3", null, null));
        }
        filters = saved;
    }

    public static synchronized FilterManager getInstance(Context context) {
        // Synchronized so that two threads can't each build a manager from the file at once.
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    /** Forgets the loaded filters, so the next account reads its own. */
    public static synchronized void clearInstance() {
        instance = null;
    }

    public ArrayList<FilterInfo> getFilterInfo() {
        return filters;
    }

    public ArrayList<FilterInfo> getFilters() {
        return filters;
    }

    public void add(FilterInfo info) {
        filters.add(info);
    }

    public void remove(FilterInfo info) {
        filters.remove(info);
    }

    public void commit() {
        JSONArray array = new JSONArray();
        for (FilterInfo info : filters) {
            try {
                // An entry whose toJSONObject throws is left out of the file, while the rest are
                // still written.
                array.put(info.toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FileUtil.saveFile(array.toString(), Const.DIR_LIST + FILE_FILTERS, false);
    }
}
