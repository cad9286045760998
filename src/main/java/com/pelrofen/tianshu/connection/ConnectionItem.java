/*
 * Contact entry that adds exchange status, description and update time. Equality and hashing
 * depend only on id, so two items with the same id count as one in a HashSet. It also keeps a
 * hasAvatar value that starts at 0 and is changed through setHasAvatar.
 */
package com.pelrofen.tianshu.connection;

import org.json.JSONObject;

public class ConnectionItem extends BaseContactItem {
	public static final int STATUS_UNKOWN = 0;
	public static final int STATUS_UNEXCHANGE = 1;
	public static final int STATUS_EXCHANGING = 2;
	public static final int STATUS_EXCHANGED = 3;
	public static final int STATUS_WAIT_ACCEPT = 4;
	
	public static final int TYPE_COMMON = 3;
	public static final int TYPE_RM05 = 100;
	public static final int TYPE_RM06 = 101;
	
	private static final long serialVersionUID = -7796559949031596866L;

	public static final int TYPE_RM01 = 1;
	public static final int TYPE_RM02 = 4;
	public static final int TYPE_RM04 = 2;
	
	public static final int STATUS_NOT_HAS_AVATAR = 2;
	public static final int STATUS_HAS_AVATAR = 1;


	public String description;
	public long update_time;
	public int status;
	
	/**
	 * 0 matches neither STATUS_HAS_AVATAR (1) nor STATUS_NOT_HAS_AVATAR (2), so it stands apart
	 * from both.
	 */
	private int hasAvatar = 0;

	public ConnectionItem(JSONObject json) {
		super(json);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ConnectionItem) {
			ConnectionItem temp = (ConnectionItem) o;
			// Calls id.equals, so this item's id must be non-null; if the other item's id is null,
			// the result is false.
			return id.equals(temp.id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, so hashing stays consistent with the id-based equals.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String getAvatar() {
		return avatar;
	}

	@Override
	public String getCompany() {
		return company;
	}

	public long getCreate_time() {
		return create_time;
	}

	public String getDescrition() {
		return description;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPhone() {
		return phone;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public String getUser_id() {
		return user_id;
	}
	
	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	
	/**
	 * Stores any int as given; there is no range check against the avatar status constants.
	 */
	public void setHasAvatar(int bHasAvatar) {
		hasAvatar = bHasAvatar;
	}
	public int hasAvatar() {
		return hasAvatar;
	}
}
