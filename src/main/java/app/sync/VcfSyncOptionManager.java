/*
 * Uploads queued VCF changes from VcfOptionStore on a dedicated low-priority HandlerThread.
 * requestSync posts a message, and the handler runs performSync between setting syncStatus to
 * SYNCING and back to IDLE. Only while the device is connected and logged in, each entry gets up
 * to three upload attempts. An entry that uploads is removed and the store is committed at once.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionObject;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.Vector;

/**
 * 扫描名片更改时间等操作同步管理
 */
public class VcfSyncOptionManager {

    public static final int IDLE = 0;
    public static final int SYNCING = 1;

    /**
     * Written on the handler thread and read from other threads through getSyncStatus; volatile
     * makes each write visible to those readers.
     */
    private volatile int syncStatus = IDLE;
    private final int messageWhat = 100;

    private Handler handler;
    private HandlerThread handlerThread;

    private Context context;

    private VcfOptionStore optionStore = null;
    private CCSAPI ccsApi = null;

    private static volatile VcfSyncOptionManager instance;

    public static VcfSyncOptionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VcfSyncOptionManager.class) {
                if (instance == null) {
                    instance = new VcfSyncOptionManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * The Looper queue runs one message at a time, so sync passes never overlap.
     */
    private VcfSyncOptionManager(Context context) {
        this.context = context;

        ccsApi = MainApplication.getCCSApi();

        handlerThread = new HandlerThread("VcfSyncOptionThread");
        handlerThread.setPriority(Thread.MIN_PRIORITY + 1);
        handlerThread.start();

        SyncHandler syncHandler = new SyncHandler(handlerThread.getLooper());
        handler = syncHandler;

    }

    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * Every call queues its own message, so several requests made during a sync lead to that many
     * full passes afterwards, one after another.
     */
    public void requestSync() {
        handler.sendEmptyMessage(messageWhat);
    }

    /**
     * Entries that fail all attempts stay in the store and are tried again on the next request.
     * Being offline or logged out skips the pass without changing the queue.
     */
    private synchronized void performSync() {
        CardUtils.debug("VcfSyncOptionThread", "-------start syncing------");

        boolean isConnectOk = CardUtils.isConnectOk(context);
        boolean isLoginIn = CCEUtils.islogin(context);

        CardUtils.debug("VcfSyncOptionThread", "isConnectOk-->" + isConnectOk
                + " isLoginIn-->" + isLoginIn);

        if (isConnectOk && isLoginIn) {

            optionStore = VcfOptionStore.getInstance();
            // iterate over a copy, uploaded entries are removed from the store
            Vector<VcfSyncOptionObject> options = new Vector<>(optionStore.getSyncVcfList());

            for (VcfSyncOptionObject object : options) {
                CardUtils.debug("VcfSyncOptionThread", "vcfId-->" + object.vcfId + " time-->" + object.optionTime);

                boolean isUploadSuccess = false;
                int count = 0;
                // count takes the values 0, 1 and 2 before the check fails, so there are at most
                // three calls. The loop stops at the first success.
                while (!isUploadSuccess && count < 3) {
                    isUploadSuccess = uploadOption(object);
                    count++;
                }

                // Committing after each success means an interruption later in the pass does not
                // re-upload entries that were already sent.
                if (isUploadSuccess) {
                    optionStore.remove(object);
                    optionStore.commit();
                }
            }

        }

        CardUtils.debug("VcfSyncOptionThread", "-------end syncing------");
    }

    private boolean uploadOption(VcfSyncOptionObject object) {
        if (object == null)
            return false;

        // When the API was not available at construction, it is fetched again before each upload.
        if (ccsApi == null)
            ccsApi = MainApplication.getCCSApi();

        try {

            ccsApi.uploadFileV1(false, object.vcfId, object.vcfContent, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);

            return true;
        } catch (BaseException e) {
            e.printStackTrace();
            return false;
        }

    }

    class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageWhat:
                    // syncStatus is set back to IDLE only when performSync returns normally. An
                    // unchecked exception leaves it at SYNCING.
                    syncStatus = VcfSyncOptionManager.SYNCING;
                    performSync();
                    syncStatus = VcfSyncOptionManager.IDLE;
                    break;
                default:
                    break;
            }
        }
    }
}
