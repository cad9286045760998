/*
 * Stoken response carrying an array of Remind entries, each with a uid, a remind value and a
 * timestamp.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class RemindList extends Stoken {

	public Remind[] data;

	public RemindList(JSONObject jsonObj) {
		super(jsonObj);
	}

	public RemindList(int ret, String stoken, long time) {
		super(ret, stoken, time);
	}

	public static class Remind extends BaseJsonObj {
		
		public String uid;
		public int remind;
		public long timestamp;
		
		public Remind(String uid, int remind) {
			super(null);
			this.uid = uid;
			this.remind = remind;
		}

		public Remind(JSONObject jsonObj) {
			super(jsonObj);
		}

		/**
		 * Entries match on uid and remind value only, so the timestamp is ignored; two null uids
		 * count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Remind)) {
				return false;
			}
			Remind other = (Remind)o;
			return (uid == null ? other.uid == null : uid.equals(other.uid)) && (other.remind == this.remind);
		}
	}
}
