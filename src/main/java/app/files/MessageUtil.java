package app.files;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.address.ArticleClip;
import app.address.ChatMessageRef;
import app.address.Notice;
import app.cytatia.CytaTiaUtil;
import app.message2.MessageContract;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.entity.CorpCardShareEntity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.message.BaseJsonMsg;
import com.pelrofen.tianshu.message.MessageAPI;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.MsgId;
import com.pelrofen.tianshu.message.MsgUserReadMsgReq;
import com.pelrofen.tianshu.message.data.ApplyJoinToCorpMessage;
import com.pelrofen.tianshu.message.data.AssigneeTaskMessage;
import com.pelrofen.tianshu.message.data.MsgStatusMessage;
import com.pelrofen.tianshu.message.data.PersonalChangeMessage;
import com.pelrofen.tianshu.message.data.ReceivedGiveBackMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import com.pelrofen.tianshu.message.data.TaskStatusChangeMessage;
import com.pelrofen.tianshu.message.data.UploadCardMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageUtil {
    public static final String TAG = "MessageUtil";
    public static int index = 21;
    public static final String CHANNEL="CamCard";

    public static boolean confirmMessage(BcrApplication application, String messageId) {
        CardUtils.info(TAG, "confirmMessage messageId");
        // The endpoint and token are read from the current TianShuAPI session on every call.
        String url = TianShuAPI.getUserInfo().getMAPI() + "/jmsg";
        String token = TianShuAPI.getToken();
        MessageAPI api = new MessageAPI(url);
        MsgId[] ids = { new MsgId(messageId) };
        MsgUserReadMsgReq req = new MsgUserReadMsgReq(CHANNEL, token, ids);
        BaseJsonMsg result = api.userReadMsg(req);
        // retry once
        if (result.getError__code() == -1) {
            result = api.userReadMsg(req);
        }
        // Only error code 0 counts as success. A second -1, or any other code on either attempt,
        // returns false.
        if (result.getError__code() == 0) {
            CardUtils.debug(TAG, "confirmMessage OK");
            return true;
        }
        CardUtils.debug(TAG, "confirmMessage error," + messageId + "," + result.getError__code() + "," + result.getError__msg());
        return false;
    }

    public static boolean confirmMessage(BcrApplication application, List<String> messageIds) {
        CardUtils.info(TAG, "confirmMessage messageId");
        String url = TianShuAPI.getUserInfo().getMAPI() + "/jmsg";
        String token = TianShuAPI.getToken();
        MessageAPI api = new MessageAPI(url);
        // One request confirms every id at once. An empty list still sends a request, with no ids.
        MsgId[] ids = new MsgId[messageIds.size()];
        for (int i = 0; i < messageIds.size(); i++) {
            ids[i] = new MsgId(messageIds.get(i));
        }
        MsgUserReadMsgReq req = new MsgUserReadMsgReq(CHANNEL, token, ids);
        BaseJsonMsg result = api.userReadMsg(req);
        // retry once
        if (result.getError__code() == -1) {
            result = api.userReadMsg(req);
        }
        if (result.getError__code() == 0) {
            CardUtils.debug(TAG, "confirmMessage OK");
            return true;
        }
        CardUtils.debug(TAG, "confirmMessage error," + ids + "," + result.getError__code() + "," + result.getError__msg());
        return false;
    }

    /**
     * Always inserts, with no duplicate check; the row goes through the type "0" URI with
     * account_id 0.
     */
    public static void insertSystemMessage(Context context, ArticleClip articleClip) {
        ContentValues values = new ContentValues();

        values.put("account_id", 0);
        values.put("time", articleClip.time);
        values.put("data1", articleClip.content);
        values.put("data2", articleClip.url);
        values.put("data3", articleClip.title);

        Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "0");
        context.getContentResolver().insert(uri, values);
    }

    // 多于一条时全部删除并返回 -2
    private static long findMessageIdByType(Context context, String messageType) {
        // Returns -1 when no row matches or the query yields no cursor, and the row id when
        // exactly one exists. When several exist it removes every row of the type and returns -2,
        // so a caller testing for a positive id inserts one fresh row in place of the duplicates.
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[] { "_id" },
                "type=?",
                new String[] { messageType },
                null);
        long id = -1;
        if (cursor != null) {
            int count = cursor.getCount();
            if(count > 1){
                id = -2;
            }else if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        if (id == -2) {
            context.getContentResolver().delete(MessageContract.CONTENT_URI,
                    "type=?",
                    new String[] { messageType });
        }
        return id;
    }

    public static void deleteARCardMessage(Context context) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='3'", null);
    }

    public static void deleteBusinessMessage(Context context) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='12'", null);
    }

    /**
     * Returns the first type 12 row id, or -1 when none exists.
     */
    private static long findBusinessMessageId(Context context) {
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"_id"},
                "type='12'",
                null,
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static void insertBusinessAssistantMessage(Context context, ArticleClip articleClip) {
        ContentValues values = new ContentValues();
        values.put("type", "12");
        values.put("time", articleClip.time);
        values.put("data1", articleClip.content);
        values.put("data2", articleClip.url);
        values.put("data3", articleClip.title);
        // Only one type 12 row is kept. When one already exists, the new clip is dropped rather
        // than written over it.
        if (findBusinessMessageId(context) > 0) {
            return;
        }
        context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
    }

    public static boolean insertUploadCardMessage(Context context, UploadCardMessage uploadCardMessage, MsgChannelMsg msgChannelMsg) {
        boolean isExist = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        // Status mirrors the server read time: any user_read_time above 0 stores the row as read
        // (1), otherwise as unread (0).
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);
        values.put("type", "11");

        values.put("data1", uploadCardMessage.upload_user_id);
        values.put("data2", uploadCardMessage.create_time);
        values.put("data3", uploadCardMessage.upload_num);
        values.put("data4", uploadCardMessage.user_name);

        // msg_id is the dedupe key. A redelivered message rewrites its row and the method returns
        // true; a new one is inserted and the method returns false.
        long id = findMessageIdByMsgId(context, msgChannelMsg.msgid);
        if (id > 0) {
            CardUtils.debug(TAG,"insertUploadCardMessage message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
            isExist  = true;
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }

        // Observers of the whole message URI are notified explicitly after either path.
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
        return isExist;

    }

    /**
     * Matches data3 alone and returns the first row id, or -1 when none is found.
     */
    private static long findCytaTiaMessageId(Context context, String userid) {
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"_id"},
                "data3=?",
                new String[]{userid},
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static void insertCytaTiaMessage(Context context, String userName, RequestExchangeMessage requestExchangeMessage, MsgChannelMsg msgChannelMsg) {
        ContentValues values = new ContentValues();
        CardUtils.info(TAG, "msgChannelMsg.msgid="+msgChannelMsg.msgid+" requestExchangeMessage.Msg_type="+requestExchangeMessage.Msg_type + " from_user="+requestExchangeMessage.From_userid);
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("type", "5");
        values.put("status", 0);


        values.put("data1", requestExchangeMessage.Exchange_token);
        values.put("data2", requestExchangeMessage.getMode());

        values.put("data3", requestExchangeMessage.From_userid);
        values.put("data4", userName);
        values.put("data5", requestExchangeMessage.Msg_type);
        values.put("data6", requestExchangeMessage.From_profile_key);

        // Lookup is by sender (data3 = From_userid), so a later request from the same user
        // overwrites the earlier row and resets status to 0. deleteCytaTiaMessage removes
        // rows by the same column.
        long id = findCytaTiaMessageId(context, requestExchangeMessage.From_userid);
        if (id > 0) {
            CardUtils.debug(TAG,"insertCytaTiaMessage this userId message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }
    }

    public static void insertLoginMessage(Context context, Notice noticeInfo) {
        // Both conditions must hold: logged out and on the default account. Otherwise nothing is
        // stored and the preference flag is left unchanged.
        if (!CardUtils.isAccountLogOut(context) || !CardUtils.isDefaultAccount(context)) {
            //
            //  非退出登录状态不保存提示消息
            //
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", "4");
        values.put("data1", noticeInfo.title);
        values.put("data2", noticeInfo.body);
        values.put("status", 0);

        long id = findLoginMessageId(context);
        // At most one type 4 row is kept. A newer notice replaces the title and body and marks the
        // row unread again.
        if (id > 0) {
            // the login message is exist
            CardUtils.debug(TAG,"insertLoginMessage login message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Set after every stored notice; commit() writes synchronously on the calling thread.
        sp.edit().putBoolean("key_has_notice_5_cards", true).commit();
    }

    /**
     * Returns the first type 4 row id, or -1 when none exists.
     */
    private static long findLoginMessageId(Context context) {
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"_id"},
                "type='4'",
                null,
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static void insertCorpCardShareMessage(Context context, CorpCardShareEntity e, MsgChannelMsg msgChannelMsg, boolean isRead) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("type", "6");
        values.put("status", isRead ? 1 : 0);

        values.put("data1", e.SharedFromName);
        values.put("data2", e.FileName);
        values.put("data3", e.SharedName);
        values.put("data4", e.angel);
        values.put("data5", e.templateId);

        // Corp card shares are keyed by FileName (data2), the same column that
        // updateCorpCardShareStatusByFilename and getCorpCardShareFileName use. isRead comes from
        // the caller, not from user_read_time.
        long id = findCorpCardShareMessageId(context, e.FileName);
        if (id > 0) {
            CardUtils.debug(TAG,"insertCorpCardShareMessage message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }

        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
    }

    public static void deleteCorpCardShareMessage(Context context, long accountId) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='6' AND account_id=" + accountId , null);
    }

    public static void deleteTaskCooperationMessage(Context context, long accountId) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='7' AND account_id=" + accountId , null);
    }

    private static long findCorpCardShareMessageId(Context context, String fileName) {
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"_id"},
                "type='6' AND data2=?",
                new String[]{fileName},
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static void deleteCytaTiaMessage(Context context, String fromUserId) {

        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='5' AND data3=?",
                new String[]{fromUserId});
    }

    public static void deleteCardUpdateMessage(Context context, String cardId) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='2' AND data1=?",
                new String[]{cardId});
    }

    public static void deleteAllCytaTiaMessage(Context context, long accountId) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='5' AND account_id=" + accountId , null);
    }

    public static void deleteLoginMessage(Context context) {
        context.getContentResolver().delete(MessageContract.CONTENT_URI,
                "type='4'", null);
    }

    /**
     * 查询所有未读消息总个数
     */
    public static int getUnreadMessageNum(Context context) {
        int num = 0;
        // Type 8 is left out because join requests are counted from data1 in getApplyJoinCorpNum,
        // and getNotifyNum adds the two counts. Counting the type 8 row here as well would add one
        // more to the total.
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "status=0 AND type!=?",
                new String[] { "8" },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;

    }

    /**
     * Counts rows of the type whether read or not.
     */
    public static int getMessageNumByType(Context context, String msgType) {
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "type=?",
                new String[]{msgType},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;

    }

    public static int getUnreadMessageNumByType(Context context, String type) {
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "type=? AND status=0",
                new String[]{type},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    public static int getCytaTiaMessageNum(Context context) {
        int num = 0;
        // Leaves out exchange rows whose Msg_type (data5) is 2.
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "type='5' AND data5!=2",
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    public static int getCardUpdateMessageNum(Context context) {
        // 名片更新消息数量
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "type='2' AND data5=1",
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    public static int getUnreadAssignMessageNum(Context context) {
        // 查询状态为未读的分配任务消息
        int num = 0;
        // data7=1 restricts the count to assignment rows; status changes share type 7.
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "type='7' AND data7=1 AND status=0",
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    public static int getUnreadTaskCompleteMessageNum(Context context) {
        // 查询状态为未读的任务完成消息
        int num = 0;
        // Counts unread status-change rows whose Action (data3) is 2.
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"count(_ID)"},
                "type='7' AND data7=2 AND status=0 AND data3=2",
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    public static ArrayList<String> getExchangeUnreadMsgIdArray(Context context) {
        ArrayList<String> msgIdArray = new ArrayList<String>();
        Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "10");
        // The type 10 URI covers rows written by insertGiveBackChangeMessage, and only unread ones
        // are listed. The list is empty when nothing matches or no cursor is returned.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "_id", "msg_id" },
                "status=0",
                null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                msgIdArray.add(cursor.getString(cursor.getColumnIndex("msg_id")));
            }
            cursor.close();
        }
        return msgIdArray;
    }

    public static boolean insertPersonalChangeMessage(Context context, PersonalChangeMessage pChangeMessage, MsgChannelMsg msgChannelMsg) {
        boolean isExist = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);
        values.put("type", "9");

        values.put("data1", pChangeMessage.Card);
        values.put("data2", pChangeMessage.Card_name);
        values.put("data3", pChangeMessage.Company);
        values.put("data4", pChangeMessage.Ori_position);
        values.put("data5", pChangeMessage.Cur_position);
        values.put("data6", pChangeMessage.Effect_time);
        values.put("data7", pChangeMessage.Change_id);

        long id = findMessageIdByMsgId(context, msgChannelMsg.msgid);
        if (id > 0) {
            CardUtils.debug(TAG,"insertPersonalChangeMessage message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
            isExist = true;
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
        return isExist;
    }

    /**
     * The lookup ignores type, so a msg_id stored under any type counts as existing; the first
     * match wins. Returns -1 when none is found.
     */
    private static long findMessageIdByMsgId(Context context, String msgid) {
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"_id"},
                "msg_id=?",
                new String[]{msgid},
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }


    public static boolean insertGiveBackChangeMessage(Context context, ReceivedGiveBackMessage receivedGiveBackMessage, MsgChannelMsg msgChannelMsg) {
        boolean isExist  = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);
        values.put("type", "10");

        values.put("data1", receivedGiveBackMessage.Company);
        values.put("data2", receivedGiveBackMessage.Name);
        values.put("data3", receivedGiveBackMessage.Position);
        values.put("data4", receivedGiveBackMessage.ReceiveTime);
        values.put("data5", receivedGiveBackMessage.FileName);

        long id = findMessageIdByMsgId(context, msgChannelMsg.msgid);
        if (id > 0) {
            CardUtils.debug(TAG,"insertPersonalChangeMessage message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
            isExist = true;
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
        return isExist;
    }

    public static ArrayList<String> getPersonalChangeUnreadMsgIdArray(Context context) {
        ArrayList<String> msgIdArray = new ArrayList<String>();
        Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "9");
        // The type 9 URI covers rows written by insertPersonalChangeMessage, and only unread ones
        // are listed. The list is empty when nothing matches or no cursor is returned.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "_id", "msg_id" },
                "status=0",
                null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                msgIdArray.add(cursor.getString(cursor.getColumnIndex("msg_id")));
            }
            cursor.close();
        }
        return msgIdArray;
    }

    /**
     * Marks every row of the type as read.
     */
    public static void updateMessageStatusByType(Context context, String type) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MessageContract.CONTENT_URI, values,
                "type=?",
                new String[]{type});
    }

    public static void updateCorpCardShareStatusByFilename(Context context, String fileName) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MessageContract.CONTENT_URI, values,
                "type='6' AND data2=?",
                new String[]{fileName});
    }

    /**
     * Marks every row with this msg_id as read, whatever its type.
     */
    public static void updateMessageStatusByMsgId(Context context, String msgid) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MessageContract.CONTENT_URI, values,
                "msg_id=?",
                new String[]{msgid});
    }

    public static void updateUnreadMessageToRead(Context context) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        // Type 8 is excluded to match getUnreadMessageNum, so join requests keep their unread
        // status through a mark-all.
        context.getContentResolver().update(MessageContract.CONTENT_URI, values,
                "status=0 AND type!=?",
                new String[] { "8" });
    }

    public static int getApplyJoinCorpNum(Context context) {
        // 申请加入企业的请求数
        int num = 0;
        // Reads data1 of the first type 8 row as a number; that column carries message.Requests
        // from insertApplyToJoinCorpMessage. The result is 0 when no row exists.
        Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "8");
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "data1" },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }


    /**
     * Marks all type 11 rows as read and then notifies observers of the message URI.
     */
    public static void updateUploadCardMessageRead(Context context) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        CardUtils.debug(TAG,"insertAssigneeTaskMessage message allready have");
        Uri uri = MessageContract.CONTENT_URI;
        context.getContentResolver().update(uri, values, "type=11", null);
        context.getContentResolver().notifyChange(uri,null);
    }

    public static void insertApplyToJoinCorpMessage(Context context, ApplyJoinToCorpMessage message, MsgChannelMsg msgChannelMsg) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("type", "8");
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);

        values.put("data1", message.Requests);
        values.put("data2", message.Operator);

        // Type 8 is kept as a single row. An existing row is overwritten with the latest Requests
        // and Operator, and duplicates are collapsed by the lookup before the insert.
        long id = findMessageIdByType(context, "8");
        if (id > 0) {
            CardUtils.debug(TAG,"insertApplyToJoinCorpMessage message allready have");
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
    }

    public static boolean insertAssigneeTaskMessage(Context context, AssigneeTaskMessage messageInfo, MsgChannelMsg msgChannelMsg) {
        boolean isExist = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("type", "7");
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);

        values.put("data1", messageInfo.Task_id);
        values.put("data2", messageInfo.Assignee);
        values.put("data3", messageInfo.Title);
        values.put("data4", messageInfo.Expire_time);
        values.put("data5", messageInfo.Revision_time);
        values.put("data6", messageInfo.Related_card_name);
        values.put("data8", messageInfo.Operate_time);
        // data7 tells the two kinds of type 7 rows apart: 1 for assignments, 2 for status changes.
        // The count queries and findTaskHistoryRef filter on it. The other data columns mean
        // different things per kind: data3 is Title here but Action in a status change, and data8
        // is Operate_time here but the msgid history there.
        values.put("data7", 1);
        values.put("data9", messageInfo.Related_card);

        long id = findMessageIdByMsgId(context, msgChannelMsg.msgid);
        if (id > 0) {
            CardUtils.debug(TAG,"insertAssigneeTaskMessage message allready have");
            isExist = true;
            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        }
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
        return isExist;
    }

    public static boolean insertTaskStatusChangeMessage(Context context, TaskStatusChangeMessage messageInfo, MsgChannelMsg msgChannelMsg) {

        boolean isExist = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);
        values.put("type", "7");
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);

        values.put("data1", messageInfo.Task_id);
        values.put("data2", messageInfo.Title);
        values.put("data3", messageInfo.Action);
        values.put("data4", messageInfo.Operator);
        values.put("data5", messageInfo.Operate_time);
        values.put("data6", messageInfo.Related_card_name);
        // Must stay 2, because getUnreadTaskCompleteMessageNum and findTaskHistoryRef select
        // status changes by data7=2.
        values.put("data7", 2);
        values.put("data9", messageInfo.Expire_time);
        values.put("data10", messageInfo.Related_card);

        long id = 0;
        // Action 1 updates are merged. The msgid is appended to the data8 history of the
        // still-unread completion row for the same task, so repeated updates show as one entry.
        // For example, a stored history "m1,m2" plus an incoming "m3" becomes "m1,m2,m3".
        if (messageInfo.Action == 1) {
            // 追加到同一任务的历史消息记录
            ChatMessageRef tempRef = findTaskHistoryRef(context, messageInfo.Task_id);
            if (tempRef != null) {
                id = tempRef.messageTableId;

                // An append counts as new, so the caller gets false here even though an existing
                // row was rewritten. A msgid already in the history is not appended again.
                String history = tempRef.historyMsgIdArray;
                if (("," + history + ",").contains("," + msgChannelMsg.msgid + ",")) {
                    isExist = true;
                } else {
                    isExist = false;
                    history = history + "," + msgChannelMsg.msgid;
                }
                values.put("data8", history);
                Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // With no row to append to, the history starts with this msgid alone, and the
                // usual msg_id lookup decides between update and insert.
                values.put("data8", msgChannelMsg.msgid);
                id = findMessageIdByMsgId(context, msgChannelMsg.msgid);
                if (id > 0) {
                    CardUtils.debug(TAG,"insertTaskStatusChangeMessage message allready have");
                    isExist = true;
                    Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
                    context.getContentResolver().update(uri, values, null, null);
                } else {
                    context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
                }
            }
        } else {
            id = findMessageIdByMsgId(context, msgChannelMsg.msgid);
            if (id > 0) {
                CardUtils.debug(TAG,"insertTaskStatusChangeMessage message allready have");
                Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
                context.getContentResolver().update(uri, values, null, null);
                isExist = true;
            } else {
                context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
            }
        }
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI,null);
        return isExist;
    }



    /**
     * Matches only unread type 7 status-change rows (data7=2) whose Action (data3) is 1 and whose
     * Task_id (data1) equals taskId. Returns the first such row, or null. Once that row is marked
     * read, the next Action 1 update starts a new row.
     */
    private static ChatMessageRef findTaskHistoryRef(Context context, long taskId) {
        ChatMessageRef re = null;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"_id", "data8"},
                "type=? AND data7=2 AND status=0 AND data3=1 AND data1=" + taskId,
                new String[]{"7"},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                re = new ChatMessageRef(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
        }
        return re;
    }

    public static void dealCancelMessage(Context context, MsgStatusMessage msg) {
        // Dispatch is on the stored type of the cancelled message. A null type (no local row) or
        // any other type leaves everything as it is.
        String type = getMessageTypeByMsgId(context, msg.Message_ID);
        CardUtils.info(TAG, "dealCancelMessage dealType=" + type + " msg.Message_ID="+msg.Message_ID);
        if ("5".equals(type)) {
            // Passes data3 and data6 of the row; both are null when the row is gone by the time of
            // this second query.
            String[] fileNames = getMessageFileNames(context, msg.Message_ID);
            CytaTiaUtil.deleteCardTempFiles(fileNames[0], fileNames[1]);
        } else if ("6".equals(type)) {
            String fileName = getCorpCardShareFileName(context, msg.Message_ID);
            if (!TextUtils.isEmpty(fileName)) {
                // Marks every type 6 row with this file name as read, not only the cancelled one.
                updateCorpCardShareStatusByFilename(context, fileName);
            }
        } else if ("7".equals(type)) {
            // Task messages are marked read, not removed.
            updateMessageStatusByMsgId(context, msg.Message_ID);
        }

    }

    private static String[] getMessageFileNames(Context context, String msgid) {
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"data3", "data6"},
                "msg_id=?",
                new String[]{msgid},
                null);
        String[] result = new String[2];
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getString(0);
                result[1] = cursor.getString(1);
            }
            cursor.close();
        }
        return result;
    }

    private static String getCorpCardShareFileName(Context context, String msgid) {
        String result = null;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"data2"},
                "type='6' AND msg_id=?",
                new String[]{msgid},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    public static String getMessageTypeByMsgId(Context context, String msgId) {
        String type = null;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[] { "type" },
                "msg_id=?",
                new String[]{msgId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                type = cursor.getString(0);
            }
            cursor.close();
        }
        return type;
    }

    /**
     * Returns false only when the stored data5 is 2. A missing row keeps the default of 1 and
     * returns true.
     */
    public static boolean isNeedDeleteThisMessage(Context context, String msgid) {
        boolean result =true;
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[]{"data5"},
                "msg_id=?",
                new String[]{msgid},
                null);
        int personChangeType = 1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                personChangeType = cursor.getInt(0);
            }
            cursor.close();
        }
        if (2 == personChangeType) {
            result =false;
        }
        return result;
    }

    /**
     * Returns data4 of the first type 5 row other than id, or null when that row is the only one.
     */
    public static String getCytaTiaOtherName(Context context, long id) {
        String result = null;
        Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "5");
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "data4" },
                "_id!=?",
                new String[]{String.valueOf(id)},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Sum of both counts, each used only when it is positive. For example, 3 unread messages and 2
     * join requests give 5, while a data1 of -1 adds nothing.
     */
    public static int getNotifyNum(Context context) {
        int unreadNum = getUnreadMessageNum(context);
        int applyJoinNum = getApplyJoinCorpNum(context);
        int result = 0;
        if (unreadNum > 0) {
           result = unreadNum;
        }
        if (applyJoinNum > 0) {
            result += applyJoinNum;
        }
        return result;
    }

}
