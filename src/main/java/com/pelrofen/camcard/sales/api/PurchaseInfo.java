/*
 * Holds a purchase and quota record parsed from JSON, with checks that tell whether a recognition
 * quota remains. The has...RegNum checks accept a left count equal to DEFAULT_INFINITY as well as
 * any positive count.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo extends BaseJsonObj {
	private static final long serialVersionUID = 3803364959515385221L;
	private static final String TAG = "PurchaseInfo";

	/**
	 * 试用阶段
	 */
	public static final int LEVEL_TRIAL = 1;
	public static final int LEVEL_FREE = 2;
	public static final int LEVEL_TIER1 = 3;
	public static final int LEVEL_TIER2 = 4;
	public static final int DEFAULT_INFINITY = -1;

	public String contact_mobile;
	public String contact_email;
	public String bcr_cards_package;// 版本类型
	public String bcr_cards_addon;// 加房包信息
	public int ai_audio_quota_left;// 可用智能语音统计流量
	private int ai_audio_quota_total;// 总智能语音统计流量
	public int corp_cr_fast_left;// 可用极速包名片
	public String base_package;// 基础或者免费

	public int id_left;
	public int id_all;
	public int cr_fast_left;// 极速包剩余
	public int cr_fast_all;
	public int cr_100_left;
	public int cr_common_left;// 通用包已分配的个数
	public String purchase_channel;
	public int need_check_dps;
	public int package_level;
	public long expircy;

	public PurchaseInfo(JSONObject obj) {
		super(obj);
	}

	public PurchaseInfo() {
		super(null);
	}

	/**
	 * Returns null for an empty string or malformed JSON.
	 */
	public static PurchaseInfo parse(String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				return new PurchaseInfo(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * True for DEFAULT_INFINITY or a positive count: -1 or 5 gives true, 0 gives false; the two
	 * checks below follow the same rule.
	 */
	public boolean hasFastRegNum() {
		if (cr_fast_left == DEFAULT_INFINITY || cr_fast_left > 0) {
			return true;
		}
		return false;
	}

	public boolean has100RegNum() {
		if (cr_100_left == DEFAULT_INFINITY || cr_100_left > 0) {
			return true;
		}
		return false;
	}

	public boolean hasCommonRegNum() {
		if (cr_common_left == DEFAULT_INFINITY || cr_common_left > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts only positive values, so -1 in both fields gives false here, unlike hasFastRegNum();
	 * 0 fast and 3 of the 100 kind gives true.
	 */
	public boolean hasTotalFastAnd100Num() {
		return cr_fast_left > 0 || cr_100_left > 0;
	}

}
