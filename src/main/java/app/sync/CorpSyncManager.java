/*
 * Uploads pending cards from VcfSyncManager on one background HandlerThread. requestSync posts
 * message 100, and the handler runs syncPendingCards on that thread while getSyncStatus reports
 * SYNCING. Cards are processed oldest first, with up to three syncCard attempts each. After a
 * success, the card's saved tags are queued into TagSyncStore and TagUploader, and its note into
 * NoteCache and NoteSyncWorker. Then the card's entry is removed from VcfSyncManager and
 * committed. Each run ends by asking TaskUploader and TagUploader to sync.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.enterprise.sync.TagSyncObject;
import com.pelrofen.camcard.enterprise.util.CardOtherInfo;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.ArrayList;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;

public class CorpSyncManager {
    public static final int IDLE = 0;
    public static final int SYNCING = 1;

    private static CorpSyncManager instance;

    private HandlerThread thread;
    private Handler handler;
    private Context context;
    private final int MAX_RETRY = 100;
    private VcfSyncManager cache = null;
    private CCSAPI api = null;
    private int syncStatus = IDLE;

    /**
     * Thread priority 2 sits near the bottom of Java's 1–10 range, so uploads yield to foreground
     * work.
     */
    private CorpSyncManager(Context context) {
        this.context = context;
        api = MainApplication.getCCSApi();
        thread = new HandlerThread("CorpSyncThread");
        thread.setPriority(2);
        thread.start();
        // The handler is bound to the background looper, so repeated requests are queued and run
        // one after another, never at the same time.
        handler = new SyncHandler(thread.getLooper());
    }

    class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // syncStatus is set only around this call. Any request still waiting in the
                    // queue is not reflected in it.
                    syncStatus = SYNCING;
                    syncPendingCards();
                    syncStatus = IDLE;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns quietly when offline or logged out. The pending entries stay in the cache for a
     * later request.
     */
    private synchronized void syncPendingCards() {
        if (!CardUtils.isConnectOk(context)) {
            return;
        }
        if (!CCEUtils.islogin(context)) {
            return;
        }
        CardUtils.debug("CorpSyncThread", "-------start syncing------");
        cache = VcfSyncManager.getInstance();
        java.util.List<SyncVcfInfo> list = cache.getAllValueCreateTimeIncreased();
        for (SyncVcfInfo info : list) {
            CardUtils.debug("CorpSyncThread", "vcfId-->" + info.vcfId + " time-->" + info.createTime);
            boolean succed = false;
            int retry = 0;
            // Gives at most three attempts. Fail, fail, succeed makes three calls and ends with
            // succed true. If all three fail, the card stays queued and the loop moves on to the
            // next card.
            while (!succed) {
                if (retry >= 3) {
                    break;
                }
                succed = syncCard(info);
                ++retry;
            }
            if (succed) {
                // This extra file is the one ContactSaver writes when it is given tags. Tags are
                // sent as ids only, under the card's .vcf file name.
                String extraContent = FileUtil.readFileString(Const.DIR_VCF_EXTRA + info.vcfId + ".vcf");
                if (extraContent != null) {
                    CardOtherInfo cardOtherInfo = CardOtherInfo.parse(extraContent);
                    TagInfo[] tags = cardOtherInfo.tags;
                    if (tags != null && tags.length > 0) {
                        String[] tagId = new String[tags.length];
                        for (int i = 0; i < tags.length; i++) {
                            tagId[i] = tags[i].tag_id;
                        }
                        TagSyncObject tagSyncObject = new TagSyncObject(info.vcfId + ".vcf", tagId, null);
                        TagSyncStore.getInstance().put(tagSyncObject);
                        TagUploader.getInstance(context).requestSync();
                    }

                }


                // The note file is keyed by the card id. A note that parses successfully is queued
                // for NoteSyncWorker.
                String noteContent = FileUtil.readFileString(Const.DIR_NOTE + info.vcfId + ".dat");

                if (noteContent != null) {
                    NoteInfo noteInfo = NoteInfo.parse2(noteContent);
                    if (noteInfo != null) {
                        NoteCache.getInstance().put(noteInfo);
                        NoteSyncWorker.getInstance(context).requestSync();
                    }
                }

                // The entry is removed only after a successful upload, so cards that failed are
                // retried on the next run.
                cache.remove(info);
                cache.commit();
            }
        }
        TaskUploader.getInstance(context.getApplicationContext()).requestSync();
        TagUploader.getInstance(context.getApplicationContext()).requestSync();
        CardUtils.debug("CorpSyncThread", "-------end syncing------");
    }

    /**
     * The flags saved by ContactSaver decide whether the front and back originals are sent. Any
     * BaseException yields false, which lets the caller's loop retry.
     */
    private boolean syncCard(SyncVcfInfo info) {
        boolean hasFront = false;
        boolean hasBack = false;
        boolean result = false;
        try {
            hasFront = info.needSyncAction(2);
            hasBack = info.needSyncAction(4);
            boolean hasExtra = info.needSyncAction(1);
            api.addCardToCorp(info, hasFront, hasBack, hasExtra);
            result = true;
        } catch (BaseException e) {
            e.printStackTrace();
            result = false;
            // error 312: downscale the original images in place
            if (e.code == 312) {
                if (hasFront) {
                    String path = Const.DIR_IMG_ORI + info.vcfId + "_front.jpg";
                    if (CardUtils.fileExist(path)) {
                        CardUtils.scaleBitmap1536(path, 0, path, false);
                    }
                }
                if (hasBack) {
                    String path = Const.DIR_IMG_ORI + info.vcfId + "_back.jpg";
                    if (CardUtils.fileExist(path)) {
                        CardUtils.scaleBitmap1536(path, 0, path, false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only the first caller's context is kept. Later context arguments are ignored.
     */
    public static CorpSyncManager getInstance(Context context) {
        synchronized (CorpSyncManager.class) {
            if (instance == null) {
                instance = new CorpSyncManager(context);
            }
            return instance;
        }
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void requestSync() {
        handler.sendEmptyMessage(100);
    }

}
