/*
 * Stores app settings in three Android SharedPreferences files: "corp_sp", "corp_guide_sp" and
 * "corp_default_filter_sp". Each file is opened on first use and cached in a static field, so
 * later calls reuse that instance whatever Context they pass. Most methods read or write one key
 * and return a fixed default when the key is absent. Guide and default-filter entries are per
 * account: the key is the current account name followed by a suffix constant. Methods that take no
 * Context read corpPrefs directly, so initSharedPreferences or getSharedPreferences must have run
 * before them.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.CardUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CorpSettings {
	/**
	 * Backs "corp_sp", the file used by both the Context-taking and the Context-free methods;
	 * clear() wipes only this file.
	 */
	private static SharedPreferences corpPrefs;
	private static SharedPreferences guidePrefs;
	private static SharedPreferences filterPrefs;
	/**
	 * Each suffix is appended to the current account name, so each account keeps its own guide
	 * flags and default filter.
	 */
	public final static String SHARED_PREFERENCE_SUFFIX_CAPTURE_CARD_GUIDE = "_capture_card_guide_suffix";
	public final static String SHARED_PREFERENCE_SUFFIX_INVITE_COLLEAGUE_GUIDE = "_invite_colleague_guide_suffix";
	public final static String SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE = "_more_other_funtion_guide_suffix";
	public final static String SHARED_PREFERENCE_SUFFIX_KEY_DEFAULT_FILTER_ID = "_key_default_filter_id_suffix";

	
	/**
	 * Call early, for example at startup, so the Context-free methods that dereference corpPrefs
	 * find it set; later calls keep the first instance.
	 */
	public static void initSharedPreferences(Context context) {
		if(corpPrefs == null)
			corpPrefs = context.getSharedPreferences("corp_sp", Context.MODE_PRIVATE);
	}

	/**
	 * Opens the file lazily just as initSharedPreferences does, so whichever of the two runs first
	 * sets the shared instance.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		if(corpPrefs == null)
			corpPrefs = context.getSharedPreferences("corp_sp", Context.MODE_PRIVATE);
		return corpPrefs;
	}
	
	/**
	 * Holds first-run, guide and update-dialog state; clear() leaves this file alone, so these
	 * values outlive a settings reset.
	 */
	private static SharedPreferences getGuidePrefs(Context context) {
		if(guidePrefs == null)
			guidePrefs = context.getSharedPreferences("corp_guide_sp", Context.MODE_PRIVATE);
		return guidePrefs;
	}
	
	/**
	 * Holds only the per-account default filter ids; clear() does not touch this file either.
	 */
	private static SharedPreferences getFilterPrefs(Context context) {
		if(filterPrefs == null)
			filterPrefs = context.getSharedPreferences("corp_default_filter_sp", Context.MODE_PRIVATE);
		return filterPrefs;
	}

	/**
	 * Defaults to true, so the tip counts as on until something stores false.
	 */
	public static boolean getDetailRecordTip(Context context) {
        return getSharedPreferences(context).getBoolean("sp_card_detail_record_tip", true);
	}
	public static void setDetailRecordTip(Context context, boolean isOn) {
        getSharedPreferences(context).edit().putBoolean("sp_card_detail_record_tip", isOn).apply();
	}

	public static boolean getRecordTip2(Context context) {
        return getSharedPreferences(context).getBoolean("sp_record_tip_2", true);
	}	
	public static void setRecordTip2(Context context, boolean isOn) {
        getSharedPreferences(context).edit().putBoolean("sp_record_tip_2", isOn).apply();
	}
	
	public static boolean getRecordTip3(Context context) {
        return getSharedPreferences(context).getBoolean("sp_record_tip_3", true);
	}	
	public static void setRecordTip3(Context context, boolean isOn) {
        getSharedPreferences(context).edit().putBoolean("sp_record_tip_3", isOn).apply();
	}

	/**
	 * Defaults to 0 until a count is stored; the setter overwrites the value and does not add to
	 * it.
	 */
	public static int getIncomingCallSuccessNum(Context context) {
        return getSharedPreferences(context).getInt("sp_incoming_call_success_num", 0);
	}	
	public static void setIncomingCallSuccessNum(Context context, int num) {
        getSharedPreferences(context).edit().putInt("sp_incoming_call_success_num", num).apply();
	}

	public static boolean getIncomingCallSwitchChecked(Context context){
		return getSharedPreferences(context).getBoolean("sp_incoming_call_switch_checked",false);
	}

	public static void setIncomingCallSwitchChecked(Context context,boolean isChecked){
		getSharedPreferences(context).edit().putBoolean("sp_incoming_call_switch_checked",isChecked).apply();
	}

	public static boolean getShowIncomingCallBusinessDialog(Context context) {
		return getSharedPreferences(context).getBoolean("sp_business_incoming_call_dialog",true);
	}

	/**
	 * Stored as an int rather than a boolean and defaults to 0 when nothing is saved.
	 */
	public static int getAllowedCallNotification(Context context){
		return getSharedPreferences(context).getInt("sp_allowed_call_notification",0);
	}

	public static void setAllowedCallNotification(Context context,int isAllow){
		getSharedPreferences(context).edit().putInt("sp_allowed_call_notification",isAllow).apply();
	}

	public static boolean getIncomingCallRedPoint(Context context){
		return getSharedPreferences(context).getBoolean("sp_incoming_call_red_point",true);
	}

	public static void setIncomingCallRedPoint(Context context,boolean redPoint){
		getSharedPreferences(context).edit().putBoolean("sp_incoming_call_red_point",redPoint).apply();
	}

	public static void setShowIncomingCallBusinessDialog(Context context, boolean show) {
		getSharedPreferences(context).edit().putBoolean("sp_business_incoming_call_dialog",show).apply();
	}

	public static boolean getLeftToolRedPoint(Context context) {
		return getSharedPreferences(context).getBoolean("sp_left_menu_tool_red_point",true);
	}

	public static void setLeftToolRedPoint(Context context, boolean redPoint) {
		getSharedPreferences(context).edit().putBoolean("sp_left_menu_tool_red_point",redPoint).apply();
	}

	/**
	 * Returns an empty string, not null, when no limit date has been saved.
	 */
	public static String getAudioLimit(Context context){
		return getSharedPreferences(context).getString("sp_ai_audio_limit","");
	}

	public static void setAudioLimit(Context context, String limitDate){
		getSharedPreferences(context).edit().putString("sp_ai_audio_limit",limitDate).apply();
	}

	/**
	 * Returns an empty string when no account name has been saved under this key.
	 */
	public static String getSpApiSync(Context context){
		return getSharedPreferences(context).getString("sp_api_sync","");
	}

	public static void setSpApiSync(Context context, String accountName){
		getSharedPreferences(context).edit().putString("sp_api_sync",accountName).apply();
	}

	/**
	 * Uses the application context, so it works without a caller Context; returns 0 until a sort
	 * type is saved.
	 */
	public static int getDefaultSortType() {
		return getSharedPreferences(BcrApplication.getApplication()).getInt("setting_sort_type", 0);
	}

	public static void setDefaultSortType(Activity activity, int newSortType) {
		getSharedPreferences(activity).edit().putInt("setting_sort_type", newSortType).apply();
	}
	
	/**
	 * Defaults to true, so creation info shows until it is turned off.
	 */
	public static boolean getFilterShowCreateInfo() {
		return getSharedPreferences(BcrApplication.getApplication()).getBoolean("create_info", true);
	}
	
	public static void setFilterShowCreateInfo(Context context, boolean showInfo) {
		getSharedPreferences(context).edit().putBoolean("create_info", showInfo).apply();
	}

	/**
	 * Reads corpPrefs directly and returns 0 if no type has been saved.
	 */
	public static int getChineseConvertType() {
		return corpPrefs.getInt("chinese_convert_type", 0);
	}
	
	/**
	 * Writes with commit, so the value is on disk before the call returns, unlike the apply-based
	 * setters above.
	 */
	public static void saveChineseConvertType(int conType) {
		corpPrefs.edit().putInt("chinese_convert_type", conType).commit();
		
	}
	
	/**
	 * 判断上次同事刷新时间与当前时间间隔, 是否大于半小时
	 */
	public static boolean isNeedColleagueRefresh() {
		// The key has no suffix, so all callers share a single refresh timestamp.
		String SP_KEY_COLLEAGUE_REFRESH_TIME = "colleague_refresh_time_";
		long refreshTime = corpPrefs.getLong(SP_KEY_COLLEAGUE_REFRESH_TIME, -1);
		// The default of -1, and any value of 0 or less, counts as never refreshed and forces a
		// refresh. Example: stored 10:00, now 10:31, difference 1,860,000 ms > 1,800,000 gives
		// true; at exactly 10:30 the difference equals the limit and gives false.
		if (refreshTime > 0) {
			long now = System.currentTimeMillis();
			return now - refreshTime > 30 * 60 * 1000;// 当前时间减去同步时间, 大于半小时, 返回true
		} else {
			return true;
		}
	}

	public static void setColleagueRefreshTime() {
		String SP_KEY_COLLEAGUE_REFRESH_TIME = "colleague_refresh_time_";
		corpPrefs.edit().putLong(SP_KEY_COLLEAGUE_REFRESH_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * The key carries the tab number, for example tab 2 reads "task_refresh_time_2", and the
	 * stored millis are formatted in the default time zone as "yyyy-MM-dd HH:mm". Returns null if
	 * that tab was never stamped.
	 */
	public static String getTaskRefreshTime(int tabNum) {
		String SP_KEY_TASK_REFRESH_TIME = "task_refresh_time_";
		long refreshTime = corpPrefs.getLong(SP_KEY_TASK_REFRESH_TIME + tabNum, -1);
		if (refreshTime > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String dateStr = sdf.format(new Date(refreshTime));
			return dateStr;
		} else {
			return null;
		}
	}

	public static void setTaskRefreshTime(int tabNum) {
		String SP_KEY_TASK_REFRESH_TIME = "task_refresh_time_";
		corpPrefs.edit().putLong(SP_KEY_TASK_REFRESH_TIME + tabNum, System.currentTimeMillis()).commit();
	}

	/**
	 * Uses the prefix "refresh_time_", which differs from the task prefix, so a stamp for an item
	 * position never collides with a stamp for a task tab of the same number.
	 */
	public static String getRefreshTime(int itemPosition) {
		String SP_KEY_TASK_REFRESH_TIME = "refresh_time_";
		long refreshTime = corpPrefs.getLong(SP_KEY_TASK_REFRESH_TIME + itemPosition, -1);
		if (refreshTime > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String dateStr = sdf.format(new Date(refreshTime));
			return dateStr;
		} else {
			return null;
		}
	}

	public static void setRefreshTime(int itemPosition) {
		String SP_KEY_TASK_REFRESH_TIME = "refresh_time_";
		corpPrefs.edit().putLong(SP_KEY_TASK_REFRESH_TIME + itemPosition, System.currentTimeMillis()).commit();
	}
	
	/**
	 * For an account name "a" the key is "a_capture_card_guide_suffix"; another account still
	 * reads false until it sets its own flag.
	 */
	public static void setCaptureCardGuideRead(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		getGuidePrefs(activity).edit().putBoolean(accountName + SHARED_PREFERENCE_SUFFIX_CAPTURE_CARD_GUIDE, true).commit();
	}
	
	public static boolean getCaptureCardGuideReadEver(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		return getGuidePrefs(activity).getBoolean(accountName + SHARED_PREFERENCE_SUFFIX_CAPTURE_CARD_GUIDE, false);
	}
	
	public static void setInviteColleagueGuideRead(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		getGuidePrefs(activity).edit().putBoolean(accountName + SHARED_PREFERENCE_SUFFIX_INVITE_COLLEAGUE_GUIDE, true).commit();
	}
	
	public static boolean getInviteColleagueGuideReadEver(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		return getGuidePrefs(activity).getBoolean(accountName + SHARED_PREFERENCE_SUFFIX_INVITE_COLLEAGUE_GUIDE, false);
	}
	
	public static void setMoreOtherFunctionGuideRead(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		// Reads the flag first and commits only while it is still false, so repeated calls skip
		// the synchronous write.
		if(!getGuidePrefs(activity).getBoolean(accountName + SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE, false))
			getGuidePrefs(activity).edit().putBoolean(accountName + SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE, true).commit();
	}
	
	public static boolean getMoreOtherFunctionReadEver(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		return getGuidePrefs(activity).getBoolean(accountName + SHARED_PREFERENCE_SUFFIX_MORE_OTHER_FUNTION_GUIDE, false);
	}
	
	/**
	 * Not keyed by account: one launch-guide version applies to every account on the device.
	 */
	public static void setFirstLaunchGuideVer(Context context, int ver) {
		String KEY_FIRST_LAUNCH_GUIDE_VER = "KEY_FIRST_LAUNCH_GUIDE_VER";
		getGuidePrefs(context).edit().putInt(KEY_FIRST_LAUNCH_GUIDE_VER, ver).commit();
	}
	
	public static int getFirstLaunchGuideVer(Context context) {
		String KEY_FIRST_LAUNCH_GUIDE_VER = "KEY_FIRST_LAUNCH_GUIDE_VER";
		return getGuidePrefs(context).getInt(KEY_FIRST_LAUNCH_GUIDE_VER, 0);
	}
	
	public static void setNeedShowVersionNewGuideDialog(Context context, boolean needShow) {
		String KEY_NEED_SHOW_NEW_VERSION_GUIDE = "KEY_NEED_SHOW_NEW_VERSION_GUIDE";
		getGuidePrefs(context).edit().putBoolean(KEY_NEED_SHOW_NEW_VERSION_GUIDE, needShow).commit();
	}
	
	/**
	 * Defaults to false, so the new-version guide dialog stays hidden until something stores true.
	 */
	public static boolean getNeedShowVersionNewGuideDialog(Context context) {
		String KEY_NEED_SHOW_NEW_VERSION_GUIDE = "KEY_NEED_SHOW_NEW_VERSION_GUIDE";
		return getGuidePrefs(context).getBoolean(KEY_NEED_SHOW_NEW_VERSION_GUIDE, false);
	}
	
	public static void setDefaultFilterId(Activity activity, String filterId) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		getFilterPrefs(activity).edit().putString(accountName + SHARED_PREFERENCE_SUFFIX_KEY_DEFAULT_FILTER_ID, filterId).commit();
	}

	public static String getDefaultFilterId(Activity activity) {
		String accountName = CCEUtils.getCurrentAccount(activity);
		// Without a saved id for the current account, the default is "1" when CardUtils.isJapan is
		// true and "0" otherwise.
		return getFilterPrefs(activity).getString(accountName + SHARED_PREFERENCE_SUFFIX_KEY_DEFAULT_FILTER_ID, CardUtils.isJapan(activity) ? "1" : "0");
	}

	public static boolean getHasOpenedApp(Activity activity) {
		String KEY_FIRST_DOWNLOAD_APP = "KEY_FIRST_DOWNLOAD_APP";
		// Kept in the guide file and not tied to an account, so it survives clear() and account
		// switches.
		return getGuidePrefs(activity).getBoolean(KEY_FIRST_DOWNLOAD_APP, false);
	}
	
	public static void setHasOpenedApp(Activity activity) {
		String KEY_FIRST_DOWNLOAD_APP = "KEY_FIRST_DOWNLOAD_APP";
		getGuidePrefs(activity).edit().putBoolean(KEY_FIRST_DOWNLOAD_APP, true).commit();
	}
	
	public static void setUSerId(Context context, int userid) {
		getSharedPreferences(context).edit().putInt("sp_ccb_user_id", userid).apply();
	}

	public static int getUserId(Context context) {
		// Returns -1 until a user id is saved; getCorpId below uses the same -1 default.
		return getSharedPreferences(context).getInt("sp_ccb_user_id", -1);
	}

	public static void setCorpId(Context context, int corpId) {
		getSharedPreferences(context).edit().putInt("sp_ccb_corp_id", corpId).apply();
	}

	public static int getCorpId(Context context) {
		return getSharedPreferences(context).getInt("sp_ccb_corp_id", -1);
	}

	/********************************************** 更新版本 ***************************************/
	public static long getLastTimeNotForceUpdateDialogShow(Context activity) {
		// Default 0 means the dialog has never been shown; the value is whatever time the caller
		// saved.
		String KEY_FIRST_DOWNLOAD_APP = "KEY_LAST_TIME_UPDATE_APP_DIALOG_SHOW";
		return getGuidePrefs(activity).getLong(KEY_FIRST_DOWNLOAD_APP, 0);
	}
	
	public static void saveLastTimeNotForceUpdateDialogShow(Context activity, long date) {
		String KEY_FIRST_DOWNLOAD_APP = "KEY_LAST_TIME_UPDATE_APP_DIALOG_SHOW";
		getGuidePrefs(activity).edit().putLong(KEY_FIRST_DOWNLOAD_APP, date).commit();
	}

	/**
	 * Uses corpPrefs directly, so the file must already be open; getMyCardUploadTime returns 0
	 * until a time is saved.
	 */
	public static void saveMyCardUploadTime(long newUpTime) {
		corpPrefs.edit().putLong("mycard_upload_time", newUpTime).commit();
	}
	public static long getMyCardUploadTime() {
		return corpPrefs.getLong("mycard_upload_time", 0);
	}
	
	public static void saveMyCardVcfId(String vcfId) {
		corpPrefs.edit().putString("mycard_vcf_id", vcfId).commit();
		
	}
	/**
	 * @return 返回保存的MyCard名片VCF文件ID
	 */
	public static String getMyCardVcfId() {
		// Returns null, not an empty string, when no id is saved.
		return corpPrefs.getString("mycard_vcf_id", null);
	}

	public static ClientListNum getClientListNum() {
		// The value is the JSON text written by saveClientListNum under the same key.
		String jsonString = corpPrefs.getString("CLIENT_LIST_NUM", null);
		// Returns null both when nothing is stored and when the stored text fails to parse; a
		// parse failure only prints its stack trace.
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				return new ClientListNum(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void saveClientListNum(ClientListNum clientListNum) {
		// A null argument keeps the stored value as it is; it does not remove it.
		if (clientListNum == null) {
			return;
		}
		String COUPON_NUM = "CLIENT_LIST_NUM";
		try {
			SharedPreferences sp = corpPrefs;
			// If toJSONObject throws, nothing is written and the earlier value stays.
			sp.edit().putString(COUPON_NUM, clientListNum.toJSONObject().toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 获取上次锁屏密码输入错误时间
     */
	public static long getLastLocalGesturePasswordInputErrorTime() {
		// Returns 0 when no error time has been recorded or after the clear method below has
		// removed it.
		return corpPrefs.getLong("key_last_local_gesture_password_input_error_time", 0);
	}

	/**
	 * 锁屏密码错误时间
	 */
	public static void saveLastLocalGesturePasswordInputErrorTime(long time) {
		corpPrefs.edit().putLong("key_last_local_gesture_password_input_error_time",
				time).commit();
	}
	
	/**
	 * 清除锁屏密码错误时间
	 */
	public static void clearLastLocalGesturePasswordInputErrorTime() {
		corpPrefs.edit().remove("key_last_local_gesture_password_input_error_time").commit();
	}

	/**
	 * 获取锁屏密码错误次数
	 */
	public static int getLocalGesturePasswordInputErrorTimes() {
		// Returns 0 when no count is stored, including after
		// clearLocalGesturePasswordInputErrorTimes.
		return corpPrefs.getInt("key_local_gesture_password_input_error_times", 0);
	}

	/**
	 * 锁屏密码错误次数(从0开始)
	 */
	public static int updateLocalGesturePasswordInputErrorTimes() {
		// Reads, adds one, commits and returns the new count: with nothing stored the first call
		// returns 1, and a stored 2 becomes 3.
		int times = getLocalGesturePasswordInputErrorTimes();
		times++;
		corpPrefs.edit().putInt("key_local_gesture_password_input_error_times", times).commit();
		return times;
	}

	/**
	 * 清除锁屏密码错误次数
	 */
	public static void clearLocalGesturePasswordInputErrorTimes() {
		corpPrefs.edit().remove("key_local_gesture_password_input_error_times").commit();
	}
	
	/**
	 * 本地手势密码
	 */
	public static String getLocalGesturePassword() {
		// Returns null when no password has been saved or after clearLocalGesturePassword.
		return corpPrefs.getString("key_local_gesture_password", null);
	}
	
	public static void saveLocalGesturePassword(String password) {
		corpPrefs.edit().putString("key_local_gesture_password", password).commit();
	}
	
	/**
	 * 清除本地手势密码
	 */
	public static void clearLocalGesturePassword() {
		corpPrefs.edit().remove("key_local_gesture_password").commit();
	}

	/**
	 * 清除SharePreference的缓存
	 */
	public static void clear() {
		// Does nothing if corpPrefs was never opened; the guide and filter files keep their
		// entries.
		if (corpPrefs != null) {
			corpPrefs.edit().clear().commit();
		}
	}
}
