/*
 * Adds one task header to a task cache file. The file's JSON is read into a TaskList, and the task
 * goes into its upcoming, expired or today array according to expire_time. That array is re-sorted
 * and the whole list is written back. A missing, empty or unparsable file starts from an empty
 * TaskList, which the save then writes in its place.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.TaskList;
import com.pelrofen.camcard.sales.api.TaskList.TaskHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskUtils {
	
	private static final String TAG = "TaskUtils";
	public static void AddTaskInfoToFile(TaskHeader taskItem,String taskCacheFileName){
		CardUtils.debug(TAG, "AddTaskInfoToFile " + taskItem);
		if(taskItem == null)return;
		TaskList taskList = null;

		String cacheData = FileUtil.readFileString(taskCacheFileName);
		if(!TextUtils.isEmpty(cacheData)){
			try {
				JSONObject taskobj = new JSONObject(cacheData);
				taskList = new TaskList(taskobj);
			} catch (JSONException e) {
				e.printStackTrace();
				taskList = new TaskList(null);
			}
		}
		else {
			taskList = new TaskList(null);
		}
		// With M from getTodayMinTime() and D as TIME_DAY, an expire_time of M+D or later, or of 0
		// and below, goes to upcoming. A value below M goes to expired, and M up to M+D-1 goes to
		// today; for example M+5 lands in today and M-1 in expired.
		if(taskItem.expire_time>=CCEUtils.getTodayMinTime()+CCEUtils.TIME_DAY||taskItem.expire_time<=0 ){
			taskList.upcoming = addParam2Array(taskList.upcoming, taskItem);
		}
		else if(taskItem.expire_time<CCEUtils.getTodayMinTime()){
			taskList.expired = addParam2Array(taskList.expired, taskItem);
		}
		else {
			taskList.today = addParam2Array(taskList.today, taskItem);
		}
		saveTaskList(taskList, taskCacheFileName);
	}
	/**
	 * Copies the array, appends param and sorts it; a null array yields a one-element array. The
	 * sort is stable, so a new task sits after existing ones with the same expire_time.
	 */
	public static TaskHeader[] addParam2Array(TaskHeader[] taskArr,TaskHeader param){
		if(taskArr!=null){
			ArrayList<TaskHeader> list = new ArrayList<TaskHeader>();
			for (TaskHeader taskHeader : taskArr) {
				list.add(taskHeader);
			}
			list.add(param);
			TaskHeaderComprator comparator = new TaskHeaderComprator();
			Collections.sort(list,comparator);
			return List2Array(list);
		}
		else {
			TaskHeader []res = new TaskHeader[1];
			res[0]= param;
			return res;
		}
	}
	public static TaskHeader[] List2Array(ArrayList<TaskHeader> list){
		int len = list.size();
		TaskHeader[] res = new TaskHeader[len];
		for(int i=0;i<len;i++){
			res[i] = list.get(i);
		}
		return res;
	}
	/**
	 * Each list must be non-null, since List2Array calls size() on it.
	 */
	public static void saveTaskList(ArrayList<TaskHeader> today,ArrayList<TaskHeader> expired,ArrayList<TaskHeader> upcoming,String taskCacheFileName){
		TaskHeader []todayArr = List2Array(today);
		TaskHeader []expiredArr = List2Array(expired);
		TaskHeader []upcomingArr = List2Array(upcoming);
		TaskList taskList = new TaskList(todayArr, expiredArr, upcomingArr);
		saveTaskList(taskList, taskCacheFileName);
	}
	/**
	 * A null list writes nothing; a JSONException is only printed, and saveFile is then never
	 * reached.
	 */
	public static void saveTaskList(TaskList taskList,String taskCacheFileName){
		if(taskList!=null)
			try {
				FileUtil.saveFile(taskList.toJSONObject().toString(), taskCacheFileName, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Orders by expire_time descending, so a task expiring at 200 sorts before one at 100.
	 */
	public static class TaskHeaderComprator implements Comparator<TaskHeader>{

		@Override
		public int compare(TaskHeader ob1, TaskHeader ob2) {
			if(ob1.expire_time>ob2.expire_time)
				return -1;
			else if(ob1.expire_time<ob2.expire_time)
				return 1;
			else 
			return 0;
		}
		
	}
}
