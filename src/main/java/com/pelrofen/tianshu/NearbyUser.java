/*
 * Mutable record of a nearby user. The constructor sets the id and distance, and setters fill the
 * display name, temporary code and avatar URL later; every field is also public.
 */
package com.pelrofen.tianshu;

public class NearbyUser {
	public String UID;
	public String displayname;
	public String temp_code;
	public double distance;
	public String avatarUrl;

	public void setUID(String id) {
		UID = id;
	}

	public NearbyUser(String uid, double distance) {
		this.UID = uid;
		this.distance = distance;
	}

	public void setDisplayname(String name) {
		displayname = name;
	}

	public void setDistance(double dis) {
		distance = dis;
	}

	public void setTempCode(String code) {
		temp_code = code;
	}

	public void setAvatarUrl(String avadarUrl) {
		avatarUrl = avadarUrl;
	}
}
