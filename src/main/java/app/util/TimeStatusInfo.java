/*
 * Pairs one of the three status codes (today, after today, before today) with a display string.
 */
package app.util;

public class TimeStatusInfo {
	
	public static final int TIME_TODAY = 0;
	public static final int TIME_AFTER_TODAY = 1;
	public static final int TIME_BEFORE_TODAY = 2;
	public int timeStatus;
	public String timeStr;
	
	public TimeStatusInfo(int timeStatus, String timeStr) {
		super();
		this.timeStatus = timeStatus;
		this.timeStr = timeStr;
	}

}
