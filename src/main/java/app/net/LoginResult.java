/*
 * Holds the token, user id and expiry time from a login; expireTime is package-private and has no
 * getter.
 */
package app.net;

public class LoginResult {
	public String token;
	public String uid;

	long expireTime;

	public LoginResult(String token, String uid, long expireTime) {
		this.token = token;
		this.uid = uid;
		this.expireTime = expireTime;
	}

}
