/*
 * Holds a UserInfo that the constructor creates and loadUserInfo returns.
 */
package com.pelrofen.tianshu;

public class TianShuEntity {
	UserInfo mUserInfo;

	public TianShuEntity(String device, String pwd, String type, String client,
			String client_id, String clientApp) {
		mUserInfo = new UserInfo();
	}

	public void login() {

	}

	public UserInfo loadUserInfo() {
		return mUserInfo;
	}
}
