/*
 * Collects device, locale and app identity values for open API calls and renders them as text
 * lines or as a JSON log. One instance per process is built from the first Context passed to
 * instance. It reads the stored invoke times from default shared preferences, and
 * appendInvokeTimes and clearInvokeTimes keep that string and the stored copy in step.
 */
package com.pelrofen.camcard.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Statics {
	private static final String KEY_API_INVOKE_TIME = "com.pelrofen.camcard.api.statics.KEY_API_INVOKE_TIME";
	
	/**
	 * Fields keep these defaults unless the constructor replaces them; appId, userID and appKey
	 * are never reassigned here.
	 */
	String appId = "XXX";
	String deviceId = "XXX";
	String userID = "sub_app_key";
	String appKey = "xxxx";
	String ccAppId = "CamCard_AD_EA_2";
	String ccVersion = "4.1.0_20130303";
	String lang = "zh-cn";
	String region = "us";
	String os = "Android";
	String osVersion = "4.0";
	String module = "HtcOne";
	String apiVersion = "1.0";
	String times = "13556444";  
	
	private Context context;
	
	// appid (app key)，(sub app key)，ccApp key，ccVersion，设备id，语言，地区，OS，OS版本，手机型号，调用api版本  API调到次时间

	private static Statics instance;
	
	/**
	 * Later calls return the first instance and ignore their Context.
	 */
	public static Statics instance(Context context) {
		if (instance == null) {
			instance = new Statics(context);
		}
		return instance;
	}
	
	private Statics(Context context) {
		this.context = context;
		
		this.deviceId = BcrApplication.IMEI;
		this.ccAppId = context.getString(R.string.key_app_id);
		this.ccVersion = context.getString(R.string.app_version);
		Locale l = Locale.getDefault();
		lang = l.getLanguage();
		region = l.getCountry();
		os = "Android";
		osVersion = Build.VERSION.SDK;
		this.module = Build.MODEL;
		apiVersion = OpenApiProvider.values[0];
		// An empty string means no invoke times are stored.
		times = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_API_INVOKE_TIME, "");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("app_id:").append(appId).append(END);
		sb.append("device_id:").append(deviceId).append(END);
		sb.append("app_key:").append(appKey).append(END);
		sb.append("sub_app_key:").append(TextUtils.isEmpty(userID) ? "null" : userID).append(END);
		sb.append("cc_app_id:").append(ccAppId).append(END);
		sb.append("cc_version:").append(ccVersion).append(END);
		sb.append("lang:").append(lang).append(END);
		sb.append("region:").append(region).append(END);
		sb.append("os:").append(os).append(END);
		sb.append("os_version:").append(osVersion).append(END);
		sb.append("module:").append(module).append(END);
		sb.append("api_version:").append(apiVersion).append(END);
		sb.append("times:").append(times).append(END);
		
		return sb.toString();
	}
	
	/**
	 * Unlike toString, the JSON carries the current time in seconds under "time" rather than the
	 * stored invoke times.
	 */
	public String getJsonLog() {
		JSONObject job = new JSONObject();
		try {
			job.put("app_id", appId);
			job.put("device_id", deviceId);
			job.put("app_key", appKey);
			job.put("sub_app_key", TextUtils.isEmpty(userID) ? "null" : userID);
			job.put("cc_app_id", ccAppId);
			job.put("cc_version", ccVersion);
			job.put("lang", lang);
			job.put("region", region);
			job.put("os", os);
			job.put("os_version", osVersion);
			job.put("module", module);
			job.put("api_version", apiVersion);
			job.put("time", System.currentTimeMillis()/1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return job.toString();
	}

	/**
	 * Times form a semicolon list: from empty, 1200 gives "1200", then 1300 gives "1200;1300".
	 * commit writes synchronously.
	 */
	public void appendInvokeTimes(long invokeTime) {
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if(TextUtils.isEmpty(times)) {
			times  = ""+invokeTime;
		} else {
			times += ";"+invokeTime;
		}
		sp.putString(KEY_API_INVOKE_TIME, times);
		sp.commit();
	}
	
	/**
	 * Clears both the in-memory list and the stored key.
	 */
	public void clearInvokeTimes() {
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		times = "";
		sp.remove(KEY_API_INVOKE_TIME);
		sp.commit();
	}

	/**
	 * Joins appId and appKey with an underscore.
	 */
	public String getPreferenceKey() {
		return appId + "_" + appKey;
	}
	
	final static String END = "\r\n";
}
