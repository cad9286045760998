/*
 * A Buddy built from JSON that also carries name, company and position, and prints them together
 * with the Buddy fields in toString.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class BlackBuddy extends Buddy {

	public BlackBuddy(JSONObject jsonObj) {
		super(jsonObj);
	}

	/**
	 * These hide Buddy's constants with different numbers (here 0 and 1, in Buddy 0, 1, 2), so the
	 * meaning of status depends on which class is referenced.
	 */
	public static final int STATUS_DELETE = 0;        // 正常
	public static final int STATUS_BLACK  = 1;   	  // 屏蔽

	public String name;
	public String company;
	public String position;

	@Override
	public String toString() {
		return "BlackBuddy [name=" + name + ", company=" + company
				+ ", position=" + position + ", toString()=" + super.toString()
				+ "]";
	}

}
