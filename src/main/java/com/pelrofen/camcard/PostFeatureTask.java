/*
 * A background thread that posts feature bytes to recognizeFeature and reports through a TaskLock
 * it shares with the caller. A caller can wait on the lock, which run() notifies on success and on
 * failure, or it can set a callback that runs after the notify. On failure the lock's result keeps
 * its previous value, and isFinished is set only at the very end.
 */
package com.pelrofen.camcard;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;

public class PostFeatureTask extends Thread {
	private static final String TAG = "PostFeatureTask";

	byte[] featureData;
	TaskLock mLock;
	boolean feature;
	public String userId = null;
	public String vcfId = null;
	
	
	public static class TaskLock {
		public TianShuAPI.FeatureResult result;
		public boolean isFinished = false;
		public boolean isMycard = false;
		public long id = System.currentTimeMillis();
		
		Runnable callback;
		public void setCallback(Runnable callback) {
			this.callback = callback;
		}

		public void broadcastResult() {
			if(callback != null)
				callback.run();
		}

		public boolean isTaskFinish() {
			return this.isFinished;
		}
	}

	public PostFeatureTask get(String taskid) {
		return null;
	}

	public PostFeatureTask(byte[] featureData, boolean feature, TaskLock lock) {
		super("postFeature");
		this.featureData = featureData;
		// Each task resets the shared lock, so a reused lock reads as unfinished until this run
		// completes.
		lock.isFinished = false;
		mLock = lock;
		this.feature = feature;
	}
	
	public PostFeatureTask(byte[] featureData, boolean feature, TaskLock lock, String userId, String vcfId) {
		super("postFeature");
		this.featureData = featureData;
		lock.isFinished = false;
		mLock = lock;
		this.feature = feature;
		this.userId = userId;
		this.vcfId = vcfId;
	}

	public String getAccount() {
		return "YOUR_ACCOUNT";
	}

	public String getKey() {
		// The key is the timestamp in seconds, a dash, then the MD5 helper's output over that same
		// timestamp joined to a salt. At ts 1000 it reads 1000- followed by that hash.
		long ts = System.currentTimeMillis() / 1000;

		String temp = ts + "-" + "YOUR_KEY_SALT";

		return ts + "-" + this.md5(temp);
	}

	public String md5(String str) {
		return TianShuAPI.toMD516(str);
	}

	@Override
	public void run() {
		try {
			TianShuAPI.FeatureResult result = TianShuAPI.recognizeFeature(
					BcrApplication.TS_CLIENT_ID, BcrApplication.CLIENT_APP, this.getAccount(),
					this.getKey(), featureData, feature, userId, vcfId);
			mLock.result = result;
			CardUtils.debug(TAG, "Feature "+result+"");
			mLock.isFinished = true;
		} catch (TianShuException e) {
			e.printStackTrace();
			CardUtils.error(TAG, "post feature failed " + e.getErrorCode());
		} finally {
			synchronized (mLock) {
				mLock.notify();
			}
		}

		mLock.broadcastResult();

		mLock.isFinished = true;
	}
}
