/*
 * Stores one default-preferences flag that controls whether DPS tips may be shown.
 */
package com.pelrofen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TipsManager {

	public static String ALLOWED_DPS_TIPS = "key_all_dps_tips";

	// 是否允许常规提示
	public static boolean isAllowedDpsTips(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag counts as allowed until it is first written.
		return sp.getBoolean(ALLOWED_DPS_TIPS, true);
	}

	public static void setAllowedDpsTips(Context context, boolean hasShow) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously and its boolean result is ignored.
		sp.edit().putBoolean(ALLOWED_DPS_TIPS, hasShow).commit();
	}
}
