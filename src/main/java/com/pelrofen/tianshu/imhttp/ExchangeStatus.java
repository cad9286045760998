/*
 * Card-exchange state for one uid: a status taken from the EXCHANGE_STATUS_ constants, plus an
 * optional Content describing the request. It is built either from JSON or directly from uid and
 * status, and in the direct case content stays null. Equality looks at uid alone, which lets
 * lookups treat entries with different statuses as the same contact.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class ExchangeStatus extends BaseJsonObj {
	private static final long serialVersionUID = 7916422937088069720L;

	/** 未交换 */
	public static final int EXCHANGE_STATUS_NOTHING = 0;
	/** 等待对方审核 */
	public static final int EXCHANGE_STATUS_WAIT_CHECK = 1;
	/** 等待自己同意 */
	public static final int EXCHANGE_STATUS_WAIT_ACCEPT = 2;
	/** 双向交换 */
	public static final int EXCHANGE_STATUS_BIDIRECTIONAL = 3;

	public String uid;
	public int status;
	public Content content;

	public ExchangeStatus(JSONObject jsonObj) {
		super(jsonObj);
	}

	public ExchangeStatus(String uid, int status) {
		super(null);

		this.uid = uid;
		this.status = status;
	}

	/**
	 * Only uid is compared, and two null uids count as equal; status and content are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof ExchangeStatus) {
			ExchangeStatus exchangeStatus = (ExchangeStatus) obj;
			if (this.uid == null ? exchangeStatus.uid == null : this.uid.equals(exchangeStatus.uid))
				return true;
		}
		return false;
	}

	/**
	 * Request details attached to an exchange, including a nested content_data object.
	 */
	public static class Content extends BaseJsonObj {
		private static final long serialVersionUID = 9161901440176790169L;

		public int from_type;
		public String from_name;
		public String from_card_uid;
		public String to_vcf_id;
		public String profile_key;
		public String vcf_id_m;
		public String id;
		public int req_save;

		public ContentData content_data;

		public Content(JSONObject jsonObj) {
			super(jsonObj);
		}
	}
}
