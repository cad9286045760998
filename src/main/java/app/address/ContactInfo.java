/*
 * Holds one contact's name, company, title, avatar bytes, ids, token and status, and its identity
 * rests on userId alone. equals and hashCode read only userId, so two instances with different
 * names but the same userId are equal and collide in hash sets and maps. Two instances whose
 * userId is null are also equal. Changing userId while an instance sits in a HashSet or HashMap
 * key strands it under its old hash.
 */
package app.address;

public class ContactInfo {
	String name;
	String company;
	String title;
	byte[] avatarByte;
	public String profileKey;
	/**
	 * Set independently of avatarByte; nothing here keeps the flag in step with the bytes.
	 */
	public boolean hasAvatar = false;
	/**
	 * Any non-ContactInfo, including null, is unequal; otherwise a null-safe compare of userId
	 * only.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ContactInfo) {
			String userId1 = ((ContactInfo) obj).userId;
			return userId1 == null ? this.userId == null : userId1.equals(this.userId);
		}
		
		return false;
	}

	/**
	 * Returns 0 for a null userId, matching equals, which treats two null ids as equal.
	 */
	@Override
	public int hashCode() {
		return userId == null ? 0 : userId.hashCode();
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getTitle() {
		return title;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public byte[] getAvatarByte() {
		return avatarByte;
	}

	public void setAvatarByte(byte[] avatarByte) {
		this.avatarByte = avatarByte;
	}
	
	String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getExchangeToken() {
		return exchangeToken;
	}

	public void setExchangeToken(String exchangeToken) {
		this.exchangeToken = exchangeToken;
	}

	String messageId;
	String exchangeToken;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	int status; 
	public String getProfileKey() {
		return profileKey;
	}
	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
	}
}
