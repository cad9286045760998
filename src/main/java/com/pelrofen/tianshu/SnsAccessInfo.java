/*
 * Holds a social-network access token, user id and expiry value, all set once by the constructor.
 */
package com.pelrofen.tianshu;

public class SnsAccessInfo {
	public SnsAccessInfo(String token, String uid, long expire)
	{
		this.token = token;
		this.uid = uid;
		this.expire = expire;
	}
	public String token;
	public String uid;
	long expire;
}
