/*
 * Holds per-card permission flags as "y"/"n" strings plus a numeric privilege, and answers a
 * permission check by field name.
 */
package com.pelrofen.camcard.sales.api;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 卡片权限
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public class CardPermission extends BaseJsonObj {
	private static final String TAG = "CardPermission";

	private static final long serialVersionUID = 6572095693681903918L;

	private static final String NO = "n";
	private static final String YES = "y";

	public int privilege;
	public String view_contact;
	public String edit_contact;
	public String share_contact;
	public String delete_contact;
	public String add_tag;
	public String delete_tag;
	public String add_note;

	public CardPermission(JSONObject obj) {
		super(obj);
	}

	public CardPermission() {
		super(null);
	}

	// Looks up the public field named by key through reflection and returns true only if its value
	// is exactly "y". An unknown key, the int field privilege (where the String cast fails), or a
	// value of "n" or null all end as false. Callers should pass the KEY_ constants, which equal
	// the field names.
	public boolean getCardPermission(String key) {
		try {
			Field field = this.getClass().getField(key);
			String value = (String) field.get(this);
			return YES.equals(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getPrivilege() {
		return privilege;
	}

	// Each key has to stay identical to its field name above, because getCardPermission resolves
	// it by reflection.
	public static final String KEY_VIEW_CONTACT = "view_contact";
	public static final String KEY_EDIT_CONTACT = "edit_contact";
	public static final String KEY_SHARE_CONTACT = "share_contact";
	public static final String KEY_DELETE_CONTACT = "delete_contact";
	public static final String KEY_ADD_TAG = "add_tag";
	public static final String KEY_DELETE_TAG = "delete_tag";
	public static final String KEY_ADD_NOTE = "add_note";
}
