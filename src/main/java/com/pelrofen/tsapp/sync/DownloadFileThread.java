/*
 * Keeps a single background worker that downloads card images from the sync server, one queued
 * request at a time, and reports progress to a SyncApi.SyncProgress callback. Callers fill a
 * shared LinkedList queue, either by rebuilding it from the file sync state table in card display
 * order or by adding one card's image. The worker thread waits on that list and peeks at its head.
 * After a successful download it builds a thumbnail and, where needed, fetches an avatar from the
 * card's vCard before removing the entry. Progress moves through the inner WorkHandler, whose
 * messages run at once on the calling thread. When the queue runs dry after a full rebuild, the
 * handler sets an AtomicBoolean notify object and wakes whoever waits on it.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.fragments.PeopleFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.sync.SyncApi;
import com.pelrofen.tianshu.sync.SyncState;
import com.pelrofen.util.NoteUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used as a singleton through newInstance. The private constructor runs once, when the class
 * loads, and starts the worker thread.
 */
public class DownloadFileThread {

    private static final String TAG = "DownloadFileThread";

    /**
     * Pending downloads, guarded by their own monitor. The head is the file the worker is
     * downloading or retrying; it is removed only after success or after MAX_REPEAT failures.
     */
    private LinkedList<FileEntity> mList = new LinkedList<FileEntity>();

    /**
     * Checked by the worker loop before and after each wait. Once false, the worker returns and
     * the thread ends.
     */
    private boolean isDownLoading = true;

    /**
     * Failed attempts allowed per entry before it is dropped from the queue and given a lower
     * stored priority.
     */
    private static final int MAX_REPEAT = 3;

    /**
     * Set after resetRequestList rebuilds the queue. Cleared when the finished message is handled,
     * so isDownLoaded is false while a full sync is still running.
     */
    private boolean mSyncAllFile = false;

    private SyncState mSyncState = null;

    private SyncApi.SyncProgress mSyncProgress = null;

    /**
     * Percentage passed to the progress callback, clamped to 100 in MSG_UPDATE_PROGRESS. Starts at
     * 3 for each full sync request.
     */
    private float mCurrentProgress = 0.0f;

    /**
     * Progress added per finished or abandoned file, set to 100 / queue size by resetRequestList.
     * For example, 4 queued files give 25 each.
     */
    private float mStep = 0.0f;

    /**
     * Server folder that the queue rebuild and the SyncState use for card images.
     */
    private static String mServerSyncFileName = "CamCard_Image";

    /**
     * Static, so every caller shares them. They are set by newInstance and used by all database
     * and login calls, so newInstance must run before any request is queued.
     */
    static Context context;
    private static long mAccountId = -1;

    /**
     * Sorts the queue by FileEntity.compareTo, which compares only the extra field, the card's
     * display position.
     */
    private static Comparator<FileEntity> mComparator = new Comparator<FileEntity>() {

        @Override
        public int compare(FileEntity lhs, FileEntity rhs) {
            return lhs.compareTo(rhs);
        }
    };

    /**
     * Created during class initialisation, which also starts the worker thread. The thread then
     * blocks on the empty queue until a request arrives.
     */
    static DownloadFileThread mThread = new DownloadFileThread();

    /**
     * Message codes for WorkHandler. BY_STEP adds mStep and then reports; UPDATE only reports the
     * current value.
     */
    private final int MSG_UPDATE_PROGRESS_BY_STEP = 1;
    private final int MSG_UPDATE_PROGRESS = 2;
    private final int MSG_ADD_REQUEST = 3;

    /**
     * Sent by the worker when it finds the queue empty after a full rebuild. It forces progress to
     * 100 and releases the waiter on mObject.
     */
    private final int MSG_ALL_FILE_SYNC_FINISHED = 4;

    /**
     * Object a caller waits on for the end of a sync. The code casts it to AtomicBoolean, so only
     * an AtomicBoolean may be passed.
     */
    Object mObject;

    /**
     * Refreshes the shared context and the current account id on every call, then returns the same
     * singleton. Later queries filter the sync table by the account id read here.
     */
    public static DownloadFileThread newInstance(Context c) {
        context = c.getApplicationContext();
        mAccountId = ((BcrApplication) context).getCurrentAccountId();
        return mThread;
    }

    /**
     * Not an Android Handler. Its send methods call handleMessage directly, so progress callbacks
     * run on whichever thread sends the message.
     */
    WorkHandler handler = new WorkHandler();

    /**
     * Starts the worker at one step above minimum priority, named so it can be told apart in
     * thread dumps. The thread lives for the life of the process.
     */
    private DownloadFileThread() {
        mDoThread = new Thread(new Runnable() {

            @Override
            public void run() {

                download();
            }
        }, "DownloadImage");

        mDoThread.setPriority(Thread.MIN_PRIORITY + 1);
        mDoThread.start();
    }

    /**
     * Both paths of request handling run here. A null or empty syncId, or a cardId of 0 or less,
     * rebuilds the whole queue. Otherwise a single entity is queued for that card.
     */
    private void requestDownload(boolean isManual, String syncId, long cardId) {
        CardUtils.debug(TAG, "requestDownload syncId=" + syncId + "  cardId=" + cardId +  " mObject " + (mObject == null));
        // With no session or no network nothing is queued. The waiter on mObject is still marked
        // done and woken, so a caller blocked on it does not hang.
        if (CardUtils.isAccountLogOut(context) || !CardUtils.isConnectOk(context)) {
            if (mObject != null)
                synchronized (mObject) {
                    ((AtomicBoolean) this.mObject).set(true);
                    this.mObject.notify();
                }
            CardUtils.debug(TAG, "requestDownload mObject.notify(); ");
        } else {
            if (TextUtils.isEmpty(syncId) || cardId <= 0) {
                resetRequestList();
            } else {
                // The card row supplies its sync cid. The cid is kept on the entity so saveThumb
                // can later fetch the card's vCard for an avatar.
                Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardId);

                Cursor cursor = context.getContentResolver().query(uri, new String[] { "sync_cid" },
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String cid = cursor.getString(0);
                        FileEntity entity = new FileEntity("CamCard_Image", Const.BCR_IMG_STORAGE_DIR,
                                syncId, cid, cardId);
                        // Uses the priority stored in the sync table for this file, or
                        // NORMAL_PRORITY (4) when there is no row. addDownloadRequest uses that
                        // value to place the entry at the front or the back.
                        int priority = getFilePriority(entity);
                        CardUtils.info(TAG, "requestDownload fileName=" + entity.getFileName() + " priority=" + priority);
                        entity.setPriority(getFilePriority(entity));
                        addDownloadRequest(entity);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Worker loop: wait for a request, peek at the head, try the download, then remove the entry
     * on success or after the third failure. Entries stay in the list while being fetched, so a
     * repeated request for the same file updates the queued entry instead of adding a second one.
     */
    private synchronized void download() {

        try {
            while (isDownLoading) {
                FileEntity entity = null;

                // Holding the list monitor while checking size and waiting pairs with the notify
                // calls in addDownloadRequest and resetRequestList, so a new entry cannot be
                // missed between the check and the wait.
                synchronized (mList) {
                    while (mList.size() == 0) {
                        if (!isDownLoading) {
                            return;
                        }
                        // The half-second pause gives the queue time to refill before the worker
                        // decides that a full sync has ended.
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CardUtils.debug(TAG, "mSyncAllFile=" + mSyncAllFile);
                        // The finished message goes out each time the worker finds the queue empty
                        // while mSyncAllFile is set. Handling it clears the flag, so it fires once
                        // per rebuild.
                        if (mSyncAllFile) {
                            handler.sendEmptyMessage(MSG_ALL_FILE_SYNC_FINISHED);
                        }
                        CardUtils.debug(TAG, "download.....");
                        mList.wait();

                    }
                    // Peek rather than poll, so a failed entry stays at the head and is retried on
                    // the next pass unless something else is put in front of it.
                    entity = mList.getFirst();
                }
                // Re-checked after leaving the lock, because the flag may have changed while the
                // worker was waiting.
                if (!isDownLoading) {
                    return;
                }

                if (entity != null) {

                    try {

                        // The entity's file name is the server file id and also the local file
                        // name under the local folder.
                        boolean downloadok = downloadFile(entity.getServerFolder(), entity.getFileName(),
                                entity.getLocalFolder(), null);
                        // Success also counts toward progress. saveThumb runs before removal, so
                        // the entry stays queued until its thumbnail and avatar work is done.
                        if (downloadok) {
                            saveThumb(entity);
                            removeRequest(entity);
                            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS_BY_STEP);
                            CardUtils.info(TAG, "download image :" + entity.getFileName() + " ok!");

                        } else {
                            CardUtils.info(TAG, "entity.addRepeat()1");
                            // The retry count lives on the entity itself. addDownloadRequest keeps
                            // the queued instance, so re-requesting a file keeps its count.
                            entity.addRepeat();
                            // On the third failure the entry is dropped but still counted as one
                            // progress step, so the bar can still reach 100.
                            if (entity.getRepeat() >= MAX_REPEAT) {
                                removeRequest(entity);
                                // Storing priority 3 (NORMAL_PRORITY - 1) means a later single
                                // request for this file goes to the back of the queue. In a
                                // rebuild, files with equal display position keep the query's
                                // sync_priority DESC order, because the sort is stable.
                                setFilePriority(FileEntity.NORMAL_PRORITY - 1, entity);
                                CardUtils.debug(TAG, "download image :" + entity.getFileName() + " 3th  but failed!");
                                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS_BY_STEP);

                            }
                        }

                    } catch (Exception e) {
                        // An exception counts as one failed attempt, the same as a download that
                        // returns false.
                        e.printStackTrace();
                        CardUtils.info(TAG, "entity.addRepeat()2");
                        entity.addRepeat();
                        if (entity.getRepeat() >= MAX_REPEAT) {
                            removeRequest(entity);
                            setFilePriority(FileEntity.NORMAL_PRORITY - 1, entity);
                            CardUtils.debug(TAG, "download image :" + entity.getFileName() + " 3th  but failed!");
                            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS_BY_STEP);

                        }
                        CardUtils.debug(TAG, "download image throw exption e=" + e.getMessage());

                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the priority to the sync table row that matches the server folder, the current
     * account and the file name. No row is created when none matches.
     */
    private void setFilePriority(int priority, FileEntity fileEntity) {
        Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
        // Values are joined straight into the selection, so a name holding a single quote changes
        // the SQL.
        String where = "folder='" + fileEntity.getServerFolder() + "' AND sync_account_id=" + mAccountId
                + " AND file_name='" + fileEntity.getFileName() + "'";
        ContentValues values = new ContentValues();
        values.put("sync_priority", priority);
        int count = context.getContentResolver().update(uri, values, where, null);
        CardUtils.info(TAG, "setFilePriority count=" + count);
    }

    /**
     * Returns NORMAL_PRORITY (4) when there is no matching row or the query returns no cursor.
     */
    private int getFilePriority(FileEntity fileEntity) {
        int priority = FileEntity.NORMAL_PRORITY;
        Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
        String where = "folder='" + fileEntity.getServerFolder() + "' AND sync_account_id=" + mAccountId
                + " AND file_name='" + fileEntity.getFileName() + "'";
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "sync_priority" },
                where, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                priority = cursor.getInt(0);
            }
            cursor.close();
        }
        return priority;
    }

    /**
     * Worker thread started by the constructor, running download().
     */
    Thread mDoThread;

    /**
     * check whether have download the avatar if not download it
     */
    private void checkAvatar() {
        // Scans every card content row of mimetype 15 and gathers the updates into one batch. A
        // failure on one card is caught so the rest are still processed.
        Cursor c = context.getContentResolver().query(CardContacts.CardContent.CONTENT_URI,
                new String[] { "_id", "data1", "contact_id" }, "content_mimetype=15", null, null);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        if (c != null) {
            while (c.moveToNext()) {
                try {
                    long cardId = c.getLong(2);
                    String avatarPath = c.getString(1);
                    // Only rows whose stored path is empty or points at a missing file are fetched
                    // again.
                    if (TextUtils.isEmpty(avatarPath) || !new File(avatarPath).exists()) {
                        String cid = NoteUtil.getCardSyncIdByCardId(context, cardId);

                        // The card's vCard is downloaded to get its first embedded photo. A null
                        // result, such as a failed or empty download, skips the card.
                        String vcf = downloadVCF(cid);
                        if (vcf != null) {
                            VCardEntry vcard = VCard.parseOneCard(vcf.getBytes());
                            List<VCardEntry.PhotoData> photos = vcard.getPhotoList();
                            if (photos != null && photos.size() > 0) {
                                byte[] data = photos.get(0).photoBytes;
                                if (data != null)
                                    try {
                                        Bitmap head = BitmapFactory.decodeByteArray(data, 0, data.length);

                                        // The stored image gets a time-based file name in the
                                        // thumbnail folder. The row's data1 is then pointed at
                                        // that path.
                                        String thumb = CardUtils.getDateAsName();
                                        CardUtils.storeBitmap(Const.BCR_IMG_THUMBNAIL_FOLDER + thumb, head);
                                        ContentValues values = new ContentValues();
                                        values.put("data1", Const.BCR_IMG_THUMBNAIL_FOLDER + thumb);
                                        ContentProviderOperation.Builder cardBuilder = ContentProviderOperation
                                                .newUpdate(CardContacts.Avatar.CONTENT_URI)
                                                .withSelection(
                                                        "content_mimetype=15 AND contact_id=" + cardId,
                                                        null).withValues(values);

                                        // Updates are not applied here. They run together in the
                                        // applyBatch below, after the cursor is closed.
                                        ops.add(cardBuilder.build());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                            }

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }

        try {
            // Runs even when ops is empty. A failure of the batch is only logged, and the image
            // files already written stay on disk.
            context.getContentResolver().applyBatch(CardContacts.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            CardUtils.debug(TAG, "checkAvatar save failed!");

        }

    }

    /**
     * Entry point for a full image sync. It records the progress callback and the notify object,
     * reports the starting progress, and then rebuilds the queue through the private overload.
     */
    public void requestDownload(boolean ismanual, SyncApi.SyncProgress progress, Object notifyObj) {
        CardUtils.info(TAG, "requestDownload");
        // Locks the handler because WorkHandler updates these fields under its own monitor.
        synchronized (handler) {
            mSyncProgress = progress;
            isDownLoading = true;
            // Each full request restarts progress at 3. resetRequestList adds 3 more when files
            // are queued, giving 6 before the first download.
            mCurrentProgress = 3.0f;

            // The SyncState is created once and reused. MSG_UPDATE_PROGRESS then never reports
            // less than its stored progress, so after one sync reaches 100 later reports also show
            // 100.
            if (mSyncState == null) {
                mSyncState = new SyncState(mServerSyncFileName);
                mSyncState.setProgress(mCurrentProgress);

            }
        }
        // A null notifyObj keeps the object from an earlier call, so that waiter is still released
        // at the end.
        if (notifyObj != null) {
            mObject = notifyObj;
        }
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        // Null syncId and cardId -1 take the rebuild branch when logged in and connected.
        // Otherwise they take the early release of mObject.
        requestDownload(ismanual, null, -1);

    }

    /**
     * Runs every message at once on the sending thread. The worker thread therefore makes the
     * progress callbacks for each download step.
     */
    class WorkHandler {

        /**
         * Reads and writes the shared progress fields under this handler's monitor, the same lock
         * the outer class takes before changing them.
         */
        public void handleMessage(Message msg) {
            int what = msg.what;
            CardUtils.debug(TAG, "handleMessage what=" + what);
            switch (what) {
            case MSG_UPDATE_PROGRESS_BY_STEP:
                // Adds one step and then reports. The monitor is reentrant, so the nested report
                // can lock it again.
                synchronized (this) {
                    mCurrentProgress += mStep;
                    sendEmptyMessage(MSG_UPDATE_PROGRESS);
                }
                break;
            case MSG_UPDATE_PROGRESS:
                synchronized (this) {
                    if (mSyncProgress != null) {
                        // Reported progress never drops below the state's stored value and never
                        // exceeds 100. For example, state 40 with current 30 reports 40, and
                        // current 106 reports 100.
                        if (mSyncState.getProgress() > mCurrentProgress)
                            mCurrentProgress = mSyncState.getProgress();
                        if (mCurrentProgress > 100.0f)
                            mCurrentProgress = 100.0f;
                        CardUtils.debug(TAG, "mCurrentProgress=" + mCurrentProgress);
                        mSyncState.setProgress(mCurrentProgress);
                        mSyncProgress.onProgress(mSyncState);

                    }
                }
                break;
            // Adds a FileEntity carried in msg.obj to the queue. This case is never sent in this
            // class.
            case MSG_ADD_REQUEST:
                FileEntity entity = (FileEntity) msg.obj;
                addDownloadRequest(entity);
                break;
            // Ends a full sync: progress goes to 100 and is reported, the flag is cleared so
            // isDownLoaded turns true, and the waiter is released.
            case MSG_ALL_FILE_SYNC_FINISHED:
                synchronized (this) {
                    mCurrentProgress = 100.0f;
                }
                sendEmptyMessage(MSG_UPDATE_PROGRESS);
                mSyncAllFile = false;
                // The waiter gets both a flag and a notify, so it can tell a real wake-up from a
                // spurious one.
                if (mObject != null) {

                    synchronized (mObject) {
                        ((AtomicBoolean) DownloadFileThread.this.mObject).set(true);
                        DownloadFileThread.this.mObject.notify();
                    }
                }
                break;
            }

        }

        /**
         * Builds a new Message and handles it right away instead of posting it to a looper.
         */
        public void sendEmptyMessage(int what) {

            Message msg = new Message();
            msg.what = what;
            handleMessage(msg);
        }

        public void sendMessage(Message msg) {
            handleMessage(msg);

        }

    }

    /**
     * Runs after a successful download. It clears the file's sync state, may build a card
     * thumbnail from the downloaded image, and may fetch a missing avatar from the card's vCard.
     */
    private void saveThumb(FileEntity entity) {
        // This selection matches on file_uid and server folder but, unlike the priority helpers,
        // not on the account.
        Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
        String where = "folder='" + entity.getServerFolder() + "' AND file_uid='" + entity.getFileName() + "'";
        ContentValues values = new ContentValues();
        values.put("sync_extra_state", 0);
        values.put("sync_state", 0);
        context.getContentResolver().update(uri, values, where, null);

        // The per-person content URI for the card id is used both for the query below and for the
        // later updates.
        uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, entity.getId());

        boolean hasAvatar = false;

        where = "content_mimetype IN(15,12)";
        // One pass reads both row kinds. Type 15 sets hasAvatar and its path; type 12 gives the
        // rotation (data4) and the image path (data1).
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "content_mimetype", "data4", "data1" }, where, null, null);
        int ratate = 0;
        String trimPath = null;
        String avatarPath = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(0);
                if (type == 15) {
                    hasAvatar = true;
                    avatarPath = cursor.getString(2);
                } else if (type == 12) {
                    ratate = cursor.getInt(1);
                    trimPath = cursor.getString(2);
                }

            }
            cursor.close();
        }

        Bitmap b = null;
        values.clear();
        // A thumbnail is made only when the card has no type 15 row and the type 12 path contains
        // the downloaded file name. That check ties the image to this card.
        if (!hasAvatar
                && trimPath != null
                && trimPath.contains(
                        entity.getFileName())) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize 2 decodes at half width and height, a quarter of the pixels, before
            // rotating and thumbnailing.
            opts.inSampleSize = 2;
            b = CardUtils.loadBitmap(trimPath, opts, ratate);
            if (b != null) {
                Bitmap b2 = CardUtils.getCardThumbFromBitmap(context, b);
                String thumb = CardUtils.getDateAsName();
                // The thumbnail path is stored in data5 of the type 12 row. Both bitmaps are
                // recycled afterwards to free their memory at once.
                CardUtils.storeBitmap(Const.BCR_IMG_THUMBNAIL_FOLDER + thumb, b2, 80);
                values.put("data5", Const.BCR_IMG_THUMBNAIL_FOLDER + thumb);
                b.recycle();
                b2.recycle();

                context.getContentResolver().update(uri, values, "content_mimetype=12", null);
            }
        }

        values.clear();

        // download avatar and save
        if (hasAvatar) {
            CardUtils.info(TAG, "avatarPath=" + avatarPath);
            // The avatar is fetched again only when the recorded file is empty or missing, using
            // the cid saved on the entity.
            if (TextUtils.isEmpty(avatarPath) || !new File(avatarPath).exists()) {
                // A null vcf, from failure or zero bytes, skips the avatar silently.
                String vcf = downloadVCF(entity.cid);
                if (vcf != null) {
                    VCardEntry vcard = VCard.parseOneCard(vcf.getBytes());
                    List<VCardEntry.PhotoData> photos = vcard.getPhotoList();
                    if (photos != null && photos.size() > 0) {
                        byte[] data = photos.get(0).photoBytes;
                        if (data != null) {
                            try {
                                Bitmap head = BitmapFactory.decodeByteArray(data, 0, data.length);

                                String thumb = CardUtils.getDateAsName();
                                CardUtils.storeBitmap(Const.BCR_IMG_THUMBNAIL_FOLDER + thumb, head);

                                values.put("data1", Const.BCR_IMG_THUMBNAIL_FOLDER + thumb);
                                context.getContentResolver().update(uri, values, "content_mimetype=15", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                }
            }
        }

    }

    /**
     * Downloads one server file into outFolder + syncId through an encrypting output stream. It
     * returns true only when the server reports more than zero bytes, and every failure gives
     * false.
     */
    private boolean downloadFile(String folderName, String syncId, String outFolder,
            TianShuAPI.OnProgressListener progress) {
        CardUtils.debug(TAG, "download file :" + outFolder + syncId + "  serverFolder:" + folderName);
        boolean result = false;
        try {
            File file = new File(outFolder + syncId);
            // Canonical paths are compared so a file id containing parent segments cannot write
            // outside the target folder. For example, "../x" resolves outside and is rejected.
            if (!isInsideFolder(new File(outFolder), file)) {
                CardUtils.debug(TAG, "download file outside of folder:" + outFolder);
                return false;
            }
            // The stream is closed in finally even if the download throws. A partial file can
            // still remain on disk.
            ISEncryptFile.FileOutputStream out = new ISEncryptFile.FileOutputStream(file);
            try {
                int download = TianShuAPI.downloadFile(folderName, syncId, out, progress, 0);
                // A return of 0 counts as failure, so an empty server file is retried up to
                // MAX_REPEAT times.
                if (download > 0)
                    result = true;
            } finally {
                out.close();
            }
        } catch (TianShuException tsEx) {
            tsEx.printStackTrace();
            // 105: the session is no longer logged in
            if (tsEx.getErrorCode() == 105) {
                try {
                    ((BcrApplication) context.getApplicationContext()).login();
                } catch (TianShuException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A relogin after the session error still returns false. The caller counts that attempt as
        // a failure and retries with the new session.
        return result;
    }

    /**
     * The trailing separator matters: without it, base "/a/img" would also accept "/a/img2/f",
     * because it is a plain string prefix.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Fetches the card's vCard, named syncId + ".vcf", into memory. It returns null on any error
     * or an empty download.
     */
    private String downloadVCF(String syncId) {
        CardUtils.info(TAG, "downloadVCF");
        String vcf = null;
        ByteArrayOutputStream out = null;

        try {
            out = new ByteArrayOutputStream();
            // The vCard folder is fixed here and does not use the entity's server folder.
            int download = TianShuAPI.downloadFile("CamCard", syncId + ".vcf", out, null, 0);
            if (download > 0) {
                // ByteArrayOutputStream.toString decodes with the platform default charset.
                vcf = out.toString();
            }

        } catch (TianShuException tsEx) {
            tsEx.printStackTrace();
            if (tsEx.getErrorCode() == 105) {
                try {
                    ((BcrApplication) context.getApplicationContext()).login();
                } catch (TianShuException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return vcf;
    }

    /**
     * One queued download. Equality uses server folder, local folder, file name and card id, not
     * cid or priority. The queue's contains, indexOf and remove use that equality to merge
     * duplicate requests.
     */
    class FileEntity implements Comparable<Object> {
        /**
         * Priorities below this value send an entry to the back of the queue; this value or higher
         * sends it to the front.
         */
        public static final int NORMAL_PRORITY = 4;
        String serverFolder;
        String localFolder;
        String fileName;
        String cid;
        long id;
        /**
         * Set from the sync table's stored priority.
         */
        int priority = NORMAL_PRORITY;

        /**
         * Failed attempts so far, compared with MAX_REPEAT.
         */
        int repeat = 0;
        /**
         * Sort key: the card's index in display order, or Integer.MAX_VALUE when unmatched. It is
         * 0 unless set, so single requests all compare as equal.
         */
        int extra;

        public FileEntity(String serverFolder, String localFolder, String fileName, String cid, long id) {
            this.serverFolder = serverFolder;
            this.localFolder = localFolder;
            this.fileName = fileName;
            this.cid = cid;
            this.id = id;
        }

        public int getRepeat() {
            return repeat;
        }

        public void addRepeat() {
            repeat++;
            CardUtils.info(TAG, "addRepeat repeat=" + repeat);
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Two entries for the same file and card id are equal even when their priority or retry
         * count differ.
         */
        @Override
        public boolean equals(Object o) {
            boolean reslut = false;

            if (o instanceof FileEntity) {
                FileEntity o1 = (FileEntity) o;

                // TextUtils.equals treats two nulls as equal, so entities with null folders can
                // still match.
                if (TextUtils.equals(serverFolder, o1.getServerFolder())
                        && TextUtils.equals(localFolder, o1.getLocalFolder())
                        && TextUtils.equals(fileName, o1.getFileName()) && id == o1.getId()) {
                    reslut = true;
                } else {
                    reslut = false;
                }
            }
            return reslut;

        }

        public String getServerFolder() {
            return serverFolder;
        }

        public String getLocalFolder() {
            return localFolder;
        }

        public String getFileName() {
            return fileName;
        }

        public long getId() {
            return id;
        }

        public String getCId() {
            return cid;
        }

        public void serExtra(int extra) {
            this.extra = extra;
        }

        /**
         * Orders only by extra, ascending, and does not use priority. Null, itself or a
         * non-FileEntity compares as 0.
         */
        @Override
        public int compareTo(Object other) {
            if (other == this || other == null || !(other instanceof FileEntity)) {
                return 0;
            }
            FileEntity o = (FileEntity) other;
            if (extra < o.extra) {
                return -1;
            } else if (extra > o.extra) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * True whenever no full sync is marked running, including before any request.
     */
    public boolean isDownLoaded() {
        return !mSyncAllFile;
    }

    /**
     * Returns true when the queue is empty.
     */
    private boolean hasDownLoadRequest() {
        synchronized (mList) {
            return mList.isEmpty();
        }

    }

    private int sizeofDownloadRequest() {
        synchronized (mList) {
            return mList.size();
        }

    }

    /**
     * Matches by FileEntity.equals, so any equal entry is removed, not only the same instance.
     * Nothing happens when none matches.
     */
    private void removeRequest(FileEntity entity) {
        synchronized (mList) {
            if (mList.contains(entity)) {
                mList.remove(entity);
            }
        }
    }

    /**
     * Merges duplicates: an existing equal entry is taken out and re-added with the new priority.
     * The queued instance is kept along with its retry count. Then the worker is woken.
     */
    private void addDownloadRequest(FileEntity entity) {
        synchronized (mList) {
            if (mList.contains(entity)) {
                int index = mList.indexOf(entity);
                FileEntity tmpEntity = mList.get(index);
                mList.remove(index);
                entity.repeat = tmpEntity.getRepeat();
                // The new request's priority replaces the queued one. For example, re-requesting a
                // file whose stored priority is 3 moves the queued entry to the back.
                tmpEntity.setPriority(entity.getPriority());
                CardUtils.info(TAG, "tmpEntity.getPriority()=" + tmpEntity.getPriority() + " fileName="
                        + tmpEntity.getFileName());
                // Putting it at the front makes it the next download, ahead of an entry already at
                // the head that is still being retried.
                if (tmpEntity.getPriority() < FileEntity.NORMAL_PRORITY) {
                    mList.addLast(tmpEntity);

                } else {
                    mList.addFirst(tmpEntity);

                }
            } else {
                // New requests with priority 4 or more jump the queue; lower ones wait behind
                // everything else.
                if (entity.getPriority() < FileEntity.NORMAL_PRORITY) {
                    mList.addLast(entity);
                } else {
                    mList.addFirst(entity);
                }

            }
            // Wakes the worker if it is waiting on the list. The caller already holds the list
            // monitor, as notify requires.
            mList.notify();
        }

    }

    /**
     * Peeks at the head without removing it. It returns null for an empty queue.
     */
    private FileEntity getRequest() {
        synchronized (mList) {
            if (mList.size() == 0) {
                return null;
            }
            return mList.getFirst();
        }

    }

    /**
     * 同步前重建队列
     */
    private int resetRequestList() {
        // Rebuilds the queue for a full sync under the list lock. Cards are listed in the display
        // sort order, matching image file names become sort keys, and the pending image files are
        // ordered by them. The previous first two entries stay at the front.
        synchronized (mList) {
            // The old head and next entry are kept because the worker may be downloading the head
            // right now. They are skipped below and re-added in front after sorting.
            FileEntity first = mList.poll();
            FileEntity second = mList.poll();
            mList.clear();
            Cursor cursor = null;
            // The sort preference (default 1) turns into the same ORDER BY the people list uses,
            // so images download in the order cards appear on screen.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int type = sp.getInt("setting_sort_type", 1);
            String order = PeopleFragment.getOrderType(context, type);
            CardUtils.info(TAG, "order=" + order);

            // One query per card reads its type 12 row and keeps the file name parsed from data1.
            // Position in orderbyImageList follows display order.
            cursor = context.getContentResolver().query(CardContacts.CardTable.CONTENT_URI, new String[] { "_id" },
                    null, null, order);
            List<String> orderbyImageList = new ArrayList<String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    Cursor c = context.getContentResolver().query(CardContacts.CardContent.CONTENT_URI,
                            new String[] { "data1" },
                            "contact_id=" + id + " AND content_mimetype=12", null, null);
                    if (c != null) {

                        if (c.moveToFirst()) {
                            String path = c.getString(0);

                            // Paths the parser cannot read, where it returns null, are left out.
                            // Their files then sort last.
                            String name = CardUtils.parseFileName(path);
                            if (name != null) {
                                orderbyImageList.add(name);
                            }
                        }

                        c.close();
                    }
                }

                cursor.close();
            }

            Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
            // Only image rows with sync_extra_state 4 are queued. Rows sorted by sync_priority
            // DESC give the order for ties, because Collections.sort is stable.
            String where = "folder='" + mServerSyncFileName + "' AND sync_extra_state=4";

            // The card id comes from the card table by sync cid. Rows whose card cannot be found
            // are skipped.
            cursor = context.getContentResolver().query(uri,
                    new String[] { "file_uid", "contact_sync_id", "sync_priority" }, where, null,
                    "sync_priority DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String cardcid = cursor.getString(1);
                    int priority = cursor.getInt(2);

                    uri = CardContacts.CardTable.CONTENT_URI;
                    Cursor innercursor = context.getContentResolver().query(uri, new String[] { "_id" },
                            "sync_cid='" + cardcid + "'", null, null);
                    if (innercursor != null) {
                        if (innercursor.moveToFirst()) {
                            long id = innercursor.getLong(0);
                            FileEntity entity = new FileEntity(mServerSyncFileName, Const.BCR_IMG_STORAGE_DIR, name,
                                    cardcid, id);
                            entity.setPriority(priority);

                            // Matches of the kept first two entries are skipped so they do not
                            // appear twice.
                            if (entity.equals(first) || entity.equals(second)) {
                                innercursor.close();
                                continue;
                            }
                            // Files not found in the display list get the largest key and end up
                            // after every matched file.
                            entity.serExtra(Integer.MAX_VALUE);

                            // The key is the index where the name is found. That name is then
                            // removed, so each name in the list can match only once.
                            for (int i = 0; i < orderbyImageList.size(); i++) {
                                if (name.equals(orderbyImageList.get(i))) {
                                    entity.serExtra(i);
                                    orderbyImageList.remove(i);
                                    break;
                                }
                            }

                            mList.add(entity);

                        }
                        innercursor.close();
                    }
                }
                cursor.close();
            }

            // Sorts by display position only, then puts second and then first at the front, which
            // restores the old head to the head.
            Collections.sort(mList, mComparator);
            if (second != null)
                mList.addFirst(second);
            if (first != null)
                mList.addFirst(first);

            int count = mList.size();
            // An empty rebuild reports 100 at once. mSyncAllFile is still set below, so the worker
            // later sends the finished message and releases the waiter.
            if (count == 0) {
                mSyncAllFile = false;
                synchronized (handler) {
                    mCurrentProgress = 100.0f;
                }
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

            } else {

                synchronized (handler) {
                    // Each finished or abandoned file adds this step. For example, 8 queued files
                    // give 12.5 each.
                    mStep = 100.0f / count;
                    CardUtils.debug(TAG, "mStep=" + mStep);

                    // Adds 3 to the starting progress so a new sync shows movement before the
                    // first file finishes.
                    mCurrentProgress += 3.0f;
                }
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }

            // Set after any earlier finished message may have cleared it. The next time the worker
            // finds the queue empty, it reports completion.
            mSyncAllFile = true;

            try {
                // The list monitor is held here, so notify is legal and wakes the worker to start
                // on the rebuilt queue.
                mList.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }

            CardUtils.debug(TAG, "count =" + count);
            return count;
        }

    }

    /**
     * Records the request in the database through SyncUtil, then queues the file only when the
     * network is up. Offline requests stay in the database for a later full rebuild.
     */
    public static void requestDownloadFile(Context context, String fileName, long cardId) {
        SyncUtil.ImageSyncOperation imageSyncOperation = new SyncUtil.ImageSyncOperation(context);
        imageSyncOperation.addDownloadRequest2Db(fileName, cardId);
        // Uses the single-file path with the given name as the syncId. A null name or a cardId of
        // 0 or less rebuilds the whole queue instead.
        if (CardUtils.isConnectOk(context)) {
            DownloadFileThread.newInstance(context).requestDownload(true, fileName, cardId);
        }
    };

}
