/*
 * Loads one page of list items from a local cache file and, optionally, from the server, and
 * reports each result through a LoadTaskCallback. start records the page start time and which
 * sources to use, then runs run on a new thread. The callback names the cache file, parses cached
 * text, performs the server request and receives results. When both sources are chosen, onLoad is
 * called first with the cached list and then with the server result, which is written back to the
 * cache unless the request threw.
 */
package com.pelrofen.camcard.enterprise.fragments;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadTask<T extends BaseJsonObj> implements Runnable {
	
	/**
	 * Page size: a list shorter than this is reported as the end. run reads it on the worker
	 * thread, so setNumOfData has to come before start.
	 */
	private int mNum = DEFAULT_NUM;
	private static final int DEFAULT_NUM = 20;

	private LoadTaskCallback<T> mLoadTaskCallback = null;
	private CCSAPI mCCSApi = null;
	
	private boolean isLocal = false;
	private boolean isServer = false;
	
	

	private long mStart_Time = 0;
	public static final String TYPE_I_CAN_SEE = "icansee";
	public static final String TYPE_I_CREATE = "icreate";
	
	public static final String KEY_ALL = "all";
	public static final String KEY_ASSIGNEE = "assignee";
	public static final String KEY_MY = "designee";
	
	/**
	 * List kinds; the values run from 0 to 8, then from 10 to 12. PeopleListAdapter compares its
	 * type against TYPE_RECENT.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_MYSELF = TYPE_ALL + 1;
	public static final int TYPE_MYSUB = TYPE_ALL + 2;
	public static final int TYPE_SHARED = TYPE_ALL + 3;
	public static final int TYPE_COMPANY_SEARCH = TYPE_ALL + 4;
	public static final int TYPE_TAG = TYPE_ALL + 5;
	public static final int TYPE_ADVANCE_SEARCH = TYPE_ALL + 6;
	public static final int TYPE_COLLEAGUE = TYPE_ALL + 7;
	public static final int TYPE_ASSIGNEE = TYPE_ALL + 8;
	public static final int TYPE_RECENT = TYPE_ALL + 10;
	public static final int TYPE_COMPANY_CLIENT = TYPE_ALL + 11;
	public static final int TYPE_DEPARTMENT = TYPE_ALL + 12;

	public LoadTask(LoadTaskCallback<T> mLoadCallback){
		mLoadTaskCallback = mLoadCallback;
		
		mCCSApi = MainApplication.getCCSApi();
	}

	
	/**
	 * Each call starts another thread that reads these fields, so onLoad and the other callback
	 * methods are called on that worker thread.
	 */
	public void start(long start_time, boolean islocal, boolean isserver){
		this.isLocal = islocal;
		this.isServer = isserver;
		mStart_Time = start_time;
		new Thread(this).start();
	}
	
	public void stop(){
		
	}

	@Override
	public void run() {
		
		int errorCode = 0;
		
		String cacheFile = mLoadTaskCallback.getCacheFile();
		ArrayList<T> all_list = new ArrayList<T>();
		
		//load local data
		String data = FileUtil.readFileString(cacheFile);
		if (data != null) {
			ArrayList<T> local_list = mLoadTaskCallback.parse(data);
			if(local_list != null){
				all_list.addAll(local_list);
			}
		}

		if(this.isLocal){
			// Cache-only result: with mNum 20, a cache of 12 items is reported with isend true.
			boolean isend = (all_list.size() < mNum) ? true:false;
			mLoadTaskCallback.onLoad(all_list, isend, errorCode, true);
		}
		
		if(this.isServer){
			//execute load operation from server
			ArrayList<T> server_list = new ArrayList<T>();
			boolean failed = false;
			try {
				server_list = mLoadTaskCallback
						.loadFromServer(mCCSApi, mStart_Time, mNum);
			} catch (BaseException e) {
				e.printStackTrace();
				// An error becomes an empty list, so the normal branch still reports it with the
				// error code; the cache file is left untouched.
				server_list = new ArrayList<T>();
				errorCode = e.code;
				failed = true;
			}

			if (server_list != null) {
				boolean isend = false;
				// A positive start time means a later page, so the new server items are appended
				// after the cached ones. For example, 20 cached plus 5 new gives 25 items with
				// isend true. An empty reply, including one that threw, reports just the cached
				// list.
				if (mStart_Time > 0) {
					if (server_list.size() > 0) {
						isend = (server_list.size() < mNum) ? true : false;
						server_list.addAll(0, all_list);
					} else {
						isend = true;
						server_list = all_list;
					}

				} else if (server_list == null
						|| server_list.size() < mNum) {
					// First page (start time 0): the server list alone is reported and cached, and
					// it is the end when shorter than mNum.
					isend = true;
				}
				mLoadTaskCallback.onLoad(server_list, isend, errorCode,
						false);
				// Saved after onLoad, so the cache holds exactly the list just reported, unless the
				// request failed.
				if (!failed) {
					saveFile(server_list, cacheFile);
				}
				
			} else {
				// A null from loadFromServer is reported as the end, and the cache file is not
				// rewritten.
				mLoadTaskCallback.onLoad(null, true, errorCode, false);
			}	
		}
	}

	
	/**
	 * Writes the list as a JSON array string. An item whose toJSONObject throws is left out, and
	 * the rest are still saved.
	 */
	private void saveFile(ArrayList<T> list, String file_path){
		if(list != null && file_path != null){
			JSONArray array = new JSONArray();
			for (T p : list) {
				try {
					JSONObject obj = p.toJSONObject();
					array.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			FileUtil.saveFile(array.toString(), file_path, false);
		}
	}
	
	public void setNumOfData(int num){
		this.mNum = num;
	}
	
	public int getNumOfData(){
		return mNum;
	}
	
	
	/**
	 * Supplied by the caller. run calls all four methods on the worker thread: getCacheFile and
	 * parse first, then loadFromServer, then onLoad.
	 */
	public static interface LoadTaskCallback<T extends BaseJsonObj>{
		/**
		 * onLoad call back method
		 * @param new_data list if load data from cache or server successful
		 * @param isEnd identify if not more data
		 * @param errorCode error code
		 * @param isCache identify if list is from cache
		 */
		public void onLoad(List<T> new_data, boolean isEnd, int errorCode, boolean isCache);
		public ArrayList<T> loadFromServer(CCSAPI ccsApi,long startTime, int num) throws BaseException;
		public ArrayList<T> parse(String data);
		public String getCacheFile();
	}
}
