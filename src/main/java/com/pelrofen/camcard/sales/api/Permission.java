/*
 * Holds per-feature permission flags as strings, where a feature counts as granted only when its
 * value is exactly "y". The value of each KEY_ constant equals the name of one public field, so
 * getPermission(key) can find that field by reflection and compare it with "y". A map of changed
 * keys can be queried and cleared one key at a time; both constructors create it empty.
 */
package com.pelrofen.camcard.sales.api;

import java.util.HashMap;

import org.json.JSONObject;

public class Permission extends BaseJsonObj {

	/**
	 * Each value must match a public String field name exactly, because getPermission resolves it
	 * with getField; if a field is renamed, its key returns false.
	 */
	public static final String KEY_NOTIFICATION = "notification";
	
	
	public static final String KEY_USER_PROFILE = "user_profile";
	
	public static final String KEY_ADD_CONTACTS = "add_contacts";
	public static final String KEY_EXCHANGE_CONTACTS = "exchange_contacts";
	public static final String KEY_MERGE_CONTACTS = "merge_contacts";
	
	public static final String KEY_EXPORT_ADDRESS_BOOK = "export_address_book";
	public static final String KEY_IMPORT_EXCEL = "import_excel";
	public static final String KEY_EXPORT_EXCEL = "export_excel";
	public static final String KEY_EXPORT_EXCEL_CORP = "export_excel_corp";

	public static final String KEY_VIEW_ALL_CONTACTS = "view_all_contacts";
	public static final String KEY_SEARCH_COMPANY_CONTACTS = "search_company_contacts";
	public static final String KEY_SEARCH_PRIVATR_CONTACTS = "search_private_contacts";
	public static final String KEY_SEARCH_ALL_CONTACTS = "search_all_contacts";
	public static final String KEY_BE_SUBORDINATE = "be_subordinate";
	public static final String KEY_BE_SUPERIOR = "be_superior";
	public static final String KEY_BE_SHARED_CONTACTS = "be_shared_contacts";
	
	public static final String KEY_BATCH_UPLOAD_CARDS = "batch_upload_cards";
	
	public static final String KEY_USE_OUTLOOK_CORP = "use_outlook_corp";
	public static final String KEY_EXPORT_ADDRESS_BOOK_CORP = "export_address_book_corp";
	

	public static final String KEY_USE_SCANNER = "use_scanner";
	public static final String KEY_OPEN_CODED_LOCK = "open_coded_lock";
	public static final String KEY_PAY_BILL = "pay_bill";
	
	public static final String KEY_INVITE_USER = "invite_user";
	
	public static final String KEY_MULTI_SHOT_ENABLE = "multi_shot";
	
	public static final String KEY_LOGIN_MOBILE = "login_mobile";
	public static final String KEY_SHOW_MANAGE_MINI_SITE = "show_manage_mini_site";
	public static final String KEY_ENABLE_ACCOUNTS_CORP = "enable_accounts_corp";
	public static final String KEY_ENABLE_TASKS_CORP = "enable_tasks_corp";
	public static final String KEY_EXPORT_CRM_CORP = "export_crm_corp";
	public static final String KEY_MANAGE_SHARING_RULE = "manage_sharing_rule";
	public static final String KEY_ENABLE_ACCOUNTS = "enable_accounts";
	public static final String KEY_ENABLE_TASKS = "enable_tasks";
	public static final String KEY_PERSONNEL_REMIND_SERVICE = "personnel_remind_service";
	public static final String KEY_CONFIG_DEPARTMENT_CORP = "config_department_corp";
	public static final String KEY_CONFIG_SECURITY_MOBILE_CORP = "config_security_mobile_corp";
	/**
	 * Case matters: the field is config_security_IP_corp with an uppercase IP, and getField is
	 * case-sensitive.
	 */
	public static final String KEY_CONFIG_SECURITY_IP_CORP = "config_security_IP_corp";
	public static final String KEY_CONFIG_CRM = "config_crm";
	public static final String KEY_MODIFY_USER_PERMISSION = "modify_user_permission";
	public static final String KEY_MODIFY_ADMIN_PERMISSION = "modify_admin_permission";
	public static final String KEY_DATA_API_CORP = "data_api_corp";
	public static final String KEY_ENABLE_BIZ_ACTIVITY = "enable_biz_activity";
	
	public static final String KEY_SHOW_MANAGE = "show_manage";
	public static final String KEY_SHOW_MANAGE_SCANNER = "show_manage_scanner";
	public static final String KEY_MANAGE_USER = "manage_user";
	public static final String KEY_MANAGE_COMPANY_TAGS = "manage_company_tags";
	public static final String KEY_MANAGE_TAG_USER = "manage_tag_user";
	public static final String KEY_MANAGE_TAG_ADMIN = "manage_tag_admin";
	public static final String KEY_VIEW_COLLEAGUE_LIST = "view_colleague_list";
	public static final String KEY_VIEW_COLLEAGUE_INFO = "view_colleague_info";
	public static final String KEY_SHOW_PRIVATE_CARDHOLDER = "show_private_cardholder";
	public static final String KEY_SHOW_COMPANY_CARDHOLDER = "show_company_cardholder";
	public static final String KEY_MANAGE_RECYCLE_BIN = "manage_recycle_bin";
	public static final String KEY_SYNC_CARD = "sync_card";
	/**
	 * Fixed version id for Java serialization; changing it stops previously serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = 7820662934209236811L;
	
	

	/**
	 * A flag grants access only when it holds "y"; "n", null or any other string, including "Y",
	 * counts as not granted by canAddContacts and getPermission.
	 */
	public String notification;
	public String user_profile;
	
	
	public String add_contacts;
	public String exchange_contacts;
	public String merge_contacts;
	
	public String export_address_book;
	public String import_excel;
	public String export_excel;
	public String export_excel_corp;
	
	public String view_all_contacts;
	public String search_company_contacts;
	public String search_private_contacts;
	public String search_all_contacts;
	public String be_subordinate;
	public String be_superior;
	public String be_shared_contacts;
	
	public String batch_upload_cards;
	
	public String use_outlook_corp;
	public String export_address_book_corp;
	

	public String use_scanner;
	public String open_coded_lock;
	public String pay_bill;
	
	public String invite_user;
	
	public String multi_shot;
	
	public String login_mobile;
	public String show_manage_mini_site;
	public String enable_accounts_corp;
	public String enable_tasks_corp;
	/**
	 * Fields such as export_crm have no KEY_ constant, but getPermission can still read them when
	 * passed the field name.
	 */
	public String export_crm;
	public String export_crm_corp;
	public String manage_sharing_rule;
	public String enable_accounts;
	public String enable_tasks;
	public String personnel_remind_service;
	public String config_department;
	public String config_department_corp;
	public String config_security_mobile;
	public String config_security_mobile_corp;
	public String config_security_IP;
	public String config_security_IP_corp;
	public String config_crm;
	public String modify_user_permission;
	public String modify_admin_permission;
	public String data_api;
	public String data_api_corp;
	public String enable_EDM;
	public String export_google_contacts;
	public String use_outlook;
	public String enable_biz_activity;
	public String save_private_only;
	public String success_contacts;
	public String can_copy_to_company;
	public String show_manage;
	public String show_manage_scanner;
	public String manage_user;
	public String manage_company_tags;
	public String manage_tag_user;
	public String manage_tag_admin;
	public String view_colleague_list;
	public String view_colleague_info;
	public String show_private_cardholder;
	public String show_company_cardholder;
	public String manage_recycle_bin;
	public String sync_card;
	
	/**
	 * Keyed by permission name; a key counts as changed only when it maps to Boolean.TRUE.
	 */
	private HashMap<String, Boolean> mChangedPermission;
	
	/**
	 * equals is called on these constants rather than on the flags, so a null flag yields false
	 * instead of throwing.
	 */
	private final String YES = "y";
	private final String NO = "n";
	public Permission() {
		super(null);
		// Created in both constructors so isPermissionChange and removeChangedPermission never see
		// a null map.
		mChangedPermission = new HashMap<String, Boolean>();
	}
	
	public Permission(JSONObject obj) {
		super(obj);
		mChangedPermission = new HashMap<String, Boolean>();
	}
	
	/**
	 * Exact match with "y". Example: "y" gives true, while "Y" or null gives false.
	 */
	public boolean canAddContacts() {
		return YES.equals(add_contacts);
	}
	
	// 按字段名反射读取权限值
	public boolean getPermission(String permissionKey) {
		// getField finds only public fields, including inherited ones. An unknown or null key, or
		// a non-String field, throws, and the catch turns that into false, as does a null value.
		// Example: KEY_SYNC_CARD with sync_card set to "y" gives true.
		try {
			String value = (String) getClass().getField(permissionKey).get(this);
			return YES.equals(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public void equalsPermission(Permission newPermission) {
	}

	
	/**
	 * Missing keys and keys mapped to false both return false; HashMap also accepts a null key
	 * here.
	 */
	public boolean isPermissionChange(String key) {
		return Boolean.TRUE.equals(mChangedPermission.get(key));
	}
	
	/**
	 * Removing a key that is not present does nothing.
	 */
	public void removeChangedPermission(String key) {
		mChangedPermission.remove(key);
	}
}
