/*
 * Background thread that sends feature bytes to TianShuAPI.recognizeFeature with a time-based key
 * and returns the outcome through a shared FeatureTaskCallback. The constructors clear the
 * callback's isFinished flag. run stores the result, wakes one thread waiting on the callback's
 * monitor, then runs the Runnable given to setCallback and marks the callback finished. A caller
 * can either wait on the callback object or register a Runnable before starting the thread.
 */
package com.pelrofen.camcard;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;

public class FeatureUploadThread extends Thread {

    public FeatureUploadThread get (String key) {
        return null;
    }

    FeatureTaskCallback callback;
    byte[] featureData;
    boolean needsSync;
    public String userId = null;
    public String vcfId = null;

    public static class FeatureTaskCallback {
        public boolean isFinished = false;

        public boolean isMycard = false;

        public TianShuAPI.FeatureResult result;
        Runnable onFinish;
        public long id = System.currentTimeMillis();

        public void broadcastResult() {
            // onFinish is read once into a local, so a setCallback(null) from another thread
            // between the check and the call cannot cause a null call.
            Runnable call = onFinish;
            if (call != null) {
                call.run();
            }
        }

        public boolean isTaskFinish() {
            return isFinished;
        }

        public void setCallback(Runnable callback) {
            this.onFinish = callback;
        }
    }

    public FeatureUploadThread(byte[] fdata, boolean sync, FeatureTaskCallback callback) {
        super("postFeature");
        this.featureData = fdata;
        callback.isFinished = false;
        this.callback = callback;
        this.needsSync = sync;
    }

    public FeatureUploadThread(byte[] fdata, boolean sync, FeatureTaskCallback callback, String userId, String vCfId) {
        super("postFeature");
        this.featureData = fdata;
        callback.isFinished = false;
        this.callback = callback;
        this.needsSync = sync;
        this.userId = userId;
        this.vcfId = vCfId;
    }

    public String getAccount() {
        return "pelrofen";
    }

    public String getKey() {
        // The key is epoch seconds, a dash, then toMD516 of "<seconds>-tianshu-v1". For example,
        // at t=1000 the hashed text is "1000-tianshu-v1".
        long t = System.currentTimeMillis() / 1000;
        return "" + t + "-" + md5(t + "-tianshu-v1");
    }

    public String md5(String mm) {
        return TianShuAPI.toMD516(mm);
    }

    @Override
    public void run() {
        try {
            TianShuAPI.FeatureResult feature = TianShuAPI.recognizeFeature(BcrApplication.TS_CLIENT_ID,
                    BcrApplication.CLIENT_APP,
                    getAccount(), getKey(), featureData, needsSync, this.userId,
                    this.vcfId);
            callback.result = feature;
            CardUtils.debug("PostFeatureTask", "Feature " + feature);
            callback.isFinished = true;
        } catch (TianShuException te) {
            // On failure result is not assigned, only the error code is logged, and isFinished
            // stays false until the end of run.
            te.printStackTrace();
            CardUtils.error("PostFeatureTask", "post feature failed " + te.getErrorCode());
        } finally {
            // notify wakes a single waiter on this callback and happens before onFinish runs, for
            // success and failure alike.
            synchronized (callback) {
                callback.notify();
            }
        }
        // onFinish also runs after a failed request; on that path isFinished is still false while
        // it runs and becomes true only afterwards.
        callback.broadcastResult();
        callback.isFinished = true;
    }

}
