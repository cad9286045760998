/*
 * Wraps two private preference files: one holding refresh timestamps for lists, tasks and
 * colleagues, and one holding per-account flags for whether each guide screen has been seen. Both
 * are cached in static fields on first request. The timestamp methods and clear read the cached
 * main instance directly, so initSharedPreferences or getSharedPreferences must run before any of
 * them.
 */
package com.pelrofen.camcard.enterprise.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPreferencesUtil {
	private static SharedPreferences mInstance = null;
	private static SharedPreferences mGuideInstance = null;
	/**
	 * Thirty minutes in milliseconds (1000 * 60 * 30 = 1,800,000), the age after which colleagues
	 * need a refresh.
	 */
	private static final long THIRD_MIN = 1000 * 60 * 30;
	private static final String CORP_NAME = "corp_sp";
	private static final String CORP_GUIDE_NAME = "corp_guide_sp";
	/**
	 * The refresh keys are prefixes: the int type is appended, so type 2 is stored under
	 * "refresh_time_2" and each type keeps its own time.
	 */
	private static final String KEY_REFRESH_TIME = "refresh_time_";
	private static final String KEY_TASK_REFRESH_TIME = "task_refresh_time_";
	private static final String KEY_COLLEAGUE_REFRESH_TIME = "colleague_refresh_time_";
	/**
	 * Guide flag keys are the current account followed by one of these suffixes, so each account
	 * tracks the guides independently.
	 */
	public static final String SHARED_PREFERENCE_SUFFIX_CAPTURE_CARD_GUIDE = "_capture_card_guide_suffix";
	public static final String SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE = "_more_other_funtion_guide_suffix";
	public static final String SHARED_PREFERENCE_SUFFIX_INVITE_COLLEAGUE_GUIDE = "_invite_colleague_guide_suffix";

	/**
	 * 初始化
	 * @param context
	 */
	public static void initSharedPreferences(Context context) {
		// Only the first context creates the instance; later calls keep it.
		if (mInstance == null)
			mInstance = context
					.getSharedPreferences(CORP_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		if (mInstance == null)
			mInstance = context
					.getSharedPreferences(CORP_NAME, Context.MODE_PRIVATE);
		return mInstance;
	}
	
	public static SharedPreferences getGuideSharedPreferences(Context context){
		if (mGuideInstance == null)
			mGuideInstance = context.getSharedPreferences(CORP_GUIDE_NAME, Context.MODE_PRIVATE);
		return mGuideInstance;
	}
	

	public static void setRefreshTime(int type) {
		 // commit() writes synchronously, so the time is stored when the call returns.
		 mInstance.edit().putLong(KEY_REFRESH_TIME + type, System.currentTimeMillis()).commit();

	}
	
	public static String getRefreshTime(int type){
		// A never-set type reads as -1 and yields null; otherwise the time is formatted to the
		// minute in the default locale and time zone.
		long lastTime =  mInstance.getLong(KEY_REFRESH_TIME+type, -1);
		if(lastTime > 0){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date(lastTime);
			return formatter.format(date);
		}
		return null;
	}
	
	public static void setTaskRefreshTime(int type) {
		 mInstance.edit().putLong(KEY_TASK_REFRESH_TIME + type, System.currentTimeMillis()).commit();

	}
	
	public static String getTaskRefreshTime(int type){
		// Same as getRefreshTime but under the task key prefix.
		long lastTime =  mInstance.getLong(KEY_TASK_REFRESH_TIME+type, -1);
		if(lastTime > 0){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date(lastTime);
			return formatter.format(date);
		}
		return null;
	}
	
	public static void setColleagueRefreshTime(){
		mInstance.edit().putLong(KEY_COLLEAGUE_REFRESH_TIME, System.currentTimeMillis()).commit();
	}

	public static boolean isNeedColleagueRefresh(){
		long lastTime = mInstance.getLong(KEY_COLLEAGUE_REFRESH_TIME, -1);
		// A refresh is needed when no time is stored or more than 30 minutes have passed; at
		// exactly 30 minutes it returns false because the test is strict.
		if(lastTime <= 0 || System.currentTimeMillis() - lastTime > THIRD_MIN){
			return true;
		}
		return false;
	}
	
	public static void clear(){
		// Clears only the main file; the guide flags in the other file survive.
		mInstance.edit().clear().commit();
	}
	
	public static void setInviteColleagueGuideRead(Activity activity){
		String currentAccount = CCEUtils.getCurrentAccount(activity);
		SharedPreferences sharedPreferences = getGuideSharedPreferences(activity);
		sharedPreferences.edit().putBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_INVITE_COLLEAGUE_GUIDE, true).commit();;
	}
	
	public static boolean getInviteColleagueGuideReadEver(Activity activity){
		String currentAccount = CCEUtils.getCurrentAccount(activity);
		SharedPreferences sharedPreferences = getGuideSharedPreferences(activity);
		return sharedPreferences.getBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_INVITE_COLLEAGUE_GUIDE, false);
	}
	
	public static void setCaptureCardGuideRead(Activity activity){
		String currentAccount = CCEUtils.getCurrentAccount(activity);
		SharedPreferences sharedPreferences = getGuideSharedPreferences(activity);
		sharedPreferences.edit().putBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_CAPTURE_CARD_GUIDE, true).commit();;
	}
	
	public static boolean getCaptureCardGuideReadEver(Activity activity){
		String currentAccount = CCEUtils.getCurrentAccount(activity);
		SharedPreferences sharedPreferences = getGuideSharedPreferences(activity);
		return sharedPreferences.getBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_CAPTURE_CARD_GUIDE, false);
	}

	public static void setMoreOtherFunctionGuideRead(Activity activity){
		String currentAccount = CCEUtils.getCurrentAccount(activity);
		SharedPreferences sharedPreferences = getGuideSharedPreferences(activity);
		boolean firstRead = sharedPreferences.getBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE, false);
		// The flag is written only when not yet set, which ends in the same stored value as the
		// other setters but skips a redundant write.
		if(!firstRead){
			sharedPreferences.edit().putBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE, true).commit();
		}
	}
	
	public static boolean getMoreOtherFunctionReadEver(Activity activity){
		String currentAccount = CCEUtils.getCurrentAccount(activity);
		SharedPreferences sharedPreferences = getGuideSharedPreferences(activity);
		return sharedPreferences.getBoolean(currentAccount + SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE, false);
	}
	
}
