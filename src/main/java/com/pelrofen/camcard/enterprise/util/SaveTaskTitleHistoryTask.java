/*
 * Records a task title in the title history file off the main thread, then notifies the caller on
 * the main thread. doInBackground reads the file, or seeds four default titles from string
 * resources when it is empty, adds the given title as newest, sorts by time and overwrites the
 * file with at most five entries; onPostExecute then calls the optional callback.
 */
package com.pelrofen.camcard.enterprise.util;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveTaskTitleHistoryTask extends AsyncTask<String, Void, Void>{
	private static final String TAG = "SaveTaskTitleHistoryTask";
	private onSaveCallBack mCallBack = null;
	
	public interface onSaveCallBack{
		public void saveOver();
	}
	private static final int TASK_TITLE_HISTORY_COUNT = 5;
	private Context context = null;
	
	public SaveTaskTitleHistoryTask(Context pContext,onSaveCallBack pCallBack) {
		context = pContext;
		mCallBack = pCallBack;
	}

	@Override
	protected Void doInBackground(String... key) {
		String file_path = Const.DIR_LIST + Const.FILE_TASK_TITLE_HISTORY;
		String task_title_history = FileUtil.readFileString(file_path);
		ArrayList<TaskTitleHistoryInfo> pSearchInfoArray = new ArrayList<TaskTitleHistoryInfo>();
		if(!TextUtils.isEmpty(task_title_history)){
			pSearchInfoArray = TaskTitleHistoryInfo.parse(task_title_history);
		}else{
			// The seeded titles are spaced one second apart so that, sorted newest first, they run
			// title4, title3, title2, title1.
			pSearchInfoArray.add(new TaskTitleHistoryInfo(null, context.getString(R.string.c_task_title4), System.currentTimeMillis()));
			pSearchInfoArray.add(new TaskTitleHistoryInfo(null, context.getString(R.string.c_task_title3), System.currentTimeMillis() - 1000));
			pSearchInfoArray.add(new TaskTitleHistoryInfo(null, context.getString(R.string.c_task_title2), System.currentTimeMillis() - 2000));
			pSearchInfoArray.add(new TaskTitleHistoryInfo(null, context.getString(R.string.c_task_title1), System.currentTimeMillis() - 3000));
		}
		
			// Only the first execute argument is used, so at least one string must be passed; an
			// entry equal to it, as TaskTitleHistoryInfo defines equality, is replaced and the
			// title moves to the top.
			TaskTitleHistoryInfo serachInfo = new TaskTitleHistoryInfo(null,key[0],System.currentTimeMillis());
			if (pSearchInfoArray.contains(serachInfo)) {
				pSearchInfoArray.remove(serachInfo);
			}
			
			pSearchInfoArray.add(serachInfo);
			ComparatorCreateTime comparator = new ComparatorCreateTime();

			Collections.sort(pSearchInfoArray, comparator);

			JSONArray array = new JSONArray();

			int index = 0;
			for (TaskTitleHistoryInfo p : pSearchInfoArray) {

				// The cap applies to the saved JSON only: with five saved titles and a new one,
				// the oldest falls out of the file.
				if (index >= TASK_TITLE_HISTORY_COUNT) {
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

			CardUtils.debug(TAG, "task title history json : " + array.toString());
			FileUtil.saveFile(array.toString(), file_path, false);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread only after the file has been written.
		if (mCallBack!=null) {
			mCallBack.saveOver();
		}
	};

    private class ComparatorCreateTime implements Comparator<TaskTitleHistoryInfo> {

		@Override
		public int compare(TaskTitleHistoryInfo s1, TaskTitleHistoryInfo s2) {
			return s1.time > s2.time ? -1 : (s1.time < s2.time ? 1 : 0);
		}
	}
}
