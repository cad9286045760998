/*
 * Stores, counts, updates and deletes rows of the message table through the ContentResolver at
 * MessageTable.CONTENT_URI. In that table a string type column tells kinds of message apart, and
 * the generic data1 to data10 columns hold fields whose meaning depends on that type. Most insert
 * methods build a ContentValues from the incoming entity plus the MsgChannelMsg channel fields.
 * They then look up an existing row by a key that depends on the type, using one of the private
 * getMessageTableId helpers; a hit is overwritten through its _id URI and a miss is inserted.
 * Counting methods run count(_ID) queries, with status=0 treated as unread and status=1 as read.
 * dealCancelMessage reads a row's type by msg_id and sends it to the matching cancel or status
 * update.
 */
package com.pelrofen.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import app.cytatia.CytaTiaUtil;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.entity.ARCardMessageEntity;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.entity.CorpCardShareEntity;
import com.pelrofen.camcard.entity.LoginMessageEntity;
import com.pelrofen.camcard.entity.ModifyTaskHistoryEntity;
import com.pelrofen.camcard.entity.SystemMessageEntity;
import com.pelrofen.camcard.main.data.MessageTable;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.data.ApplyJoinToCorpMessage;
import com.pelrofen.tianshu.message.data.AssigneeTaskMessage;
import com.pelrofen.tianshu.message.data.MsgStatusMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import com.pelrofen.tianshu.message.data.TaskStatusChangeMessage;

import java.util.ArrayList;

/**
 * Holds only static methods and one constant, with no shared mutable state; each query method
 * opens and closes its own cursor, so the methods may be called in any order and from separate
 * callers.
 */
public class MessageUtil
{
    /**
     * Log tag passed to CardUtils.debug and CardUtils.info by the insert and cancel paths below.
     */
    public static final String TAG = "MessageUtil";

    // 更新Message的状态
    public static void updateMessageStatusByMsgId(final Context context, String msgId)
    {
        // Sets status to 1 on every row whose msg_id equals msgId; if no row matches, the table is
        // left unchanged. dealCancelMessage uses this to mark type '7' rows read.
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MessageTable.CONTENT_URI, values, "msg_id=?",
                new String[]
                {
                    msgId
                });
    }

    /**
     * Marks every row of the given type as read in a single update; for example, passing '5'
     * clears the unread state of all rows of that type at once, which getUnreadMessageNumByType
     * then reports as 0.
     */
    public static void updateMessageStatusByType(final Context context, String type)
    {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MessageTable.CONTENT_URI, values, "type=?",
                new String[]
                {
                    type
                });
    }
    
    /**
     * Matches only type '6' rows whose data2 holds this file name. data2 is where
     * insertCorpCardShareMessage stores entity.FileName, and dealCancelMessage reaches this method
     * after getCorpVCFNameByMessageId has resolved the name.
     */
    public static void updateCorpCardShareStatusByFilename(final Context context, String mVcfFileName)
    {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MessageTable.CONTENT_URI, values, "type='6' AND data2=?", new String[]
        {
            mVcfFileName
        });
    }

    // 得到未读的Message的数量
    public static int getUnreadMessageNum(final Context context)
    {
        // Starts at 0, so a null cursor or an empty result both yield 0. The count(_ID) projection
        // makes the provider return one row whose first column is the number of status=0 rows
        // across every type.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "count(_ID)" }, "status=0",
                null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            // The close sits inside the null check and after moveToFirst, so the cursor is
            // released whether or not a row was read; every count method below follows the same
            // pattern.
            cursor.close();
        }
        return num;
    }
    
    //获取未读的task_assign类型的数量
    public static int getUnreadAssignMessageNum(final Context context)
    {
        // Counts unread type '7' rows with data7=1. insertAssigneeTaskMessage writes that value,
        // so status-change rows of the same type (data7=2) are left out.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "count(_ID)" }, "type='7' AND data7=1 AND status=0",
                null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }
    
    //获取未读的task_assign类型中的完成的数量
    public static int getUnreadTaskCompleteMessageNum(final Context context)
    {
        // Counts unread type '7' rows with data7=2, which insertTaskStatusChangeMessage writes,
        // and narrows them to data3=2. In those rows data3 holds the Action field, so only Action
        // 2 rows count here; Action 1 rows are the merged rows built in
        // insertTaskStatusChangeMessage.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "count(_ID)" }, "type='7' AND data7=2 AND status=0 AND data3=2",
                null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    // 根据Message的类型来获取未读的数量
    public static int getUnreadMessageNumByType(final Context context, String type)
    {
        // The type is bound as a selection argument, so any type string works; for example, '6'
        // counts unread share rows, and a type that was never stored gives 0.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "count(_ID)" }, "type=? AND status=0", new String[]
                    { type }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    // 根据Message的类型来获取总数量
    public static int getMessageNumByType(final Context context, String type)
    {
        // Same query as getUnreadMessageNumByType but without the status filter, so read rows are
        // counted as well.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                { "count(_ID)" }, "type=?", new String[]
                { type }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    // 获取已下载的名片更新消息的数量
    public static int getCardUpdateMessageNum(final Context context)
    {
        // Counts type '2' rows whose data5 is 1. insertCardUpdateMessage writes data5=0 and
        // updateCardUpdateDownloadStatus sets it to 1, so only rows that have passed through that
        // call are counted.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "count(_ID)" }, "type='2' AND data5=1", null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    // 获取名片交换消息的数量（不含data5为2的消息）
    public static int getCytaTiaMessageNum(final Context context)
    {
        // Counts type '5' rows whose data5, the Msg_type that insertCytaTiaMessage copies in, is
        // not 2. The value 2 is also the one isNeedDeleteThisMessage treats as a row to keep.
        int num = 0;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "count(_ID)" }, "type='5' AND data5!=2", null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    /**
     * 返回要查询其他方的姓名
     * 
     * @param context
     * @param messageId
     */
    public static String getCytaTiaOtherName(final Context context, long messageId)
    {
        String name = null;
        // The type URI suffix "5" limits the query to card exchange rows. The current row is
        // excluded, and data4 (the sender name stored by insertCytaTiaMessage) of the first
        // remaining row is returned, or null if there is none.
        Uri uri = Uri.parse(MessageTable.CONTENT_URI_TYPE + "5");
        Cursor csr = context.getContentResolver().query(uri, new String[]
        { "data4" }, "_id!=?",
                new String[]
                { String.valueOf(messageId) }, null);
        if (csr != null)
        {
            if (csr.moveToFirst())
            {
                name = csr.getString(0);
            }
            csr.close();
        }
        return name;
    }

    /*
     * 用于存储AR名片消息的属性
     */
    public static class ARCardResult
    {
        public long preMessageId = -1; // 之前AR名片消息的ID
        public int preResultType = -1; // 之前AR名片消息的Type类型
    }

    /**
     * 根据名片VCFID来取得CardUpdateEntity
     * 
     * @param context
     * @param vcfId
     * @return
     */
    public static CardUpdateEntity getCardUpdateEntityByVCFId(final Context context, String vcfId)
    {
        // Returns null without querying when vcfId is null or empty, and also returns null when no
        // row has that data1. Otherwise it reads the first match.
        CardUpdateEntity cardUpdateEntity = null;
        if (!TextUtils.isEmpty(vcfId))
        {
            String token = null;
            long updateTime = 0;
            String messageId = null;
            Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
            { "data2", "data3", "data4" },
                    "data1=?", new String[]
                    { vcfId }, null);
            if (cursor != null)
            {
                // i walks the projection in order: data2 gives the token, data3 the update time
                // and data4 the message id. These are the columns where insertCardUpdateMessage
                // stores mToken, mUpdateTime and mMessageId, so adding or reordering projection
                // columns must be matched here.
                int i = 0;
                if (cursor.moveToFirst())
                {
                    token = cursor.getString(i++);
                    updateTime = cursor.getLong(i++);
                    messageId = cursor.getString(i++);
                    cardUpdateEntity = new CardUpdateEntity(vcfId, token, updateTime, messageId);
                }
                cursor.close();
            }
        }
        return cardUpdateEntity;
    }

    /**
     * Finds the row whose data4 equals the given id and returns its data1, or null. For type '2'
     * rows, data4 is the CardUpdateEntity's mMessageId rather than the msg_id column.
     * dealCancelMessage passes the pushed Message_ID here.
     */
    private static String getVCFIDByMessageId(final Context context, String messageId)
    {
        String vcfId = null;

        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "data1" }, "data4=?", new String[]
        { messageId }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                vcfId = cursor.getString(0);
            }
            cursor.close();
        }
        return vcfId;
    }
    
    /**
     * Returns data2 (the share file name) of the first type '6' row whose msg_id matches, or null.
     * String.valueOf turns a null argument into the text "null", which is then bound as the value.
     */
    private static String getCorpVCFNameByMessageId(final Context context, String messageId)
    {
        String vcfId = null;

        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "data2" }, "type='6' AND msg_id=?", new String[]
        { String.valueOf(messageId) }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                vcfId = cursor.getString(0);
            }
            cursor.close();
        }
        return vcfId;
    }

    /**
     * Returns data3 of the first row with this msg_id, or null. For type '5' rows that column
     * holds From_userid, which dealCancelMessage then hands to CytaTiaUtil.cancelCytaTia.
     */
    private static String getUserIdByMessageId(final Context context, String messageId)
    {
        String vcfId = null;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "data3" }, "msg_id=?", new String[]
        { messageId }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                vcfId = cursor.getString(0);
            }
            cursor.close();
        }
        return vcfId;
    }

    // 更新CardUpdateMessage的下载状态
    public static void updateCardUpdateDownloadStatus(final Context context, String vcfId)
    {
        // Setting data5 to 1 moves the row for this vcfId out of getCardUpdateUnDownloadList and
        // into getCardUpdateList and getCardUpdateMessageNum.
        ContentValues values = new ContentValues();
        values.put("data5", 1);
        // insertCardUpdateMessage stores these rows with status 1, so resetting status to 0 here
        // makes a finished download show as unread in getUnreadMessageNum.
        values.put("status", 0); // 初始化Message的状态
        context.getContentResolver().update(MessageTable.CONTENT_URI, values, "type='2' AND data1=?", new String[]
        { vcfId });
    }

    /**
     * Builds one entity per type '2' row still at data5=0, from vcfId and token only. It returns
     * an empty list, never null, when the cursor is null or holds no rows.
     */
    public static ArrayList<CardUpdateEntity> getCardUpdateUnDownloadList(final Context context)
    {
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI,
                new String[]
                    { "data1", "data2" },
                "type='2' AND data5=0", null,
                null);
        ArrayList<CardUpdateEntity> cardList = new ArrayList<CardUpdateEntity>();
        if (cursor != null)
        {
            String vcfId = null;
            String token = null;
            // A fresh cursor sits before the first row, so moveToNext visits every row, the first
            // one included.
            while (cursor.moveToNext())
            {
                int i = 0;
                vcfId = cursor.getString(i++);
                token = cursor.getString(i++);
                CardUpdateEntity cardUpdateEntity = new CardUpdateEntity(vcfId, token);
                cardList.add(cardUpdateEntity);
            }
            cursor.close();
        }
        return cardList;
    }

    /**
     * Returns the downloaded type '2' rows with the newest update time first, because data3 holds
     * mUpdateTime and is sorted DESC; the list is empty when there are none.
     */
    public static ArrayList<CardUpdateEntity> getCardUpdateList(final Context context)
    {
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "data1", "data2", "data3", "data4" },
                "type='2' AND data5=1", null,
                "data3 DESC");
        ArrayList<CardUpdateEntity> cardList = new ArrayList<CardUpdateEntity>();
        if (cursor != null)
        {
            String vcfId = null;
            String token = null;
            String messageId = null;
            long updateTime = 0;
            while (cursor.moveToNext())
            {
                int i = 0;
                vcfId = cursor.getString(i++);
                token = cursor.getString(i++);
                updateTime = cursor.getLong(i++);
                messageId = cursor.getString(i++);
                CardUpdateEntity cardUpdateEntity = new CardUpdateEntity(vcfId, token, updateTime, messageId);
                cardList.add(cardUpdateEntity);
            }
            cursor.close();
        }
        return cardList;
    }

    public static void insertARCardMessage(final Context context, ARCardMessageEntity arCardMessage)
    {
    }

    public static void insertLoginMessage(final Context context, LoginMessageEntity arCardMessage)
    {
        // Acts only when CardUtils reports both a logged-out account and the default account;
        // otherwise nothing is written and the preference below is left alone.
        if (CardUtils.isAccountLogOut(context) && CardUtils.isDefaultAccount(context))
        {
            ContentValues values = new ContentValues();
            values.put("type", "4");
            values.put("data1", arCardMessage.title);
            values.put("data2", arCardMessage.body);
            values.put("status", 0);// 初始化Message的状态

            // At most one type '4' row is kept. getLoginMessageTableId returns -1 when there is
            // none; an existing row is overwritten with the new title and body and set back to
            // unread.
            long messageTableId = getLoginMessageTableId(context);
            if (messageTableId > 0)// 若已被添加
            {
                CardUtils.debug(TAG, "insertLoginMessage login message allready have");
                Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
                context.getContentResolver().update(uriMessage, values, null, null);
            }
            else
            {
                // 未被添加，则添加到数据库
                context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
            }
            // The key_has_notice_5_cards flag is set on both the update and the insert path.
            // commit writes synchronously before the method returns.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Editor editor = preferences.edit();
            editor.putBoolean("key_has_notice_5_cards", true);
            editor.commit();
        }
    }

    /**
     * Inserts a new row on every call, with no duplicate lookup. The type is given by the '0'
     * suffix on CONTENT_URI_TYPE instead of a type value, account_id is fixed to 0, and no status
     * is put.
     */
    public static void insertSystemMessage(Context context, SystemMessageEntity systemMessage)
    {
        ContentValues values = new ContentValues();
        values.put("account_id", 0);
        values.put("time", systemMessage.time);
        values.put("data1", systemMessage.content);
        values.put("data2", systemMessage.url);
        values.put("data3", systemMessage.title);
        Uri uri = Uri.parse(MessageTable.CONTENT_URI_TYPE + "0");
        context.getContentResolver().insert(uri, values);
    }

    public static void insertCardUpdateMessage(final Context context, CardUpdateEntity cardUpdateEntity,
            MsgChannelMsg msg)
    {

        // These six channel fields are the same set that every channel-backed insert in this class
        // writes, which is what lets getMessageTypeByMsgId and the msg_id lookups find the row
        // again.
        ContentValues values = new ContentValues();
        values.put("msg_id", msg.msgid);
        values.put("peeruid", msg.peeruserid);
        values.put("seq_num", msg.seq_num);
        values.put("time", msg.time);
        values.put("client_read_time", msg.client_read_time);
        values.put("user_read_time", msg.user_read_time);

        values.put("type", "2");
        // Stored as read at first; updateCardUpdateDownloadStatus later sets it back to 0 once the
        // download is recorded.
        values.put("status", 1);// 初始化Message的状态
        values.put("data1", cardUpdateEntity.mVCF_ID);
        values.put("data2", cardUpdateEntity.mToken);
        values.put("data3", cardUpdateEntity.mUpdateTime);
        values.put("data4", cardUpdateEntity.mMessageId);
        values.put("data5", 0);// 初始化Message的下载状态

        // The lookup key is data1 = vcfId. The update branch runs only for a real _id, because the
        // helper returns -1 when nothing matches.
        long messageTableId = getMessageTableIdByVCFId(context, cardUpdateEntity.mVCF_ID);
        if (messageTableId > 0)// 若已被添加
        {
            CardUtils.debug(TAG, "insertCardUpdateMessage cardupdate message allready have");
            Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
            context.getContentResolver().update(uriMessage, values, null, null);
        }
        else
        {
            // 添加到数据库
            context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
        }
    }

    /**
     * Writes or overwrites one type '5' row per sender. data4 keeps the sender name for
     * getCytaTiaOtherName, and data5 keeps Msg_type, which getCytaTiaMessageNum and
     * isNeedDeleteThisMessage compare with 2.
     */
    public static void insertCytaTiaMessage(final Context context, String senderName,
            RequestExchangeMessage requestExchangeMessage, MsgChannelMsg msgChannelMsg)
    {

        ContentValues values = new ContentValues();
        CardUtils.info(TAG, "msgChannelMsg.msgid=" + msgChannelMsg.msgid + " requestExchangeMessage.Msg_type="
                + requestExchangeMessage.Msg_type + " from_user=" + requestExchangeMessage.From_userid);
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);

        values.put("type", "5");
        values.put("status", 0);// 初始化Message的状态
        values.put("data1", requestExchangeMessage.Exchange_token);
        values.put("data2", requestExchangeMessage.getMode());
        values.put("data3", requestExchangeMessage.From_userid);
        values.put("data4", senderName);
        values.put("data5", requestExchangeMessage.Msg_type);

        // The key is the sender id in data3, not msg_id, so a second request from the same user
        // replaces the first. For example, two requests from user U leave one row that carries the
        // second msg_id and Msg_type.
        long messageTableId = getMessageTableIdByUserId(context, requestExchangeMessage.From_userid);
        if (messageTableId > 0)// 若已被添加
        {
            CardUtils.debug(TAG, "insertCytaTiaMessage this userId message allready have");
            Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
            context.getContentResolver().update(uriMessage, values, null, null);
        }
        else
        {
            // 添加到数据库
            context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
        }
    }

    /**
     * 插入部分名片分享的消息
     * 
     * @param context
     * @param entity
     * @param msgChannelMsg
     * @param isRead
     */
    public static void insertCorpCardShareMessage(final Context context, CorpCardShareEntity entity,
            MsgChannelMsg msgChannelMsg, boolean isRead)
    {

        // Status comes from the caller's isRead flag, not from user_read_time as in the type '7'
        // and '8' inserts.
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);

        values.put("type", "6");
        values.put("status", isRead ? 1 : 0);
        values.put("data1", entity.SharedFromName);
        values.put("data2", entity.FileName);
        values.put("data3", entity.SharedName);
        values.put("data4", entity.angel);
        values.put("data5", entity.templateId);

        // Rows are keyed by entity.FileName in data2 among type '6' rows, the same column that
        // updateCorpCardShareStatusByFilename and getCorpVCFNameByMessageId use.
        long messageTableId = getMessageTableIdByCorpShareFileName(context, entity.FileName);
        if (messageTableId > 0)// 若已被添加
        {
            CardUtils.debug(TAG, "insertCorpCardShareMessage message allready have");
            Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
            context.getContentResolver().update(uriMessage, values, null, null);
        }
        else
        {
            // 添加到数据库
            context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
        }
        // Sent after either the update or the insert, so observers registered on CONTENT_URI are
        // told of the change on both paths.
        context.getContentResolver().notifyChange(MessageTable.CONTENT_URI, null);
    }
    
    /**
     * 申请加入公司的消息
     * @param context
     * @param applyJoinToCorpMessage
     * @param msgChannelMsg
     */
    public static void insertApplyToJoinCorpMessage(final Context context, ApplyJoinToCorpMessage applyJoinToCorpMessage, MsgChannelMsg msgChannelMsg){
        
        // Only data1 (Requests) is stored for type '8'. The key is msg_id, so a message delivered
        // again overwrites its own row instead of adding one.
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);

        values.put("type", "8");
        // A user_read_time of 0 gives status 0, and any positive time gives 1.
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);// 需要判断是已读还是未读
        values.put("data1", applyJoinToCorpMessage.Requests);
        long messageTableId = getMessageTableIdByMsgId(context, msgChannelMsg.msgid);
        if (messageTableId > 0)// 若已被添加
        {
            CardUtils.debug(TAG, "insertApplyToJoinCorpMessage message allready have");
            Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
            context.getContentResolver().update(uriMessage, values, null, null);
        }
        else
        {
            // 添加到数据库
            context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
        }
        context.getContentResolver().notifyChange(MessageTable.CONTENT_URI, null);
    }
    
    /**
     * 任务分配的消息
     * @param context
     * @param assigneeTaskMessage
     * @param msgChannelMsg
     * @return
     */
    public static boolean insertAssigneeTaskMessage(final Context context, AssigneeTaskMessage assigneeTaskMessage, MsgChannelMsg msgChannelMsg){
        // Tells the caller whether a row with this msg_id already existed and was updated (true)
        // or was newly inserted (false).
        boolean hasExist = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);

        values.put("type", "7");
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);// 需要判断是已读还是未读
        // The meaning of each column depends on data7. In assignment rows, data2 is Assignee,
        // data8 is Operate_time and data9 is Related_card; insertTaskStatusChangeMessage instead
        // puts Title in data2, a list of msg ids in data8 and Expire_time in data9.
        values.put("data1", assigneeTaskMessage.Task_id);
        values.put("data2", assigneeTaskMessage.Assignee);
        values.put("data3", assigneeTaskMessage.Title);
        values.put("data4", assigneeTaskMessage.Expire_time);
        values.put("data5", assigneeTaskMessage.Revision_time);
        values.put("data6", assigneeTaskMessage.Related_card_name);
        values.put("data8", assigneeTaskMessage.Operate_time);
        // data7=1 separates assignment rows from status-change rows (data7=2) within type '7';
        // getUnreadAssignMessageNum counts on this value.
        values.put("data7", 1);//Assigne任务属于类型
        values.put("data9", assigneeTaskMessage.Related_card);
        
        long messageTableId = getMessageTableIdByMsgId(context, msgChannelMsg.msgid);
        if (messageTableId > 0)// 若已被添加
        {
            hasExist = true;
            CardUtils.debug(TAG, "insertAssigneeTaskMessage message allready have");
            Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
            context.getContentResolver().update(uriMessage, values, null, null);
        }
        else
        {
            // 添加到数据库
            context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
        }
        context.getContentResolver().notifyChange(MessageTable.CONTENT_URI, null);
        return hasExist;
    }
    
    /**
     * 协作人状态改变的消息
     * @param context
     * @param taskStatusChangeMessage
     * @param msgChannelMsg
     * @return
     */
    public static boolean insertTaskStatusChangeMessage(final Context context, TaskStatusChangeMessage taskStatusChangeMessage, MsgChannelMsg msgChannelMsg){
        // Returns true only when a row with this msg_id was found and updated. The Action 1 merge
        // path returns false even though it also updates an existing row.
        boolean hasExist = false;
        ContentValues values = new ContentValues();
        values.put("msg_id", msgChannelMsg.msgid);
        values.put("peeruid", msgChannelMsg.peeruserid);
        values.put("seq_num", msgChannelMsg.seq_num);
        values.put("time", msgChannelMsg.time);
        values.put("client_read_time", msgChannelMsg.client_read_time);
        values.put("user_read_time", msgChannelMsg.user_read_time);

        values.put("type", "7");
        values.put("status", msgChannelMsg.user_read_time > 0 ? 1 : 0);// 需要判断是已读还是未读
        values.put("data1", taskStatusChangeMessage.Task_id);
        values.put("data2", taskStatusChangeMessage.Title);
        values.put("data3", taskStatusChangeMessage.Action);
        values.put("data4", taskStatusChangeMessage.Operator);
        values.put("data5", taskStatusChangeMessage.Operate_time);
        values.put("data6", taskStatusChangeMessage.Related_card_name);
        values.put("data7", 2);//TaskStatusMessage属于类型
        values.put("data9", taskStatusChangeMessage.Expire_time);
        values.put("data10", taskStatusChangeMessage.Related_card);
        // Action 1 messages for one task are folded into a single unread row, whose data8 collects
        // the msg ids.
        if (taskStatusChangeMessage.Action == 1)//历史更改合并到已有的未读消息中
        {
            ModifyTaskHistoryEntity modifyTaskHistoryEntity = getHistoryModifyUnreadTaskMessageIdArray(context, taskStatusChangeMessage.Task_id);
            if (modifyTaskHistoryEntity != null)
            {
                // Appends the new id to the stored comma-separated list; for example, data8 'a,b'
                // plus msgid 'c' becomes 'a,b,c'. The matched row keeps its _id, but all other put
                // columns, msg_id included, take this message's values.
                String unreadIdArray = modifyTaskHistoryEntity.historyMsgIdArray + "," + msgChannelMsg.msgid;
                values.put("data8", unreadIdArray);
                Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, modifyTaskHistoryEntity.messageTableId);
                context.getContentResolver().update(uriMessage, values, null, null);
            } else {
                // No unread Action 1 row exists for this task, so the list starts with this
                // message's own id.
                values.put("data8", msgChannelMsg.msgid);
                long messageTableId = getMessageTableIdByMsgId(context, msgChannelMsg.msgid);
                if (messageTableId > 0)// 若已被添加
                {
                    hasExist = true;
                    CardUtils.debug(TAG, "insertTaskStatusChangeMessage message allready have");
                    Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
                    context.getContentResolver().update(uriMessage, values, null, null);
                }
                else
                {
                    // 添加到数据库
                    context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
                }
            }
        } else { 
            // Any Action other than 1 is stored as its own row keyed by msg_id. data8 is not put
            // here, so updating an existing row leaves its old data8 in place.
            long messageTableId = getMessageTableIdByMsgId(context, msgChannelMsg.msgid);
            if (messageTableId > 0)// 若已被添加
            {
                hasExist = true;
                CardUtils.debug(TAG, "insertTaskStatusChangeMessage message allready have");
                Uri uriMessage = ContentUris.withAppendedId(MessageTable.CONTENT_URI, messageTableId);
                context.getContentResolver().update(uriMessage, values, null, null);
            }
            else
            {
                // 添加到数据库
                context.getContentResolver().insert(MessageTable.CONTENT_URI, values);
            }
        }
        // Sent on every branch, after the write.
        context.getContentResolver().notifyChange(MessageTable.CONTENT_URI, null);
        return hasExist;
    }
    
    /**
     * 获取同一个taskId对应的history modify
     * @param context
     * @param taskId
     * @return
     */
    private static ModifyTaskHistoryEntity getHistoryModifyUnreadTaskMessageIdArray(final Context context, long taskId){
        // Finds the first unread type '7' status-change row (data7=2) with Action 1 (data3=1) for
        // this task and returns its _id and data8, or null. Once that row is read (status 1), the
        // next Action 1 message starts a new row. taskId is appended as decimal text, so 42 gives
        // data1=42.
        ModifyTaskHistoryEntity taskModifyInfo = null;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
                { "_id", "data8" }, 
                "type=? AND data7=2 AND status=0 AND data3=1 AND data1=" + taskId, new String[]
                    { "7" }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                taskModifyInfo = new ModifyTaskHistoryEntity(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
        }
        return taskModifyInfo;
    }

    // 获取之前的AR名片消息的ID
    private static ARCardResult getARCardMessageTableId(final Context context)
    {
        ARCardResult result = new ARCardResult();
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "_id", "data1" }, "type='3'", null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                result.preMessageId = cursor.getLong(0);
                result.preResultType = cursor.getInt(1);
            }
            cursor.close();
        }
        return result;
    }

    // 获取之前登录过期的Message的ID
    private static long getLoginMessageTableId(final Context context)
    {
        // Returns the _id of the first type '4' row, or -1; insertLoginMessage treats any value
        // above 0 as an existing row.
        long messageId = -1;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "_id" }, "type='4'", null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                messageId = cursor.getLong(0);
            }
            cursor.close();
        }
        return messageId;
    }

    // 从名片分享的文件名来获取MessageTableId
    private static long getMessageTableIdByCorpShareFileName(final Context context, String filename)
    {
        // Returns -1 when no type '6' row holds this file name in data2.
        long messageId = -1;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "_id" }, "type='6' AND data2=?", new String[]
        { filename }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                messageId = cursor.getLong(0);
            }
            cursor.close();
        }
        return messageId;
    }

    // 从vcfId来获取MessageTableId
    private static long getMessageTableIdByVCFId(final Context context, String vcfId)
    {
        // The selection tests only data1, so the first row of any type whose data1 equals vcfId is
        // returned, or -1 if there is none.
        long messageId = -1;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "_id" }, "data1=?", new String[]
        { vcfId }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                messageId = cursor.getLong(0);
            }
            cursor.close();
        }
        return messageId;
    }

    // 从userId来获取MessageTableId
    private static long getMessageTableIdByUserId(final Context context, String userId)
    {
        // The selection tests only data3, so the first row of any type whose data3 equals userId
        // is returned, or -1 if there is none.
        long messageId = -1;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "_id" }, "data3=?", new String[]
        { userId }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                messageId = cursor.getLong(0);
            }
            cursor.close();
        }
        return messageId;
    }
    
    private static long getMessageTableIdByMsgId(final Context context, String msgId)
    {
        // The msg_id lookup shared by the type '7' and '8' inserts; it returns -1 when the id is
        // absent.
        long messageId = -1;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "_id" }, "msg_id=?", new String[]
        { msgId }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                messageId = cursor.getLong(0);
            }
            cursor.close();
        }
        return messageId;
    }

    // 删除AR名片的消息
    public static void deleteARCardMessage(final Context context)
    {
        // Removes every type '3' row, read or unread.
        context.getContentResolver().delete(MessageTable.CONTENT_URI, "type='3'", null);
    }

    // 删除登录过期的消息
    public static void deleteLoginMessage(final Context context)
    {
        // Clears the one type '4' row that insertLoginMessage keeps, so the next
        // insertLoginMessage goes down its insert branch.
        context.getContentResolver().delete(MessageTable.CONTENT_URI, "type='4'", null);
    }

    // 删除指定的名片更新消息
    public static void deleteCardUpdateMessage(final Context context, String vcfId)
    {
        // Removes the type '2' row for this vcfId whatever its status or data5 value.
        context.getContentResolver().delete(MessageTable.CONTENT_URI,
                "type='2' AND data1=?", new String[]
                { vcfId });
    }

    // 删除指定的名片交换消息
    public static void deleteCytaTiaMessage(final Context context, String userId)
    {
        // Deletes by the data3 user id, the same key insertCytaTiaMessage uses, so one call
        // removes that sender's row.
        context.getContentResolver().delete(MessageTable.CONTENT_URI,
                "type='5' AND data3=?", new String[]
                { userId });
    }
    
    /**删除accountId下对应的type为名片交换的记录*/
    public static void deleteAllCytaTiaMessage(final Context context, long accountId)
    {
        // accountId is appended as decimal text; type '5' rows with any other account_id are kept.
        context.getContentResolver().delete(MessageTable.CONTENT_URI,
                "type='5' AND account_id=" + accountId, null);        
    }
    
    
    public static void deleteCorpCardShareMessage(final Context context, long accountId)
    {
        // Removes all type '6' rows whose account_id equals accountId, read or not.
        context.getContentResolver().delete(MessageTable.CONTENT_URI,
                "type='6' AND account_id=" + accountId, null);   
    }
    
    /**删除accountId下对应的type为任务协作的记录*/
    public static void deleteTaskCooperationMessage(final Context context, long accountId)
    {
        // Removes both assignment (data7=1) and status-change (data7=2) rows of type '7' for this
        // account.
        context.getContentResolver().delete(MessageTable.CONTENT_URI,
                "type='7' AND account_id=" + accountId, null);
    }

    // 从消息数据库中取得消息的类型
    public static String getMessageTypeByMsgId(final Context context, String messageId)
    {
        // Returns the type text of the first row with this msg_id, or null when that id is absent.
        String type = null;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "type" }, "msg_id=?", new String[]
        { String.valueOf(messageId) }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                type = cursor.getString(0);
            }
            cursor.close();
        }
        return type;
    }

    /**
     * 处理推送接收到的cancel message
     * 
     * @param context
     * @param msg
     */
    public static void dealCancelMessage(final Context context, MsgStatusMessage msg)
    {
        // A null type, or a type outside the four branches such as '8', falls through and nothing
        // happens.
        String type = MessageUtil.getMessageTypeByMsgId(context, msg.Message_ID);
        CardUtils.info(TAG, "dealCancelMessage dealType=" + type + " msg.Message_ID=" + msg.Message_ID);
        if ("2".equals(type))
        {// 名片更新
            // The vcf id is found through data4 rather than msg_id; an empty result skips
            // CardUpdateUtil.cancelCardUpdate.
            String vcfId = MessageUtil.getVCFIDByMessageId(context, msg.Message_ID);
            if (!TextUtils.isEmpty(vcfId))
            {
                CardUpdateUtil.cancelCardUpdate(context, vcfId);
            }
        }
        else if ("5".equals(type))
        {// 名片交换
            // isNeedDeleteThisMessage runs twice, once for this log line and once for the test
            // below, and each run is its own query.
            CardUtils.info(TAG, "isNeedDeleteThisMessage(context, msg.Message_ID)=" + isNeedDeleteThisMessage(context, msg.Message_ID));
            if (isNeedDeleteThisMessage(context, msg.Message_ID))
            {
                // userId comes from data3 of the row with this msg_id; an empty result means
                // cancelCytaTia is not called.
                String userId = MessageUtil.getUserIdByMessageId(context, msg.Message_ID);
                CardUtils.info(TAG, "userId=" + userId);
                if (!TextUtils.isEmpty(userId))
                {
                    CytaTiaUtil.cancelCytaTia(context, userId, null);
                }
            }
        }
        else if ("6".equals(type))
        {// 部分名片分享，只更改message中的状态
            // Type '6' rows are never deleted here; only their status is set to 1, through the
            // file name stored in data2.
            String vcfFileName = MessageUtil.getCorpVCFNameByMessageId(context, msg.Message_ID);
            if (!TextUtils.isEmpty(vcfFileName))
            {
                MessageUtil.updateCorpCardShareStatusByFilename(context, vcfFileName);
            }
        }
        else if ("7".equals(type))
        {
            // 任务协作消息只标记为已读
            MessageUtil.updateMessageStatusByMsgId(context, msg.Message_ID);
        }
    }

    /**
     * 该名片被删除，则相应的消息也要删除
     * 
     * @param context
     * @param cardId
     */
    public static void deleteMessageByCardId(final Context context, long cardId)
    {
        // Maps the card id to a user id through CytaTiaUtil and deletes that user's type '5' row;
        // an empty or null user id deletes nothing.
        String userId = CytaTiaUtil.getUserIdByCardId(context, cardId);
        if (!TextUtils.isEmpty(userId))
        {
            deleteCytaTiaMessage(context, userId);
        }
    }

    /**
     * 判断这个cardexchange message还需不需要处于message中心
     * 
     * @param context
     * @param mMessageId
     * @return
     */
    public static boolean isNeedDeleteThisMessage(final Context context, String mMessageId)
    {
        // actionCode defaults to 1, so a null cursor or a missing row counts as needing delete.
        // Only a data5 of 2 returns false: data5 of 0 or 1 gives true, and 2 gives false.
        boolean isNeedDelete = false;
        int actionCode = 1;
        Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, new String[]
        { "data5" }, "msg_id=?", new String[]
        { String.valueOf(mMessageId) }
                , null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                actionCode = cursor.getInt(0);
            }
            cursor.close();
        }

        // data5为2的消息不需要删除
        if (actionCode != 2)
        {
            isNeedDelete = true;
        }
        return isNeedDelete;
    }

}
