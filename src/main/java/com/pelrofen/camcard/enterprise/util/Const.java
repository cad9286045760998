/*
 * Holds the enterprise app's shared string keys, file names and storage folders, on top of the
 * base Const it extends. The DIR_ fields start out null and are filled by initDir, which resolves
 * every folder through getExternalFilesDir. getExternalFilesDir prefers the platform's per-app
 * external files folder. When that folder is unavailable, it builds the same layout under the
 * external storage root and creates it. initDir has to run before any DIR_ path is read, because
 * concatenating a null field in Java yields text that starts with "null". The remaining constants
 * are fixed strings used as keys, names and suffixes.
 */
package com.pelrofen.camcard.enterprise.util;

import android.content.Context;
import android.os.Environment;

import com.pelrofen.camcard.CardUtils;

import java.io.File;

public class Const extends com.pelrofen.camcard.Const{
	
	/**
	 * Each DIR_ value is an absolute path ending in "/", so a bare name can be appended directly;
	 * for example, DIR_LIST + FILE_LIST_TAGS gives ".../list/taglist.dat".
	 */
	public static String DIR_VCF;
	public static String DIR_VCF_EXTRA;
	public static String DIR_NOTE;
	public static String DIR_NOTE_IMAGE;
	public static String DIR_NOTE_IMAGE_THUMB;
	public static String DIR_IMG_TRIM;
	public static String DIR_IMG_THUMB;
	public static String DIR_IMG_ORI;
	public static String DIR_IMG_THUMB_SCANNER;
	public static String DIR_LIST;
	public static String DIR_AVATAR;
	public static String DIR_PRIVATE;
	public static String DIR_PERMISSION;
	public static String DIR_TMP;
	public static String DIR_EMAIL_TEMPLATE;
	public static String DIR_TASK;
	public static String DIR_SYNC;
	
	/**
	 * These are bare file names with no folder part, and they are not final, so they can be
	 * reassigned at runtime; FILE_LIST_MY_ALL alone has no extension.
	 */
	public static String FILE_LIST_MY_ALL = "allclientlist";
	public static String FILE_LIST_MY_SHARED = "contributeclientlist.dat";
	public static String FILE_LIST_SUB = "subordinateclientlist.dat";
	public static String FILE_LIST_SHARE = "sharedclientlist.dat";
	public static String FILE_LIST_RECENT = "recentclientlist.dat";
	public static String FILE_LIST_TAGS = "taglist.dat";
	public static String FILE_SEARCH_HISTORY = "searchhistory.dat";
	public static String FILE_CONTRIBUTION_RELATION = "contributionrelation.dat";
	public static String FILE_PRIVATE_GRADEINFO = "gradeinfo.dat";
	public static String FILE_BASE_PERMISSION = "permission.dat";
	public static String FILE_EMAIL_TEMPLATE = "emailtemplate.dat";
	public static String FILE_PURCHASE_INFO = "purchase.dat";
	public static String FILE_TASK_TITLE_HISTORY = "tasktitlehistory.dat";
	public static String FILE_MY_TASK = "mytask.dat";
	public static String FILE_TASK_SYNC = "task_sync.dat";
	public static String FILE_COLLEAGUE_LIST = "colleague_list.dat";
	
	public final static String VALUE_CREATOR = "creators";
	public final static String VALUE_TAG = "tags";
	public final static String VALUE_HAS_IM = "hasim";
	public final static String VALUE_HAS_EMAIL = "hasemail";
	public final static String VALUE_HAS_SNS = "hassns";
	public final static String VALUE_HAS_WEB = "hasweb";
	public final static String VALUE_HAS_PHONE = "hasphone";
	public final static String VALUE_HAS_FAX = "hasfax";
	public final static String VALUE_HAS_MOBILE = "hasmobile";
	public final static String VALUE_HAS_PHOTO = "hasphoto";
	
	public final static String VALUE_NICKNAME = "nickname";
	public final static String VALUE_TITLE = "title";
	public final static String VALUE_DEPARTMENT = "department";
	public final static String VALUE_COMPANY = "company";
	
	public final static String VALUE_FIRSTNAME = "firstname";
	public final static String VALUE_LASTNAME = "lastname";
	
	public final static String VALUE_COUNTRY = "country";
	public final static String VALUE_CITY = "city";
	public final static String VALUE_STREET = "street";
	public final static String VALUE_ZIP = "zip";
	public final static String VALUE_STATE = "state";
	
	public final static String VALUE_EMAIL = "email";
	public final static String VALUE_FAX = "fax";
	public final static String VALUE_MOBILE = "mobile";
	public final static String VALUE_PHONE = "phone";
	public final static String VALUE_START_TIME = "starttime";
	public final static String VALUE_END_TIME = "endtime";
	
	public final static int RECENT_COUNT = 100;
	
	public final static String EXTRA_VCF_ID = "EXTRA_VCF_ID";
	public final static String EXTRA_COMPANY_TAGS = "EXTRA_COMPANY_TAGS";
	public final static String EXTRA_PERSONAL_TAGS = "EXTRA_PERSONAL_TAGS";
	public final static String EXTRA_CARD_ID= "EXTRA_CARD_ID";
	public final static String EXTRA_NOTE_ID= "EXTRA_NOTE_ID";
	public final static String EXTRA_ACTIVITY_TITLE = "EXTRA_ACTIVITY_TITLE";
	public final static String EXTRA_CLOUD_STATE = "EXTRA_CLOUD_STATE";
	public final static String EXTRA_CARD_NUM = "EXTRA_CARD_NUM";
	public final static String EXTRA_SEARCH_KEY = "EXTRA_SEARCH_KEY";
	public final static String EXTRA_QUERY_TYPE = "EXTRA_QUERY_TYPE";
	public final static String EXTRA_COLLEAGUE_ID = "EXTRA_COLLEAGUE_ID";
	public final static String EXTRA_NOTE_INFO = "EXTRA_NOTE_INFO";
	public final static String EXTRA_HAS_BACK = "EXTRA_HAS_BACK";
	public final static String EXTRA_FRONT_ANGEL = "EXTRA_FRONT_ANGEL";
	public final static String EXTRA_BACK_ANGEL = "EXTRA_BACK_ANGEL";
	public final static String KEY_100_REG_NUM_TO_ZERO_HINT = "has_100_reg_num_to_zero_hinted";
	public final static String KEY_FAST_REG_NUM_TO_ZERO_HINT = "has_fast_reg_num_to_zero_hinted";
	public final static String KEY_HAS_SHOW_TODAY_TASK="KEY_HAS_SHOW_TODAY_TASK";
	public final static String EXTRA_TASK_TYPE = "EXTRA_TASK_TYPE";
	public final static String EXTRA_PERMISSION = "EXTRA_PERMISSION";
	public final static String EXTRA_CHARGE_ID = "EXTRA_CHARGE_ID";
	public final static String EXTRA_CHARGE_NAME = "EXTRA_CHARGE_NAME";
	public final static String EXTRA_TAGS = "EXTRA_TAGS";
	public final static String EXTRA_TASK_ID = "EXTRA_TASK_ID";
	public final static String EXTRA_TEMLATE_ID = "EXTRA_TEMLATE_ID";
	public final static String EXTRA_DEPARTMENT_ID = "EXTRA_DEPARTMENT_ID";
	public final static String EXTRA_DEPARTMENT = "EXTRA_DEPARTMENT";
	public final static String EXTRA_TAG_STRING = "EXTRA_TAG_STRING";
	public final static String EXTRA_TAG_NEED_SAVE = "EXTRA_TAG_NEED_SAVE";
	public final static String EXTRA_RELATED_NAME = "EXTRA_RELATED_NAME";
	public final static String EXTRA_RELATED_ID = "EXTRA_RELATED_ID";
	public final static String EXTRA_TASK_DETAIL = "extra_task_detail";
	public final static String EXTRA_STAFF_INFOS = "EXTRA_STAFF_INFOS";
	public final static String EXTRA_PHOTO = "EXTRA_PHOTO";
	public final static String EXTRA_EMAIL = "EXTRA_EMAIL";
	public final static String EXTRA_NAME = "EXTRA_NAME";
	public final static String EXTRA_TITLE = "EXTRA_TITLE";
	public final static String EXTRA_COMPANY = "EXTRA_COMPANY";
	public final static String EXTRA_COUNTRY = "EXTRA_COUNTRY";
	public final static String EXTRA_PROVINCE = "EXTRA_PROVINCE";
	public final static String EXTRA_CITY = "EXTRA_CITY";
	public final static String EXTRA_STREET = "EXTRA_STREET";
	public final static String EXTRA_POSTCODE = "EXTRA_POSTCODE";
	public final static String EXTRA_MODIFY_TIME = "EXTRA_MODIFY_TIME";
	public final static String EXTRA_PURCHASE_INFO = "EXTRA_PURCHASE_INFO";
	public final static String FIRST_USE_CARDTEMPLATE = "FIRST_USE_CARDTEMPLATE";
	public final static String FIRST_ADD_NEW_CARD = "first_add_new_card";
	
	public final static String NOTIFICATION_ID = "notification_id";
	
	/**
	 * These are regular expressions, not literal text: the escaped brackets make "\[Name\]" match
	 * the literal placeholder "[Name]" inside a template.
	 */
	public final static String KEY_EMAIL_REGULA_NAME = "\\[Name\\]";
	public final static String KEY_EMAIL_REGULA_LASTNAME = "\\[Last Name\\]";
	public final static String KEY_EMAIL_REGULA_FIRSTNAME = "\\[First Name\\]";
	public final static String KEY_EMAIL_REGULA_NOTE = "\\[Note\\]";
	public final static String KEY_EMAIL_SUBJECT = "subject";
	public final static String KEY_EMAIL_CONTENT = "content";
	
	public final static String DOWNLOAD_URL = "https://b.vendor.example/site/download";
	
	public final static String VALUE_JPG = ".jpg";
	/**
	 * These suffixes are appended to an id, so "abc" + VALUE_FRONT_IMAGE gives "abc_front.jpg".
	 */
	public final static String VALUE_FRONT_IMAGE = "_front.jpg";
	public final static String VALUE_BACK_IMAGE = "_back.jpg";
	public final static String VALUE_VCF = ".vcf";
	
	/**
	 * Does nothing unless CardUtils.hasEnoughSpace() is true. In that case every DIR_ field keeps its
	 * previous value, which is null on the first call.
	 */
	public static void initDir(Context context){
		if(CardUtils.hasEnoughSpace()){
			// Each call resolves one folder by name and may create it on the fallback path;
			// calling initDir again rebuilds the same paths and overwrites the fields.
			DIR_VCF = getExternalFilesDir(context, "vcf").getAbsolutePath()+"/";
			DIR_VCF_EXTRA = getExternalFilesDir(context, "vcf_extra").getAbsolutePath()+"/";
			DIR_NOTE = getExternalFilesDir(context, "note").getAbsolutePath()+"/";
			// Both note image folders are subfolders of "note". getExternalFilesDir makes sure
			// only "note" itself exists, so the two mkdirs steps below are needed before anything
			// is written into "image" or "thumb".
			DIR_NOTE_IMAGE = getExternalFilesDir(context, "note").getAbsolutePath()+"/image/";
			DIR_NOTE_IMAGE_THUMB = getExternalFilesDir(context, "note").getAbsolutePath()+"/thumb/";
			File dir_note_image = new File(DIR_NOTE_IMAGE);
			if (!dir_note_image.exists()){
				dir_note_image.mkdirs();
			}
			File dir_note_image_thumb = new File(DIR_NOTE_IMAGE_THUMB);
			if (!dir_note_image_thumb.exists()){
				dir_note_image_thumb.mkdirs();
			}
			DIR_IMG_TRIM = getExternalFilesDir(context, "img_trim").getAbsolutePath()+"/";
			DIR_IMG_THUMB = getExternalFilesDir(context, "img_thumb").getAbsolutePath()+"/";
			DIR_IMG_ORI = getExternalFilesDir(context, "img_ori").getAbsolutePath()+"/";
			DIR_IMG_THUMB_SCANNER = getExternalFilesDir(context, "img_thumb_scanner").getAbsolutePath()+"/";
			DIR_LIST = getExternalFilesDir(context, "list").getAbsolutePath()+"/";
			DIR_AVATAR = getExternalFilesDir(context, "avatar").getAbsolutePath()+"/";
			DIR_PRIVATE = getExternalFilesDir(context, "private").getAbsolutePath()+"/";
			DIR_PERMISSION = getExternalFilesDir(context, "permission").getAbsolutePath()+"/";
			DIR_TMP = getExternalFilesDir(context, "tmp").getAbsolutePath()+"/";
			DIR_EMAIL_TEMPLATE = getExternalFilesDir(context, "emailtemplate").getAbsolutePath()+"/";
			DIR_TASK = getExternalFilesDir(context, "task").getAbsolutePath()+"/";
			DIR_SYNC = getExternalFilesDir(context, "sync").getAbsolutePath()+"/"; 
		}
	}
	
	/**
	 * Context.getExternalFilesDir returns null when shared storage is not available; in that case
	 * the path is built by hand. For the type "vcf", the result is <external
	 * root>/Android/data/<package>/files/vcf, and the folder is created if it is missing.
	 */
	public static File getExternalFilesDir(Context context, String string){
		File file = context.getExternalFilesDir(string);
		if(file == null){
			// fall back to the conventional app directory on external storage
			String path = context.getPackageName();
			File extDir = Environment.getExternalStorageDirectory();
			file = new File(extDir.getAbsolutePath()+"/Android/data/"+path+"/files/"+string);
			if (!file.exists()){
				file.mkdirs();
			}
		}
		return file;
	}
	
	/**
	 * Context.getExternalCacheDir takes no type argument, unlike the files variant, so the named
	 * subfolder is appended and created in both branches. The fallback mirrors the files layout
	 * under "cache" instead of "files".
	 */
	public static File getExternalCacheDir(Context context, String string){
		File file = context.getExternalCacheDir();
		if(file == null){
			// fall back to the conventional app cache directory on external storage
			String path = context.getPackageName();
			File extDir = Environment.getExternalStorageDirectory();
			file = new File(extDir.getAbsolutePath()+"/Android/data/"+path+"/cache/"+string);
			if (!file.exists()){
				file.mkdirs();
			}
		}else{
			// The platform cache folder itself exists, but the named child may not, hence the
			// mkdirs that follows.
			file = new File(file, string);
			if (!file.exists()){
				file.mkdirs();
			}
		}
		return file;
	}

}
