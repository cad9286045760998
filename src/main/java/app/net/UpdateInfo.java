/*
 * Carries the result of an update check and an optional notification. Whether an update or a
 * notification exists is derived from whether its URL is non-null, so each setter that takes a URL
 * also switches that flag.
 */
package app.net;

import com.pelrofen.tianshu.message.Notification;

public class UpdateInfo {
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	public static final long ONE_DAY_IN_MILLS = 86400000;
	public static final int POPUP_VALUE_NOT_POPUP = 0;
	public static final int POPUP_VALUE_POPUP = 1;
	public static final int FOECE_VALUE_NOT_FOECE = 0;
	public static final int FOECE_VALUE_FOECE = 1;

	String url;
	int importance;
	String note;
	String version;
	String updateDetailUrl;
	int popup;
	int force;
	/**
	 * Used when no notification type has been set.
	 */
	int notificationType = Notification.TYPE_POP;

	int notificationNum;
	String notificationUrl;

	public UpdateInfo(String updateUrl, int updateImportance) {
		this.url = updateUrl;
		this.importance = updateImportance;
	}

	/**
	 * A null URL makes hasUpdate false until set supplies one.
	 */
	public UpdateInfo() {
		this.url = null;
	}

	public int getForce() {
		return force;
	}

	public int getImportance() {
		return importance;
	}

	public String getNote() {
		return note;
	}

	public int getNotificationNum() {
		return notificationNum;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public String getNotificationURL() {
		return this.notificationUrl;
	}

	public int getPopup() {
		return popup;
	}

	public String getURL() {
		return url;
	}

	public String getUpdateDetailURL() {
		return updateDetailUrl;
	}

	public String getVersion() {
		return version;
	}

	public boolean hasNotification() {
		return notificationUrl != null;
	}

	public boolean hasUpdate() {
		return url != null;
	}

	/**
	 * Replaces every update field at once; passing a null URL marks the record as having no
	 * update.
	 */
	public void set(String updateUrl, int updateImportance, String updateNote, String updateVersion, String detailUrl,
			int updatePopup, int force) {
		this.url = updateUrl;
		this.importance = updateImportance;
		this.note = updateNote;
		this.version = updateVersion;
		this.updateDetailUrl = detailUrl;
		this.popup = updatePopup;
		this.force = force;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public void setNote(final String updateNote) {
		this.note = updateNote;
	}

	/**
	 * A null nUrl makes hasNotification false while the number and type are still stored.
	 */
	public void setNotification(String nUrl, int nNumber, int nType) {
		this.notificationUrl = nUrl;
		this.notificationNum = nNumber;
		this.notificationType = nType;
	}

	public void setPopup(int updatePopup) {
		this.popup = updatePopup;
	}

	public void setVersion(String updateVersion) {
		this.version = updateVersion;
	}

}
