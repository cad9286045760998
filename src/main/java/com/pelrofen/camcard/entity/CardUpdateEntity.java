/*
 * Serializable holder for a card id string, a token, an update time and a message id, each with a
 * getter and setter. The no-argument and two-argument constructors leave the time at 0 and the
 * message id null.
 */
package com.pelrofen.camcard.entity;

import java.io.Serializable;

public class CardUpdateEntity implements Serializable {
	/**
	 * A fixed id keeps already serialized instances readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 2790625908875460960L;

	public String mVCF_ID;
	public String mToken;
	public long mUpdateTime;
	public String mMessageId;

	public CardUpdateEntity() {
		super();
	}

	public CardUpdateEntity(String vCF_ID, String mToken) {
		super();
		this.mVCF_ID = vCF_ID;
		this.mToken = mToken;
	}

	public CardUpdateEntity(String vCF_ID, String mToken, long updateTime,
			String messageId) {
		super();
		this.mVCF_ID = vCF_ID;
		this.mToken = mToken;
		this.mUpdateTime = updateTime;
		this.mMessageId = messageId;
	}

	public String getVCF_ID() {
		return mVCF_ID;
	}

	public void setVCF_ID(String vCF_ID) {
		this.mVCF_ID = vCF_ID;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.mUpdateTime = updateTime;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public void setMessageId(String messageId) {
		this.mMessageId = messageId;
	}

}
