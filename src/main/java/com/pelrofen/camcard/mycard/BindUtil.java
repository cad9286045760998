/*
 * Binds the user's own card to a remote service through TianShuAPI and steers the screens around
 * that bind. goBindCard exports the card as vCard text, sends it with or without an image, and
 * stores the returned task token in the card's hypercard_id column through updateToken, then
 * starts a sync through syncMycardState. publishHyperCard checks the network and login, then runs
 * Query_Bind_Status_And_Publish_Task, which reads that token, queries bind progress (binding again
 * once on error 253) and turns the task state into the next screen or dialog. Default shared
 * preferences carry state between calls, above all AR_Card_Bind_Image_Error and
 * key_pre_bind_progress, and clearMyCardBindInfo resets them.
 */
package com.pelrofen.camcard.mycard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.files.FileUriHelper;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.TianShuAPI.BindResult;
import com.pelrofen.tianshu.exception.AccountAlreadyBoundedException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.tsapp.sync.MyCardSyncThread;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.TipsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindUtil {
    public static final int NOT_BIND = 0;
    public static final int BIND_ING = 1;
    public static final int BIND_AUTHEN_ING = 2;
    public static final int BIND_SUCCESS = 3;
    public static final int BIND_FAILED = 4;
    public static final int BIND_REAL_SUCCESS = 5;
    
    private static boolean mIsBinding=false;

	public static final int AUTO_QUERY_STATE_FIRST = 1;
	public static final int AUTO_QUERY_STATE_NEED =2;
	public static final int AUTO_QUERY_STATE_AREADLY =3;
	public static final int AUTO_QUERY_STATE_FROM_SELECT =4;
	
	/**
	 * Default request code for the system camera path, used when go2CaptureMycard receives zero or
	 * a negative code.
	 */
	public static final int REQ_ID_CAPTURE_IMAGE=100;
	public static final int REQ_ID_CAPTURE_IMAGE_SYS = 106;
	
	/**
	 * Written only on the system camera path, with the jpg path handed to the camera, so the path
	 * is still known after the camera returns. Being static, it is shared by all callers and each
	 * capture replaces the previous path.
	 */
	public static String mCaptureFilePath;

	public static final String TAG="BindUtil";
	
	 static final String KEY_DIALOG_MSG = "dialog_msg";
	 static final String KEY_DIALOG_IMAGE_PATH = "dialog_image_path";
	 static final String KEY_DIALOG_IS_CONTAIN_IMAGE = "dialog_is_contain_image";

	 /**
	  * Request codes for startActivityForResult. In this class REQUEST_SELECT_EMAIL opens the
	  * address picker and REQUEST_LOGIN2PUBLISH opens login before publishing, so the calling
	  * activity's result handling must tell them apart.
	  */
	 static final int REQUEST_SELECT_EMAIL=101;
	 static final int REQUEST_CONFIRM_MYCARD_INFO=102;
	 static final int REQUEST_LOGIN=103;
	 static final int REQUEST_GUIDE_REGISTER=104;
	 static final int REQUEST_LOGIN2PUBLISH=105;
	
    static final int STEP_NOCARD=0;
    static final int STEP_NOAR=1;
    static final int STEP_HAS_AR=2;
    static final int STEP_DPS_NOT_RETURN=3;

    static final int STEP_DPS_RETURN=4;


	/**
	 * BOUND_AND_REGISTERED (3) equals BOUND (1) plus REGISTERED (2), like bit flags. Only CLEAR is
	 * passed from this class, to the login dialog shown for RESULT_ALL_EMAIL_IS_REGISTERED.
	 */
	static final int EMAIL_BOUND_STATE_CLEAR =0;
	static final int EMAIL_BOUND_STATE_BOUND =1;
	static final int EMAIL_BOUND_STATE_REGISTERED =2;
	static final int EMAIL_BOUND_STATE_BOUND_AND_REGISTERED =3;

	/**
	 * Keys of the bind progress JSON read in doInBackground: task_state picks the branch, verified
	 * and v_mobile_area build the target address, and on_5d is read only when the state is
	 * VERIFY_AND_LOGIN.
	 */
	public static final String BIND_RESULT_ON_5D = "on_5d";
	public static final String BIND_RESULT_VERIFIED = "verified";
	public static final String BIND_RESULT_STATE = "task_state";
	// 国家代码
	public static final String BIND_RESULT_V_MOBILE_AREA = "v_mobile_area";
    
    /**
     * Marks the current account's mycard row in the file sync table with sync_state 3 and then
     * asks MyCardSyncThread for a sync, passing isAwalys as its second flag. It queries the
     * application and the content resolver, so syncMycardState runs it on its own thread.
     */
    public static class SyncMyCardRunable implements Runnable{
		Context context;
		boolean isAwalys = false;
		
		public SyncMyCardRunable(Context context,boolean isAwalys){
			this.context=context;
			this.isAwalys = isAwalys;
		}
		
		@Override
		public void run() {
			long accountId =((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
			ContentValues values = new ContentValues();
			
			values.put("sync_state", Integer.valueOf(3));
			
			Uri uri=CardContacts.FileSyncStateTable.CONTENT_URI;
			// accountId is a long, so the concatenated clause always holds a plain number. If no
			// row matches, update changes nothing and the sync is still requested.
			String where="file_uid='mycard' AND sync_account_id="+ accountId;
			context.getContentResolver().update(uri, values, where, null);
			
			// Runs after the update on the same thread, so the new sync_state is written before
			// the sync is requested.
			MyCardSyncThread.newIntance(context).requestSync(false,isAwalys);
		}
    	
    }
    
    /**
     * Each call starts a new thread and returns at once with no completion signal, so two quick
     * calls run at the same time.
     */
    public static void syncMycardState(Context context,boolean isAwalys){
		new Thread(new SyncMyCardRunable(context,isAwalys)).start();
    	
    }
	public static void go2CaptureMycard(Activity activity){
		go2CaptureMycard(activity, false);
	}
	
	public static void go2CaptureMycard(Activity activity, boolean finishLast){
		go2CaptureMycard(activity, finishLast, 0);
	}
    
	/**
	 * Reads setting_use_system_camera, which is false by default. When it is on, a jpg named by
	 * getDateAsName under BCR_IMG_STORAGE_DIR goes into mCaptureFilePath and the system camera
	 * opens. Otherwise the app's own camera flow starts with add_my_card set and -1 as its code,
	 * and requestCode is ignored. Example: requestCode 0 becomes REQ_ID_CAPTURE_IMAGE, 100.
	 */
	public static void go2CaptureMycard(Activity activity, boolean finishLast, int requestCode) {
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(activity);
		boolean bUseSystemCamera=sp.getBoolean("setting_use_system_camera", false);
		if(bUseSystemCamera){
			String fileName=Const.BCR_IMG_STORAGE_DIR+"/"+CardUtils.getDateAsName()+".jpg";
			mCaptureFilePath=fileName;
			if(requestCode<=0){
				requestCode=REQ_ID_CAPTURE_IMAGE;
			}
			go2SystemCameraApp(activity, fileName, finishLast, requestCode);

		} else {
			Intent intent = new Intent();
			intent.putExtra("add_my_card", true);
			CameraUtil.recognizeImage(activity,-1,intent,finishLast);
			
		}
	}
	   
    /**
     * context must be an Activity, because it is cast for startActivityForResult and finish; any
     * other context throws ClassCastException, which this catch does not handle. When no app
     * handles ACTION_IMAGE_CAPTURE, the exception is printed and the caller gets no error.
     */
    public static void go2SystemCameraApp(Context context, String fileName, boolean needFinish, int requestCode){
    	try {
    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		// EXTRA_OUTPUT tells the camera where to write the full-size photo; the uri for the
    		// file comes from FileUriHelper.getSafeUri.
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(context, new File(fileName)));
    		((Activity)context).startActivityForResult(intent, requestCode);
    		// With needFinish set, the launching activity is finished right after the camera
    		// starts.
    		if (needFinish){
    			((Activity)context).finish();
    		}
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        }
    }

	/**
	 * With no network (networkStatus -1), a NetworkDialog is shown and nothing else runs; the cast
	 * requires context to be a FragmentActivity. A logged-out account whose uid is not
	 * noaccount@default is sent to login with its email filled in under REQUEST_LOGIN2PUBLISH, and
	 * publishing stops there. A logged-out default account goes on to the task.
	 */
	public static void publishHyperCard(Activity context, long mCardID, String mTargetEmail, String taskToken){
	    
	    CardUtils.debug(TAG, "publishHyperCard mTaskToken="+taskToken);
	    if (CardUtils.networkStatus(context)==-1) {
	        MyCardActivity.NetworkDialog dlog = new MyCardActivity.NetworkDialog();
	        dlog.show(((FragmentActivity)context).getSupportFragmentManager(), "NO_NETWORK");
	        return;
	    }
	    if(CardUtils.isAccountLogOut(context)){
			if(!((BcrApplication) context.getApplication()).getCurrentAccount().getUid().equals("noaccount@default")){
                Intent iLogin = new Intent(context, LoginAccountActivity.class);
                iLogin.putExtra("extra_from_bound_email", true);
                iLogin.putExtra("extra_login_email", ((BcrApplication)context.getApplication()).getCurrentAccount().getEmail());
                context.startActivityForResult(iLogin, REQUEST_LOGIN2PUBLISH);
                return;
			}
	    }
        // mCardID and taskToken are read in doInBackground. mTargetEmail may be filled from the
        // server response when it arrives empty.
        new Query_Bind_Status_And_Publish_Task(context, mCardID, taskToken, mTargetEmail).execute();
        
    }

	/**
	 * Entries holding '@' are treated as emails and all others as mobiles, and an empty group is
	 * sent as a null array. Email keys must equal an entry; mobile keys are matched with contains,
	 * so one entry can take the state of several mobile keys, with the last key winning. States are written into datas in place and
	 * the return value is always null. Any exception is printed, leaving the remaining states
	 * untouched.
	 */
	public static List<SelectVerifyEmailActivity.SelectEmailOrMobileEntity> getBindState(
			List<? extends com.pelrofen.camcard.entity.SelectEmailOrMobileEntity> datas) {
		try {
			List<String> emailList = new ArrayList<String>();
			List<String> mobileList = new ArrayList<String>();
			for (com.pelrofen.camcard.entity.SelectEmailOrMobileEntity entity : datas) {
				if (entity.mData.contains("@")) {
					emailList.add(entity.mData);
				} else {
					mobileList.add(entity.mData);
				}
			}
			
			String[] emails = null;
			String[] phones = null;
			if(emailList.size() > 0) {
				emails = emailList.toArray(new String[0]);
			}
			
			if(mobileList.size() > 0) {
				phones = mobileList.toArray(new String[0]);
			}
			
			// The response holds emails and mobiles objects keyed by the queried value, each entry
			// with an int state. A missing entry field makes getJSONObject or getInt throw, which
			// ends all remaining updates through the catch below.
			JSONObject jObject =TianShuAPI.batchQueryBindCard(emails, phones);
			CardUtils.debug(TAG, "jObject="+jObject);

			if (jObject != null) {

				String result = new String();
				JSONObject jarrayEmails=jObject.optJSONObject("emails");
				JSONObject jarrayMobiles=jObject.optJSONObject("mobiles");
				
				if (jarrayEmails != null) {
					Iterator email = jarrayEmails.keys();
					while(email.hasNext()) {
						String emailStr = (String) email.next();
						JSONObject jo = jarrayEmails.getJSONObject(emailStr);
						int state = jo.getInt("state");
						// Every entry equal to the key is updated, so duplicate entries in datas
						// all get the same state.
						for (int dataindex = 0; dataindex < datas.size(); dataindex++){
							if (emailStr.equals(datas.get(dataindex).mData)){
								datas.get(dataindex).mState = state;
							}
						}
						CardUtils.debug(TAG, "email result is  " + result);
					}
				}
				
				if (jarrayMobiles != null) {
					Iterator mobile = jarrayMobiles.keys();
					while(mobile.hasNext()) {
						String mobileStr = (String) mobile.next();
						JSONObject jo = jarrayMobiles.getJSONObject(mobileStr);
						int state = jo.getInt("state");
						for (int dataindex = 0; dataindex < datas.size(); dataindex++){
							// The key must contain the entry. Example: key 8612345 matches entry
							// 12345 and also a shorter entry 123.
							if (mobileStr.contains(datas.get(dataindex).mData)){
								datas.get(dataindex).mState = state;
							}
						}
						CardUtils.debug(TAG, "mobile result is  " + result);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Outcome of goBindCard: a task token on success and an error code. The code is 0 when a token
	 * was obtained or nothing was sent, -1 for local failures, and otherwise the service's code.
	 * For code 257 it also holds the account that is already bound.
	 */
	public static class BindCardResult {
		private String tasktoken;
		private int errorCode;
		private List<String>bindedMobile;
		public String getTasktoken() {
			return tasktoken;
		}
		public void setTask_token(String task_token) {
			this.tasktoken = task_token;
		}
		public int getErrorCode() {
			return errorCode;
		}
		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}
		public List<String> getBindedMobile() {
			return bindedMobile;
		}
		/**
		 * The list is created on first add, so getBindedMobile returns null until a bound account
		 * is recorded.
		 */
		public void addBindedMobile(String binded) {
			if(bindedMobile==null){
				bindedMobile=new ArrayList<String>();
			}
			bindedMobile.add(binded);
		}
		
	}

	public static class DpsErrorType {
		public static final int ErrorCode_200 = 200;
		public static final int ErrorCode_201 = 201;
		public static final int ErrorCode_202 = 202;
		public static final int ErrorCode_203 = 203;
		public static final int ErrorCode_220 = 220;
		public static final int ErrorCode_221 = 221;
		public static final int ErrorCode_222 = 222;
		public static final int ErrorCode_223 = 223;
		public static final int ErrorCode_224 = 224;
	}
	
    /**
     * Gets a bind task token for the card. It is synchronized on the class, so two binds never
     * overlap. It returns null for a negative id, for an empty vCard export, or when image binding
     * is blocked by a stored error of 256 or 257; otherwise it returns a BindCardResult. A token
     * already known to CardUtils.getTaskToken is reused with no service call. Otherwise the card
     * is sent as data only (isDigital) or with an image: the caller's path, or else the card's
     * stored image once its sync state has been checked.
     */
    public static synchronized BindCardResult goBindCard(Context mContext, long mCardID, String selectedImagePath, boolean isDigital) {
    	BindCardResult  bindResult = null;
    	CardUtils.debug(TAG, "goBindCard start");
    	if (mCardID < 0) {
    		return null;
    	}
    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	    // Holds the service error code of the last failed bind. A successful bind and
	    // clearMyCardBindInfo both reset it to 0.
	    int lastErrorCode = sp.getInt("AR_Card_Bind_Image_Error", 0);
		// a previous image error (256/257) blocks binding by image again
		if(lastErrorCode == 257  ||
		        lastErrorCode == 256){
			if (!isDigital) {
			    return bindResult;
			}
		}
    	bindResult = new BindCardResult();
		int errorcode = -1;
		String token = CardUtils.getTaskToken(mContext); //如果外面已经绑定了名片,则这里不用再绑定
        if (token != null) {
            bindResult.setTask_token(token);
        }else {
            try {
            	String imagepath=null;
            	File file =null;
            	if (!isDigital) {
            		// vCardStream turns the card into text. If it is empty there is nothing to
            		// bind, so null is returned instead of a result with an error code.
            		String data = SyncUtil.vCardStream(mCardID, mContext.getContentResolver(), null);
            	    if(TextUtils.isEmpty(data)){
            	    	return null;
            	    }
            	    if (!TextUtils.isEmpty(selectedImagePath)) {
            	        imagepath= selectedImagePath;
            	        file = new File(imagepath);
            	        CardUtils.debug(TAG, "imagepath=" + imagepath +"file.exists()" + file.exists());
            	        // A path that does not exist makes FileInputStream throw, and the generic
            	        // Exception handler then records -1.
            	        token = TianShuAPI.bindCardImage3(data, null, new FileInputStream(imagepath));
            	    } else {
            	    	if (TextUtils.isEmpty(token)) {
            	    		// Reads this card's content rows with mimetype 12 or 5. imagepath
            	    		// becomes data2 of the last type 12 row whose data1 is not empty.
            	    		Uri uriPerson = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardID);
            	    		Cursor cursor = mContext.getContentResolver().query(uriPerson, 
            	    				new String[]{"content_mimetype", "data1", "data2"},
            	    				"content_mimetype IN (12, 5)", 
            	    				null, null);
            	    		if (cursor != null) {
            	    			while (cursor.moveToNext()) {
            	    				int type = cursor.getInt(0);
            	    				String data1 = cursor.getString(1);
            	    				if (type == 12 && !TextUtils.isEmpty(data1)) {
            	    					imagepath = cursor.getString(2);
            	    				}
            	    			}
            	    			cursor.close();
            	    		}
            	    		// When no such row exists, imagepath stays null, new File throws
            	    		// NullPointerException, and the generic handler records -1.
            	    		file = new File(imagepath);
            	    		CardUtils.debug(TAG, "imagepath="+imagepath+" file.exists()" + file.exists());
            	    		
            	    		// Looks up the sync_state of mycard_front.jpg in the CamCard_Profile
            	    		// folder for the current account; when there is no row it stays 0.
            	    		long aid =((BcrApplication) mContext.getApplicationContext()).getCurrentAccountId();
            	    		Cursor c = mContext.getContentResolver().query(CardContacts.FileSyncStateTable.CONTENT_URI, 
            	    				new String[]{"sync_state"},
            	    				"file_uid='mycard_front.jpg' AND sync_account_id=" +aid + 
            	    				" AND folder='CamCard_Profile'",
            	    				null, null);
            	    		int sync_state = 0;
            	    		if (c != null) {
            	    			if (c.moveToFirst()) {
            	    				sync_state = c.getInt(0);
            	    			}
            	    			c.close();
            	    		}
            	    		
            	    		// The stored image is sent only while logged in. When logged out,
            	    		// token stays null and the result comes back with error 0 and no
            	    		// token.
            	    		if(!CardUtils.isAccountLogOut(mContext)) {
            	    		// For states 1 and 3, the local image is copied to a timestamped jpg
            	    		// in CARD_TMP_FOLDER, sent from that copy, and the copy is deleted
            	    		// after the call returns. Any other state except 2 names the server
            	    		// file mycard_front.jpg and uploads nothing. State 2 sends nothing.
            	    		if(sync_state == 1 || sync_state == 3) {
                    	    	    String tmp = Const.CARD_TMP_FOLDER + CardUtils.getDateAsName() + ".jpg";
            	    		    try {
            	    		    	CardUtils.copyFile(imagepath, tmp);
            	    		    	token = TianShuAPI.bindCardImage3(data, null, new FileInputStream(tmp));
            	    		    	File newtmp = new File(tmp);
            	    		    	if(newtmp.exists()){
            	    		    		newtmp.delete();
            	    		    	}
            	    		    } catch (TianShuException te){
            	    		    	te.printStackTrace();
            	    		        throw te;
            	    		    } catch (Exception e) {
            	    		    	e.printStackTrace();
            	    		    	bindResult.setErrorCode(-1);
            	    		    }
            	    		} else if (sync_state != 2) {
            	    			token = TianShuAPI.bindCardImage3(data, "mycard_front.jpg", null);
            	    		}
            	    		}
            	    	}
            	    }
            	    CardUtils.debug(TAG, "token==" + token);
            	} else {
            	    // The data-only path skips the stored error check and the image lookup and
            	    // sends only the vCard text.
            	    String data = SyncUtil.vCardStream(mCardID, mContext.getContentResolver(), null);
            	    if(TextUtils.isEmpty(data)){
            	    	return null;
            	    }
            	    token = TianShuAPI.bindCardDigital3(null,data); 
            	}
    
				// After a token: key_is_bindimage is set, the token goes into hypercard_id, the
				// stored error is cleared, and a mycard sync is requested when logged in. commit
				// writes at once, so the flags are saved before the sync thread starts.
				if (!TextUtils.isEmpty(token)) {
				    sp.edit().putBoolean("key_is_bindimage", true).commit();
				    updateToken(mContext, mCardID, token);
				    sp.edit().putInt("AR_Card_Bind_Image_Error", 0).commit();
				    if(!CardUtils.isAccountLogOut(mContext)){
						syncMycardState(mContext,true);
					}
				}
				
				CardUtils.debug(TAG, "goBindCard task_token " + token);
          		
    		} catch (TianShuException e) {
    			e.printStackTrace();
    			CardUtils.debug(TAG, "error:" + e.getMessage());
    			errorcode = e.getErrorCode();
    			CardUtils.debug(TAG, "errorCode===" + errorcode);
				
    			// Each service failure overwrites the stored code. A 256 or 257 here therefore
    			// blocks later image binds until a success or clearMyCardBindInfo resets it.
    			sp.edit().putInt("AR_Card_Bind_Image_Error", errorcode).commit();
    			// For 257 the exception is cast to AccountAlreadyBoundedException so that its
    			// bound account can be recorded in the result.
    			if(errorcode == 257){
    			    AccountAlreadyBoundedException accountAlready = (AccountAlreadyBoundedException)e;
    			    bindResult.addBindedMobile(accountAlready.getBindedAccount());
    			}
              
    			bindResult.setErrorCode(errorcode);
    		} catch (Exception e) {
    			e.printStackTrace();
    			bindResult.setErrorCode(-1);
    		}
				
				// A non-empty token overrides any error recorded earlier in this call and sets the
				// code back to 0.
				if (!TextUtils.isEmpty(token)) {
					bindResult.setErrorCode(0);
					bindResult.setTask_token(token);
				}

				CardUtils.debug(TAG, "goBindCard end");
		}
		
		
		return bindResult;
	}
    
    /**
     * Passes no preloaded JSON, so the progress is queried inside.
     */
    public static List<SelectVerifyEmailActivity.SelectEmailOrMobileEntity> getEmailState(long mCardID, Context context, String mTaskToken) {
        return getEmailState(mCardID, context, mTaskToken,null);
    }
    
    /**
     * @param jsonObject using To Reduce unnecessary JsonObject queries
     */
    public static List<SelectVerifyEmailActivity.SelectEmailOrMobileEntity> getEmailState(long mCardID, Context context, String mTaskToken,JSONObject jsonObject) {
        List<SelectVerifyEmailActivity.SelectEmailOrMobileEntity> mSelectArray=new ArrayList<SelectVerifyEmailActivity.SelectEmailOrMobileEntity>();
        CardUtils.debug(TAG, "getEmailState id="+mCardID);
        try {
			// A caller that already holds the progress JSON passes it in to avoid a second query,
			// as doInBackground does for TASK_CREATED.
			if(jsonObject==null){
                jsonObject = TianShuAPI.queryBindProgress3(mTaskToken);
            }
			if (jsonObject != null) {
				((BcrApplication) context.getApplicationContext()).getCurrentAccount();

				JSONArray jarrayEmails = null;
				JSONArray jarrayMobiles = null;
				
				// Addresses sit under dps.emails and dps.mobiles. Without dps both stay null, the
				// list stays empty, and getBindState still runs on that empty list.
				JSONObject jsonDps = jsonObject.optJSONObject("dps");
				if (jsonDps != null) { // maybe error has occurred...
					jarrayEmails = jsonDps.optJSONArray("emails");
					jarrayMobiles = jsonDps.optJSONArray("mobiles");
				}
				
				CardUtils.debug(TAG, "getEmailState jsonObject=" + jsonObject 
						+"/ngetEmailState jarrayEmails=" + jarrayEmails
						+"/ngetEmailState jarrayMobiles=" + jarrayMobiles);
				// get dps email
				if (jarrayEmails != null) {
					for (int i = 0; i < jarrayEmails.length(); i++) {
						try {
							// Each email becomes an entity holding only mData; its state is filled
							// in later by getBindState.
							String email = (String) jarrayEmails.get(i);
							SelectVerifyEmailActivity.SelectEmailOrMobileEntity selectEntity=new SelectVerifyEmailActivity.SelectEmailOrMobileEntity();
							selectEntity.mData=email;
							mSelectArray.add(selectEntity);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// get dps mobiles
				if (jarrayMobiles != null) {
					for (int i = 0; i < jarrayMobiles.length(); i++) {
						try {
							String mobile = (String) jarrayMobiles.get(i);
							// CardUtils returns the entity package's twin of this class, so its fields are
							// copied into the type SelectVerifyEmailActivity reads back.
							com.pelrofen.camcard.entity.SelectEmailOrMobileEntity details = 
									CardUtils.getMobileDetails(context,mobile);
							SelectVerifyEmailActivity.SelectEmailOrMobileEntity selectEntity = new SelectVerifyEmailActivity.SelectEmailOrMobileEntity();
							selectEntity.mData = details.mData;
							selectEntity.mCountryCode = details.mCountryCode;
							mSelectArray.add(selectEntity);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Fills mState on each entity in place, and its return value is not used. Mobiles
				// go in as the mData given by getMobileDetails, so the contains match in
				// getBindState compares against that form.
				getBindState(mSelectArray);
			}
		} catch (TianShuException e) {
			e.printStackTrace();
		}
        return mSelectArray;
    }
    
    /**
     * Shows a progress dialog, then in the background reads the card's stored token, queries bind
     * progress (binding again once when the service reports 253), and turns the task_state or an
     * error into a result code. onPostExecute picks the next screen or dialog from that code.
     * Positive codes match the service's task states; negative ones are local outcomes.
     */
    public static class Query_Bind_Status_And_Publish_Task extends AsyncTask<Void, Void, BindResult> {
        public static final int RESULT_BIND_ALREADY = -2;
        public static final int RESULT_NO_EMAILANDPHONE_PRINT = -3;
        public static final int RESULT_TIANSHU_EXCEPTION = -110;
        public static final int RESULT_BLUR_IMAGE = -5;//fuzzy picture
        public static final int RESULT_REGISTERED = -6;//all the account have registered 
        public static final int RESULT_ALL_EMAIL_IS_REGISTERED = -7;//This email has been registered 
        public static final int RESULT_UNKNOWN_ERROR = -1;
        public static final int TASK_CREATED = 1;
        public static final int VERIFICATION_SENT = 2;
        public static final int VERIFY_NOT_LOGIN = 3;
        public static final int VERIFY_AND_LOGIN = 4;
        public static final int SETTLED = 5;
        
        private static final int RESULT_NO_CARD_IMAGE=101;
        private static final int RESULT_NOT_BINDED=102;
        private static final int RESULT_BIND_FAIL=103;
        private static final String IS_CARD_BINDED = "BINDED";
        private long mCardID;
        private String mTaskToken;
        private String mTargetEmail;
        /**
         * Must be a FragmentActivity for the dialog branches, which cast it.
         */
        Activity mContext;
        private ProgressDialogCompat mProgressDialog;
        /**
         * Filled only for TASK_CREATED and handed to the address picker. For VERIFICATION_SENT it
         * stays null, and the picker receives null.
         */
        private List<SelectVerifyEmailActivity.SelectEmailOrMobileEntity> mSelectArray;
        private String mVerificationSent;
        public Query_Bind_Status_And_Publish_Task(Activity context, long mCardID2,
                String mTaskToken2, String mTargetEmail2) {
            mContext = context;
            this.mCardID = mCardID2;
            this.mTaskToken = mTaskToken2;
            this.mTargetEmail = mTargetEmail2;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created once, cannot be dismissed by a touch outside, and is dismissed
            // in onPostExecute.
            if(mProgressDialog==null){
                mProgressDialog=new ProgressDialogCompat(mContext);
            }
            mProgressDialog.setTitle(R.string.c_title_progress_query_bind);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(mContext.getString(R.string.c_msg_progress_query_bind));
            mProgressDialog.show();
        }
        
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work. It stays 0 unless the state is VERIFY_AND_LOGIN.
         */
        private int mOn5d;
        @Override
        protected BindResult doInBackground(Void... params) {

            String taskToken = null;
            // Reads hypercard_id, the column updateToken writes, for this card.
            Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardID);
            Cursor c = mContext.getContentResolver().query(uri,
                    new String[] { "hypercard_id" }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    taskToken = c.getString(0);
                }
                c.close();
            }
            
            JSONObject jsonObject=null;
            // Progress is queried early only when the card has a stored token. Error 253 leads to
            // one new bind through goBindCard; any other error gives RESULT_UNKNOWN_ERROR.
            if (!TextUtils.isEmpty(taskToken)) {
                try {
                    jsonObject = TianShuAPI.queryBindProgress3(mTaskToken);
                } catch (TianShuException e) {
                    if(e.getErrorCode()!=253){
                        return new BindResult(RESULT_UNKNOWN_ERROR, null);
                    }
                    // bind again
                    BindCardResult bindResult = goBindCard(mContext, mCardID, null, false);
                    // A null bind result counts as code 0. Example: a new bind failing with 256
                    // gives RESULT_BLUR_IMAGE, 257 gives RESULT_ALL_EMAIL_IS_REGISTERED, and -1
                    // gives RESULT_UNKNOWN_ERROR; a 0 goes on to the query below.
                    int errorCode=0;
                    if(bindResult!=null){
                        errorCode=bindResult.getErrorCode();
                    }
                    if(errorCode==256){
                        // bind failed
                        return new BindResult(RESULT_BLUR_IMAGE, null);
                    }
                    if(errorCode==257){
                        return new BindResult(RESULT_ALL_EMAIL_IS_REGISTERED, null);
                    }
                    if (errorCode < 0) {
                        return new BindResult(RESULT_UNKNOWN_ERROR, null);
                    }
                    // The new token replaces the one given to the constructor, so the later query
                    // and every screen opened afterwards use it.
                    if (bindResult != null && !TextUtils.isEmpty(bindResult.getTasktoken())) {
                        mTaskToken = bindResult.getTasktoken();
                    }
                }
            }
            try {
				// Queried here when the card had no stored token, after a 253 rebind, or when the
				// first query returned null.
				if (jsonObject == null) {
					jsonObject = TianShuAPI.queryBindProgress3(mTaskToken);
				}

				// A missing task_state counts as 0, which is reported as -1 below.
				int taskState=0;
             if(jsonObject.has(BIND_RESULT_STATE)){
                 taskState = jsonObject.getInt(BIND_RESULT_STATE);
             }
             
             CardUtils.debug(TAG, "jsonObject="+jsonObject.toString());
				// Any state above TASK_CREATED is returned as it is, after the bookkeeping below.
				if (taskState>TASK_CREATED) {
					mVerificationSent = jsonObject.optString("verification_sent");
					
					String emailAddress = jsonObject.optString(BIND_RESULT_VERIFIED);
					// 国家代码
					String countryCode = jsonObject.optString(BIND_RESULT_V_MOBILE_AREA);
					CardUtils.debug(TAG, "sent=" + emailAddress +
										" mTargetEmail=" + mTargetEmail + 
										"  countryCode=" + countryCode + 
										"  mVerificationSent=" + mVerificationSent);
					// optString returns an empty string rather than null, so this fills
					// mTargetEmail whenever the caller gave none. Example: verified 5551234 with
					// v_mobile_area 1 becomes +15551234.
					if (emailAddress != null && TextUtils.isEmpty(mTargetEmail)) {
						mTargetEmail = emailAddress;
						if(!TextUtils.isEmpty(countryCode)){
                            mTargetEmail = "+" + countryCode + mTargetEmail;
                        }
					}

					if(taskState == VERIFY_AND_LOGIN){
						mOn5d = jsonObject.optInt(BIND_RESULT_ON_5D);
					}
					
					// key_pre_bind_progress is set to 3 for VERIFY_AND_LOGIN with on_5d 1 and to 5
					// for SETTLED; clearMyCardBindInfo sets it back to 1.
					if(taskState == VERIFY_AND_LOGIN && mOn5d == 1){
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
						sp.edit().putInt("key_pre_bind_progress", 3).commit();
					}else if(taskState == SETTLED){
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
						sp.edit().putInt("key_pre_bind_progress", 5).commit();
					}
					return new BindResult(taskState, null);
				} else if(taskState == TASK_CREATED){
					// Only TASK_CREATED loads the address list, and it reuses the JSON already
					// fetched.
					mSelectArray=getEmailState(mCardID, mContext, mTaskToken, jsonObject);
					return new BindResult(TASK_CREATED, null);
				} else if (taskState == 0) {
					return new BindResult(-1, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new BindResult(-1, null);
			}
            
            
            
            // Reached only for a negative task_state, which is reported as TASK_CREATED without an
            // address list.
            BindResult result = new BindResult(1, null);
            CardUtils.debug(TAG,"ddebug bind result "+result.getResult());
            return result;
        }
        
        @Override
        protected void onPostExecute(BindResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed even when the activity is finishing; the next check then
            // stops any navigation on it.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            if (mContext.isFinishing())
                return;
            
            try {
            	int card_verify_status = result.getResult();
    
            	boolean isError = false;
    
				// Branches on the code from doInBackground. Positive codes open the next step,
				// negative ones show a dialog or a toast, and any other code does nothing.
				switch (card_verify_status) {
					// Notifies the activity through OnBindListener only when it implements that
					// interface; otherwise nothing happens.
					case SETTLED: {
						BindUtil.OnBindListener lis = null;
						if(mContext instanceof BindUtil.OnBindListener){
							lis = (BindUtil.OnBindListener)mContext;
						}
						if(lis != null){
							lis.onbinded(mTaskToken);
						}
						break;
					}
					case VERIFY_AND_LOGIN: {
						// notice user to open mailbox
						if(mOn5d == 0){ 
							Intent intent = new Intent(mContext, VerifyNoticeFagment.Activity.class);
							intent.putExtra("bind_card_tasktoken", mTaskToken);
							mContext.startActivity(intent);
							break;
						}
						BindUtil.OnBindListener lis = null;
						if (mContext instanceof BindUtil.OnBindListener) {
							lis = (BindUtil.OnBindListener) mContext;
						}
						if (lis != null) {
							lis.onbinded(mTaskToken);
						}
						break;
					}
					case TASK_CREATED:
					// Opens the address picker with the card id, the token and the list, under
					// REQUEST_SELECT_EMAIL.
					case VERIFICATION_SENT: {
						Intent iSelectEmail = new Intent(mContext, SelectVerifyEmailActivity.class);
						iSelectEmail.putExtra("contact_id", mCardID);
						iSelectEmail.putExtra("bind_card_tasktoken", mTaskToken);
						iSelectEmail.putExtra("SelectVerifyEmailActivity.selected_entities",(Serializable) mSelectArray);
						iSelectEmail.putExtra("bind_card_tasktoken", mTaskToken);
						mContext.startActivityForResult(iSelectEmail, REQUEST_SELECT_EMAIL);
						break;
					}
					// Reached from a new bind that failed with 257.
					case RESULT_ALL_EMAIL_IS_REGISTERED: {
						SelectVerifyEmailActivity.BoundEmailLoginDialog fragment = SelectVerifyEmailActivity.BoundEmailLoginDialog.getInstance(EMAIL_BOUND_STATE_CLEAR,
								null, null, mTaskToken, mCardID);
						fragment.show(((FragmentActivity) mContext)
								.getSupportFragmentManager(),
								"ALL_ACCOUNT_IS_REGISTERED");
						break;
					}
					case RESULT_NO_EMAILANDPHONE_PRINT: {
						// 无邮箱或手机号码
						Logger.print(3207);
						// The dialog's button starts a new card capture through go2CaptureMycard.
						View cannot_view = View.inflate(mContext, R.layout.dialog_cannot_validation, null);
						cannot_view.findViewById(R.id.recapture_mycard_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BindUtil.go2CaptureMycard(mContext);
							}
						});
						new DialogHelper.Builder(mContext).setTitle(R.string.c_msg_cannot_validation).setView(cannot_view).create().show();

						break;
					}
					// Reached from a new bind that failed with 256. data1 of the card's first type
					// 12 content row is passed with 256 to the failure dialog.
					case RESULT_BLUR_IMAGE: {
						// display alert dialog
						String imagePath = null;
						Uri uriPerson = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardID);
						Cursor cursor = mContext.getContentResolver().query(uriPerson, 
								new String[] { "data1" },
								"content_mimetype=12", null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								imagePath =cursor.getString(0);
							}
							cursor.close();
						}
						MyCardValidationFailedDialogFragment failedfragment = MyCardValidationFailedDialogFragment.getInstance(
								256, imagePath, null);
						failedfragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "BindUtil_notcard");
						break;
					}
					case RESULT_TIANSHU_EXCEPTION: {
						isError = true;
						mContext.getString(R.string.c_errormsg_mycard_publish_ar_unknown);
						break;
					}
					case RESULT_UNKNOWN_ERROR: {
						isError = true;
						mContext.getString(R.string.c_msg_validation_error_unkown);
						break;
					}
					default: {
						break;
					}
            	}
				// Both error cases end in this one long toast.
				if(isError){
					Toast.makeText(mContext, mContext.getString(R.string.cc4_178), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        } 

        private void alertErrorAndRecapture(String errorMsg) {
            new DialogHelper.Builder(mContext)
                    .setMessage(errorMsg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.mc_dialog_btn_recreate_mycard,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    BindUtil.go2CaptureMycard(mContext);
                                }
                            }).create().show();
        }
    }
    
	public static void clearMyCardBindInfo(Context context) {
		clearMyCardBindInfo(context,false);
	}
	
    /**
     * Resets local bind progress in the default preferences. Task emails and bound types are
     * removed, flags are cleared, key_pre_bind_progress is set to 1, and the stored image error is
     * set to 0, which lets goBindCard bind by image again. The card's token in hypercard_id is
     * left in place.
     */
    public static void clearMyCardBindInfo(Context context, boolean phoneNumberValidationValid) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("KEY_TASK_EMAIL")
		.remove("KEY_TASK_EMAIL_SIMPLE")
		.putInt("key_pre_bind_progress", 1)
		.putBoolean("KEY_SHOW_CONGRATULATION", false)
		.putBoolean("KEY_SHOW_AR_VALIDATION_FAIL", false)
		.putBoolean("extra_bind_card_returned", false) // reset first card return
		.putInt("last_failed_code", 0) // reset last error code
		.putInt("AR_Card_Bind_Image_Error", 0)
		.remove("extra_binded_card_type")
		.remove("extra_binded_task_type")
		.putBoolean("value_mycard_dps_first_return_confirm", false)
		.putBoolean("key_is_create_guide_exchange", false);
		
		// Unless phoneNumberValidationValid is true, the DPS tips are turned back on and the
		// avatar guide flag is cleared.
		if(!phoneNumberValidationValid){
			editor.putBoolean(TipsManager.ALLOWED_DPS_TIPS, true)
				.putBoolean("key_show_guide_add_avater",false); // reset guide flag
		}
		
		// A single commit writes every change at once.
		editor.commit();
    }
    
	
    /**
     * The activity that runs the publish task can implement this to receive the current task token
     * when the bind reaches SETTLED, or VERIFY_AND_LOGIN with on_5d 1.
     */
    public static interface OnBindListener{
        void onbinded(String mTaskToken);
    }
    
    /**
     * Stores the token in the card table's hypercard_id column, where doInBackground reads it
     * later. A card id with no row updates nothing.
     */
    public static void updateToken(Context context, long cardid, String token){
		Uri uri=ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardid);
		
		ContentValues values=new ContentValues();
		values.put("hypercard_id", token);
		context.getContentResolver().update(uri, values, null, null);
	}
    
    /**
     * Sets the current account's my_card_revision to 0 and then requests a sync with true as its
     * argument, so the sync runs against a revision of 0.
     */
    public static void downloadProfile(Context context){
		Uri uri=CardContacts.Accounts.CONTENT_URI;
		BcrApplication.AccountState account=((BcrApplication) context.getApplicationContext()).getCurrentAccount();
		
		ContentValues values=new ContentValues();
		values.put("my_card_revision", Integer.valueOf(0));
		
		context.getContentResolver().update(uri, values, "_id=" + account.getId(), null);
		
		MyCardSyncThread syncThread = MyCardSyncThread.newIntance(context);
		syncThread.requestSync(true);
		
    }
}
