/*
 * Runs card recognition as a started background service: each start intent carries a card id and
 * an image path, and a front image is read by the native card engine, or failing that by QR
 * decoding of a vCard. The scanner engine then trims and enhances the image, and the recognized
 * fields and image paths are written into the card content provider. onStartCommand turns every
 * intent into a message for one HandlerThread, so jobs run one at a time in the order they arrive.
 * After each job a kill message tagged with that start id is posted with a 30 second delay, and
 * each new job removes it, so the service stops only after a quiet period. A kill intent sets
 * isStop, which makes the handler skip any recognition or back-image messages it still receives.
 */
package com.pelrofen.camcard;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.QREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.FileFormatUtil;
import com.pelrofen.util.NoteUtil;
import com.pelrofen.util.PostBatchImageUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Started-only service; all heavy work happens in ServiceHandler on the worker looper created in
 * onCreate, never on the main thread.
 */
public class BCRService extends Service {
    private static final String TAG = "BCRService";
    /**
     * Message codes for the worker handler; the front/back choice is made in onStartCommand and
     * the kill code is only posted by the handler itself.
     */
    private static final int MSG_RECOGNIZE_CARD = 11;
    private static final int MSG_KILL_SERVICE = 12;
    private static final int MSG_SAVE_BACK_IMAGE = 13;
    /**
     * Intent extra keys: the image path, the card row id (a long, -1 when absent), a kill flag,
     * and a flag choosing back-image handling.
     */
    public static final String CARD_FILE_PATH = "BCRService.fileName";
    public static final String CARD_CONTACT_ID = "BCRService.cardId";
    public static final String KILL_SERVICE = "BCRService.killService";
    public static final String CARD_IS_BACK = "BCRService.is_back_image";

    Logger logger = Log4A.getLogger("BCRService");
    
    /**
     * Volatile because these are assigned on the main thread in onCreate and used from both the
     * main thread and the worker thread.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Written on the main thread by a kill intent and read on the worker thread before each job;
     * once true, queued recognition and back-image messages do nothing.
     */
    private volatile boolean isStop = false;
    /**
     * Static so other components can see whether an instance exists; true from onCreate until
     * onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Set from the engine's rotation during front recognition: true for ±90 or ±270 degrees, false
     * for other angles; left unchanged when recognition fails.
     */
    private boolean isRotate90 = false;
    /**
     * Read once in onCreate from the default preferences; later passed to CardUtils.enableCn2Ko
     * when names are saved.
     */
    boolean needToChangeZh = false;    
    /**
     * Loaded lazily by initCardTemplates the first time a QR vCard needs a drawn card image.
     */
    private List<CardTemplate> templates;
    
    /**
     * Binding is not supported; clients talk to the service only through start intents.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loads the drawable card templates from the card.zip asset through CardDraw; on IOException
     * the field becomes an empty list, so it is not null after this call.
     */
    private void initCardTemplates() {
        InputStream is;
        try {
            is = getAssets().open("card.zip");
            CardDraw.init(null, is);
            templates = CardDraw.getCardTemplates();
        } catch (IOException e1) {
            e1.printStackTrace();
            templates = new ArrayList<CardTemplate>();
        }
    }
    
    public void onCreate() {
        logger.debug("onCreate");
        // Background-priority thread so recognition and image work do not compete with the UI
        // thread.
        HandlerThread thread = new HandlerThread("BCRService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // getLooper waits until the started thread has prepared its looper, so the handler can be
        // built right away.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        isRunning = true;
        // Read only here, so a change to this preference takes effect the next time the service is
        // created.
        needToChangeZh = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_turn_chinese_to_korean", false);
    }

    /**
     * Translates each start intent into one worker message; always answers START_STICKY, so the
     * system may restart the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("onStartCommand startId=" + startId);
        try {
            // On a sticky restart the intent can be null; the resulting NullPointerException is
            // caught below and the service stops itself.
            boolean isKill = intent.getBooleanExtra(KILL_SERVICE, false);
            if (isKill) {
                // isStop is raised before the looper quits, so a message already being handled
                // finishes but later ones are skipped; quit drops the messages still pending.
                isStop = true;
                logger.debug("kill service");
                mServiceLooper.quit();
                this.stopSelf();
                return START_STICKY;
            }
            boolean isBack = intent.getBooleanExtra(CARD_IS_BACK, false);
            Message msg = mServiceHandler.obtainMessage();
            // Back images go through the trim-only path; everything else is treated as a front
            // image to recognize.
            if(isBack){
                msg.what = MSG_SAVE_BACK_IMAGE;
            } else {
                msg.what = MSG_RECOGNIZE_CARD;
            }

            // startId travels with the job so the delayed kill message can call stopSelfResult
            // with the id of the latest start.
            msg.arg1 = startId;
            Bundle bundle = intent.getExtras();
            // The whole extras bundle is passed as obj; the handler reads the card id and the path
            // from it.
            msg.obj = bundle;
            mServiceHandler.sendMessage(msg);
        } catch (NullPointerException e) {
            e.printStackTrace();
            this.stopSelf();
        } catch (RuntimeException e) {
            e.printStackTrace();
            this.stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Quitting the looper ends the worker thread; messages still queued are discarded.
     */
    public void onDestroy() {
        logger.debug("onDestroy");
        isRunning = false;
        mServiceLooper.quit();
    }

    /**
     * Runs on the worker looper, so every recognition, file write and provider update in this
     * class happens on that single thread, one job after another.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches on msg.what: recognize a front image, save a back image, or try to stop the
         * service. Both job types cancel the pending kill message at the start and post a fresh
         * one when done.
         */
        @Override
        public void handleMessage(Message msg) {
            // Defaults used when the bundle is missing: with id -1 and no path, the validity
            // checks below fail.
            long id = -1;
            Bundle bundle = (Bundle) msg.obj;
            String fileName = null;
            boolean isTrim = true;
            if(bundle != null){
                id = bundle.getLong(CARD_CONTACT_ID, -1);
                fileName = bundle.getString(CARD_FILE_PATH);
                logger.debug("handleMessage id=" + id
                        + " isTrim=" + isTrim
                        + " fileName=" + fileName
                        + " msg.what " + msg.what);
            }
            switch (msg.what) {
                case MSG_RECOGNIZE_CARD:
                    logger.debug("isStop=" + isStop);
                    if (!isStop) {
                        // Removing the pending kill keeps an idle timeout from a previous job from
                        // stopping the service while this job runs.
                        mServiceHandler.removeMessages(MSG_KILL_SERVICE);
                        try {
                            // A job proceeds only with a real id and an existing file; otherwise
                            // the card is marked failed in the else branch further down.
                            if(id != -1 && fileName != null && new File(fileName).exists()){
                                if(!FileFormatUtil.isSupportedFile(fileName)){
                                    // Unsupported formats are recorded as a failure, and the
                                    // delayed kill is posted again before returning.
                                    saveRecognizeFailed2DB(id, null, fileName);
                                    mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MSG_KILL_SERVICE, msg.arg1, 0), 30 * 1000);
                                    return;
                                }
                                int bcrRet = -1;
                                // A result code of zero or more counts as success; a null result
                                // or a negative code falls through to QR decoding.
                                BCREngine.ResultCard resultCard = BCREngine.RecognizeCardFile(fileName, 2);
                                VCardEntry entry = null;
                                boolean isQR = false;
                                if (resultCard != null && resultCard.getResultCode() >= 0) {
                                    bcrRet = 1;
                                } else {
                                    // Only QR text starting with "VCARD:BEGIN" is parsed, and only
                                    // the first vCard entry is used; isQR then skips all trimming
                                    // below.
                                    String qrTxt = QREngine.decodeFile(fileName);
                                    if(qrTxt != null &&  qrTxt.startsWith("VCARD:BEGIN")){
                                        ArrayList<VCardEntry> entrys = VCard.parse(qrTxt);
                                        if(entrys != null && entrys.size()>0){
                                            entry = entrys.get(0);
                                            isQR = true;
                                            bcrRet = 1;
                                        }
                                    }
                                }
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                // One-time flags: first_save_contact is set on the first card ever
                                // processed, and first_save_contact_show is also set only if no
                                // account was logged in at that moment.
                                if(!sp.getBoolean("first_save_contact", false)){
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("first_save_contact", true);
                                    if(CardUtils.isAccountLogOut(getApplicationContext())){
                                        editor.putBoolean("first_save_contact_show", true);
                                    }
                                    editor.commit();
                                }
                                //获取trim之前的大图
                                int rotation;
                                
                                String ori_file = null;
                                String trimed_file = null;
                                String size_bound = null;

                                // Size of the source image before any scaling, kept to compute how
                                // far the working copy was shrunk.
                                int original_imgSize[] = CardUtils.getImageBound(fileName);
                                int f[] = null;
                                int borderPara[] = null;
                                if(!isQR){
                                    rotation = 0;
                                    if(bcrRet == 1){
                                        // The engine's rotation is inverted before scaling, so an
                                        // engine value of 90 becomes 270 and zero stays zero.
                                        rotation = resultCard.getRotation();
                                        if(Math.abs(rotation) == 90 || Math.abs(rotation) == 270){
                                            isRotate90 = true;
                                        } else {
                                            isRotate90 = false;
                                        }
                                    }
                                    if (rotation != 0) {
                                        rotation = 360 - rotation;
                                    }

                                    // size_bound starts as "width,height" of the image scaled
                                    // toward 1536 pixels with that rotation.
                                    Bitmap b = CardUtils.scaleBitmap1536(fileName, rotation);
                                    if (b != null) {
                                        size_bound = b.getWidth() + "," + b.getHeight();
                                        b.recycle();
                                    }

                                    float scale_1024 = 1;
                                    int[] tmp = CardUtils.getImageBound(fileName);
                                    if(tmp != null){
                                        // Ratio of the longest sides after and before scaling,
                                        // capped at 1; for example a 3000x2000 original read back
                                        // as 1536x1024 gives 1536/3000 = 0.512.
                                        scale_1024 = (float)Math.max(tmp[0], tmp[1]) / Math.max(original_imgSize[0], original_imgSize[1]);
                                    }
                                    if(scale_1024 > 1.0f){
                                        scale_1024 = 1.0f;
                                    }

                                    // sync image
                                    BcrApplication.AccountState account = ((BcrApplication) getApplication()).getCurrentAccount();
                                    // The current account's uid is needed to queue the copied
                                    // image for upload.
                                    String uid = account.getUid();
                                    String dstFolder = Const.BCR_IMG_SYNC_DIR;
                                    File folderFile = new File(dstFolder);
                                    // The sync folder is created on demand with a .nomedia file so
                                    // Android's media scanner does not index the card images;
                                    // mkdir creates only the last directory level.
                                    if (!folderFile.exists()) {
                                        folderFile.mkdir();
                                        File nomediaFile = new File(folderFile, ".nomedia");
                                        if (!nomediaFile.exists()) {
                                            try {
                                                nomediaFile.createNewFile();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The image is copied into the sync folder under a generated
                                    // name; that same name is reused for the trimmed copy in the
                                    // storage folder.
                                    String name = CardUtils.syncFile(fileName, null, dstFolder);
                                    CardUtils.debug(TAG, "ddebug image front name " + name);

                                    ori_file = dstFolder + name;

                                    //对大图做trim和增强操作
                                    trimed_file = Const.BCR_IMG_STORAGE_DIR + name;
              
                                    // Only a successful engine result is trimmed, because
                                    // trimAndEnhanceCard checks the engine's item bounds against
                                    // the detected card edges.
                                    if(bcrRet == 1){
                                        // recv[0] holds the scanner's detected corners in
                                        // trimmed-image space and recv[1] the same corners mapped
                                        // back to the original image; null means detection or the
                                        // bounds check failed.
                                        int recv[][] = trimAndEnhanceCard(trimed_file, scale_1024, original_imgSize, resultCard,false);
                                        f = recv == null ? null : recv[0];
                                        borderPara = recv == null ? null : recv[1];
                                        
                                        // size_bound grows to "scaledW,scaledH,trimW,trimH" and
                                        // then eight corner values, twelve integers in all, and is
                                        // appended to the original copy only when every piece is
                                        // present.
                                        int[] b1 = CardUtils.getImageBound(trimed_file);
                                        if(b1 != null && size_bound != null){
                                            size_bound += "," + b1[0] + "," + b1[1];
                                        }
                                        
                                        if(f != null && f.length > 7 && size_bound != null){
                                            for(int i = 0 ; i < 8 ; i++){
                                                size_bound += "," + f[i];
                                            }
                                            boolean res = CardUtils.appendPosition(ori_file, size_bound);
                                            logger.debug("append size_bound: " + res);
                                        }                                        
                                        logger.debug("size_bound: " + size_bound);
                                        
                                    }
                                //synchronize the image
                                    SyncUtil.ImageSyncOperation imageSyncOp = new SyncUtil.ImageSyncOperation(getApplicationContext());
                                    // Queues the original copy for upload whether or not trimming
                                    // succeeded.
                                    imageSyncOp.addFileLocal(uid, name);
                                }else{
                                    // QR cards are not trimmed; the source file is only scaled
                                    // toward 1024 pixels in place.
                                    CardUtils.scaleBitmap1024(fileName, 0, fileName, false);
                                }
                                if (bcrRet == 1) {
                                    // Writes the recognized or vCard fields; returns the display
                                    // name and first company for sorting, or null when there is
                                    // nothing to sort by.
                                    String items[] = savePatchModeRecognizeResullt(id, entry,  borderPara, original_imgSize, trimed_file, resultCard);
                                    
                                    ContentValues values = new ContentValues();
                                    if(items != null ){
                                    	// Pinyin sort keys are filled only when sort strings came
                                    	// back; for QR cards saveVCardToDB returns null, so these
                                    	// columns are not set here.
                                    	values.put("sort_name_pinyin", CardUtils.getStringPinyin(items[0],false));
                                    	values.put("sort_comapny_pinyin", CardUtils.getCompanyPinyin(items[1]));
                                    }
                                    Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                                    int row = getContentResolver().update(u, values, null, null);
                                    logger.debug(u +" \t" + row + " isQR=" + isQR);

                                    if(!isQR){
                                        //保存正面图到CARD_CONTENT表
                                        values.clear();
                                        // Updates the existing front-image row (mimetype 12 per
                                        // the code's own comment) with the original and trimmed
                                        // paths; an update changes nothing if the card has no such
                                        // row yet.
                                        values.put("contact_id", id);
                                        values.put("content_mimetype", 12);
                                        values.put("data2", ori_file);
                                        values.put("data3", "true");
                                        values.put("data1", trimed_file);
                                        
                                        //生成小图并插入DATA5
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inSampleSize 4 decodes at a quarter of the width and
                                        // height, one sixteenth of the pixels, which is enough to
                                        // build a thumbnail.
                                        options.inSampleSize = 4;
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        Bitmap trimCardImage0 = CardUtils.loadBitmap(trimed_file, options);
                                        if (trimCardImage0 != null) {
                                            Bitmap thumb = CardUtils.getCardThumbFromBitmap(BCRService.this, trimCardImage0);
                                            trimCardImage0.recycle();
                                            if (thumb != null) {
                                                // The thumbnail is stored at JPEG quality 70 under a
                                                // date-based name, and data5 is set only if that
                                                // write succeeded.
                                                String tmpThumbnailImage = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + ".jpg";
                                                if (CardUtils.storeBitmap(tmpThumbnailImage, thumb, 70)) {
                                                    values.put("data5", tmpThumbnailImage);
                                                }
                                                thumb.recycle();
                                            }
                                        }
                                        
                                        getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values, "contact_id = " + id
                                          + " AND content_mimetype = 12", null);
                                    }                                    
                                    values.clear();
                                    // State 3 is written only after the fields and images are
                                    // saved; the failure path writes 2 instead.
                                    values.put("recognize_state", 3);
                                    getContentResolver().update(u, values, null, null);
                                    CardContacts.updateContactSyncStat(getBaseContext(), id, 1, true);
                                    
                                    // Images are posted only for cards that already have a sync
                                    // id; otherwise only the general sync request below runs.
                                    String noteID = NoteUtil.getCardSyncIdByCardId(getApplicationContext(), id);
                                    CardUtils.info(TAG, "syncId==" + noteID);
                                    if(!TextUtils.isEmpty(noteID)){
                                        PostBatchImageUtil.postImage(getApplicationContext(), resultCard, noteID, id, true);
                                    }
                                } else {
                                    // On this branch isQR is false, so ori_file and trimed_file
                                    // were set above even though trimming was skipped.
                                    logger.error("recognizeCard failed");
                                    saveRecognizeFailed2DB(id, ori_file, trimed_file);

                                    String noteID = NoteUtil.getCardSyncIdByCardId(getApplicationContext(), id);
                                    if(!TextUtils.isEmpty(noteID)){
                                        PostBatchImageUtil.postImage(getApplicationContext(), null, noteID, id, true);
                                    }
                                }
                                // A sync request follows both success and failure so the new state
                                // reaches the server.
                                CardContacts.requestSync(getApplicationContext());
                            }else{
                                // Missing id or path, or an image file that does not exist: the
                                // card is marked failed with the given path stored as the trimmed
                                // image.
                                saveRecognizeFailed2DB(id, null, fileName);
                                CardContacts.requestSync(getApplicationContext());
                            }
                        } catch (NullPointerException e) {
                            // Only NullPointerException is caught here, so the kill message below
                            // is still posted after such a failure.
                            e.printStackTrace();
                        }//end catch
                        // Restarts the 30 second idle timer, tagged with this job's start id.
                        mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MSG_KILL_SERVICE, msg.arg1, 0), 30 * 1000);// 延迟杀进程
                    }
                    break;
                case MSG_KILL_SERVICE:
                    // stopSelfResult returns false if a newer start arrived after this id, in
                    // which case the looper keeps running for that job; the looper is quit only
                    // when the service really stops.
                    if (BCRService.this.stopSelfResult(msg.arg1)) {
                        mServiceLooper.quit();
                    }
                    break;
                case MSG_SAVE_BACK_IMAGE: // trim back card. 
                    CardUtils.debug(TAG, "ddebug image MSG_SAVE_BACK_IMAGE ");
                    // Back images skip recognition: they are copied, scaled, trimmed and stored as
                    // an extra image row.
                    if (!isStop) {
                        mServiceHandler.removeMessages(MSG_KILL_SERVICE);
                        try {
                            CardUtils.debug(TAG, "ddebug image isStop == false cardId " + id + " filePath " + fileName);
                            // Unlike the front path, an unsupported or missing back image is
                            // ignored without marking the card failed.
                            if(id != -1 && fileName != null && new File(fileName).exists()
                                    && FileFormatUtil.isSupportedFile(fileName)){
                                CardUtils.debug(TAG, "ddebug image after return ");
                                int original_imgSize[] = CardUtils.getImageBound(fileName);

                                String dstFolder = Const.BCR_IMG_SYNC_DIR;
                                String name = CardUtils.syncFile(fileName, null, dstFolder);
                                CardUtils.debug(TAG, "ddebug image back name " + name);
                                String ori_file = dstFolder + name;

                                String trimed_file = Const.BCR_IMG_STORAGE_DIR + name;
                                CardUtils.debug(TAG, "ddebug image after 1 filePath" + fileName);
                                String size_bound = null;
                                
                                // The trimmed copy is scaled toward 1024 pixels in place, and its
                                // size starts size_bound.
                                Bitmap b = CardUtils.scaleBitmap1024(trimed_file, 0, trimed_file, true);
                                if(b != null){
                                    size_bound = b.getWidth() + "," + b.getHeight();
                                    b.recycle();
                                }
                                
                                int[] tmp = CardUtils.getImageBound(trimed_file);
                                CardUtils.debug(TAG, "ddebug image after 1.2 tmp " + tmp[0] + " tmp1 " + tmp[1] + " ori0 "+ original_imgSize[0] + " ori1 " + original_imgSize[1]);
                                // Same capped ratio as on the front, taken between the scaled copy
                                // and the source image.
                                float scale_1024 = (float)Math.max(tmp[0], tmp[1]) / Math.max(original_imgSize[1], original_imgSize[0]);
                                if(scale_1024 > 1.0f){
                                    scale_1024 = 1.0f;
                                }
                                CardUtils.debug(TAG, "ddebug image after 1.5 scale_1024 " + scale_1024);
                                
                                // The original copy in the sync folder is also scaled in place, so
                                // the stored original of a back image is the reduced version.
                                CardUtils.scaleBitmap1024(ori_file, 0, ori_file, false);
   
                                // With isBackCard true no rotation is applied and no engine items
                                // are checked, so only detection or decoding can make this return
                                // null.
                                int recv[][] = trimAndEnhanceCard(trimed_file, scale_1024, original_imgSize, null,true);
                                int f[] = recv == null ? null : recv[0];
                                int[] b1 = CardUtils.getImageBound(trimed_file);
                                if(b1 != null && size_bound != null){
                                    size_bound += "," + b1[0] + "," + b1[1];
                                }
                                if(f != null && f.length > 7 && size_bound != null){
                                    for(int i = 0 ; i < 8 ; i++){
                                        size_bound += "," + f[i];
                                    }
                                    boolean res = CardUtils.appendPosition(ori_file, size_bound);
                                    CardUtils.debug(TAG, "ddebug back image 11append position " + res);
                                }
                                // add the image to sync
                                CardUtils.debug(TAG, "ddebug image after 2 " + trimed_file
                                        + " ori " + ori_file);
                                BcrApplication.AccountState account = ((BcrApplication) getApplication()).getCurrentAccount();
                                String uid = account.getUid();
                                SyncUtil.ImageSyncOperation imageSyncOp = new SyncUtil.ImageSyncOperation(getApplicationContext());
                                imageSyncOp.addFileLocal(uid, name);
                                //保存反面图到CARD_CONTENT表
                                ContentValues values = new ContentValues();
                                // Back images are inserted as new mimetype 13 rows (the back-image
                                // table per the code's own comment), so each back job adds a row
                                // instead of replacing one.
                                values.put("contact_id", id);
                                values.put("content_mimetype", 13);
                                values.put("data2", ori_file);
                                values.put("data1", trimed_file);
                                getContentResolver().insert(CardContacts.CardContent.CONTENT_URI, values);
                                CardContacts.updateContactSyncStat(BCRService.this.getBaseContext(), id, 3, true);
            
                                CardContacts.requestSync(getApplicationContext());
                            }
                        } catch (Exception e) {
                            // Any exception ends the back job quietly, and no kill message is
                            // posted on this path.
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Repeats the front-image pipeline of handleMessage for a given engine result: rotation-aware
     * scaling, copy to the sync folder, trimming when the result code is above zero, and queueing
     * the copy for upload; it writes no provider rows.
     */
    void trimImage(String fileName, BCREngine.ResultCard resultCard) { 
        
        String size_bound = null;
        int[] original_imgSize = CardUtils.getImageBound(fileName);
        
        // Here only a result code above zero counts as recognized, so a zero code means no
        // rotation and no trimming.
        int rotation = resultCard.getResultCode() > 0 ? resultCard.getRotation() : 0;
        rotation = (rotation == 0) ? 0 : 360 - rotation;
        Bitmap b = CardUtils.scaleBitmap1536(fileName, rotation);
        if (b != null) {
            size_bound = b.getWidth() + "," + b.getHeight();
            b.recycle();
        }

        float scale_1024 = 1;
        int[] tmp = CardUtils.getImageBound(fileName);
        if(tmp != null){
            scale_1024 = (float)Math.max(tmp[0], tmp[1]) / Math.max(original_imgSize[0], original_imgSize[1]);
        }
        if(scale_1024 > 1.0f){
            scale_1024 = 1.0f;
        }

        // sync image 
        BcrApplication.AccountState account = ((BcrApplication) getApplication()).getCurrentAccount();
        // Needs the current account, as in handleMessage, to queue the copied image for the right
        // user.
        String uid = account.getUid();
        String dstFolder = Const.BCR_IMG_SYNC_DIR;
        File folderFile = new File(dstFolder);
        if (!folderFile.exists()) {
            folderFile.mkdir();
            File nomediaFile = new File(folderFile, ".nomedia");
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Copy into the sync folder; the same name names the trimmed file in the storage folder.
        String name = CardUtils.syncFile(fileName, null, dstFolder);

        String ori_file = dstFolder + name;

        //对大图做trim和增强操作
        String trimed_file = Const.BCR_IMG_STORAGE_DIR + name;

        if (resultCard.getResultCode() > 0) {
            // The corner arrays are used only to extend size_bound; no recognized fields are
            // saved.
            int recv[][] = trimAndEnhanceCard(trimed_file, scale_1024, original_imgSize, resultCard, false);
            int[] f = recv == null ? null : recv[0];
            int[] borderPara = recv == null ? null : recv[1];

            int[] b1 = CardUtils.getImageBound(trimed_file);
            if(b1 != null && size_bound != null){
                size_bound += "," + b1[0] + "," + b1[1];
            }

            //save position info to the original image
            if(f != null && f.length > 7 && size_bound != null){
                for(int i = 0 ; i < 8 ; i++){
                    size_bound += "," + f[i];
                }
                boolean res = CardUtils.appendPosition(ori_file, size_bound);
                logger.debug("append size_bound: " + res);
            }                                        
            logger.debug("size_bound: " + size_bound);
        }
        
        //synchronize the image
        SyncUtil.ImageSyncOperation imageSyncOp = new SyncUtil.ImageSyncOperation(getApplicationContext());
        // Upload is queued even when trimming was skipped or failed.
        imageSyncOp.addFileLocal(uid, name);
    }


    /**
     * Marks the card as failed (state 2), stores whatever image paths are known on its front-image
     * row, and updates its sync status.
     */
    private void saveRecognizeFailed2DB(long id, String ori_file, String trimed_file) {
        // 识别失败
        ContentValues values = new ContentValues();
        // The card row is updated before the image row, so the failed state is recorded even if
        // the image row update matches nothing.
        values.put("recognize_state", 2);
        Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
        getContentResolver().update(u, values, null, null);

        // 首先向CARD_CONTENT表中保存原图
        values.clear();
        // ori_file may be null here, which stores null in data2 for cards that never reached the
        // copy step.
        values.put("contact_id", id);
        values.put("content_mimetype", 12);
        values.put("data2", ori_file);
        values.put("data1", trimed_file);
        getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values, 
                "contact_id = " + id + " AND content_mimetype = 12",
                null);
        
        CardContacts.updateContactSyncStat(getBaseContext(), id, 1, true);
    }

    /**
     * Saves a QR vCard through SyncUtil and then draws a template image for it; always returns
     * null, so the caller sets no sort keys.
     */
    private String[] saveVCardToDB(VCardEntry vCardEntry, long id) {
        logger.debug("BCRService", "saveVCardToDB id=" + id  + " entry.getCloudState()=" + vCardEntry.getCardState() + " entry.getCloudState()=" + vCardEntry.getCloudState());
         
        SyncUtil.saveContact(vCardEntry, id, getContentResolver(), getApplicationContext());
        //绘制模板图片并保存到CARD_CONTENT表
        saveVCardTemplateImage(vCardEntry, id);
        return null;
    }
    
    /**
     * Draws the card with the first template and saves it as the card's front image, reusing the
     * paths of an existing mimetype 12 row when there is one; then inserts a template row that
     * records which template was used.
     */
    private void saveVCardTemplateImage(VCardEntry vCardEntry, long id) {
        logger.debug("saveVCardTemplateImage");
        // Templates load on first use; every later call reuses the same list.
        if(templates == null){
            initCardTemplates();
        }
        Bitmap bitmap = CardDraw.drawCard(vCardEntry, this.templates.get(0));
        String[] projection = new String[]{
                "data5",//thumbnail
                "data1"//image
        };
        // Looks up the first existing front-image row to find paths to overwrite and to choose
        // between update and insert below.
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id),
                projection, "content_mimetype = 12", null, null);
        String thumbnailImage = null;
        String image = null;
        boolean hasTrimed = false;
        if (c != null) {
            if(c.moveToFirst()){
                thumbnailImage = c.getString(0);
                image = c.getString(1);
                hasTrimed = true;
            }
            c.close();
        }
        // A missing row or a null column gets a new date-named path in the thumbnail or storage
        // folder.
        if(thumbnailImage == null){
            thumbnailImage = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + ".jpg";
        }
        if(image == null){
            image = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + ".jpg";
        }
        CardUtils.storeBitmap(image, bitmap);
        Bitmap thumbnail = CardUtils.getCardThumbFromBitmap(this, bitmap);
        CardUtils.storeBitmap(thumbnailImage, thumbnail);
        if(bitmap != null){
            bitmap.recycle();
        }
        if(thumbnail != null){
            thumbnail.recycle();
        }
        
        ContentValues values = new ContentValues();
        String ori_file = null;
        String trimed_file = image;
        values.put("contact_id", id);
        values.put("content_mimetype", 12);
        // No original photo exists for a drawn card, so data2 is stored as null while data3 is
        // "true" as on the photo path.
        values.put("data2", ori_file);
        values.put("data3", "true");
        values.put("data1", trimed_file);
        values.put("data5", thumbnailImage);
        // Update when a front-image row was found, insert otherwise, so the card ends with one
        // front-image row either way.
        if(hasTrimed){
            getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values,
                    "contact_id = " + id + " AND content_mimetype = 12",
                    null);
        } else {
            getContentResolver().insert(CardContacts.CardContent.CONTENT_URI, values);
        }
        logger.debug("saveVCardTemplateImage trimed=" + trimed_file + " thumb=" + thumbnailImage + " hasFrontImage=" + hasTrimed);
        //绘制模板图
        values.clear();
        // The template row (mimetype 14) stores the template id in data1 and is inserted under the
        // per-card URI.
        values.put("content_mimetype", 14);
        values.put("data1", templates.get(0).getId());
        getContentResolver().insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), values);
    }
    
    /*
     * 将bcr返回的坐标转换为trim之后图片上的坐标，返回逗号分隔的前4个坐标值
     */
    public static String convertBcrBound2TrimedBoundString (int []boundary, int[] srcBigCorners, int[] dstBigCorners){
        // Converts an engine bound into trimmed-image coordinates through CardUtils and returns
        // its first four values as "a,b,c,d"; null when there is no bound or the conversion fails.
        String ret = null;
        if(boundary != null){
            int[] tmp = CardUtils.convertBcrBound2TrimedBound(boundary, srcBigCorners, dstBigCorners);
            if(tmp != null){
                ret = new StringBuilder().append(tmp[0]).append(",").append(tmp[1]).append(",")
                .append(tmp[2]).append(",").append(tmp[3]).toString();
            }
        }
        return ret;
    }
    
    //保存二维码VCard或识别结果
    private String[] savePatchModeRecognizeResullt(long id, VCardEntry vCardEntry, int[] borderPara, int[] original_imgSize,
            String trimed_file, BCREngine.ResultCard resultCard) {
        // Two modes: a QR vCard entry is saved as it is; otherwise every engine item becomes a
        // content row in a single batch, after the card's old non-image rows are deleted. Returns
        // {display name, first company} for sorting, or null.
        logger.debug("savetodb id: " + id + "[local] " + "time: " + System.currentTimeMillis());
        
        //保存识别结果
        boolean needProcessPosition = false;
        // Corner sets for mapping item bounds into the trimmed image; set only when trimming
        // produced corners, so untrimmed results store no positions.
        int[] srcBigCorners = null, dstBigCorners = null;
        String[] sort_str = null;
        ArrayList<ContentProviderOperation> operation_value = null;
        if(vCardEntry != null){
            sort_str = saveVCardToDB(vCardEntry, id);
        } else if(borderPara != null && original_imgSize != null && trimed_file != null){
            needProcessPosition = true;
            // The mod keeps zero at zero instead of 360; an engine rotation of 90 gives 270.
            int rotation = (360 - resultCard.getRotation()) % 360;
            srcBigCorners = CardUtils.getSrcBigCorners(borderPara, original_imgSize, rotation);
            int[] mTrimCardBound = CardUtils.getImageBound(trimed_file);
            // Corners of the trimmed image clockwise from the origin; for a 1000x600 trim this is
            // {0,0,1000,0,1000,600,0,600}, the zero entries coming from default int values.
            dstBigCorners = new int[8];
            dstBigCorners[2] = mTrimCardBound[0];
            dstBigCorners[4] = mTrimCardBound[0];
            dstBigCorners[5] = mTrimCardBound[1];
            dstBigCorners[7] = mTrimCardBound[1];
        }
        
        if(vCardEntry == null) {
            // The delete goes first in the batch, so re-recognizing a card replaces its fields
            // while the mimetype 12 image row is kept.
            operation_value = new ArrayList<ContentProviderOperation>();
            deleteOriginalData(operation_value, id);
            
            sort_str = new String[2];
            String name[] = new String[3];
            String pinyinFromOCR = null;
            String nickName = null;
            String posi_for_name = null;
            // Three organizations times three parts: types 10, 16 and 9 fill offsets 0, 1 and 2 of
            // each group; a fourth value of a type overwrites the third group's slot.
            String org[] = new String[9], org_posi[] = new String[9];
            BCREngine.ResultItem[] item = resultCard.getItems();
            if (item != null) {
                String content;
                for (BCREngine.ResultItem curItem : item) {
                    // A builder for each item; types that continue instead of break never add it
                    // to the batch.
                    ContentProviderOperation.Builder registo = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                    registo.withValue("contact_id", id);
                    content = curItem.getContent();
                    int[] b = curItem.getBounds();
                    String bound_str = null;
                    int type = curItem.getType();
                    // Positions are skipped for types 1 and 2, as the comment says, so only a type
                    // 0 item can supply posi_for_name.
                    if(needProcessPosition && type != 1 && type != 2){
                        //NOT CALCULATE LAST_NAME AND FIRST
                        bound_str = convertBcrBound2TrimedBoundString(b, srcBigCorners, dstBigCorners);    
                    };
                    // Name parts are collected first and written as one name row after the loop;
                    // the first non-null position among them is kept.
                    switch (curItem.getType()) {
                        case 0:
                            name[0] = content;
                            if(posi_for_name == null && bound_str != null){
                                posi_for_name = bound_str;
                            }
                            break;
                        case 1:
                            name[1] = content;
                            if(posi_for_name == null && bound_str != null){
                                posi_for_name = bound_str;
                            }
                            break;
                        case 2:
                            name[2] = content;
                            if(posi_for_name == null && bound_str != null){
                                posi_for_name = bound_str;
                            }
                            break;
                        case 3:
                            registo.withValue("content_mimetype", 2);
                            registo.withValue("data2", 3);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            // The first value of types 3 to 7 is remembered as the last fallback
                            // for the display name.
                            if (pinyinFromOCR == null)
                                pinyinFromOCR = content;
                            break;
                        case 4:
                            registo.withValue("content_mimetype", 2);
                            registo.withValue("data2", 1);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            if (pinyinFromOCR == null)
                                pinyinFromOCR = content;
                            break;
                        case 5:
                            registo.withValue("content_mimetype", 2);
                            registo.withValue("data2", 4);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            if (pinyinFromOCR == null)
                                pinyinFromOCR = content;
                            break;
                        case 6:
                            registo.withValue("content_mimetype", 2);
                            registo.withValue("data2", 2);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            if (pinyinFromOCR == null)
                                pinyinFromOCR = content;
                            break;
                        case 7:
                            registo.withValue("content_mimetype", 5);
                            registo.withValue("data2", 3);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            if (pinyinFromOCR == null)
                                pinyinFromOCR = content;
                            break;
                        case 8:
                            registo.withValue("content_mimetype", 7);
                            registo.withValue("data2", 1);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            break;
                        case 9:
                            // Organization parts are buffered instead of added, because up to
                            // three parts join into one row after the loop.
                            if (org[2] == null) {
                                org[2] = content;
                                org_posi[2] = bound_str;
                            } else if (org[5] == null) {
                                org[5] = content;
                                org_posi[5] = bound_str;
                            } else {
                                org[8] = content;
                                org_posi[8] = bound_str;
                            }
                            continue;
                        case 10:
                            if (org[0] == null) {
                                org[0] = content;
                                org_posi[0] = bound_str;
                            } else if (org[3] == null) {
                                org[3] = content;
                                org_posi[3] = bound_str;
                            } else {
                                org[6] = content;
                                org_posi[6] = bound_str;
                            }
                            continue;
                        case 11: {
                            String postcode = null;
                            if (curItem instanceof BCREngine.AddressItem) {
                                BCREngine.AddressItem ai = (BCREngine.AddressItem)curItem;
                                if(ai.postCodeItem!=null){
                                    postcode = ai.postCodeItem.getContent();
                                }
                            }
                            String postcode_posi = null;
                            // postcode_posi is null at this point, so the stored position is the
                            // address bound followed by a "-1,-1,-1,-1" placeholder for the
                            // postcode, eight values in all.
                            if (bound_str != null || postcode_posi != null){
                                // 地址和邮编的坐标一起保存
                                String val1 = bound_str == null ? "-1,-1,-1,-1" : bound_str;
                                String val2 = postcode_posi == null ? "-1,-1,-1,-1" : postcode_posi;
                                bound_str = val1 + "," + val2; 
                            }
                            addAddressRow(content, postcode, operation_value, id, bound_str);
                            continue;
                        }
                        case 12:
                            if (bound_str != null){
                                // A postcode-only row puts the placeholder first, keeping the
                                // address-then-postcode order used for type 11.
                                bound_str = "-1,-1,-1,-1," + bound_str;
                            }
                            addAddressRow(null, content, operation_value, id, bound_str);
                            continue;
                        case 14:
                            registo.withValue("content_mimetype", 6);
                            // checkIm picks the IM kind; a result of 0 also stores the literal
                            // label "IM" in data3.
                            int im = CardUtils.checkIm(content);
                            registo.withValue("data2", im);
                            if (im == 0)
                                registo.withValue("data3", "IM");
                            registo.withValue("data1", CardUtils.imValue(content));
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            break;
                        case 15:
                            registo.withValue("content_mimetype", 10);
                            registo.withValue("data2", CardUtils.checkSns(content));
                            registo.withValue("data1", CardUtils.snsValue(content));
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            break;
                        case 16:
                            if (org[1] == null) {
                                org[1] = content;
                                org_posi[1] = bound_str;
                            } else if (org[4] == null) {
                                org[4] = content;
                                org_posi[4] = bound_str;
                            } else {
                                org[7] = content;
                                org_posi[7] = bound_str;
                            }
                            continue;
                        case 17:
                            registo.withValue("content_mimetype", 9);
                            registo.withValue("data1", content);
                            if(bound_str != null){
                                registo.withValue("data10", bound_str);
                            }
                            nickName = content;
                            break;
                        default:
                            break;
                    }
                    // Types matched by break, including unknown types via default, each add a row;
                    // an unknown type's row carries only contact_id.
                    operation_value.add(registo.build());                    
                    
                } //end for item
                
                // name[1] is preferred as first name and name[0] used only when it is missing.
                String firstName = name[1], lastName = name[2];
                if(firstName == null){
                    firstName = name[0];
                }

                // With both names present, the conversion is kept only if both change; if only one
                // would change, both stay as recognized. A lone first name is always replaced by
                // its conversion, and without a first name only the last name is converted.
                if (CardUtils.enableCn2Ko(needToChangeZh)) {
                    if (firstName != null) {
                        String tmp = CardUtils.convertCn2Ko(firstName);
                        if (lastName != null) {
                            if (!firstName.equals(tmp)) {
                                String tmp2 = CardUtils.convertCn2Ko(lastName);
                                if (!lastName.equals(tmp2)) {
                                    firstName = tmp;
                                    lastName = tmp2;
                                }
                            }
                        } else {
                            firstName = tmp;
                        }
                    } else {
                        lastName = CardUtils.convertCn2Ko(lastName);
                    }
                }
                
                // One name row is always added in this mode, even when every name part is null.
                ContentProviderOperation.Builder registo11 = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                registo11.withValue("contact_id", id);
                registo11.withValue("content_mimetype", 1);
                registo11.withValue("data3", lastName);
                registo11.withValue("data2", firstName);
                registo11.withValue("data8",CardUtils.getStringPinyin(lastName,true));
                registo11.withValue("data7",CardUtils.getStringPinyin(firstName,false));
                if(posi_for_name != null){
                    registo11.withValue("data10", posi_for_name);
                }
                // Display name falls back from the formatted name to the nickname and then to the
                // first value of types 3 to 7.
                String compatible = CardUtils.formatName(null, firstName, null, lastName, null);
                if(TextUtils.isEmpty(compatible)){
                    compatible = nickName;
                }
                if(TextUtils.isEmpty(compatible)){
                    compatible = pinyinFromOCR;
                }
                registo11.withValue("data1", compatible);
                
                operation_value.add(registo11.build());
                sort_str[0] = compatible;
                
                // Walks the three organization groups at offsets 0, 3 and 6, skipping groups with
                // no parts.
                for (int i = 0; i < 3; i++) {
                    int index = i * 3;
                    if (org[index] == null && org[index + 1] == null
                            && org[index + 2] == null)
                        continue;
                    ContentProviderOperation.Builder registo2 = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                    registo2.withValue("contact_id", id);
                    registo2.withValue("content_mimetype", 4);
                    registo2.withValue("data2", 1);
                    registo2.withValue("data6", org[index]);
                    registo2.withValue("data5", org[index + 1]);
                    registo2.withValue("data4", org[index + 2]);
                    registo2.withValue("data7", CardUtils.getCompanyPinyin(org[index]));
                    // The first group with a non-empty company becomes primary and supplies the
                    // company sort key; later groups are not primary.
                    if (sort_str[1] == null && !TextUtils.isEmpty(org[index])){
                        sort_str[1] = org[index];
                        registo2.withValue("is_primary", true);
                    }
                    // data1 joins the present parts with a space after each, so "A", null, "C"
                    // gives "A C ".
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < 3; j++) {
                        if (org[index + j] != null)
                            sb.append(org[index + j] + " ");
                    }
                    registo2.withValue("data1", sb.toString());
                    // Positions are stored as three four-value blocks with "-1,-1,-1,-1" for
                    // missing parts, twelve values in all.
                    if(org_posi[index] != null || org_posi[index + 1] != null || org_posi[index + 2] != null){
                        String val1 = org_posi[index] == null ? "-1,-1,-1,-1" : org_posi[index];
                        String val2 = org_posi[index + 1] == null ? "-1,-1,-1,-1" : org_posi[index + 1];
                        String val3 = org_posi[index + 2] == null ? "-1,-1,-1,-1" : org_posi[index + 2];
                        registo2.withValue("data10", val1 + "," + val2 + "," + val3);
                    }
                    
                    operation_value.add(registo2.build());
                }
                try {
                    // The whole batch, delete included, goes to the provider in one applyBatch
                    // call; failures are only printed, and the sort strings are still returned.
                    this.getContentResolver().applyBatch(CardContacts.AUTHORITY, operation_value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

            } else {
                // Without items the batch is never applied, so the old rows stay and null is
                // returned.
                logger.error("savePatchModeRecognizeResullt items == null");
                sort_str = null;
            }
        }

        return sort_str;
    }
    
    /**
     * Adds one address row (mimetype 3) to the batch; the last parameter carries the address
     * position string despite its name.
     */
    private void addAddressRow(String address, String postcode,
            ArrayList<ContentProviderOperation> operations, long id, String posi_for_name) {
        // 新增address
        ContentProviderOperation.Builder addressRegister = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
        addressRegister.withValue("contact_id", id);
        addressRegister.withValue("content_mimetype", 3);
        addressRegister.withValue("data2", 2);

        // Parsed parts fill data9, data7, data6 and data4 from indexes 0, 1, 2 and 4; index 3
        // supplies the postcode only when none was recognized.
        String[] addressStr = BCREngine.ParseAddress(address);
        if (addressStr != null) {
            addressRegister.withValue("data4", addressStr[4]);
            addressRegister.withValue("data6", addressStr[2]);
            addressRegister.withValue("data7", addressStr[1]);
            addressRegister.withValue("data9", addressStr[0]);
            if (postcode == null)
                postcode = addressStr[3];
        }
        // data1 is the address and postcode joined by a space; address "X" with postcode "123"
        // gives "X 123", and address "X" alone gives "X ".
        addressRegister.withValue("data1", (address == null ? "" : address + " ")
                + (postcode == null ? "" : postcode));
        addressRegister.withValue("data8", postcode);

        if(posi_for_name != null){
            addressRegister.withValue("data10", posi_for_name);
        }
        
        operations.add(addressRegister.build());

    }
    
    /**
     * Queues deletion of every content row of the card except its mimetype 12 image row; ids of
     * zero or below add nothing to the batch.
     */
    private void deleteOriginalData(
            ArrayList<ContentProviderOperation> operation_value, long id) {
        if(id > 0 ){
            ContentProviderOperation.Builder registo = ContentProviderOperation.newDelete(CardContacts.CardContent.CONTENT_URI);
            String selection = ("contact_id=" + id + " AND content_mimetype<>12");
            registo.withSelection(selection, null);
            operation_value.add(registo.build());
        }
    }
    
    /**
     * Detects the card outline in trimed_file with the scanner engine, maps the corners back into
     * original-image coordinates, and for front images requires the engine's item bounds to lie
     * inside that outline before trimming, enhancing and re-encoding the file in place. Returns
     * {detected corners, mapped corners}, or null on any failure.
     */
    private int[][] trimAndEnhanceCard(String trimed_file, float scale_1024, int[] original_imgSize, BCREngine.ResultCard resultCard, boolean isBackCard){
        int imageStruct;
        int[][] boundary_2d;
        // Buffer for detectImageS; only its first eight values, four x,y corner pairs, are used
        // here and by the callers.
        int[] rect = new int[80];
        imageStruct = ScannerEngine.decodeImageS(trimed_file);
        if (imageStruct > 0) {
            int threadIndex = ScannerEngine.initThreadContext();
            ScannerEngine.setProcessListener(threadIndex, null);
            int ret = ScannerEngine.detectImageS(threadIndex, imageStruct, rect);
            // A result of 1 or more means an outline was found; anything else goes to cleanup.
            if (ret >= 1) {
                int rotation = 0;
                if(!isBackCard){
                    rotation = (360 - resultCard.getRotation()) % 360;
                }
                logger.debug("scale " + scale_1024);

                // The matrix takes original coordinates to current-image coordinates: scale,
                // rotate, then shift the rotated bounds back to the origin. For a 2000x1000
                // original, scale 0.5 and 90 degrees, the rotated box spans x from -500 to 0, so
                // it is shifted by 500.
                Matrix m = new Matrix();
                m.postScale(scale_1024, scale_1024);

                m.postRotate(rotation);
                RectF rectf = new RectF(0, 0, original_imgSize[0], original_imgSize[1]);
                logger.debug(rotation + " postTranslate " + -rectf.right + "," + -rectf.bottom);
                m.mapRect(rectf);
                m.postTranslate(-rectf.left, -rectf.top);
                logger.debug(rotation + " postTranslate " + -rectf.left + "," + -rectf.top);
                Matrix inverse_m = new Matrix();
                // The inverse maps the detected corners from the current image back onto the
                // original, where the engine's item bounds live.
                m.invert(inverse_m);

                float points[] = new float[8];
                int borders2[] = new int[8];
                for(int i = 0 ; i < 8 ; i ++){
                    points[i] = rect[i];
                    logger.debug("borders[" + i +"]" + rect[i]);
                }
                inverse_m.mapPoints(points);
                logger.debug("after map:");
                for(int i = 0 ; i < 8 ; i++){
                    borders2[i] = Math.round(points[i]);
                    logger.debug("borders2["+i+"]" + borders2[i]);
                }
                
                logger.debug("original_height:" + original_imgSize[1]);
                
                // Back images have no engine result, so the bounds check is skipped for them.
                if(!isBackCard){
                    final BCREngine.ResultItem[] item = resultCard.getItems();
                    boolean b = true;
                    int len = item.length;
                    for (int i = 0; i < len; i++) {
                        int type = item[i].getType();
                        // Items of types 13, 100, 2 and 1 are not checked; every other item needs
                        // at least three of its four corners inside the detected outline.
                        if (type != 13
                                && type != 100
                                && type != 2
                                && type != 1) {
                            int[] bounds = item[i].getBounds();
                            // An item with a negative first bound ends the check and accepts the
                            // outline, even if an earlier item failed before it.
                            if (bounds[0] < 0) {
                                b = true;
                                break;
                            }
                            int inside = 0;
                            
                            if (CardUtils.inside(borders2, bounds[0], bounds[1])) {
                                inside++;
                            }
                            
                            if (CardUtils.inside(borders2, bounds[2], bounds[3])) {
                                inside++;
                            }
                            
                            if (CardUtils.inside(borders2, bounds[4], bounds[5])) {
                                inside++;
                            }
                            
                            if (CardUtils.inside(borders2, bounds[6], bounds[7])) {
                                inside++;
                            }
                            
                            if (inside < 3) {
                                b = false;
                                break;
                            }
                        }
                    }

                    // A failed check frees the image and thread context and returns null, so the
                    // caller leaves the file untrimmed and records no corners.
                    if (!b) {
                        logger.error("bcr rect not inside scanner");
                        ScannerEngine.releaseImageS(imageStruct);
                        ScannerEngine.destroyThreadContext(threadIndex);
                        return null;
                    }
                }

                logger.debug("finish detectbound " + System.currentTimeMillis());
                // Trim uses the detected corners, enhance mode 1 is applied, and the result is
                // encoded at quality 80 over trimed_file.
                ScannerEngine.trimImageS(threadIndex, imageStruct, rect);
                logger.debug("finish trimimage " + System.currentTimeMillis());
                ScannerEngine.enhanceImageS(threadIndex, imageStruct, 1);
                ScannerEngine.encodeImageS(imageStruct, trimed_file, 80);
                ScannerEngine.destroyThreadContext(threadIndex);
                
                // The caller takes index 0 for position strings and index 1 as border parameters
                // for savePatchModeRecognizeResullt.
                boundary_2d = new int[2][];
                
                boundary_2d[0] = rect;
                boundary_2d[1] = borders2;
                
                return boundary_2d;
            } else {
                logger.error("detectBoundLines tmp==null" + ret);
            }
            // Frees the decoded image and thread context when detection fails.
            ScannerEngine.releaseImageS(imageStruct);

            ScannerEngine.destroyThreadContext(threadIndex);
        } else {
            logger.error("decodeImageS failed:" + imageStruct);
        }
        
        // Also reached when decoding fails; the caller then treats the image as untrimmed.
        return null;
        
    }

}
