/*
 * Server response, with the Stoken fields, that carries an array of ExchangeStatus entries and a
 * lookup by uid.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class ExchangeStatusList extends Stoken {
	private static final long serialVersionUID = -4050393319053434571L;

	public ExchangeStatus[] data;

	public ExchangeStatusList(JSONObject jsonObj) {
		super(jsonObj);
	}

	/**
	 * Linear scan that returns the first entry whose uid matches; a null uid returns null without
	 * scanning.
	 */
	public ExchangeStatus getExchangeStatus(String uid) {
		ExchangeStatus ret = null;
		if (uid == null) {
			return ret;
		}
		for (ExchangeStatus exchangeStatus : data) {
			if (uid.equals(exchangeStatus.uid)) {
				return exchangeStatus;
			}
		}
		return ret;
	}
}
