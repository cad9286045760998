/*
 * Mutable record of a user's id, temporary code, display name, avatar URL and distance, with
 * public fields and a setter for each. The constructor sets only the id and the distance; the
 * other fields start null.
 */
package app.net;

public class UserInfo2 {
	public String UID;
	public String temp_code;
	public String displayname;
	public String avatarUrl;
	public double distance = 0;

	public UserInfo2(String uid, double dis) {
		this.UID = uid;
		distance = dis;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setTempCode(String code) {
		this.temp_code = code;
	}

	public void setUID(String uid) {
		this.UID = uid;
	}
}
