/*
 * Integer codes for sync actions and their string forms. The two mappings do not mirror each
 * other. getAction turns every code other than delete, modify and the two contribution codes into
 * "Add", including sync, none and unknown. strToAction has no case for "AddConTag".
 */
package app.net;

public abstract class ActionType {

	public static final int ACTION_SYNC = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_MODIFY = 3;
	public static final int ACTION_NONE = 4;
	public static final int ACTION_ADD_CONTRIBUTION = 5;
	public static final int ACTION_ADD_CONTRIBUTION_TAG = 6;
	public static final int ACTION_UNKNOWN = -1;

	public static String getAction(int type) {
		switch (type) {
		case ACTION_MODIFY:
			return "Modify";
		case ACTION_DELETE:
			return "Remove";
		case ACTION_ADD_CONTRIBUTION:
			return "AddCon";
		case ACTION_ADD_CONTRIBUTION_TAG:
			return "AddConTag";
		default:
			return "Add";
		}
	}

	public static int strToAction(String action) {
		if ("Add".equals(action)) {
			return ACTION_ADD;
		} else if ("Remove".equals(action)) {
			return ACTION_DELETE;
		} else if ("Modify".equals(action)) {
			return ACTION_MODIFY;
		} else if ("Null".equals(action)) {
			return ACTION_NONE;
		} else if ("AddCon".equals(action)) {
			return ACTION_ADD_CONTRIBUTION;
		}

		// Unrecognised strings, null and "AddConTag" all end here with -1, the value of
		// ACTION_UNKNOWN.
		return -1;
	}

}
