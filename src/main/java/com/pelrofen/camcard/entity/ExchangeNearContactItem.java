/*
 * Wraps a NearbyUser together with two integer state codes so it can travel between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle fields in the
 * same order: host state, other state, UID, distance, a three-entry null-flag array, then only the
 * strings whose flag is true. Identity comes solely from the user's UID, so two items for the same
 * UID are equal whatever their states.
 */
package com.pelrofen.camcard.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrofen.tianshu.NearbyUser;

public class ExchangeNearContactItem implements Parcelable{
	
	/**
	 * Host-side state codes run 0 to 3 and the other side's run 4 to 6, so the two ranges never
	 * overlap; a new item starts at STATE_NORMAL and STATE_OTHER_NORMAL.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SEND = 1;
	public static final int STATE_RECEIVED = 2;
	public static final int STATE_RECEIVED_BACK = 3;
	
	public static final int STATE_OTHER_NORMAL = 4;
	public static final int STATE_OTHER_RECEIVE_ONLY = 5;
	public static final int STATE_OTHER_RECEIVE_BACK = 6;
	private int stateHost = STATE_NORMAL;
	private int stateOther = STATE_OTHER_NORMAL;
	private NearbyUser mNearbyUser;
	
	public static final Parcelable.Creator<ExchangeNearContactItem> CREATOR = new Parcelable.Creator<ExchangeNearContactItem>() {

		@Override
		public ExchangeNearContactItem[] newArray(int size) {
			return new ExchangeNearContactItem[size];
		}

		@Override
		public ExchangeNearContactItem createFromParcel(Parcel source) {
			return new ExchangeNearContactItem(source);
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes; optional strings stay null when their flag
	 * is false, and the array passed to readBooleanArray must have the written length of 3.
	 */
	public ExchangeNearContactItem(Parcel in) {
		stateHost = in.readInt();
		stateOther = in.readInt();
		String uid = in.readString();
        double distance = in.readDouble();
        boolean[] nullables = new boolean[3];
        in.readBooleanArray(nullables);
        String displayname = null;
        String temp_code = null;
        String avadarUrl = null;
        if (nullables[0]) {
            displayname = in.readString();
        }
        if (nullables[1]) {
            temp_code = in.readString();
        }
        if (nullables[2]) {
            avadarUrl = in.readString();
        }
        mNearbyUser = new NearbyUser(uid, distance);
        mNearbyUser.setDisplayname(displayname);
        mNearbyUser.setTempCode(temp_code);
        mNearbyUser.setAvatarUrl(avadarUrl);
	}
	/**
	 * Leaves both states at their defaults; the user must be non-null before getUID, hashCode,
	 * equals or writeToParcel are called, since each reads from it.
	 */
	public ExchangeNearContactItem(NearbyUser nearbyUser){
		this.mNearbyUser = nearbyUser;
	}
	public int getStateHost() {
		return stateHost;
	}
	public void setStateHost(int state) {
		this.stateHost = state;
	}
	public int getStateOther() {
		return stateOther;
	}
	public void setStateOther(int state) {
		this.stateOther = state;
	}
	
	public NearbyUser getNearbyUser() {
		return mNearbyUser;
	}
	public void setNearbyUser(NearbyUser user) {
		this.mNearbyUser = user;
	}
	public String getUID(){
		return this.mNearbyUser.UID;
	}
	@Override
	public int hashCode() {
		String uid = getUID();
		final int prime = 31;
		int result = 1;
		// A null UID hashes to 31, matching equals, which treats two null UIDs as equal.
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		String uid = getUID();
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExchangeNearContactItem other = (ExchangeNearContactItem) obj;
		if (uid == null) {
			if (other.getUID() != null)
				return false;
		} else if (!uid.equals(other.getUID()))
			return false;
		return true;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.stateHost);
		dest.writeInt(this.stateOther);
		dest.writeString(getUID());
        dest.writeDouble(this.mNearbyUser.distance);
        boolean[] nullables = new boolean[3];
        nullables[0] = this.mNearbyUser.displayname!=null;
        nullables[1] = this.mNearbyUser.temp_code!=null;
        nullables[2] = this.mNearbyUser.avatarUrl!=null;
        dest.writeBooleanArray(nullables);
        if (nullables[0]) {
            dest.writeString(this.mNearbyUser.displayname);
        }
        if (nullables[1]) {
            dest.writeString(this.mNearbyUser.temp_code);
        }
        if (nullables[2]) {
            dest.writeString(this.mNearbyUser.avatarUrl);
        }

	}

}
