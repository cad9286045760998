/*
 * Prints each message to standard output as tag, tab, message whenever log_level is above zero;
 * how large the level is makes no other difference, so every method behaves alike.
 */
package com.pelrofen.vcard;

public class Log {
	static public void d(String tag, String msg) {
		if (log_level > 0) {
			System.out.println(tag + "\t" + msg);
		}
	}
	
	static public void w(String tag, String msg) {
		if (log_level > 0) {
			System.out.println(tag + "\t" + msg);
		}
	}
	
	static public void e(String tag, String msg) {
		if (log_level > 0) {
			System.out.println(tag + "\t" + msg);
		}
	}
	
	static public void i(String tag, String msg) {
		if (log_level > 0) {
			System.out.println(tag + "\t" + msg);
		}
	}
	
	static public void e(String tag, String msg, Throwable e) {
		if (log_level > 0) {
			System.out.println(tag + "\t" + msg);
		}
	}
	
	static public void setLoglevel(int s) {
		log_level = s;
	}
	
	/**
	 * Starts at 5, so output is on until the level is set to zero or less.
	 */
	static public int log_level = 5;
}
