/*
 * Keeps the keyword search history as one process-wide list, loaded from the history file when the
 * class is first used. putKey updates the list in memory under the instance lock, moving a
 * repeated key to the newest position; commit writes the list back to the same file, so changes
 * persist only after commit.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveKeyWordsHistoryTask {
    private static final String TAG = "SaveKeyWordsHistoryTask";
    
    private static SaveKeyWordsHistoryTask mInstance = new SaveKeyWordsHistoryTask();
    
    private static final int SEARCH_HISTORY_COUNT = 10;
    private ArrayList<SearchInfo> mSearchInfoArray = new ArrayList<SearchInfo>();
    
    private SaveKeyWordsHistoryTask() {
        String file_path = Const.DIR_LIST + Const.FILE_SEARCH_HISTORY;
        String search_history = FileUtil.readFileString(file_path);
        
        if (!TextUtils.isEmpty(search_history)) {
            mSearchInfoArray = SearchInfo.parse(search_history);
        }
        
        // A null parse result is replaced, so the list field is never null after construction.
        if (mSearchInfoArray == null) {
            mSearchInfoArray = new ArrayList<SearchInfo>();
        }
    }
    
    public static SaveKeyWordsHistoryTask getInstance() {
    	return mInstance;
    }
    
    public void putKey(String key) {
    	synchronized (this) {
			SearchInfo serachInfo = new SearchInfo(null,key,System.currentTimeMillis());
			// An entry equal to the new one, as SearchInfo defines equality, is removed first so
			// the key appears once.
			if (mSearchInfoArray.contains(serachInfo)) {
				mSearchInfoArray.remove(serachInfo);
			}
			
			mSearchInfoArray.add(serachInfo);
			ComparatorCreateTime comparator = new ComparatorCreateTime();

			Collections.sort(mSearchInfoArray, comparator);

			JSONArray array = new JSONArray();

			int index = 0;
			for (SearchInfo p : mSearchInfoArray) {

				if (index >= SEARCH_HISTORY_COUNT) {
					break;
				}

				try {
					JSONObject json = p.toJSONObject();
					array.put(json);
					index++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Returns the internal list itself, so holders see later putKey changes.
     */
    public ArrayList<SearchInfo> getSearchInfo() {
    	return mSearchInfoArray;
    }

    public void commit(){
    	synchronized (this) {
    		FileUtil.saveFile(mSearchInfoArray.toString(), Const.DIR_LIST + Const.FILE_SEARCH_HISTORY, false);
		}
    }
    
    private class ComparatorCreateTime implements Comparator<SearchInfo> {

		@Override
		public int compare(SearchInfo s1, SearchInfo s2) {
			// Orders newest first: times 9 and 5 sort the 9 entry ahead.
			return s1.time > s2.time ? -1 : (s1.time < s2.time ? 1 : 0);
		}
	}
    

}
