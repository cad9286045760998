/*
 * Adds a task to a JSON file that holds a TaskList split into today, expired and upcoming arrays
 * of TaskList.TaskHeader. AddTaskInfoToFile reads and parses the file, picks an array by comparing
 * the task's expire_time with the start of today from CCEUtils, inserts it with addParam2Array and
 * writes the whole list back through saveTaskList. A missing, empty or unparsable file yields a
 * TaskList built from null, and adding to it starts fresh arrays. Serialization errors are printed
 * and the write is skipped.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import android.text.TextUtils;

import com.pelrofen.camcard.sales.api.TaskList;
import com.pelrofen.camcard.CardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskListUtils {
	
	/**
	 * Sorts headers by expire_time in descending order, latest first; equal times compare as 0.
	 */
	public static class TaskHeaderComparator implements Comparator<TaskList.TaskHeader> {

		@Override
		public int compare(TaskList.TaskHeader lhs, TaskList.TaskHeader rhs) {
			if (lhs.expire_time > rhs.expire_time) {
				return -1;
			} else if (lhs.expire_time < rhs.expire_time) {
				return 1;
			} else {
				return 0;
			}
		}
		
	}
	
	/**
	 * Copies in list order; a null list throws on size().
	 */
	public static TaskList.TaskHeader[] List2Array(ArrayList<TaskList.TaskHeader> list) {
		int size = list.size();
		TaskList.TaskHeader[] headers = new TaskList.TaskHeader[size];
		for (int i=0; i<size; i++) {
			headers[i] = list.get(i);
		}
		return headers;
	}
	
	/**
	 * A null array gives a one-element array with no sort; otherwise the copy is sorted after
	 * appending. Example: times [300, 100] plus 200 give [300, 200, 100].
	 */
	public static TaskList.TaskHeader[] addParam2Array(TaskList.TaskHeader[] headers, TaskList.TaskHeader header) {
		TaskList.TaskHeader[] newHeaders;
		if (headers == null) {
			newHeaders = new TaskList.TaskHeader[1];
			newHeaders[0] = header;
		} else {
			ArrayList<TaskList.TaskHeader> headerList = new ArrayList<TaskList.TaskHeader>();
			for(TaskList.TaskHeader temp : headers) {
				headerList.add(temp);
			}
			headerList.add(header);
			Collections.sort(headerList, new TaskHeaderComparator());
			return List2Array(headerList);
		}
		return newHeaders;
	}
	
	public static void saveTaskList(TaskList taskList, String jsonFile) {
		if (taskList != null) {
			JSONObject jsonObject;
			try {
				jsonObject = taskList.toJSONObject();
				FileUtil.saveFile(jsonObject.toString(), jsonFile, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each list must be non-null, because List2Array calls size() on it.
	 */
	public static void saveTaskList(ArrayList<TaskList.TaskHeader> today, ArrayList<TaskList.TaskHeader> expired, 
			ArrayList<TaskList.TaskHeader> upcoming, String jsonFile) {
		TaskList taskList = new TaskList(List2Array(today), List2Array(expired), List2Array(upcoming));
		saveTaskList(taskList,jsonFile);
	}

	public static void AddTaskInfoToFile(TaskList.TaskHeader task, String fileName) {
		CardUtils.debug("TaskUtils", "AddTaskInfoToFile "+task);
		if (task == null) {
			return;
		}
		String jsonData = FileUtil.readFileString(fileName);
		TaskList taskList = null;
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				taskList = new TaskList(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
				taskList = new TaskList(null);
			}
		} else {
			taskList = new TaskList(null);
		}
		// With T the start of today, a positive expire_time below T goes to expired, one from T up
		// to T + TIME_DAY goes to today, and 0 or less, or T + TIME_DAY and later, goes to
		// upcoming.
		if (task.expire_time < (CCEUtils.getTodayMinTime() + CCEUtils.TIME_DAY)) {
			if (task.expire_time > 0) {
				if (task.expire_time < CCEUtils.getTodayMinTime()) {
					taskList.expired = addParam2Array(taskList.expired, task);
				} else {
					taskList.today = addParam2Array(taskList.today, task);
				}
				
			} else {
				taskList.upcoming = addParam2Array(taskList.upcoming, task);
			}
		} else {
			taskList.upcoming = addParam2Array(taskList.upcoming, task);
		}
		// Rewrites the whole file with every array, not only the one that changed.
		saveTaskList(taskList, fileName);
		
	}

}
