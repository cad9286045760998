/*
 * Loads a paged list of BaseJsonObj items for a LoadCallback, first from a local cache file and
 * then from the server, on a background thread. The callback names the cache file, parses its
 * text, fetches one page from the server and receives every result through onLoad. start copies
 * the settings into a fresh CacheLoader and runs it on a new thread. run parses the cache and may
 * deliver it as local. It then fetches a page, puts the cached items in front of it when paging,
 * delivers the merged list and rewrites the cache file as one JSON array. getLoadType maps the
 * integer list types to request strings.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.text.TextUtils;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheLoader implements Runnable {
    
    public static final String KEY_ALL = "all";
    public static final String KEY_MY = "designee";
    public static final String KEY_ASSIGNEE = "assignee";
    
    public static final int TYPE_ALL = 0;
    public static final int TYPE_MYSELF = 1;
    public static final int TYPE_MYSUB = 2;
    public static final int TYPE_SHARED = 3;
    public static final int TYPE_COMPANY_SEARCH = 4;
    public static final int TYPE_TAG = 5;
    public static final int TYPE_ADVANCE_SEARCH = 6;
    public static final int TYPE_COLLEAGUE = 7;
    public static final int TYPE_ASSIGNEE = 8;
    public static final int TYPE_RECENT = 10;
    public static final int TYPE_COMPANY_CLIENT = 11;
    public static final int TYPE_DEPARTMENT = 12;
    public static final int TYPE_MY_SHARED = 13;
    public static final int TYPE_SHARE_SAVED = 14;
    public static final int DEFAULT_NUM = 20;
    
    public static final String TYPE_I_CAN_SEE = "icansee";
    public static final String TYPE_I_CREATE = "icreate";
    public static final String TYPE_SHARED_2_ME = "shared2me";
    public static final String TYPE_SHARED_BY_ME = "shared";
    public static final String TYPE_SHARE_SAVE = "ccbshared";
    public static final String TPPE_SUBORDINATES = "subordinates";
    
	public interface LoadCallback<T extends BaseJsonObj> {
        void onLoad(List<T> data, boolean isLast, int status, boolean local);
        String getCacheFile();
        ArrayList<T> parse(String content);
        ArrayList<T> loadFromServer(CCSAPI api, long lastTime, int num) throws BaseException ;
    }
    /**
     * Page size passed to loadFromServer; pages shorter than this are reported as the last one.
     */
    private int numOfData = DEFAULT_NUM;
    private LoadCallback callback;
    private CCSAPI api = null;
    private boolean loadCache = false;
    private boolean loadServer = false;
    /**
     * Paging cursor passed as lastTime to loadFromServer; a value of 0 or less is treated as a
     * first-page load with no cached items merged in.
     */
    private long lastId = 0;
    public CacheLoader(LoadCallback callback) {
        this.callback = callback;
        api = MainApplication.getCCSApi();
    }
    
    /**
     * Types without a case, such as TYPE_ALL or TYPE_TAG, fall back to "icansee", and TYPE_MYSELF
     * and TYPE_COLLEAGUE share "icreate"; for example, getLoadType(13) returns "shared".
     */
    public static final String getLoadType(int type) {
    	String t = "icansee";
        switch (type) {
        case TYPE_MY_SHARED:
            t = TYPE_SHARED_BY_ME;
            break;
        case TYPE_MYSUB:
            t = TPPE_SUBORDINATES;
            break;
        case TYPE_SHARED:
            t = TYPE_SHARED_2_ME;
            break;
        case TYPE_MYSELF:
        case TYPE_COLLEAGUE:
            t = TYPE_I_CREATE;
            break;
        case TYPE_SHARE_SAVED:
            t = TYPE_SHARE_SAVE;
            break;
        default:
            break;
        }
        return t;
    }
    
    public void setNumOfData(int numOfData) {
        this.numOfData = numOfData;
    }
    
    public int getNumOfData() {
        return numOfData;
    }
    
    /**
     * Each call starts a new thread that reads its own copy of these fields, so all callbacks arrive off the UI
     * thread.
     */
    public void start(long lastId, boolean loadCache, boolean loadServer) {
        this.loadCache = loadCache;
        this.loadServer = loadServer;
        this.lastId = lastId;
        CacheLoader loader = new CacheLoader(callback);
        loader.api = api;
        loader.numOfData = numOfData;
        loader.loadCache = loadCache;
        loader.loadServer = loadServer;
        loader.lastId = lastId;
        new Thread(loader).start();
    }

    @Override
    public void run() {
        String cacheFile = callback.getCacheFile();
        boolean noData = false;
        ArrayList<BaseJsonObj> cache = new ArrayList<BaseJsonObj>();
        // A null read leaves cache as an empty list, so the later merges and callbacks still get a
        // non-null list.
        String data = FileUtil.readFileString(cacheFile);
        if (data != null) {
            ArrayList<BaseJsonObj> tmp = callback.parse(data);
            if (tmp != null) {
                cache.addAll(tmp);
            }
        }
        if (loadCache && (cache.size() >= 0 || (!TextUtils.isEmpty(cacheFile) 
                && TextUtils.equals(cacheFile, Const.DIR_LIST  + "recentclientlist.dat")))) {
            // isLast is true when the cache holds fewer items than one page, for example 15 cached
            // with a page size of 20.
            callback.onLoad(cache, cache.size() < numOfData, 0, true);
        }
        if (loadServer) {
            ArrayList<BaseJsonObj> list = null;
            int status = 0;
            try {
                // A BaseException leaves list null and records its code in status for the
                // callback.
                list = callback.loadFromServer(api, lastId, numOfData);
            } catch (BaseException e) {
                e.printStackTrace();
                status = e.code;
            }
            if (list != null) {
                // Paging: append the new page after the cached items
                if (lastId > 0) {
                    // An empty page hands back the cached items unchanged and marks the end of the
                    // data.
                    if (list.size() <= 0) {
                        list = cache;
                        noData = true;
                    } else {
                        // The end check uses the page's own size before the cache is merged in;
                        // with 20 cached and 7 new items the list becomes 27 long and noData is
                        // true because 7 < 20.
                        if (list.size() < numOfData)
                            noData = true;
                        list.addAll(0, cache);
                    }
                } else {
                    if (list.size() < numOfData)
                        noData = true;
                }
                // Status -1001 or -102 suppresses both the callback and the cache write, so the
                // file keeps its previous contents.
                if (status != -1001
                        && status != -102) {
                    callback.onLoad(list, noData, status, false);
                    // When paging, the saved list includes the cached prefix, so the file holds
                    // every page loaded so far; a first-page load writes only the fresh page.
                    saveToCache(list, cacheFile);
                }
            } else if (lastId > 0) {
                callback.onLoad(cache, true, status, false);
            } else {
                callback.onLoad(null, true, status, false);
            }
        }
    }

    /**
     * Writes nothing for a null list or path; items whose toJSONObject throws are left out and the
     * rest are written as one JSON array string.
     */
    private void saveToCache(ArrayList<BaseJsonObj> cache, String cacheFile) {
        if (cache == null || cacheFile == null)
            return;
        JSONArray data = new JSONArray();
        for (BaseJsonObj obj : cache) {
            try {
                JSONObject json = obj.toJSONObject();
                data.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FileUtil.saveFile(data.toString(),  cacheFile, false);
    }
}
