/*
 * Describes one card as returned by the service: its creator, upload time, contribution link,
 * cloud recognition status and permissions. Its getters supply defaults when a nested part is
 * absent, so callers need not check for null.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CardInfo extends BaseJsonObj {
	private static final String TAG = "CardInfo";

	private static final long serialVersionUID = 6559496980221955992L;

	public Creator creator;
	public long upload_time;
	public ContributionRelationInfo contribution;
	public CloudInfo cloudinfo;
	public CardPermission permission;

	public CardInfo(JSONObject obj) {
		super(obj);
	}

	public CardInfo() {
		super(null);
	}

	/**
	 * True only when a contribution exists and its file_name is non-empty.
	 */
	public boolean hasContributionToCorp() {
		if (contribution != null && !TextUtils.isEmpty(contribution.file_name))
			return true;
		return false;
	}

	public static class CloudInfo extends BaseJsonObj {

		public int remaining;
		public int cloudcheck;
		public int cardstate;
		public String copywriting;
		public int priority;//1表示vip, 其他表示非vip
		public int ai_fields_num;

		public CloudInfo(JSONObject obj) {
			super(obj);
		}
	}

	/**
	 * Returns a fresh empty object when contribution is missing; changes made to that object are
	 * not stored in this card.
	 */
	public ContributionRelationInfo getContributionRelationInfo() {
		if(contribution == null) {
			return new ContributionRelationInfo();
		}

		return contribution;
	}

	/**
	 * Returns "" when there is no creator, but a creator with no name still gives null.
	 */
	public String getCreatorName(){
		if(creator == null){
			return "";
		}

		return creator.name;
	}

	public static class Creator extends BaseJsonObj {
		public String name;
		public long user_id;

		public Creator(JSONObject obj) {
			super(obj);
		}

		/**
		 * A user_id of -1 marks a creator with no known user id.
		 */
		public Creator(String name) {
			super(null);
			this.name = name;
			this.user_id = -1L;
		}

		public Creator(String name, long userId) {
			super(null);
			this.name = name;
			this.user_id = userId;
		}
	}

	/**
	 * A missing permission gives a new CardPermission whose flags are null, so every permission
	 * check on it returns false.
	 */
	public CardPermission getPermission() {
		if (permission == null) {
			return new CardPermission();
		}
		return permission;
	}

	public boolean isCloudVIP(){
		if(cloudinfo != null){
			return cloudinfo.priority == 1;
		}
		return false;
	}

	public String getCopyWrite() {
		if(cloudinfo != null){
			return cloudinfo.copywriting;
		}

		return "";
	}

	/**
	 * -1 means there is no cloud info, which is distinct from a real count of 0.
	 */
	public int getRemainTime() {
		if(cloudinfo != null){
			return cloudinfo.remaining;
		}
		return -1;
	}
}
