/*
 * Sends business-card images to a cloud recognition service, listens for finished tasks and writes
 * the returned vCard results into the card content provider. init loads the endpoint lists, picks
 * a message endpoint by ping, rescans the card table and starts a message polling loop. Card rows
 * move through local_cloud_state values as requestCloudCheck or requestUploadImage queue uploads
 * on one shared RequestTask. downloadCloudResult, or a pushed message with Type 7 and Status 1,
 * fetches a result by task id. saveCloudResult maps field positions onto the trimmed image, stores
 * the contact and may copy it to system contacts. The one instance holds lazily built tasks whose
 * URLs are fixed when first created, and init must run before any method that reads app.
 */
package com.pelrofen.cloudcard;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tsapp.SEAdapter;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.ContactManager;
import com.pelrofen.util.GAUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.AccountSelectedDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Single shared instance reached through getInstance; the private constructor leaves all setup to
 * init.
 */
public class CloudService {
    private static final String TAG = "CloudService";

    /**
     * Set only on the first init call; checkCardsCloudStatus does nothing while it is null, but
     * the request and save methods dereference it directly.
     */
    Application app;
    /**
     * Each task is created on first use and then reused, so the URL built at creation, including
     * the key from getKey, serves every later request.
     */
    MessageTask msgTask;
    RequestTask sendTask;
    DownloadResultTask downTask;

    /**
     * Status codes compared with the error value handed to RequestCallback.onResponse; 200 counts
     * as success, and 232 makes downloadCloudResult retry the upload or mark the row.
     */
    protected final int OK = 200;
    protected final int TASK_NOT_EXIST = 232;
    protected final int TASK_UNDER_PROCESING = 252;
    protected final int ACCOUNT_KEY_NOT_CORRECT = 212;

    /**
     * Static endpoint lists filled by initAPI or init from WebURLManager; getBApi and getMApi
     * throw a NullPointerException if neither has run.
     */
    private static List<String> BAPIS = null;
    private static List<String> MAPIS = null;


    /**
     * Positions in the endpoint lists; MAPIS_INDEX is replaced by the ping result in init, while
     * BAPIS_INDEX keeps its initial 0 in the code shown.
     */
    int BAPIS_INDEX = 0;
    int MAPIS_INDEX = 0;

    
    /**
     * Base URL for the BCR_VCF3 upload and BCR_task_result download tasks.
     */
    private String getBApi(){
    	return BAPIS.get(BAPIS_INDEX);
    }
    
    /**
     * Base URL for the get_temp_msg polling task.
     */
    private String getMApi(){
    	return MAPIS.get(MAPIS_INDEX);
    }
    
    /**
     * Number of cloud results saved since it was last read; saveCloudResult increments it and
     * getCurrentCloudCards resets it.
     */
    int currentCloudCards = 0;

    public String getAccount() {
        return "YOUR_ACCOUNT";
    }

    /**
     * Builds "seconds-hash", where the hash covers the same seconds joined with the salt. At 1000
     * seconds it returns "1000-" followed by md5 of "1000-YOUR_KEY_SALT". The send and download
     * tasks capture this value once, so later requests keep that first timestamp.
     */
    public String getKey() {
        long curtime = System.currentTimeMillis() / 1000;
        return curtime + "-" + md5(curtime + "-" + "YOUR_KEY_SALT");
    }

    /**
     * The hash format comes from TianShuAPI.toMD516; this method adds nothing to it.
     */
    public String md5(String data) {
        return TianShuAPI.toMD516(data);
    }

    /**
     * Private, so callers can obtain an instance only through getInstance.
     */
    private CloudService() {
    }

    static CloudService mInstance;

    /**
     * Guards the one-time part of init; nothing shown resets it.
     */
    boolean mInited = false;
    
    /**
     * Reloads only the endpoint lists and leaves the indexes, app and any existing tasks alone, so
     * tasks already built keep their old URLs.
     */
    public void initAPI(){
    	BAPIS = Arrays.asList(WebURLManager.getCloudTaskAPIS());
    	MAPIS = Arrays.asList(WebURLManager.getCloudMsgAPIS());
    }
    
    /**
     * Reloads the endpoint lists on every call, but binds the Application, pings, scans and starts
     * polling only on the first call.
     */
    public void init(Application application) {
    	BAPIS = Arrays.asList(WebURLManager.getCloudTaskAPIS());
    	MAPIS = Arrays.asList(WebURLManager.getCloudMsgAPIS());
        if (mInited == false) {
            this.app = application;
            CardUtils.debug(TAG, "init....");
            // Pings the message endpoints with a 6000 timeout and keeps the returned index; this
            // has to happen before startMsgTask, which builds its URL from getMApi.
            MAPIS_INDEX = SEAdapter.pingTests(MAPIS, 6000);
            // Passing false selects only rows with local_cloud_state 0 whose recognize_state
            // divided by 10 is 100, and fetches their results without re-uploading.
            checkCardsCloudStatus(false);
            startMsgTask();
            mInited = true;
        }
    }

    /**
     * The public form scans rows in local_cloud_state 1, 2 or 4 and resumes their pending work.
     */
    public void checkCardsCloudStatus() {
        checkCardsCloudStatus(true);
    }

    /**
     * Queries the card table and dispatches each row by local_cloud_state. States 1 and 4 go back
     * through requestCloudCheck(id). State 2 downloads the result and re-uploads if the server no
     * longer knows the task. State 0 downloads with noNeedRequest set. For example, a row in state
     * 2 with task "abc" leads to downloadCloudResult(id, "abc", false). The true query never
     * returns state 0 and the false query returns only state 0.
     */
    public void checkCardsCloudStatus(boolean baselocal) {
    	CardUtils.info(TAG, "checkCardsCloudStatus app=" + app);
        if (app != null) {
            ContentResolver resolver = app.getContentResolver();
            Cursor cur = resolver.query(
                    CardContacts.CardTable.CONTENT_URI,
                    new String[] { "_id", "local_cloud_state", "cloud_task_id", "sync_cid"},
                    baselocal ? "local_cloud_state IN (1, 2, 4)  " :
                        " (local_cloud_state=0 AND recognize_state/10=100)",
                    null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    long id = cur.getLong(0);
                    int state = cur.getInt(1);
                    String task_id = cur.getString(2);
                    CardUtils.info(TAG, "state =" + state + " task_id=" + task_id);
                    if (state == 1 || state == 4) {
                        requestCloudCheck(id);
                    } else if (state == 2) {
                        downloadCloudResult(id, task_id, false);
                    } else if (state == 0) {
                        // State 0 rows may have no cloud_task_id, so sync_cid is used as the task
                        // id instead.
                        if (TextUtils.isEmpty(task_id)) {
                            task_id = cur.getString(3);
                        }
                        CardUtils.debug(TAG, "other task_id="+task_id);
                        downloadCloudResult(id, task_id, true);
                    }
                }
                cur.close();
            }
        }
    }

    /**
     * Creates the instance on the first call and returns it afterwards; init must still be called
     * to bind the Application.
     */
    public static CloudService getInstance() {
        if (mInstance == null) {
            mInstance = new CloudService();
        }

        return mInstance;
    }

    /**
     * Returns the count and resets it; after three saved results it returns 3, and the next call
     * returns 0.
     */
    public int getCurrentCloudCards(){
        int currentCards = currentCloudCards;
        currentCloudCards = 0;
        return currentCards;
    }

    /**
     * Same as startMsgTask: when the message task still has a request, no second polling loop is
     * started.
     */
    public void restartMsgTask(){
        startMsgTask();
    }

    /**
     * Runs a polling loop in which each callback queues the same request again, so one request
     * keeps cycling until an unknown-host error stops it.
     */
    void startMsgTask() {
        if (msgTask == null) {
            // The URL is fixed when the task is first built, using MAPIS_INDEX at that moment; a
            // later ping result does not change it.
            String url = getMApi() + "/get_temp_msg?channel=DPSMessage&client_id=" + BcrApplication.TS_CLIENT_ID;
            msgTask = new MessageTask(url);
        }
        // Prevents a second concurrent loop when a request is already pending on the task.
        if (!msgTask.hasRequest()){
            Request request = new MessageTask.MessageRequest(new RequestCallback() {
                @Override
                public void onResponse(Task task, Request req, int error,
                        Object result) {
                    CardUtils.debug(TAG, "get_temp_msg(" + error + ") result:" + result);
                    /*
                     * Header lines are "Key=Value" up to "Length"; body lines
                     * are "Key: Value" (Type, Task-ID, Status).
                     */
                    if (error == OK) {
                        BufferedReader reader = new BufferedReader(new StringReader(result.toString()));
                        try {
                            boolean bodyStart = false;
                            int type = -1;
                            String task_id = null;
                            int status = -1;
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Header lines split on "=" must have exactly two parts; for
                                // example "Length=42" is logged and switches parsing to the body.
                                if (!bodyStart) {
                                    String[] elements = line.split("=");
                                    if (elements != null && elements.length == 2) {
                                        if (elements[0].equals("Version")) {
                                            CardUtils.info(TAG, "Version" + elements[1]);
                                        } else if (elements[0].equals("Number")) {
                                            CardUtils.info(TAG, "Number" + elements[1]);
                                        } else if (elements[0].equals("Time")) {
                                            CardUtils.info(TAG, "Time" + elements[1]);
                                        } else if (elements[0].equals("Length")) {
                                            CardUtils.info(TAG, "Length" + elements[1]);
                                            bodyStart = true;
                                        }
                                    }
                                } else {
                                    // Body lines split on ":" must have exactly two parts, so a
                                    // value that itself contains a colon is ignored.
                                    String[] elements = line.split(":");
                                    if (elements != null && elements.length == 2) {
                                        if (elements[0].equals("Type")) {
                                            CardUtils.info(TAG, "Type" + elements[1]);
                                            type = Integer.valueOf(elements[1].trim());
                                        } else if (elements[0].equals("Task-ID")) {
                                            CardUtils.info(TAG, "Task-ID" + elements[1]);
                                            task_id = elements[1].trim();
                                        } else if (elements[0].equals("Status")) {
                                            CardUtils.info(TAG, "Status" + elements[1]);
                                            status = Integer.valueOf(elements[1].trim());
                                        }
                                    }
                                }
                            }
                            // Only a message with Type 7 and Status 1 triggers a download. The id
                            // -1 makes saveCloudResult find the card through the task id. If a key
                            // repeats, its last value wins.
                            if (type == 7 && status == 1) {
                                downloadCloudResult(-1, task_id, false);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else {
                        // Returning here skips task.execute, so polling stops until startMsgTask
                        // runs again.
                        if (error == MessageTask.UNKNOWN_HOST) {
                            return;
                        }
                        try {
                            // Waits 0 to 29999 ms taken from the clock, so a current time of 45000
                            // ms gives a 15000 ms pause. The sleep blocks whichever thread
                            // delivered the callback.
                            Thread.sleep(System.currentTimeMillis() % 30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Queues the same request object again for the next poll, both after a success
                    // and after the pause.
                    task.execute(req);
                }
            });
            msgTask.execute(request);
        }
    }

    /**
     * Returns true only when an upload was queued. It reads the image path from the mimetype 12
     * content row, preferring data2 over data1, then reads sync_cid, the state and the display
     * flag from the card row. It skips rows in state 3 and rows whose image file is missing. State
     * 4 goes to upload-only; every other state goes to full recognition with sync_cid as the task
     * id.
     */
    public boolean requestCloudCheck(long id) {
    	CardUtils.info(TAG, "requestCloudCheck id=" + id);
        boolean ret = false;
        ContentResolver resolver = app.getContentResolver();
        Uri uri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON, id);
        String path = null;
        Cursor cursor = resolver.query(uri, new String[] { "data2", "data1" },
                "content_mimetype=12", null, null);
        if (cursor != null) {
            path = null;
            if (cursor.moveToNext()) {
                path = cursor.getString(0);
                if (path == null) {
                    path = cursor.getString(1);
                }
            }
            cursor.close();
            cursor = null;

            int cloudDisplay = 0;
            Uri curi = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
            String task_id = null;
            int localCloudState = 0;
            cursor = resolver.query(curi, new String[]{
                    "sync_cid", "local_cloud_state", "cloud_task_display"
            },
                    null, null, null );
            if (cursor != null){
                if (cursor.moveToNext()){
                    task_id = cursor.getString(0);
                    localCloudState = cursor.getInt(1);
                    cloudDisplay = cursor.getInt(2);
                }
                cursor.close();
                cursor = null;
            }
            String accout = ((BcrApplication) app).getCurrentAccount().getUid();
            // The default no-account uid is passed on as a null user id.
            if ("noaccount@default".equals(accout)) {
                accout = null;
            }
            if (localCloudState != 3) {
                if ((path != null)
                        && ((new File(path)).exists())) {
                    CardUtils.info(TAG, "localCloudState=" + localCloudState);
                    if (localCloudState == 4){
                        ret = requestUploadImage(id, task_id, path, accout, cloudDisplay == 1);
                    }else {
                        ret = requestCloudCheck(id, task_id, path, accout, cloudDisplay);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds the shared send task if needed, wraps the image in a CloudRequest and marks the row
     * with cloud state 1 and local state 1 before checking the network. In the callback, a null
     * result sets local state 2 so a later download fetches the result, while a non-null result
     * sets local state 3 and is saved immediately. Both paths update the sync state.
     */
    public boolean requestCloudCheck(long id, String task_id, final String imagePath,
            final String userId, int cloudDisplay) {
        boolean ret = false;
        CardUtils.info(TAG, "requestCloudCheck cloudDisplay=" + cloudDisplay);
        if ((id >= 0) && (imagePath != null)) {
            if (sendTask == null) {
                sendTask = new RequestTask(getBApi() + "/BCR_VCF3?"
                        + "client_id=" + BcrApplication.TS_CLIENT_ID
                        + "&account=" + getAccount() + "&key=" + getKey());
            }
            final long cardID = id;
            // A display flag of 1 marks the request as automatic, which also decides whether slow
            // mobile networks are skipped below.
            final boolean isAuto = cloudDisplay == 1;
            Request request = new RequestTask.CloudRequest(id,  imagePath,
                    task_id, false, isAuto, new RequestCallback() {
                @Override
                public void onResponse(Task task, Request request,
                        int error, Object result) {
                    if (error == 0 || error == OK) {
                        if (result == null) {
                            updateCloudState(app, cardID, 1, 2, task_id);
                        } else {
                            /* Save Cloud Recognize Result. */
                            CardUtils.info(TAG, "Save cloud result ");
                            updateCloudState(app, cardID, 1, 3, task_id);
                            saveCloudResult(result.toString(), cardID, task_id);
                        }
                        CardContacts.updateContactSyncStat(app, cardID,
                                3, true);
                    }
                    CardUtils.debug(TAG, "BCR_VCF3 result " + error + "("
                            + (result == null ? false : true) + ")");
                }
            });
            // The row is marked before the connectivity check, so when there is no network it
            // stays at local state 1 and the next checkCardsCloudStatus() scan picks it up again.
            updateCloudState(app, id, 1, 1, task_id);
            ConnectivityManager connCtr = (ConnectivityManager) app
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connCtr.getActiveNetworkInfo();
            if (netInfo == null) {
                ret = false;
            } else {
                int type = netInfo.getType();
                int subType = netInfo.getSubtype();
                CardUtils.info(TAG, "type =" + type + " subType=" + subType + " cloudDisplay=" + cloudDisplay);
                // On GPRS, EDGE or CDMA mobile data, automatic requests are not sent and return
                // false, while manual ones still go out. For example, display flag 1 on EDGE
                // leaves the row at state 1 and returns false.
                if (type == ConnectivityManager.TYPE_MOBILE
                        && (subType == TelephonyManager.NETWORK_TYPE_GPRS
                                || subType == TelephonyManager.NETWORK_TYPE_EDGE || subType == TelephonyManager.NETWORK_TYPE_CDMA)) {
                    if (cloudDisplay == 1) {
                        CardUtils.debug(TAG, "don't cloud recognize!");
                    } else {
                        CardUtils.debug(TAG, "BCR_VCF3: task_id" + task_id);
                        sendTask.execute(request);
                        ret = true;
                    }
                } else {
                    CardUtils.debug(TAG, "BCR_VCF3: task_id" + task_id);
                    sendTask.execute(request);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Works like the five-argument requestCloudCheck but queues an OnlyUploadCloudRequest and uses
     * cloud state 0. A successful response only sets local state 3 and saves no result. isAuto
     * decides whether the upload is skipped on slow mobile networks.
     */
    public boolean requestUploadImage(long id, String task_id, final String imagePath,
            final String userId, boolean isAuto) {
        boolean ret = false;
        if ((id >= 0) && (imagePath != null)) {
            if (sendTask == null) {
                sendTask = new RequestTask(getBApi() + "/BCR_VCF3?"
                        + "client_id=" + BcrApplication.TS_CLIENT_ID
                        + "&account=" + getAccount() + "&key=" + getKey());
            }
            final long cardID = id;
            Request request = new OnlyUploadCloudRequest(id,
                    imagePath, task_id, isAuto, new RequestCallback() {
                @Override
                public void onResponse(Task task, Request request,
                        int error, Object result) {
                    if (error == 0 ||  error == OK) {
                        // Because the cloud state is 0, the guard in updateCloudState never blocks
                        // this write.
                        updateCloudState(app, cardID, 0, 3, task_id);
                    }
                    CardUtils.debug(TAG, "BCR_VCF3 result " + error + "(" + (result != null) + ")");
                }
            });
            updateCloudState(app, id, 0, 1, task_id);
            ConnectivityManager connCtr = (ConnectivityManager) app.getApplicationContext()
                    .getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connCtr.getActiveNetworkInfo();
            if (netInfo == null) {
                ret = false;
            } else {
                int type = netInfo.getType();
                int subType = netInfo.getSubtype();
                CardUtils.info(TAG, "type =" + type + " subType=" + subType + " isAuto=" + isAuto);
                if (type == ConnectivityManager.TYPE_MOBILE
                        && (subType == TelephonyManager.NETWORK_TYPE_GPRS
                                || subType == TelephonyManager.NETWORK_TYPE_EDGE || subType == TelephonyManager.NETWORK_TYPE_CDMA)) {
                    if (isAuto) {
                        CardUtils.debug(TAG, "don't cloud recognize!");
                    } else {
                        CardUtils.debug(TAG, "BCR_VCF3: task_id" + task_id);
                        sendTask.execute(request);
                        ret = true;
                    }
                } else {
                    CardUtils.debug(TAG, "BCR_VCF3: task_id" + task_id);
                    sendTask.execute(request);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Reads the current recognize_state and, unless the guard below applies, writes
     * local_cloud_state, cloud_task_id when it is non-null, and a recognize_state combining the
     * cloud state with the old last digit. A missing row leaves state at 0, so cloud state 1
     * writes 1000.
     */
    public static void updateCloudState(Context context, long cardID, int cloudstate, int localState, String cloid) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardID);
        int state = 0;
        cursor = resolver.query(uri, new String[] { "recognize_state" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                state = cursor.getInt(0);
            }
            cursor.close();
        }
        // A completed local recognition is not overwritten by a pending cloud state.
        if (!(((4 == state) || (300 == state / 10))
                && (cloudstate > 0))) {
            CardUtils.debug(TAG, " upload cloud check complete");
            ContentValues values = new ContentValues();

            values.put("local_cloud_state", localState);
            if (cloid != null){
                values.put("cloud_task_id", cloid);
            }
            // The cloud state takes the thousands and the old last digit is kept. For example,
            // state 1003 with cloud state 1 gives 1003, and state 3004 with cloud state 0 gives 4,
            // while 3004 with cloud state 1 is skipped by the guard.
            int recognizeState = cloudstate * 1000 + state % 10;
            values.put("recognize_state", recognizeState);

            resolver.update(uri, values, null, null);
        }
    }

    /**
     * Fetches a task result on the shared download task. Success always saves with id -1, so the
     * card is found through the task id rather than by id. When the task does not exist and a real
     * id is known, the upload is requested again if noNeedRequest is false; otherwise the row is
     * set to cloud state 1 and local state 5. Calls from the message loop pass id -1, so they
     * never take either path. Other errors are ignored.
     */
    void downloadCloudResult(final long id, final String taskid, final boolean noNeedRequest) {
        if (downTask == null) {
            String api = getBApi() + "/BCR_task_result?" + "client_id=" + BcrApplication.TS_CLIENT_ID
                    + "&account=" + getAccount() + "&key=" + getKey();
            downTask = new DownloadResultTask(api);
        }
        DownloadResultTask.DownloadTaskRequest request = new DownloadResultTask.DownloadTaskRequest(taskid,
                new RequestCallback() {

                    @Override
                    public void onResponse(Task task, Request request,
                            int error, Object result) {
                        CardUtils.debug(TAG, "BCR_task_result task_id:" + taskid + "|result(" + error
                                + "," + (result != null) + ")");
                        if (error == OK) {
                            String vcf = result.toString();
                            CardUtils.debug(TAG, "vcf " + vcf);
                            saveCloudResult(vcf, -1, taskid);
                        } else {
                            if (!noNeedRequest) {
                                if (error == TASK_NOT_EXIST && id > 0) {
                                    requestCloudCheck(id);
                                }
                            }else {
                                if(error == TASK_NOT_EXIST && id > 0){
                                    updateCloudState(app, id, 1, 5, taskid);
                                }
                            }
                        }
                    }
                });
        downTask.execute(request);
    }

    /**
     * Reads the last 100 bytes of the image file, looks for "POS:" and parses the comma-separated
     * text after it. It returns 12 ints, or null when the marker is absent, the count is not 12,
     * or the file cannot be opened or read.
     */
    public static int[] getTrimData(String fullpath_filename) {
        final int trimDataLen = 100;

        byte[] trimdata = new byte[trimDataLen];
        int[] ret = null;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fullpath_filename, "r");
            // For a file shorter than 100 bytes the offset is negative, so seek throws an
            // IOException and the method returns null.
            file.seek(file.length() - trimDataLen);
            file.read(trimdata, 0, trimDataLen);
            String strTrimData = new String(trimdata);
            int posPos = strTrimData.indexOf("POS:");
            if (posPos == -1) {
                ret = null;
            } else {
                CardUtils.debug(TAG, "TrimData: "
                        + strTrimData.substring(posPos + 4, strTrimData.length()));
                StringTokenizer stringTokenizer = new StringTokenizer(strTrimData.substring(posPos + 4,
                        strTrimData.length()), ",");
                int count = stringTokenizer.countTokens();
                // Exactly 12 tokens are required; for example "POS:800,500" gives two tokens and
                // returns null.
                if (count == 12) {
                    ret = new int[12];
                    for (int i = 0; i < 12; i++) {
                        ret[i] = Integer.parseInt(stringTokenizer.nextToken());
                    }
                } else {
                    ret = null;
                }
            }
        } catch (FileNotFoundException e) {
            CardUtils.error(TAG, "FileNotFoundException" + fullpath_filename);
            e.printStackTrace();
        } catch (IOException e) {
            CardUtils.error(TAG, "IOException" + fullpath_filename);
            e.printStackTrace();
        } finally {
            CardUtils.safeClose(file);
        }
        return ret;
    }

    /**
     * Parses the first vCard entry and finds the card either by the given id or, when that is
     * negative, by matching the task id against sync_cid. It records tracking events for automatic
     * cards, then leaves cards in recognize_state 4 or 3004 untouched. Otherwise it either records
     * a failed cloud state or maps field positions onto the trimmed image and saves the contact.
     */
    void saveCloudResult(String vcf, long dataId, String taskId) {
        VCardEntry entry = VCard.parse(vcf).get(0);
        /* Save Cloud Recognize Result. */
        long cardid = dataId;
        ContentResolver resolver = app.getContentResolver();
        int cardstate = 0;
        int cloudDisplay = 0;
        if (cardid < 0) {
            // Expects a task id of at least 24 characters, since only its first 24 are compared
            // with sync_cid and a shorter id makes substring throw.
            String cid = taskId.substring(0, 24);
            Cursor cursor = resolver.query(
                    CardContacts.CardTable.CONTENT_URI,
                    new String[] {
                            "_id", "recognize_state", "cloud_task_display"
                    }, "sync_cid=?", new String[] { cid }, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    cardid = cursor.getLong(0);
                    cardstate = cursor.getInt(1);
                    cloudDisplay = cursor.getInt(2);
                }
                cursor.close();
                cursor = null;
            }
            // No card matched the task id, so nothing is written.
            if (cardid < 0) {
                return;
            }
        } else {
            Cursor cursor = resolver.query(
                    CardContacts.CardTable.CONTENT_URI,
                    new String[] {
                            "_id", "recognize_state", "cloud_task_display"
                    }, "_id=" + cardid, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    cardstate = cursor.getInt(1);
                    cloudDisplay = cursor.getInt(2);
                }
                cursor.close();
                cursor = null;
            }
        }
        // Only cards with display flag 1 are tracked here; the event decides success from the
        // entry's cloud state in the same way as the branch below.
        if (cloudDisplay == 1) {
            if (entry.getCloudState() / 100 == 2) {
                GAUtil.trackEvent(app, "batch_pick_post_image",
                        "batch_capture_cloud_failed", "", 0L);
                Logger.print(5170);
            } else {
                GAUtil.trackEvent(app, "batch_pick_post_image",
                        "batch_capture_cloud_success", "", 0L);
                Logger.print(5169);
                if (cardstate == 4
                        || cardstate == 3004) {
                    GAUtil.trackEvent(app, "batch_pick_post_image",
                            "cloud_befer_return_manual_check", "", 0L);
                    Logger.print(5171);
                }
            }
        }

        // Cards in recognize_state 4 or 3004 keep their existing data, and this result is dropped.
        if (!(cardstate == 4
                || cardstate == 3004)) {
            // A cloud state in the 200s counts as a failed recognition.
            if (entry.getCloudState() / 100 == 2) {
                // recognize fail
                ContentValues values = new ContentValues();
                values.put("local_cloud_state", 3);
                Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardid);
                int recognizeState = 0;
                if (cloudDisplay == 0) {
                    if (entry.getCloudState() == 201
                            || entry.getCloudState() == 202
                            || entry.getCloudState() == 200) {
                        recognizeState = 2;
                    }else{
                        recognizeState = cardstate % 10;
                    }
                }else{
                    recognizeState = cardstate % 10;
                }

                // Stores the cloud state times 10 plus one digit. For example, display flag 0 with
                // cloud state 201 gives 2012, and cloud state 250 on a card at 1003 gives 2503.
                values.put("recognize_state", entry.getCloudState() * 10 + recognizeState);
                resolver.update(uri, values, null, null);
                CardContacts.updateContactSyncStat(app.getApplicationContext(), cardid,
                        3, true);
            } else {
                String orgImagePath = null;
                Cursor cursor = resolver.query(ContentUris.withAppendedId(
                        CardContacts.CardContent.CONTENT_URI_PERSON, cardid),
                        new String[] { "data2", "data1" },
                        "content_mimetype = 12", null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        orgImagePath = cursor.getString(0);
                        if (orgImagePath == null) {
                            orgImagePath = cursor.getString(1);
                        }
                    }
                    cursor.close();
                }
                int[] des_boundary = null;
                int[] org_boundary = null;
                int[] img_size = null;
                int[] pocorners = null;
                // The trailing POS data of the original image supplies the image size, the trim
                // quadrilateral and the original bounds.
                pocorners = getTrimData(orgImagePath);
                // Index 0 and 1 give the image size, and 4 to 11 give the trimmed corners. Index 2
                // and 3 span an axis-aligned original rectangle, so width 800 and height 500 give
                // corners (0,0), (800,0), (800,500) and (0,500). The other original slots stay 0.
                if (pocorners != null) {
                    des_boundary = new int[8];
                    for (int i = 0; i < 8; i++) {
                        des_boundary[i] = pocorners[4 + i];
                    }
                    org_boundary = new int[8];
                    org_boundary[2] = pocorners[2];
                    org_boundary[4] = pocorners[2];
                    org_boundary[5] = pocorners[3];
                    org_boundary[7] = pocorners[3];

                    img_size = new int[2];
                    img_size[0] = pocorners[0];
                    img_size[1] = pocorners[1];
                } else {
                    // Without trim data both boundaries stay null and only the size read from the
                    // image file is passed to the converter.
                    img_size = CardUtils.getImageBound(orgImagePath);
                }
                VCardEntry.NameData name = entry.getNameData();
                if (name != null) {
                    // Every field's position is converted by the same call with the same
                    // boundaries, so the calls below follow one pattern.
                    name.pos = CardUtils.convertCloudBound2TrimedBound(name.pos, des_boundary,
                            org_boundary, img_size);
                }
                List<VCardEntry.PhoneData> phoneList = entry.getPhoneList();
                if (phoneList != null) {
                    Iterator<VCardEntry.PhoneData> iter = phoneList.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.PhoneData tmpData = iter.next();
                        tmpData.pos = CardUtils.convertCloudBound2TrimedBound(tmpData.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }
                // START emailList
                List<VCardEntry.EmailData> emailList = entry.getEmailList();
                if (emailList != null) {
                    Iterator<VCardEntry.EmailData> iter = emailList.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.EmailData tmpData = iter.next();
                        tmpData.pos = CardUtils.convertCloudBound2TrimedBound(tmpData.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }
                // END emailList

                // START addressList
                List<VCardEntry.PostalData> addressList = entry.getPostalList();
                if (addressList != null) {
                    Iterator<VCardEntry.PostalData> iter = addressList.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.PostalData tmpData = iter.next();
                        tmpData.pos = CardUtils.convertCloudBound2TrimedBound(tmpData.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }
                // END addressList
                // START organizationList
                List<VCardEntry.OrganizationData> organizationList = entry.getOrganizationList();
                if (organizationList != null) {
                    Iterator<VCardEntry.OrganizationData> iter = organizationList.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.OrganizationData tmpData = iter.next();
                        tmpData.pos = CardUtils.convertCloudBound2TrimedBound(tmpData.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }
                // START ImList
                List<VCardEntry.ImData> imDatas = entry.getImList();
                if (imDatas != null) {
                    Iterator<VCardEntry.ImData> iter = imDatas.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.ImData im = iter.next();
                        im.pos = CardUtils.convertCloudBound2TrimedBound(im.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }
                // END ImList
                // START Website
                List<VCardEntry.WebSiteData> webSites = entry.getWebsiteList();
                if (webSites != null) {
                    Iterator<VCardEntry.WebSiteData> iter = webSites.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.WebSiteData webSite = iter.next();
                        webSite.pos = CardUtils.convertCloudBound2TrimedBound(webSite.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }
                // END Website
                // START SnsList
                List<VCardEntry.SnsData> snsData = entry.getSnsList();
                if (snsData != null) {
                    Iterator<VCardEntry.SnsData> iter = snsData.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.SnsData sns = iter.next();
                        sns.pos = CardUtils.convertCloudBound2TrimedBound(sns.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }

                // START anniversaryData
                List<VCardEntry.EventData> anniversary = entry.getAnniversaryList();
                if (anniversary != null) {
                    Iterator<VCardEntry.EventData> iter = anniversary.iterator();
                    while (iter.hasNext()) {
                        VCardEntry.EventData ani = iter.next();
                        ani.pos = CardUtils.convertCloudBound2TrimedBound(ani.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }

                // START Nickname
                List<VCardEntry.NickNameData> nickname = entry.getNickNames();
                if (nickname != null) {
                    Iterator<VCardEntry.NickNameData> iter = nickname.iterator();
                    // Only the first nickname's position is converted, because this uses if rather
                    // than while.
                    if (iter.hasNext()) {
                        VCardEntry.NickNameData nick = iter.next();
                        nick.pos = CardUtils.convertCloudBound2TrimedBound(nick.pos, des_boundary,
                                org_boundary, img_size);
                    }
                }

                // END NickName
                ContentValues values = new ContentValues();

                // Local state 3 is written before the contact is saved, so the rescan of states 1,
                // 2 and 4 will not pick this card up again.
                values.put("local_cloud_state", 3);

                Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardid);
                resolver.update(uri, values, null, null);
                /* Save card contacts to CamCard. */
                SyncUtil.saveContact(entry, cardid, resolver, app.getApplicationContext(),
                        CardUtils.RecognizieType.CLOUD, null);
                CardContacts.updateContactSyncStat(app, cardid, 3, true);
                /* Show Reconize Result. */
                currentCloudCards++;

                /* Save to contacts */
                if (cloudDisplay == 0) {
                    ContactManager manager = new ContactManager(app);
                    manager.replaceCamCardContact2SystemContact(cardid);
                } else {
                    boolean beforsave = PreferenceManager.getDefaultSharedPreferences(app)
                            .getBoolean(
                                    "setting_choose_account_before_save",
                                    true);
                    if (!beforsave) {

                        // Collects the checked accounts from AccountSelectedDialog; nothing is
                        // copied when there are none.
                        ArrayList<AccountData> atccountInfo = AccountSelectedDialog
                                .getAccountsInfo(app, true, false);
                        if (atccountInfo != null && atccountInfo.size() > 0) {
                            ArrayList<AccountData> accounts = new ArrayList<AccountData>();
                            for (AccountData ad : atccountInfo) {
                                if (ad.isAccountChecked()) {
                                    boolean isGroupChecked = false;
                                    List<GroupData> groups = ad.getGroups();
                                    for (GroupData groupData : groups) {
                                        if (groupData.isChecked()) {
                                            isGroupChecked = true;
                                            break;
                                        }
                                    }
                                    // Checks the first group when an account has none checked, so
                                    // each chosen account has a target group; this expects at
                                    // least one group per account.
                                    if (!isGroupChecked) {
                                        ad.getGroups().get(0).setChecked(true);
                                    }
                                    accounts.add(ad);
                                }
                            }
                            if (accounts.size() > 0) {
                                ContactManager manager = new ContactManager(app);
                                manager.replaceCamCardContact2SystemContact(cardid, accounts);
                                // After copying to the chosen accounts, savePid2CardHolder is also
                                // called for this card, which the display-flag-0 path does not do.
                                manager.savePid2CardHolder(cardid);
                            }
                        }

                    }
                }
            }
        }
    }
}
