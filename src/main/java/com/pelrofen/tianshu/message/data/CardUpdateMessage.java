/*
 * JSON-backed card-update notice, built by BaseMessage.parse for Type 45, holding the user, the
 * update time and flag, and old and new card snapshots. Each snapshot holds arrays of organization
 * and phone entries. Only the new-side entries carry an update_ret string, which their
 * isUpdate-style methods read as change flags.
 */
package com.pelrofen.tianshu.message.data;

import com.pelrofen.jcard.NameData;
import com.pelrofen.tianshu.message.BaseJsonMsg;

import org.json.JSONObject;

public class CardUpdateMessage extends BaseMessage {
	public CardUpdateMessage(JSONObject json) {
		super(json);
		// Assigned after super(json), so Type is 45 once construction ends, whatever happened
		// during the base constructor.
		Type = TYPE_CARD_UPDATE;
	}

	public String msg_id;// N
	public String user_id;// N O
	public long update_time;// N O
	public String update_flag;// N
	public int mycard_update;// O
	public NameData user_name;// N
	public OldCardInfo old_card_info;// N
	public NewCardInfo new_card_info;// N

	public static class NewCardInfo extends BaseJsonMsg {
		public NewCardInfo(JSONObject json) {
			super(json);
		}

		public NewCardInfo() {
		}

		public NewOrgInfo org[];// N
		public NewPhoneInfo phone[];// N
	}

	public static class NewOrgInfo extends BaseJsonMsg {
		public NewOrgInfo(JSONObject json) {
			super(json);
		}

		public NewOrgInfo() {
		}

		/**
		 * update_ret is read as one flag per position, so "10" means the company changed and the
		 * title did not.
		 */
		public boolean isCompanyUpdate() {
			if (update_ret != null) {
				// A non-null update_ret must be non-empty here, and isTitleUpdate needs at least
				// two characters.
				return update_ret.charAt(0) == '1';

			}
			return false;
		}

		public boolean isTitleUpdate() {
			if (update_ret != null) {
				return update_ret.charAt(1) == '1';

			}
			return false;
		}

		public String company;// N O
		public String department;// O
		public String title;// O
		public String update_ret;// D
	}

	public static class NewPhoneInfo extends BaseJsonMsg {
		public NewPhoneInfo(JSONObject json) {
			super(json);
		}

		public NewPhoneInfo() {
		}

		public String type;// N
		public String value;// N
		/** D */
		public String update_ret;

		public boolean isUpdate() {
			if (update_ret != null) {
				// Only the exact string "1" counts; "0", "" or "11" all give false.
				return this.update_ret.equals("1");
			}
			return false;
		}
	}

	public static class OldCardInfo extends BaseJsonMsg {
		public OldCardInfo(JSONObject json) {
			super(json);
		}

		public OldCardInfo() {
		}

		public OldOrgInfo org[];// N
		public OldPhoneInfo phone[];// N
	}

	public static class OldPhoneInfo extends BaseJsonMsg {
		public OldPhoneInfo(JSONObject json) {
			super(json);
		}

		public OldPhoneInfo() {
		}

		public String type;// N
		public String value;// N
	}

	public static class OldOrgInfo extends BaseJsonMsg {
		public OldOrgInfo(JSONObject json) {
			super(json);
		}

		public OldOrgInfo() {
		}

		public String company;// N O
		public String department;// O
		public String title;// O
	}

}
