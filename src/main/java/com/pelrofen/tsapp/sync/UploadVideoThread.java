/*
 * Uploads or deletes pending profile videos for the current account in the background. newIntance
 * stores the application context in a static field and returns the one shared instance, so it must
 * be called before requestUpload. requestUpload starts a worker thread only when none is running,
 * the network is up and the account is logged in. The worker runs upload, which syncs one pending
 * .mp4 row with the server and then updates the local sync table.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class UploadVideoThread {
	private static final String TAG = "UploadVideoThread";
	private static Context context;
	/**
	 * Set under the class lock by requestUpload and cleared by the worker thread. It is volatile
	 * so the next caller sees the clearing write.
	 */
	private volatile boolean isUpload = false;
	static UploadVideoThread INSTANCE = new UploadVideoThread();

	public static UploadVideoThread newIntance(Context context) {
		UploadVideoThread.context = context.getApplicationContext();
		return INSTANCE;
	}

	public void requestUpload() {
		// Checking and setting isUpload under one lock keeps two callers from both starting a
		// worker.
		synchronized (UploadVideoThread.class) {
		if (isUpload || !CardUtils.isConnectOk(context)
				|| CardUtils.isAccountLogOut(context)) {
			return;
		}
		isUpload = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload();
				// Cleared only after upload returns, so requests made during a run are dropped
				// rather than queued.
				isUpload = false;
			}
		}).start();
	}

	private synchronized void upload() {
		BcrApplication.AccountState account = ((BcrApplication) context.getApplicationContext())
				.getCurrentAccount();
		Uri u = CardContacts.FileSyncStateTable.CONTENT_URI;
		// Rows with sync_state 0 are already synced and are skipped. The account id is
		// concatenated directly into the SQL text.
		String where = "folder='CamCard_Profile' AND sync_account_id=" + account.getId()
				+ " AND sync_state!=0 AND file_name like '%.mp4'";

		String[] projection = { "file_name", "folder", "file_uid",
				"sync_state", "sync_revision", "sync_timestamp", "_id" };
		Cursor c = context.getContentResolver().query(u, projection, where, null,
				null);

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;
		ContentValues values = new ContentValues();
		String deletePath = null;
		if (c != null) {
			boolean needChange;
			// only the first pending video is handled per call
			if (c.moveToNext()) {
				needChange = false;
				String localPath;
				String url;
				String name = c.getString(0);
				com.pelrofen.snslogin.Util.debug(TAG, "name");
				long time = c.getLong(5);
				long localId = c.getLong(6);
				int syncState = c.getInt(3);
				localPath = Const.CARD_FOLDER
						+ account.getUid()
						+ File.separator
						+ ".CamCard_Profile"
						+ File.separator
						+ name;
				File f = new File(localPath);
				// States 1 and 3 are sent to the server and state 2 is deleted remotely; any other
				// state leaves the row untouched.
				switch (syncState) {
				case 1:
				case 3:
					try {
						com.pelrofen.snslogin.Util.debug(TAG, "videoPath=" + localPath
								+ "\nnew File(videoPath).exists()="
								+ f.exists());
						if (f.exists()) {
							// The file is sent first, then the returned url is passed to
							// batch_preserve. A TianShuException from either call skips the row
							// update, so the row stays pending for a later run.
							url = TianShuAPI.batchConvert(new FileInputStream(
									localPath),
									"CamCard_Profile", name,
									new File(localPath).length());
							TianShuAPI.batch_preserve(url,
									"CamCard_Profile", name);
							com.pelrofen.snslogin.Util.debug(TAG, "upload video:"+name+" success!");
							needChange = true;
							// The local copy is deleted only after the row update below is applied.
							// The row is then marked 0 with a timestamp in seconds.
							deletePath = localPath;
						}
						if (needChange) {
							builder = ContentProviderOperation.newUpdate(ContentUris
									.withAppendedId(u, localId));
							values.put("sync_state", 0);
							values.put("sync_timestamp",
									System.currentTimeMillis() / 1000);
							builder.withValues(values);
							operations.add(builder.build());
						}
					} catch (FileNotFoundException e) {
						com.pelrofen.snslogin.Util.debug(TAG, "upload video:"+name+" but file is not exits!");
						e.printStackTrace();
					} catch (TianShuException e) {
						com.pelrofen.snslogin.Util.debug(TAG, "upload video:"+name+" failed!");
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						// The stored timestamp is divided by 1000 before it is sent. The local row
						// is removed only if the remote delete does not throw.
						TianShuAPI.deleteFile("CamCard_Profile",
								name, time / 1000, 0);
						builder = ContentProviderOperation
								.newDelete(ContentUris.withAppendedId(u, localId));
						operations.add(builder.build());
					} catch (TianShuException e) {
						e.printStackTrace();
					}
					break;
				}
		}
		c.close();
		}
		// Nothing is written when the server call failed or the row had an unhandled state.
		if (operations.size() > 0) {
			try {
				context.getContentResolver().applyBatch(CardContacts.AUTHORITY, operations);
				// The uploaded local video is removed only after the batch applies, so a failed
				// update keeps both the file and the pending row.
				if (deletePath != null) {
					new File(deletePath).delete();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}
}
