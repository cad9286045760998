/*
 * Keeps the most recent search keywords, loaded once from a history file when the class
 * initializes; putKey trims the list to at most ten. putKey and removeKey update the in-memory
 * list and rebuild the JSON snapshot in searchJson. commit writes that snapshot to the file, so
 * changes reach disk only when commit is called after them. removeAll clears the list and writes
 * an empty array at once.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.camcard.enterprise.util.Const;

import com.pelrofen.camcard.enterprise.util.SearchInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchHistory {
    /**
     * Created eagerly, so the history file is read when the class is first loaded.
     */
    private static SearchHistory instance = new SearchHistory();
    /**
     * Holds SearchInfo entries and is never null after construction, because a null parse result
     * is replaced by an empty list.
     */
    private ArrayList searchInfos;
    /**
     * The snapshot that commit writes; it stays null until putKey, removeKey or removeAll sets it.
     */
    private JSONArray searchJson = null;

    private SearchHistory() {
        searchInfos = new ArrayList();
        String cont = FileUtil.readFileString(Const.DIR_LIST
                + "searchhistory.dat");
        if (!TextUtils.isEmpty(cont))
            searchInfos = SearchInfo.parse(cont);
        if (searchInfos == null)
            searchInfos = new ArrayList();
    }

    public static SearchHistory getInstance() {
        return instance;
    }

    public void clearSearchInfoArray() {
        searchInfos.clear();
    }

    public void commit() {
        synchronized (this) {
            FileUtil.saveFile(searchJson.toString(), Const.DIR_LIST
                    + "searchhistory.dat", false);
        }
    }

    public ArrayList<SearchInfo> getSearchInfo() {
        return searchInfos;
    }

    /**
     * An equal entry already in the list is removed, so the keyword appears once with the current
     * time. The list is then sorted newest first and cut to ten. An entry that fails to serialize
     * stays in the list but is left out of the JSON and not counted.
     */
    public void putKey(String keyString) {
        synchronized (this) {
            SearchInfo searchInfo = new SearchInfo(null, keyString,
                    System.currentTimeMillis());
            if (searchInfos.contains(searchInfo)) {
                searchInfos.remove(searchInfo);
            }
            searchInfos.add(searchInfo);
            Comparator comparator = new SearchHistory.SearchTimeComparator();
            Collections.sort(searchInfos, comparator);
            JSONArray searchInfoJSONArray = new JSONArray();
            ArrayList newSearchInfos = new ArrayList();
            int count = 0;
            Iterator itr = searchInfos.iterator();
            while (itr.hasNext()) {
                SearchInfo info = (SearchInfo) itr.next();

                // The cap is checked before each add, so at most ten entries are kept.
                if (count >= 10) {
                    break;
                }
                try {
                    newSearchInfos.add(info);
                    searchInfoJSONArray.put(info.toJSONObject());
                    count++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            searchInfos = newSearchInfos;
            searchJson = searchInfoJSONArray;

        }
    }

    public void removeAll() {
        clearSearchInfoArray();
        searchJson = new JSONArray();
        commit();
    }
    
    /**
     * Removes the equal entry and rebuilds the snapshot from what remains, without re-sorting or
     * trimming.
     */
    public void removeKey(String keyString) {
        synchronized (this) {
            SearchInfo searchInfo = new SearchInfo(null, keyString,
                    System.currentTimeMillis());
            if (searchInfos.contains(searchInfo)) {
                searchInfos.remove(searchInfo);
            }
            JSONArray searchInfoJSONArray = new JSONArray();
            Iterator itr = searchInfos.iterator();
            while (itr.hasNext()) {
                SearchInfo info = (SearchInfo) itr.next();
                try {
                    searchInfoJSONArray.put(info.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            searchJson = searchInfoJSONArray;
        }
    }

    /**
     * Sorts by time, newest first. Equal times keep their order, because Collections.sort is
     * stable.
     */
    private class SearchTimeComparator implements Comparator<SearchInfo> {

		public int compare(SearchInfo o1, SearchInfo o2) {
			long t1 = o1.time;
			long t2 = o2.time;

			if (t1 > t2)
				return -1;
			else if (t1 < t2)
				return 1;
			else
				return 0;
		}
	}
}
