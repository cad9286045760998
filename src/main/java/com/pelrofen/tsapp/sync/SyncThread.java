/*
 * Runs account synchronisation for cards on one background HandlerThread, behind a single shared
 * instance. Callers queue requests through doWork, and WorkHandler hands each one to sync on that
 * thread. sync checks storage, the account, the network and the login token, then asks the server
 * for folder revisions. It then syncs the image, group, card, downloaded-image, note-resource and
 * note folders in turn, saves the sync time and builds missing thumbnails. Every step reports
 * through callback to the registered listeners, using one SyncStatus. The fields step,
 * currentStart and globalProgress map each folder's own 0–100 progress onto its slice of the
 * overall bar.
 */
package com.pelrofen.tsapp.sync;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.FolderState;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UploadAction;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.sync.SyncApi;
import com.pelrofen.tianshu.sync.SyncState;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.tsapp.SEConnection;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncThread {

	/**
	 * These are Message.what codes. doWork delays SYNC_AUTO by 3 seconds but queues SYNC_MANUAL at
	 * once, and only automatic syncs are rescheduled after they run.
	 */
	private final int SYNC_AUTO = 100;
	private final int SYNC_MANUAL = 102;
	private static final String TAG = "Sync";

	private static final int SYNC_FOLDER_CC = 0;
	private static final int SYNC_FOLDER_CCG = 1;
	private static final int SYNC_FOLDER_CCI = 2;

	public static final int IDEAL = 0;
	public static final int SYNCING = 1;
	public static final int NO_CONNECT = -1;
	/**
	 * Upper bound on SyncApi.sync passes per folder, unless the returned state reports isUnLimit.
	 */
	private static final int MAX_REPEAT = 3;

	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE_MMS = 2;
	public static final int TYPE_MOBILE_SUPL = 3;
	public static final int TYPE_MOBILE_DUN = 4;
	public static final int TYPE_MOBILE_HIPRI = 5;
	public static final int TYPE_WIMAX = 6;

	Logger logger = Log4A.getLogger(TAG);

	/**
	 * Created when the class loads, so the worker thread starts the first time any caller touches
	 * SyncThread.
	 */
	static SyncThread mSyncThread = new SyncThread();
	/**
	 * Each call to get overwrites this shared context, and sync reads it later on the worker
	 * thread, so the most recent caller's context is the one used.
	 */
	static Context context;

	/**
	 * Set to 1 while WorkHandler runs a sync and back to 0 afterwards, matching SYNCING and IDEAL;
	 * getSyncStatus returns it.
	 */
	int currentStatus = 0;

	/**
	 * Listeners are notified in the order they were added. callback iterates this list on the
	 * worker thread.
	 */
	ArrayList<SyncService.SyncListener> mSyncListeners = new ArrayList<SyncService.SyncListener>();

	public static SyncThread get(Context c) {
		context = c;
		return mSyncThread;
	}

	Handler handler;
	HandlerThread thread;
	
	private SyncThread() {
		thread = new HandlerThread("SyncThread");
		// This is Java thread priority 2, below Thread.NORM_PRIORITY, so sync work yields to
		// normal-priority threads.
		thread.setPriority(2);
		thread.start();
		// Binding the handler to the new thread's looper makes every sync run off the caller's
		// thread, one message at a time.
		handler = new WorkHandler(thread.getLooper());
	}

	/**
	 * A request is accepted when its revision (arg2) is 0 or less, or when no sync message is
	 * pending. Otherwise it is dropped. Example: a pending auto sync plus a new message with
	 * revision 12 keeps only the pending one, while a new message with revision 0 replaces it.
	 */
	public void doWork(Message msg) {
		if (msg.arg2 <= 0
				|| (!handler.hasMessages(SYNC_AUTO) && !handler.hasMessages(SYNC_MANUAL))) {
			// Clearing both codes first keeps at most one sync message in the queue.
			handler.removeMessages(SYNC_AUTO);
			handler.removeMessages(SYNC_MANUAL);
			if(msg.what==SYNC_AUTO){
				// Repeated auto requests inside the 3000 ms window keep replacing each other, so a
				// burst of them collapses into one sync.
				handler.sendMessageDelayed(msg, 3000l);
			}else{
				handler.sendMessage(msg);
			}
		}
	}

	public void stopSync() {
		// Asks the sync API to stop first. The connection teardown then runs on a fresh thread so
		// the caller does not wait on it.
		TianShuAPI.terminateSync(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SEConnection.disconnectAll(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@SuppressWarnings("unused")
	public void sync(boolean immediately, int folder, int revision) {
		// Drops any pending auto or manual sync without queuing a new one.
		handler.removeMessages(SYNC_AUTO);
		handler.removeMessages(SYNC_MANUAL);
	}

	public void start() {
	}

	public void stop() {

	}

	public void setSyncListener(SyncService.SyncListener listener) {
		mSyncListeners.add(listener);
	}

	public void removeSyncListener(SyncService.SyncListener listener) {
		mSyncListeners.remove(listener);
	}

	public int getSyncStatus() {
		return currentStatus;
	}

	/**
	 * Comparing canonical paths resolves ".." segments and links before the prefix test. Example:
	 * a file name of "../x" that resolves outside dir returns false.
	 */
	private static boolean isWithinDirectory(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				// The trailing separator stops a sibling such as "/data/imgs2/a.jpg" from matching
				// base "/data/imgs". If the path cannot be resolved (IOException), the file counts
				// as outside.
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Overall progress is currentStart + step × folderProgress. Example: currentStart 5 and a
	 * target of 65 give step 0.6, so a folder at 50% puts the bar at 35.
	 */
	float step = 0.4f;
	float currentStart = 5;
	float globalProgress = 0;

	/**
	 * begin greater than 0 means onBegin. Otherwise a finished status goes to onEnd and an
	 * unfinished one to onProgress. An exception from any listener ends the loop, so later
	 * listeners miss that event, but the sync itself carries on.
	 */
	void callback(int begin, SyncStatus status) {
		try {
			// Finished results are saved under KEY_SYNC_RESULT unless the code is -300, -400 or 0.
			// The final success code 200 is therefore saved too.
			if (begin <= 0 && status.finished()) {
				int code = status.getErrorCode();
				if (code != -300
						&& code != -400
						&& code != 0) {
					PreferenceManager
							.getDefaultSharedPreferences(context)
							.edit()
							.putInt("KEY_SYNC_RESULT",
									status.getErrorCode()).commit();
				}
			}
			for (SyncService.SyncListener listener : mSyncListeners) {
				logger.debug("onProgress Callback " + begin + "\t"
						+ status.finished() + "\t" + status.progress);
				if (begin > 0) {
					listener.onBegin(begin);
				} else if (status.finished()) {
					listener.onEnd(status);
				} else {
					listener.onProgress(status);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class WorkHandler extends Handler{

		public WorkHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Runs on the sync thread. arg1 carries the folder and arg2 the revision, both passed
		 * straight to sync.
		 */
		public void handleMessage(Message msg) {
			logger.debug("handleMessage" + " start Sync === floder : "
					+ msg.arg1 + ", revision : " + msg.arg2 + " sync_type : "
					+ msg.what);
			SyncState stat=null;
			switch(msg.what){
			case SYNC_AUTO: // 自动同步
				currentStatus = 1;
				stat = sync(msg.arg1,msg.arg2,false);
				// The returned state can ask for another run after needSyncAgain() milliseconds.
				// Pending requests are cleared so this retry is the only queued sync.
				if(stat != null && stat.needSyncAgain() > 0){
					handler.removeMessages(SYNC_AUTO);
					handler.removeMessages(SYNC_MANUAL);
					
					// The handler needs a copy because the looper recycles the original message
					// once handleMessage returns.
					Message msMessage = Message.obtain(msg);
					sendMessageDelayed(msMessage, stat.needSyncAgain());
				}
				currentStatus = 0;
			break;						
			case SYNC_MANUAL: // 手动同步
				currentStatus = 1;
				// Manual syncs pass forceSync=true, and they are never rescheduled.
				stat = sync(msg.arg1,msg.arg2,true);
				currentStatus = 0;
				break;
			}
			
		}
		
	}
	
	
	/**
	 * Error code 206 also posts a notification; tapping it opens LoginAccountActivity with the
	 * RELOGIN action. Every error is then reported to listeners.
	 */
	void syncError(SyncStatus status) {
		if (status.getErrorCode() == 206) {
			CharSequence tickerText = context
					.getString(R.string.msg_account_pwd_not_match);
			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence contentText = tickerText;

			Notification notif = new Notification(R.drawable.icon, tickerText,
					System.currentTimeMillis());

			Intent notificationIntent = new Intent("com.pelrofen.camcard.RELOGIN",
					null, context, LoginAccountActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notif.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed notification id means a repeated 206 replaces the earlier notification
			// rather than stacking a new one.
			nm.notify(R.string.app_name, notif);
		}
		callback(-1, status);		
	}
	
	/**
	 * Returns the last SyncState from the folder loops, or null when the sync stops before any
	 * folder runs. Every exit first reports its error code through callback.
	 */
	SyncState sync(int folder, int revision, boolean forceSync) {
		logger.debug("start Sync === floder : " + folder + ", revision : "
				+ revision);
		final SyncStatus status = new SyncStatus();

		// Tells listeners a sync has begun before any checks that might end it.
		callback(1, status);
		SyncState stat = null;
		if (!CardUtils.hasEnoughInternalSpace()) {
			status.setErrorCode(-104);
			callback(-1, status);
			return stat;
		}

		try {
			// Failing to prepare the root directory is only logged and does not stop the sync.
			CardUtils.checkRootDirectory((Application) context.getApplicationContext());
		} catch (Exception e) {
			CardUtils.error(TAG, "e=" + e.getMessage());
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		BcrApplication.AccountState accountState = ((BcrApplication) context
				.getApplicationContext()).getCurrentAccount();

		String email = accountState.getEmail();
		boolean bindSNS = false;
		boolean isOauth = false;
		String bindSNSType = null;
		String bindSNSToken = null;
		accountState.getUid();
		boolean sync = false;
		// Only account state 1 is allowed to sync. Any other state ends with -300, a code that
		// callback does not save.
		if (accountState.getState() == 1) {
			sync = true;
		}
		CardUtils.debug(TAG,
				"SYNC.............." + accountState.getState() + " sync " + sync);
		String pwd = accountState.getPwd();
		if (!sync) {
			status.setErrorCode(-300);
			callback(-1, status);
			return stat;
		} else if (!bindSNS) {
			if (sync && (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd))) {
				status.setErrorCode(-302);
				callback(-1, status);
				return null;
			} else {
				try {
					// The decrypted value is discarded. The call only checks that the stored
					// credentials decrypt, and a failure ends the sync with -301.
					CryptoUtil.decrypt(email, pwd);
				} catch (Exception e) {
					e.printStackTrace();
					status.setErrorCode(-301);
					callback(-1, status);
					return null;
				}
			}
		}
		logger.debug("sync account is ok");
		
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();

		// With no active, connected network the sync ends with -101 before any server call.
		if (networkInfo == null || !networkInfo.isConnected()) {
			status.setErrorCode(-101);
			callback(-1, status);
			return stat;
		}
		logger.debug("sync networkinfo is ok");

		// The card sync thread is started here with the same force flag, before the
		// folder-revision check below can end this sync.
		MyCardSyncThread.newIntance(context).requestSync(forceSync);
		
		boolean sync_only_wifi = false;
		if (sync_only_wifi
				&& networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {

			status.setErrorCode(-1002);
			callback(-1, status);
			return stat;
		}

		long account_id = ((BcrApplication) context.getApplicationContext())
				.getCurrentAccountId();
		SyncUtil.CardSyncOperation cardSync = new SyncUtil.CardSyncOperation(
				context, account_id);

		SyncUtil.ImageSyncOperation imageSync = null;
		SyncUtil.CamCardNoteResSyncOperation noteResSyncOperation = null;
		int cardReversion = cardSync.getFolder().getReversion();
		// 本地名片版本已不低于请求的版本时无需同步
		if (folder == 0 && revision != 0
				&& cardReversion >= revision) {
			status.setErrorCode(-400);
			callback(-1, status);
			return stat;
		}
		
		status.setProgress(1);
		callback(-1, status);

		status.setProgress(1);
		callback(-1, status);
		globalProgress = 1;

		String clientType = "Android-" + android.os.Build.MODEL;
		final String path = Const.BCR_IMG_SYNC_DIR;
		String accessToken = BcrApplication.TS_CLIENT_ID;
		String password = BcrApplication.CLIENT_APP;

		try {
			if (bindSNS && isOauth) {
				try {
				TianShuAPI.loginOAuth(bindSNSType, bindSNSToken,
						clientType, accessToken, password);
				} catch (EurekaException e) {
					TianShuAPI.loginOAuth(bindSNSType, bindSNSToken,
							clientType, accessToken, password);
				}
			} else {
				     try{
				           // Token errors 206 and 103 end the sync with that code. Other
				           // BaseException codes are only printed and the sync continues.
				           TianShuAPI.getAccountAPI().getToken(true);
				     }catch(BaseException e){
				           e.printStackTrace();
				           int error = e.getCode();
				           if(error == 206 
				                   || error == 103){
				                status.setErrorCode(e.getCode());
				                callback(-1, status);
				                return null;
				            }
				    }
			}
		} catch (TianShuException e3) {
			e3.printStackTrace();
			logger.error("login", e3);			
			status.setErrorCode(e3.getErrorCode());
			callback(-1, status);
			return null;
		}
		
		globalProgress = 3;
		status.setProgress(3);
		callback(-1, status);

		// Revisions and download counts stay -1 for any folder the server reply does not list, and
		// that -1 is what reaches SyncApi.sync.
		int cc_rev = -1;
		int cci_rev = -1;
		int ccn_rev = -1;
		int ccnres_rev = -1;
		int ccg_rev = -1;

		int cc_down = -1;
		int cci_down = -1;
		int ccg_down = -1;
		int ccn_down = -1;
		int ccnres_down = -1;
		
		SyncUtil.CamCardNoteSyncOperation noteSyncOperation;

		// The image and note-resource folders are synced only when an SD card is present.
		// Otherwise their operations stay null and their counts are reported as 0.
		boolean hasSDCard = CardUtils.isSDCardExists();
	    if (hasSDCard) {
	        imageSync = new SyncUtil.ImageSyncOperation(context, account_id);
	        noteResSyncOperation = new SyncUtil.CamCardNoteResSyncOperation(
	                context);
	    }

	    noteSyncOperation = new SyncUtil.CamCardNoteSyncOperation(context,
	            account_id, "CamCard_Note");
	    
	    // These default targets are used only if the revision query throws. A successful query
	    // replaces them with forecast values.
	    float targetNoteProgress = 95;   
	    float targetNoteResProgress = 75;
	    float targetUploadImgProgress = 65;
	    float targetDownloadImgProgress = 50;
	    float targetCardProgress = 45 ;
	    float targetGroupProgress = 25;
	    
		SyncUtil.GroupSyncOperation groupSyncOperation = new SyncUtil.GroupSyncOperation(
				context, account_id);
		
		
		//获取需要上传的数量
		status.setUpload(
				imageSync != null ? imageSync.uploadCount(false) : 0,
				groupSyncOperation.uploadCount(false),
				cardSync.uploadCount(false),
				noteSyncOperation.uploadCount(false),
				noteResSyncOperation == null ? 0 : noteResSyncOperation
						.uploadCount(false));
		status.setUploadDel(imageSync != null ? imageSync.uploadCount(true)
				: 0, groupSyncOperation.uploadCount(true), cardSync
				.uploadCount(true), noteSyncOperation.uploadCount(true),
				noteResSyncOperation == null ? 0 : noteResSyncOperation
						.uploadCount(true));
		try {
			// Builds "name:revision" pairs from local revisions, for example
			// "CamCard:12,CamCard_Group:3,CamCard_Note:7" when no SD card adds the image and
			// note-resource entries.
			String folderstr = "CamCard:" + cardSync.getFolder().getReversion()+",CamCard_Group:"+groupSyncOperation.getFolder().getReversion()+
			(imageSync==null?"":",CamCard_Image:"+imageSync.getFolder().getReversion())+
			(noteResSyncOperation==null?"":",CamCard_NoteRes:"+noteResSyncOperation.getFolder().getReversion())+
			",CamCard_Note:"+noteSyncOperation.getFolder().getReversion();
			Vector<FolderState> result;
			try {
				result = TianShuAPI.queryUpdate(folderstr);
			} catch (EurekaException e3) {
				// An EurekaException gets exactly one retry. A second failure propagates to the
				// TianShuException handler below or out of sync.
				result = TianShuAPI.queryUpdate(folderstr);
			}

            for (FolderState fs : result) {
                status.setFolderStatus(fs);
                if (fs.getName().equals("CamCard")) {
                    cc_rev = fs.getRevision();
                    // The download count for each folder is the server's additions plus deletions.
                    cc_down = fs.getAddNum() + fs.getDelNum();
                } else if (fs.getName().equals("CamCard_Image")) {
                    cci_rev = fs.getRevision();
                    cci_down = fs.getAddNum() + fs.getDelNum();
                } else if (fs.getName().equals("CamCard_Group")) {
                    ccg_rev = fs.getRevision();
                    ccg_down = fs.getAddNum() + fs.getDelNum();
                } else if (fs.getName().equals("CamCard_Note")) {
                    ccn_rev = fs.getRevision();
                    ccn_down = fs.getAddNum() + fs.getDelNum();
                } else if (fs.getName().equals("CamCard_NoteRes")) {
                    ccnres_rev = fs.getRevision();
                    ccnres_down = fs.getAddNum() + fs.getDelNum();
                }
            }
            
            // The six forecast values are read in a fixed order: group, card, image download,
            // image upload, note resource and note, all within 5–95.
            float progress[] = status.forecast(5, 95);
            targetGroupProgress = progress[0];
            targetCardProgress = progress[1];
            targetDownloadImgProgress = progress[2];
            targetUploadImgProgress = progress[3];
            targetNoteResProgress = progress[4];
            targetNoteProgress = progress[5];
            logger.error("status.getProgress() grp" + targetGroupProgress);
            logger.error("status.getProgress() crd" + targetCardProgress);
            logger.error("status.getProgress() downloadImg" + targetDownloadImgProgress);
            logger.error("status.getProgress() uploadImg" + targetUploadImgProgress);
            logger.error("status.getProgress() note" + targetNoteProgress);
            logger.error("status.getProgress() noteRes" + targetNoteResProgress);
		} catch (TianShuException e1) {
			e1.printStackTrace();
			// -400 reports progress 100 but does not return, so the folder syncs still run. -304
			// ends the sync. Any other code keeps the default targets and continues.
			if (e1.getErrorCode() == -400) {
				status.setErrorCode(-400);
				status.setProgress(100);
				callback(-1, status);
			} else if (e1.getErrorCode() == -304) {
				status.setErrorCode(-304);
				status.setProgress(100);
				callback(-1, status);
				return stat;
			}
		}
		

		status.setProgress(5);
		callback(-1, status);
		
		

		// Sync statuses 1 and 3 copy a synced image into the storage directory unless a copy
		// already exists. Status 2 deletes the stored copy.
		SyncUtil.CamCardFileSyncOperation.OnSyncListener listener = new SyncUtil.CamCardFileSyncOperation.OnSyncListener() {

			@Override
			public void onSync(String file, int status) {
				if (status == 1 || status == 3) {
					// 将同步目录中的图片复制到存储目录
					File srcFile = new File(path + "/" + file);
					File dstFile = new File(Const.BCR_IMG_STORAGE_DIR + file);
					// A file whose resolved path leaves either directory is skipped entirely.
					if (!isWithinDirectory(path, srcFile)
							|| !isWithinDirectory(Const.BCR_IMG_STORAGE_DIR, dstFile)) {
						return;
					}
					try {
						if(!dstFile.exists()){
							CardUtils.copyFile(srcFile, dstFile);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (status == 2) {
					File delfile = new File(Const.BCR_IMG_STORAGE_DIR + file);
					if (isWithinDirectory(Const.BCR_IMG_STORAGE_DIR, delfile)
							&& delfile.exists()) {
						delfile.delete();
					}
				}
			}
		};

		SyncApi.SyncProgress progressListener = new SyncApi.SyncProgress() {
			@Override
			public void onProgress(SyncState st) {
				logger.debug("onPro Sync " + st.getProgress() + "\t   " + step
						+ "  state.getProgress()=" + st.getProgress());

				status.setStatus(st);
				
				// Uses the step and currentStart of whichever folder is syncing now, because the
				// folder loops reset both before each SyncApi.sync call.
				globalProgress = currentStart + step * st.getProgress();
				
				CardUtils.debug(TAG, "globalProgress=" + globalProgress);
				status.setProgress(globalProgress);
				
				callback(-1, status);
			}

			@Override
			public void onUploadError(UploadAction action, int errorcode) {
				// A .jpg upload failing with -13 is rescaled by CardUtils.scaleBitmap1024, which
				// writes back to the same absolute path, so a later pass can upload the smaller
				// file.
				if (errorcode == -13
						&& action.name.endsWith(".jpg")) {
					String path = action.mAbsolutePath;
					CardUtils.scaleBitmap1024(path, 0, path, false);
				}
			}
		};

		
		currentStart = 5;
		globalProgress = 5;
		
		status.setProgress(currentStart);
		callback(-1, status);

		// Counts SyncApi.sync passes for the current folder and is reset before each folder.
		int repeat = 0;
		
		
		status.setUpload(-1, groupSyncOperation.uploadCount(false),
				cardSync.uploadCount(false),
				noteSyncOperation.uploadCount(false), noteResSyncOperation==null?0:noteResSyncOperation.uploadCount(false));
		status.setUploadDel(-1, groupSyncOperation.uploadCount(true),
				cardSync.uploadCount(true), noteSyncOperation.uploadCount(true),
				noteResSyncOperation==null?0:noteResSyncOperation.uploadCount(true));
		

       if (imageSync != null) {
            try {
            	imageSync.setOnSyncListener(listener);
            	do {
            		// step spreads the remaining range up to this folder's target over 100
            		// folder-percent. A negative result is clamped to 0 so the mapped progress
            		// never falls below currentStart.
            		step = (targetUploadImgProgress - globalProgress) / 100.0f;
                    if(step<0){
                    	step = 0;
                    }
                    stat = SyncApi.sync(imageSync, progressListener, cci_rev,
                            cci_down);
                    repeat++;
                    // Only the first pass uses the server-reported revision; later passes send -1.
                    cci_rev = -1;
                } while (stat.needSyncAgain() == 0
                        && (stat.isUnLimit() || repeat < MAX_REPEAT));
            	
            	// A folder error is reported through syncError and ends the whole sync. Exceptions
            	// thrown by the image folder are only printed, and the sync moves on.
            	if (stat.hasError()) {
            		status.setErrorCode(stat.getErrorCode());
            		syncError(status);
            		return stat;
            	}
            	imageSync.setOnSyncListener(null);
            	logger.debug("CamCard_Image Sync successfully.");
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
       
       status.setProgress(targetUploadImgProgress);
       // Each finished folder snaps the bar to its target, which becomes the start of the next
       // folder's range.
       currentStart = globalProgress = targetUploadImgProgress;
       callback(-1, status);

		repeat = 0;
		do {
            step = (targetGroupProgress - globalProgress) / 100.0f;
            if(step<0){
            	step = 0;
            }
            stat = SyncApi.sync(groupSyncOperation, progressListener, ccg_rev,
                    ccg_down);
            repeat++;
            ccg_rev = -1;
        } while (stat.needSyncAgain() == 0
                && (stat.isUnLimit() || repeat < MAX_REPEAT));
       
		if (stat.hasError()) {
			status.setErrorCode(stat.getErrorCode());
			syncError(status);
			return stat;
		}
		logger.debug("CamCard_Group Sync successfully.");
		
		status.setProgress(targetGroupProgress);
		currentStart = globalProgress = targetGroupProgress;
		
		repeat = 0;
		status.setUpload(imageSync != null ? imageSync.uploadCount(false) : 0,
				-1, cardSync.uploadCount(false),
				noteSyncOperation.uploadCount(false),
				noteResSyncOperation == null ? 0 : noteResSyncOperation
						.uploadCount(false));
		status.setUploadDel(
				imageSync != null ? imageSync.uploadCount(true) : 0, -1,
				cardSync.uploadCount(true), noteSyncOperation.uploadCount(true),
				noteResSyncOperation == null ? 0 : noteResSyncOperation
						.uploadCount(true));
		
		CardUtils.debug(TAG, "begin sync camcard!");
		do {
            step = (targetCardProgress - globalProgress) / 100.0f;
            if(step < 0){
            	step = 0;
            }
            // Card sync follows groups. A card error stops the sync before images are downloaded
            // or notes are synced.
            stat = SyncApi.sync(cardSync, progressListener, cc_rev, cc_down);
            repeat++;
            cc_rev = -1;
        } while (stat.needSyncAgain() == 0
                && (stat.isUnLimit() || repeat < MAX_REPEAT));
		
		if (stat.hasError()) {
			status.setErrorCode(stat.getErrorCode());
			syncError(status);
			return stat;
		}
		logger.debug("CamCard_Card Sync successfully.");
		
		status.setProgress(targetCardProgress);
		currentStart = globalProgress = targetCardProgress;
		
		status.setUpload(
				imageSync != null ? imageSync.uploadCount(false) : 0, -1, -1,
				noteSyncOperation.uploadCount(false),
				noteResSyncOperation == null ? 0 : noteResSyncOperation
						.uploadCount(false));
		status.setUploadDel(
				imageSync != null ? imageSync.uploadCount(true) : 0, -1, -1,
				noteSyncOperation.uploadCount(true),
				noteResSyncOperation == null ? 0 : noteResSyncOperation
						.uploadCount(true));
		 if (imageSync != null) {
	            try {
	            	step = (targetDownloadImgProgress - globalProgress) / 100.0f;
	            	 if(step<0){
	                 	step = 0;
	                 }
	            	DownloadFileThread download = DownloadFileThread
                            .newInstance(context);
                    // finished is both the completion flag and the lock. This thread waits until
                    // the download side sets it to true and notifies on this same object, and the
                    // loop re-checks the flag after each wakeup.
                    AtomicBoolean finished = new AtomicBoolean(false);
                    download.requestDownload(forceSync, progressListener,
                            finished);
                    synchronized(finished){
                    	while(!finished.get()){
                    		finished.wait();
                    	}
                    }
                    logger.debug("CamCard_Image download successfully.");
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
		 }
		 
		 status.setProgress(targetDownloadImgProgress);
		 currentStart = globalProgress = targetDownloadImgProgress;
		 
		repeat = 0;
		// Note resources sync only when an SD card exists, because the operation is created only
		// then.
		if (noteResSyncOperation != null) {
            try {
                status.setUpload(-1, -1, -1,
                        noteSyncOperation.uploadCount(false),
                        noteResSyncOperation == null ? 0
                                : noteResSyncOperation.uploadCount(false));
                status.setUploadDel(-1, -1, -1,
                        noteSyncOperation.uploadCount(true),
                        noteResSyncOperation == null ? 0
                                : noteResSyncOperation.uploadCount(true));
                do {
                    step = (targetNoteResProgress - globalProgress) / 100.0f;
                    if (step < 0) {
                        step = 0;
                    }
                    stat = SyncApi.sync(noteResSyncOperation, progressListener,
                            ccnres_rev, ccnres_down);
                    repeat++;
                    ccnres_rev = -1;
                } while (stat.needSyncAgain() == 0
                        && (stat.isUnLimit() || repeat < MAX_REPEAT));
                if (stat.hasError()) {
                    status.setErrorCode(stat.getErrorCode());
                    syncError(status);
                    return stat;
                }
                logger.debug("CamCard_NoteRes Sync successfully.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
		status.setProgress(targetNoteResProgress);
		currentStart = globalProgress = targetNoteResProgress;
		callback(-1, status);
		
		
		repeat = 0;
        // Notes run last among the folders, and only the note slots carry counts here.
        status.setUpload(-1, -1, -1, noteSyncOperation.uploadCount(false), -1);
        status.setUploadDel(-1, -1, -1, noteSyncOperation.uploadCount(true), -1);
        do {
            step = (targetNoteProgress - globalProgress) / 100.0f;
            if (step < 0) {
                step = 0;
            }
            stat = SyncApi.sync(noteSyncOperation, progressListener, ccn_rev,
                    ccn_down);
            repeat++;
            ccn_rev = -1;
        } while (stat.needSyncAgain() == 0
                && (stat.isUnLimit() || repeat < MAX_REPEAT));
        if (stat.hasError()) {
            status.setErrorCode(stat.getErrorCode());
            syncError(status);
            return stat;
        }
        logger.debug("CamCard_NoteRes Sync successfully.");
		
        globalProgress = 95;
        
        status.setProgress(globalProgress);
        callback(-1, status);
        
        
		// The same timestamp is written to the account row and to the last_sync_time preference.
		Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, account_id);
		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		long time = System.currentTimeMillis();
		values.put("sync_time", time);
		resolver.update(u, values, null, null);
		prefs.edit().putLong("last_sync_time", time)
				.commit();
		if (stat.hasError()) {
			status.setErrorCode(stat.getErrorCode());
			syncError(status);
			return stat;
		}
		// The existing comment describes this pass. It runs only with an SD card and selects card
		// rows with mimetype 12 that lack a data5 thumbnail path.
		if (CardUtils.isSDCardExists()) {
			// 为缺少缩略图的名片生成缩略图，没有原图时按模板绘制
			Cursor c = resolver.query(CardContacts.CardContent.CONTENT_URI, new String[] {
					"_id", "data1", "data4", "contact_id" },
					"data5 IS NULL AND content_mimetype=12", null, null);
			if (c != null) {
				logger.debug("need update thumb/template :" + c.getCount());
				// Spreads 5 more points across the rows. Example: 10 rows raise the bar by 0.5
				// each, from 95 to 100. With zero rows the loop never runs.
				float oldstep = 5.0f / c.getCount();
				while (c.moveToNext()) {
					globalProgress = globalProgress + oldstep;
					if (globalProgress > 100) {
						globalProgress = 99;
					}
					status.setProgress(globalProgress);
					callback(-1, status);

					String imgPath = c.getString(1);
					int direction = c.getInt(2);
					long id = c.getLong(0);

					long contactId = c.getLong(3);

					Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI,
							id);

					Bitmap bm = null;
					// A card with no image path gets a new date-named path in the storage
					// directory and is then drawn from its template.
					if (TextUtils.isEmpty(imgPath)) {
						imgPath = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName();
					} else {
						bm = CardUtils.loadBitmap3(imgPath, 120.0f,
								120.0f, direction);
					}

					ContentValues value = new ContentValues();
					if (bm == null) {
						Uri uri_temp = ContentUris.withAppendedId(
								CardContacts.CardContent.CONTENT_URI_PERSON, contactId);

						// The template name comes from the contact's mimetype 14 row. If the
						// contact has no such row, the card gets no image and no thumbnail.
						Cursor c2 = resolver.query(uri_temp, new String[] {
								"data1" },
								"content_mimetype=14", null, null);
						
						if(c2!=null){
						try {
							List<CardTemplate> templates = CardDraw
									.getCardTemplates();
							// Templates are loaded once from the bundled card.zip asset if none
							// are loaded yet.
							if (templates == null || templates.size() < 1) {
								final String templatefilename = "card.zip";
								final InputStream bis = context.getAssets()
										.open(templatefilename);
								CardDraw.init(null, bis);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (c2.moveToNext()) {
							String templateName = c2.getString(0);
							VCardEntry contactAction = SyncUtil.contactToEntry(
									contactId, resolver);		    		
							
							Bitmap bitmap = CardDraw.drawCard(contactAction,
									templateName);
							if (bitmap != null) {
								// The drawn card is written as JPEG at quality 85 through
								// ISEncryptFile. data1 is updated only if that write succeeds.
								try {
									ISEncryptFile.FileOutputStream fileOutputStream = new ISEncryptFile.FileOutputStream(
											imgPath);
									bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
											fileOutputStream);
									fileOutputStream.close();
									value.put("data1",
											imgPath);
								} catch (IOException e) {
									e.printStackTrace();
								}
								bm = bitmap;
							}
						}
						c2.close();
						}
					}
					// Rows with no bitmap are left unchanged, so the query selects them again on
					// the next sync.
					if (bm != null) {
						Bitmap thumb = CardUtils.getCardThumbFromBitmap(context, bm);
						String thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER
								+ CardUtils.getDateAsName();
						CardUtils.storeBitmap(thumbPath, thumb);
						logger.debug("store thumb");
						bm.recycle();
						thumb.recycle();
						// Setting data5 removes the row from the "data5 IS NULL" selection on
						// later syncs.
						value.put("data5", thumbPath);
						resolver.update(uri, value, null, null);
					}
				}
				c.close();
			}
		}
		
        // Success always ends with code 200 and progress 100, and callback saves that 200.
        status.setErrorCode(200);
        status.setProgress(100);
        callback(-1, status);
		return stat;
	}

}
