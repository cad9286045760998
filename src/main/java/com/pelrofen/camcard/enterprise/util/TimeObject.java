/*
 * Pairs a string with an int status, whose expected values are the three constants 0, 1 and 2.
 */
package com.pelrofen.camcard.enterprise.util;

public class TimeObject {
	
	public static final int TIME_TODAY = 0;
	public static final int TIME_AFTER_TODAY = 1;
	public static final int TIME_BEFORE_TODAY = 2;
	public int timeStatus;
	public String timeStr;
	public TimeObject(int timeS,String timeStr) {
		this.timeStatus = timeS;
		this.timeStr = timeStr;
	}
}
