/*
 * Defines integer sync action codes and maps them to and from their string names.
 */
package com.pelrofen.tianshu;

public abstract class SyncAction {
	public static final int ACTION_UNKNOWN = -1;
	public static final int ACTION_SYNC = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_MODIFY = 3;
	public static final int ACTION_NONE = 4;
	public static final int ACTION_ADD_CONTRIBUTION = 5;
	public static final int ACTION_ADD_CONTRIBUTION_TAG = 6;

	/**
	 * Matching is exact and case-sensitive; null or any unlisted string gives ACTION_UNKNOWN, and
	 * ACTION_SYNC is never returned.
	 */
	public static int strToAction(String action) {
		if ("Add".equals(action))
			return ACTION_ADD;
		if ("Remove".equals(action))
			return ACTION_DELETE;
		if ("Modify".equals(action))
			return ACTION_MODIFY;
		if ("Null".equals(action))
			return ACTION_NONE;
		if ("AddCon".equals(action))
			return ACTION_ADD_CONTRIBUTION;
		return ACTION_UNKNOWN;
	}
	
	/**
	 * Codes without a case fall to the default and yield "Add". These include ACTION_SYNC,
	 * ACTION_NONE and ACTION_UNKNOWN, so getAction(4) returns "Add" even though
	 * strToAction("Null") gives 4.
	 */
	public static String getAction(int action) {
		String str = "";
		switch (action){
			case SyncAction.ACTION_ADD:{
				str = "Add";
				break;
			}
			case SyncAction.ACTION_DELETE:{
				str = "Remove";
				break;
			}
			case SyncAction.ACTION_MODIFY:{
				str = "Modify";
				break;
			}
			case SyncAction.ACTION_ADD_CONTRIBUTION:{
				str = "AddCon";
				break;
			}
			case SyncAction.ACTION_ADD_CONTRIBUTION_TAG:{
				str = "AddConTag";
				break;
			}
			default:{
				str = "Add";
				break;
			}
		}
		return str;
	}

}
