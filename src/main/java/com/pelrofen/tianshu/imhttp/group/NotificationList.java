/*
 * Wraps a notification-list response: it extends Stoken and carries data, an array of NotifiMsg
 * items, each with a type, a time and a content object kept as a generic BaseJsonObj. The NOTIFY_
 * constants name integer kinds 0 through 20; nothing in this class compares them with
 * NotifiMsg.type. Callers read a message's raw payload through getContent and interpret it
 * according to its type.
 */
package com.pelrofen.tianshu.imhttp.group;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;
import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class NotificationList extends Stoken {
    public final static int NOTIFY_0_CREATE_GROUP = 0;
    public final static int NOTIFY_1_INVITE_GROUP_MEMBER = 1;
    public final static int NOTIFY_2__LEVE_GROUP = 2;
    public final static int NOTIFY_3_BE_INVITED_GROUP = 3;
    public final static int NOTIFY_4_AGREE_JOIN_GROUP = 4;
    public final static int NOTIFY_5_GROUP_MEMBER_PROFILE_CHANGE = 5;
    public final static int NOTIFY_6_GROUP_NAME_CHANGE = 6;
    public final static int NOTIFY_7_GROUP_MASTER_CHANGE = 7;
    public final static int NOTIFY_8_GROUP_UPGRADE = 8;
    public final static int NOTIFY_9_EXCHANGE_COMPLETE = 9;
    public final static int NOTIFY_10_REQUEST_EXCHANGE = 10;
    public final static int NOTIFY_11_ACK_EXCHANGE = 11;
    public final static int NOTIFY_12_APPLY_FOR_GROUP = 12;
    public final static int NOTIFY_13_CHECK_JOIN = 13;//验证加入
    public final static int NOTIFY_14_GROUPINFO_CHANGED = 14;//群信息变化通知
    public final static int NOTIFY_15_GENERAL_NOFITY = 15;//通用通知
    public final static int NOTIFY_16_INFOFLOW_NOFITY = 16;//信息流通知
    public final static int NOTIFY_17_INFOFLOW_EXMAINE_NOFITY = 17;//信息流审核通知
    public final static int NOTIFY_18_INFOFLOW_LIKE_NOFITY = 18;  // 信息点赞通知
    public final static int NOTIFY_19_INFOFLOW_SCOPE_NOFITY = 19;  //发布白名单范围变更通知
    public final static int NOTIFY_20_INFOFLOW_WHITELIST_CHANGE_NOFITY = 20;
    /**
     * Builds an error result: the code and time go to Stoken, and the description is stored in
     * err.
     */
    public NotificationList(int error_code, String error_desp, long time) {
        super(error_code, null, time);
        this.err = error_desp;
    }

    public NotificationList(JSONObject obj) {
        super(obj);
    }

    private long time;

    public NotifiMsg[] data;

    public static class NotifiMsg extends BaseJsonObj {
        public NotifiMsg(JSONObject json) {
            super(json);
        }

        public int type;
        public long time;

        public BaseJsonObj content;

        /**
         * Unwraps the payload to its JSONObject via getObj; returns null when no content was set.
         */
        public JSONObject getContent() {
            if (content != null) {
                return content.getObj();
            }
            return null;
        }
    }
}
