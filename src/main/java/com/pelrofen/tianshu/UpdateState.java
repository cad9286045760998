/*
 * Carries the result of an update check and an optional notification. hasUpdate and
 * hasNotification test whether the update URL or the notification URL is non-null, so a
 * default-constructed instance reports neither. set fills the update fields together, and
 * setNotification fills the notification fields.
 */
package com.pelrofen.tianshu;

import com.pelrofen.tianshu.message.Notification;

public class UpdateState {
	String updateURL;
	String updateDetailURL;
	int importance;
	String version;
	String note;
	String notificationURL;
	int notificationNum;
	/**
	 * The type stays Notification.TYPE_POP until setNotification replaces it.
	 */
	int notificationType = Notification.TYPE_POP;
	public UpdateState() {
		updateURL = null;
	}
	
	public UpdateState(String url, int importance) {
		this.updateURL = url;
		this.importance = importance;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * A null url makes hasUpdate return false even when the other fields are set.
	 */
	public void set(String url, int importance, String note, String version, String updateDetailURL) {
		this.updateURL = url;
		this.importance = importance;
		this.note = note;
		this.version = version;
		this.updateDetailURL = updateDetailURL;
	}
	
	public void setNotification(String url, int num, int type) {
		this.notificationURL = url;
		this.notificationNum = num;
		this.notificationType = type;
	}
	
	public boolean hasNotification() {
		return notificationURL != null;
	}
	
	public String getNotificationURL() {
		return notificationURL;
	}
	
	public int getNotificationNum() {
		return notificationNum;
	}
	
	public int getNotificationType() {
		return notificationType;
	}
	
	public boolean hasUpdate() {
		return updateURL != null;
	}
	
	public String getURL() {
		return updateURL;
	}
	
	public String getUpdateDetailURL() {
		return updateDetailURL;
	}
	
	public int getImportance() {
		return importance;
	}
}
