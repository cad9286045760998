/*
 * Runs a single background thread that polls a message service for the logged-in account and
 * dispatches each received message by type. Each pass checks login state, reads the account token,
 * asks how far the remote sequence numbers go, fetches a batch of up to 64 messages above the
 * stored position, then stores, notifies, forwards to the current activity or posts on the event
 * bus. The position, messageNum, is kept per account in the accounts content provider. It is
 * loaded lazily while negative and saved after each successful fetch. While logged out or lacking
 * credentials the thread blocks on its own monitor until requestQueryMsg notifies it, and
 * disConnectAll ends the loop and drops the singleton.
 */
package app.message;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.message.MessageModule;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.MsgClientGetRecvMsgReq;
import com.pelrofen.tianshu.message.MsgClientQueryRecvMsgNumReq;
import com.pelrofen.tianshu.message.data.AIRecognizeResultMessage;
import com.pelrofen.tianshu.message.data.ApplyJoinToCorpMessage;
import com.pelrofen.tianshu.message.data.AssigneeTaskMessage;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.CorpCardShareMessage;
import com.pelrofen.tianshu.message.data.MsgStatusMessage;
import com.pelrofen.tianshu.message.data.NearByUserMessage;
import com.pelrofen.tianshu.message.data.PersonalChangeMessage;
import com.pelrofen.tianshu.message.data.ReceivedGiveBackMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import com.pelrofen.tianshu.message.data.SyncMessage;
import com.pelrofen.tianshu.message.data.TaskNumMessage;
import com.pelrofen.tianshu.message.data.TaskStatusChangeMessage;
import com.pelrofen.tianshu.message.data.UploadCardMessage;

import app.files.MessageUtil;
import app.cytatia.CytaTiaRequest;
import app.cytatia.CytaTiaUtil;
import app.cytatia.GiveBackEvent;
import app.ai.AiRecognizeResultHolder;

import com.pelrofen.crypto.CryptoUtil;

import eventlog.EventLogger;

import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

import org.greenrobot.eventbus.EventBus;

public class MessageThread extends Thread {
    /**
     * Always the application context, because get passes getApplicationContext, so the long-lived
     * thread never holds an activity.
     */
    Context context;
    Logger logger = Log4A.getLogger("MessageThread");

    /**
     * Last processed sequence number. -1 means not yet loaded for the current account and triggers
     * loadMessageNum at the top of the next pass.
     */
    private int messageNum = -1;
    /**
     * Volatile so the double-checked locking in get sees a fully published instance.
     */
    private static volatile MessageThread instance;
    final String appTag = "CamCard";
    /**
     * Read only at the top of the loop, so clearing it ends the thread after the current pass or
     * once a pending wait or sleep returns.
     */
    volatile boolean running = true;

    /**
     * Starts the thread immediately, so every instance handed out by get is already running;
     * priority is one step above the minimum.
     */
    private MessageThread(String name, Context context) {
        super(name);
        this.context = context;
        this.setPriority(Thread.MIN_PRIORITY + 1);
        start();
    }

    /**
     * The module disconnect runs on its own short-lived thread so the caller is not blocked.
     * Clearing instance makes the next get build and start a fresh thread.
     */
    public void disConnectAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageModule.getInstance(appTag);
                MessageModule.disConnectAll();
            }
        }).start();
        this.running = false;
        instance = null;
    }

    /**
     * Reads the msg_num column of the current account's row. It runs only when the account id is
     * non-negative and the account is not logged out. If the cursor has no row, messageNum stays
     * -1.
     */
    private void loadMessageNum() {
        PreferenceManager.getDefaultSharedPreferences(context);
        boolean accountLogOut = CardUtils.isAccountLogOut(context);
        long _id = ((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
        if (_id >= 0 && !accountLogOut) {
            Uri uri = ContentUris.withAppendedId(CamCardContract.Accounts.CONTENT_URI, _id);
            if (_id >= 0) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"msg_num"}, null, null, null);
                if (cursor.moveToNext()) {
                    messageNum = cursor.getInt(0);
                }
                cursor.close();
            }
            logger.debug("load old message number: " + messageNum);
        }
    }

    /**
     * Blocks with no timeout on this object's monitor; the synchronized block is required for
     * wait. Only a notify from requestQueryMsg ends it.
     */
    private void waitForLogin() throws InterruptedException {
        synchronized (this) {
            wait();
        }
    }

    /**
     * Writes only when both the account id and messageNum are non-negative, so the -1 "not loaded"
     * marker is never persisted.
     */
    private void saveMessageNum() {
        long _id = ((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
        if (_id >= 0 && messageNum >= 0) {
            Uri uri = ContentUris.withAppendedId(CamCardContract.Accounts.CONTENT_URI, _id);
            ContentValues values = new ContentValues();
            values.put("msg_num", messageNum);
            context.getContentResolver().update(uri, values, null, null);
        }
        logger.debug("save new message number: " + messageNum);
    }

    /**
     * Double-checked lazy creation; the inner null check stops two racing callers from starting
     * two threads.
     */
    public static MessageThread get(Context context) {
        if (instance == null) {
            synchronized (MessageThread.class) {
                if (instance == null) instance = new MessageThread("MessageThread", context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Wakes the thread if it is blocked in waitForLogin. A notify sent while the thread is not
     * waiting has no lasting effect.
     */
    public void requestQueryMsg() {
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        // Counts consecutive failures whose query error code is -3 or -4. Counts 0 to 3 each allow
        // one more immediate retry. On the fifth such failure the thread sleeps and the count
        // resets to 0.
        int count = 0;
        while (running) {
            try {
                // Lazy reload after startup or after a login wait reset the position to -1.
                if (messageNum < 0)
                    loadMessageNum();
                PreferenceManager.getDefaultSharedPreferences(context);
                boolean accountLogOut = CardUtils.isAccountLogOut(context);
                // After a logout wait the position is reset, so the next account loads its own
                // stored value instead of reusing this one.
                if (accountLogOut) {
                    waitForLogin();
                    messageNum = -1;
                    continue;
                }
                BcrApplication.AccountState accountState = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();
                String email = accountState.getEmail();
                String pwd = accountState.getPwd();
                String decryptPwd = null;
                // A failed decrypt is swallowed and leaves decryptPwd null, which the next check
                // treats like missing credentials and waits for login.
                try {
                    decryptPwd = CryptoUtil.decrypt(email, pwd);
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(decryptPwd)) {
                    waitForLogin();
                    messageNum = -1;
                    continue;
                }

                String osVersion = Build.MODEL;
                String imei = BcrApplication.IMEI;
                boolean isEmailAccount = email.contains("@");
                String token = TianShuAPI.getAccountAPI().getToken();
                String uid = accountState.getUid();
                CardUtils.debug("MessageThread", "token: " + token);
                // No token yet: retry every 5 seconds without waiting for a notify.
                if (token == null) {
                    Thread.sleep(5 * 1000);
                    continue;
                }
                // only messages of the last 30 days
                long start_create_time = System.currentTimeMillis() / 1000 - 60 * 60 * 24 * 30;
                MessageModule messageModule = MessageModule.getInstance(appTag);
                // The endpoint is rebuilt on every pass from the current user info, so a changed
                // base address takes effect on the next poll.
                messageModule.setURL(TianShuAPI.getUserInfo().getAPI(4) + "/jmsg");
                // The 30-day cutoff is in seconds: current millis / 1000 minus 2,592,000.
                MsgClientQueryRecvMsgNumReq queryNum = new MsgClientQueryRecvMsgNumReq(appTag, token, start_create_time);
                CardUtils.debug("MessageThread", queryNum.toString());
                MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck queryAck;
                queryAck = messageModule.queryRecvMsgNum(queryNum);
                // Logout is rechecked after the network call; continue returns to the top, where
                // the logout branch waits.
                accountLogOut = CardUtils.isAccountLogOut(context);
                if (accountLogOut) {
                    continue;
                }
                // Error code -1 gets exactly one immediate retry before the result is judged.
                if (queryAck.getError__code() == -1)
                    queryAck = messageModule.queryRecvMsgNum(queryNum);
                CardUtils.debug("MessageThread", queryAck.toString());
                if (queryAck.isValid()) {
                    int max_seq_num_by_time = queryAck.getMax_seq_num_by_time();
                    int remote_max_seq = queryAck.getMax_seq_num();
                    // Jumps forward when the stored position lags the newest sequence number in
                    // the time window. Example: stored 10, by-time 50, remote max 80 gives 50;
                    // by-time 80 equal to remote max 80 gives 79, so the newest message falls
                    // inside the next fetch. A stored -1 also takes this path whenever by-time is
                    // non-negative.
                    if (messageNum < max_seq_num_by_time)
                        messageNum = max_seq_num_by_time + (max_seq_num_by_time < remote_max_seq ? 0 : -1);
                    int num = 64;
                    // The request passes messageNum + 64 and messageNum as its bounds. Example:
                    // position 50 sends 114 and 50.
                    MsgClientGetRecvMsgReq getMsgReq = new MsgClientGetRecvMsgReq(appTag, token,
                            "1", messageNum + num, messageNum);
                    CardUtils.debug("MessageThread", "query msg \n" + getMsgReq.toString());
                    MsgClientGetRecvMsgReq.MsgClientGetRecvMsgAck getMsgAck;
                    getMsgAck = messageModule.getRecvMsgList(getMsgReq);
                    // Same single immediate retry on error -1 as the count query.
                    if (getMsgAck.getError__code() == -1) {
                        getMsgAck = messageModule.getRecvMsgList(getMsgReq);
                    }
                    CardUtils.debug("MessageThread", getMsgAck.toString());
                    accountLogOut = CardUtils.isAccountLogOut(context);
                    if (accountLogOut) {
                        continue;
                    }
                    if (getMsgAck.isValid()) {
                        CardUtils.debug("MessageThread", getMsgAck.toString());
                        MsgChannelMsg[] msgChannelMsgList = getMsgAck.getMsgChannelMsg();
                        // A valid reply without a list skips saveMessageNum and starts the next
                        // pass at once.
                        if (msgChannelMsgList == null) {
                            continue;
                        }
                        int msgCount = msgChannelMsgList.length;
                        logger.debug("read " + msgCount + " message(s)");
                        if (msgCount > 0) {
                            MsgChannelMsg c = msgChannelMsgList[msgCount - 1];
                            // The new position is taken from the last entry of the batch before
                            // dispatch. An exception thrown while dispatching therefore still
                            // leaves this advanced value in memory.
                            messageNum = c.getSeq_num();
                            boolean reloadSetting = false;
                            for (int i = 0; i < msgCount; i++) {
                                MsgChannelMsg msgChannelMsg = msgChannelMsgList[i];
                                BaseMessage msg = msgChannelMsg.msg;
                                if (msg != null) {
                                    ((BcrApplication) context.getApplicationContext()).onReceiveMessage(msg);
                                    logger.debug("msg type:" + msg.getType() + "\n" + msg);
                                    if (msg.getType() == BaseMessage.TYPE_SYNC) {
                                        SyncMessage syncMsg = (SyncMessage) msg;
                                        String folder = syncMsg.getUpdated_Folder();
                                        CardUtils.debug("MessgeThread", "folder=" + folder);
                                        if ("CamCard_Profile".equals(folder)) {
                                            if (!reloadSetting) {
                                                reloadSetting = true;
                                            }
                                        }

                                    } else if (msg.getType() == BaseMessage.TYPE_RECEIVE_CARD) {

                                    } else if (msg.getType() == BaseMessage.TYPE_SAVE_CARD) {

                                    } else if (msg.getType() == BaseMessage.TYPE_MSG_STATUS) {
                                        CardUtils.debug("MessageUtil", "message type 2 ");
                                        MsgStatusMessage msgstatusmsg = (MsgStatusMessage) msg;
                                        CardUtils.info("MessageThread", "message 2 " + msgstatusmsg.Message_ID);
                                        // Passes the status message to
                                        // MessageUtil.dealCancelMessage.
                                        MessageUtil.dealCancelMessage(context, msgstatusmsg);
                                    } else if (msg.getType() == BaseMessage.TYPE_CORP_CARD_SHARE) {
                                        CardUtils.debug("MessageThread", "message type 17");
                                        CorpCardShareMessage to = (CorpCardShareMessage) msg;
                                        ((BcrApplication) context.getApplicationContext()).downLoadCompanyVcf(to, msgChannelMsg);
                                    } else if (msg.getType() == BaseMessage.TYPE_ASSIGNEE_TASK) {
                                        CardUtils.debug("MessageThread", "message type 21");
                                        AssigneeTaskMessage assId = (AssigneeTaskMessage) msg;
                                        // Only unread entries (no positive read time) are stored.
                                        // A system notification follows only when the insert
                                        // returns false.
                                        if (msgChannelMsg.user_read_time <= 0) {
                                            boolean r = MessageUtil.insertAssigneeTaskMessage(context, assId, msgChannelMsg);
                                            if (!r) {
                                                ((BcrApplication) context.getApplicationContext()).doSystemNotificationWork(assId);
                                            }
                                        }
                                    } else if (msg.getType() == BaseMessage.TYPE_TASK_STATUS_CHANGE) {
                                        CardUtils.debug("MessageThread", "message type 22");
                                        TaskStatusChangeMessage statusMessage = (TaskStatusChangeMessage) msg;
                                        if (msgChannelMsg.user_read_time <= 0) {
                                            boolean r = MessageUtil.insertTaskStatusChangeMessage(context, statusMessage, msgChannelMsg);
                                            // Besides the unread check, a notification needs a
                                            // false insert result and Action 2.
                                            if (!r && statusMessage.Action == 2) {
                                                ((BcrApplication) context.getApplicationContext()).doSystemNotificationWork(statusMessage);
                                            }
                                        }
                                    } else if (msg.getType() == BaseMessage.TYPE_APPLY_JOIN_TO_CORP) {
                                        CardUtils.debug("MessageThread", "message type 33");
                                        ApplyJoinToCorpMessage applyJoinToCorpMessage = (ApplyJoinToCorpMessage) msg;
                                        if (msgChannelMsg.user_read_time <= 0) {
                                            MessageUtil.insertApplyToJoinCorpMessage(context, applyJoinToCorpMessage, msgChannelMsg);
                                            // The notification is shown unless the current account
                                            // itself is the operator, in which case any existing
                                            // notification is cancelled.
                                            if (!TextUtils.equals(applyJoinToCorpMessage.Operator, ((BcrApplication) context.getApplicationContext()).getCurrentAccount().getUid())) {
                                                ((BcrApplication) context.getApplicationContext()).doSystemNotificationWork(applyJoinToCorpMessage);
                                            } else {
                                                ((BcrApplication) context.getApplicationContext()).cancelSystemNotificationWork(applyJoinToCorpMessage);
                                            }
                                        }
                                    } else if (msg.getType() == BaseMessage.TYPE_TASK_NUM) {
                                        CardUtils.debug("MessageThread", "message type 23");
                                        TaskNumMessage taskNumMessage = (TaskNumMessage) msg;
                                        // Only task counts operated after the start of today raise
                                        // a notification.
                                        if (taskNumMessage.Operate_time > CardUtils.getTodayMinTime()) {
                                            ((BcrApplication) context.getApplicationContext()).doSystemNotificationWork(taskNumMessage);
                                        }
                                    } else if (msg.getType() == BaseMessage.TYPE_NEARBY_USER) {
                                        CardUtils.debug("MessageUtil", "message type 19 ");
                                        NearByUserMessage nearByUserMessage = (NearByUserMessage) msg;
                                        Activity currentActivity = ((BcrApplication) context.getApplicationContext()).getCurrentActivity();
                                        // Delivered only to a current activity that implements
                                        // MessageHandler; its return value is ignored, and
                                        // otherwise the message is dropped.
                                        if (currentActivity != null && currentActivity instanceof MessageHandler) {
                                            ((MessageHandler) currentActivity).handleMessage(nearByUserMessage, msgChannelMsg.msgid);
                                        }
                                    } else if (msg.getType() == BaseMessage.TYPE_REQUEST_EXCHANGE) {
                                        CardUtils.debug("MessageUtil", "message type 18 ");
                                        final RequestExchangeMessage requestExchangeMessage = (RequestExchangeMessage) msg;
                                        final String userId = requestExchangeMessage.From_userid;
                                        CardUtils.info("MessageThread", "msgChannelMsg.user_read_time = " + msgChannelMsg.user_read_time);
                                        // An already-read request cancels the pending exchange. An
                                        // unread one is processed on a new thread so the download
                                        // does not stall polling, and the static synchronized
                                        // method runs these threads one at a time.
                                        if (msgChannelMsg.user_read_time > 0) {
                                            CytaTiaUtil.cancelCytaTia(context, userId, requestExchangeMessage.From_profile_key);
                                        } else {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    processRequestExchangeMessage(context, requestExchangeMessage, userId, msgChannelMsg);
                                                }
                                            }).start();
                                        }
                                    } else if (msg.getType() == BaseMessage.TYPE_PERSONAL_CHANGE_MESSAGE) {
                                        // 个人信息更改通知
                                        CardUtils.debug("MessageUtil", "message type 49 ");
                                        PersonalChangeMessage changeMessage = (PersonalChangeMessage) msg;
                                        MessageUtil.insertPersonalChangeMessage(context, changeMessage, msgChannelMsg);
                                    } else if (msg.getType() == BaseMessage.TYPE_RECEIVE_GIVE_BACK_CARD) {
                                        // 接受到的名片归还通知
                                        CardUtils.debug("MessageUtil", "message type 67 ");
                                        ReceivedGiveBackMessage changeMessage = (ReceivedGiveBackMessage) msg;
                                        MessageUtil.insertGiveBackChangeMessage(context, changeMessage, msgChannelMsg);
                                        // Listeners are told via GiveBackEvent only after the
                                        // insert has run.
                                        EventBus.getDefault().post(new GiveBackEvent());
                                    } else if (msg.getType() == BaseMessage.TYPE_RECEIVE_UPLOAD_CARD_MESSAGE) {
                                        // 谁给我发了一张名片
                                        CardUtils.debug("MessageUtil", "message type 70 ");
                                        UploadCardMessage changeMessage = (UploadCardMessage) msg;
                                        MessageUtil.insertUploadCardMessage(context, changeMessage, msgChannelMsg);
                                    } else if (msg.getType() == BaseMessage.TYPE_AI_RECOGNIZE_RESULT) {
                                        // 收到AI识别结果，通过EventBus通知
                                        CardUtils.debug("MessageUtil", "message type 73 ");
                                        AIRecognizeResultMessage aiRecognizeResultMessage = (AIRecognizeResultMessage) msg;
                                        // The result is wrapped in a holder and posted to the
                                        // default event bus for subscribers.
                                        EventBus.getDefault().post(new AiRecognizeResultHolder(aiRecognizeResultMessage));
                                    }
                                }
                            }

                        }
                        // Saved after every valid fetch, including an empty batch, so a forward
                        // jump of the position is persisted too.
                        saveMessageNum();
                    } else {
                        // Backoff is keyed on the count query's error code even when the list
                        // fetch failed.
                        if (count <= 3 && (queryAck.getError__code() == -3 || queryAck.getError__code() == -4)) {
                            ++count;
                        } else {
                            count = 0;
                            try {
                                // Sleeps 60 to 159 seconds, spread by the current millis. Example:
                                // millis ending in 37 gives 37,000 + 60,000 = 97,000 ms.
                                Thread.sleep(System.currentTimeMillis() % 100 * 1000 + 60 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Same retry-then-sleep backoff as above when the count query itself is
                    // invalid.
                    if (count <= 3 && (queryAck.getError__code() == -3 || queryAck.getError__code() == -4)) {
                        ++count;
                    } else {
                        count = 0;
                        try {
                            Thread.sleep(System.currentTimeMillis() % 100 * 1000 + 60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception is printed and the loop starts its next pass immediately.
                e.printStackTrace();
            }
        }

    }

    /**
     * Static synchronized, so it locks the class and concurrent exchange workers run one at a
     * time. If the current activity claims the message, nothing else happens. Otherwise stale temp
     * files are removed and the sender's card is downloaded; an empty path ends processing.
     */
    public static synchronized void processRequestExchangeMessage(Context context, RequestExchangeMessage requestExchangeMessage, String userId, MsgChannelMsg msgChannelMsg) {
        Activity currentActivity = ((BcrApplication) context.getApplicationContext()).getCurrentActivity();
        boolean isProcess = true;
        if (currentActivity != null && currentActivity instanceof MessageHandler) {
            // The handler's true means "handled", so it is negated: true here skips the default
            // download and storage.
            isProcess = !((MessageHandler) currentActivity).
                    handleMessage(requestExchangeMessage, msgChannelMsg.msgid);
        }
        if (isProcess) {
            CytaTiaUtil.deleteCardTempFiles(userId, requestExchangeMessage.From_profile_key);
            String cardFilePath = CytaTiaUtil.dowloadCardByProfileKey(context, requestExchangeMessage.From_profile_key);
            if (!TextUtils.isEmpty(cardFilePath)) {
                if (requestExchangeMessage.getMsgType() == 2) {
                    CytaTiaRequest cer = new CytaTiaRequest();
                    cer.setUserId(userId);
                    cer.setExchangeToken(requestExchangeMessage.getExchangeToken());
                    cer.setMessageId(msgChannelMsg.msgid);
                    cer.setProfileKey(requestExchangeMessage.From_profile_key);
                } else {
                    // Mode 1 logs one event id and every other mode logs another before the card
                    // is stored.
                    if (requestExchangeMessage.Mode == 1) {
                        EventLogger.print(5165);
                    } else {
                        EventLogger.print(5166);
                    }
                    MessageUtil.insertCytaTiaMessage(context, cardFilePath, requestExchangeMessage, msgChannelMsg);
                }
            }
        }
    }

}
