/*
 * Defines the column names, URI strings and codes for one messages table, served through a content
 * provider whose authority is borrowed from another contract class. Every message type shares the
 * same table: the TYPE column holds a string code, and the ten generic columns data1 to data10 are
 * reused with a different meaning for each type. Each group of aliases below maps one type's
 * fields onto those shared columns. A reader must check TYPE before reading any data column,
 * because DATA1 is an exchange token for one type and a vcf id for another.
 */
package app.message2;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 消息表契约类：定义消息内容URI以及和消息处理相关的常量
 */
public class MessageContract implements BaseColumns {

    /**
     * AUTHORITY is not final, but CONTENT_URI and CONTENT_URI_TYPE are computed once, when the
     * class initializes. Reassigning AUTHORITY later would leave both of them pointing at the old
     * authority.
     */
    public static String AUTHORITY = com.pelrofen.camcard.provider.CamCardContract.AUTHORITY;
    public static final String NAME = "messages";
    public static final String TABLE_PATH = "messages";
    public static final String TABLE_PATH_WITH_PARAM = "messages/#";

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_PATH);

    public static final String TABLE_PATH_TYPE = "messages/type/";

    public static final String TABLE_PATH_TYPE_WITH_PARAM = "messages/type/#";

    /**
     * 按消息类型访问的content:// URL前缀
     */
    public static final String CONTENT_URI_TYPE = "content://" + AUTHORITY + "/" + TABLE_PATH_TYPE;

    /**
     * 通用数据列，各消息类型按需使用
     */
    public static final String DATA1 = "data1";
    /**
     * These generic columns carry no fixed meaning of their own; the per-type aliases further down
     * decide what each one holds for a given TYPE.
     */
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";
    public static final String DATA6 = "data6";
    public static final String DATA7 = "data7";
    public static final String DATA8 = "data8";
    public static final String DATA9 = "data9";
    public static final String DATA10 = "data10";

    /**
     * The uid of the message peer
     */
    public static final String PEERUID = "peeruid";

    /**
     * 登录用户的账户id
     */
    public static final String ACCOUNT_ID = "account_id";

    /**
     * Field: 消息类型
     */
    public static final String TYPE = "type";
    //消息类型定义
    public static final String TYPE_SYSTEM = "0";
    /**
     * Type codes are strings, so match them against TYPE with string equality rather than numeric
     * comparison. No code "1" is defined in this class.
     */
    public static final String TYPE_CARDUPDATE = "2";
    public static final String TYPE_ARCARD = "3";
    public static final String TYPE_LOGIN = "4";
    public static final String TYPE_CYTATIA = "5";
    public static final String TYPE_CORP_CARD_SHARE = "6";
    public static final String TYPE_TASK_COOPERATION = "7";
    public static final String TYPE_APPLY_JOIN_TO_CORP = "8";
    public static final String TYPE_PERSONAL_CHANGE = "9";
    public static final String TYPE_EXCHANGE_GIVE_BACK_CARD = "10";// 递交名片
    public static final String TYPE_UPLOAD_CARD = "11";// 上传名片消息
    public static final String TYPE_BUSINESS_ASSISTANT = "12";

    /**
     * CYTATIA 换名片
     */
    public static final String CYTATIA_MSGTYPE = DATA5; // 表明type
    /**
     * The exchange aliases fill DATA1 to DATA6 in an order unrelated to their names.
     * CYTATIA_MSGTYPE lives in DATA5 and is a separate value from the row's TYPE column.
     */
    public static final String CYTATIA_NAME = DATA4;
    public static final String CYTATIA_USERID = DATA3;   // 发送方用户id
    public static final String CYTATIA_MODE = DATA2;   // 1,二维码换名片 2,附近的人换名片 3,room-in 换名片
    public static final String CYTATIA_EXCHANGETOKEN = DATA1; // 存储传送方的exchangeToken
    public static final String CYTATIA_FROM_PROFILEKEY = DATA6;

    /**
     * Values written under CYTATIA_MODE. The comment on that column lists only 1 to 3; 4 to 6
     * extend the same range.
     */
    public static final int MODE_CYTATIA_QR = 1;
    /**
     * All six values share the one CYTATIA_MODE column (DATA2), so a newly added mode needs a
     * number not already used here.
     */
    public static final int MODE_CYTATIA_NEARBY = 2;
    public static final int MODE_CYTATIA_ROOMIN = 3;
    public static final int MODE_CYTATIA_ROBOT_BY_CONTACT = 4;
    public static final int MODE_CYTATIA_ROBOT = 5;
    public static final int MODE_CYTATIA_IM = 6;

    /**
     * 更新名片消息
     */
    public static final String CARDUPDATE_VCFID = DATA1;
    public static final String CARDUPDATE_TOKEN = DATA2;
    public static final String CARDUPDATE_TIME = DATA3;
    public static final String CARDUPDATE_MESSAGEID = DATA4;
    /**
     * This column holds UNDOWNLOAD (0) or DOWNLOAD (1), the constants defined just below.
     */
    public static final String CARDUPDATE_ISDOWNLOAD = DATA5;// 是否下载了VCF（0，1）
    public static final int CARDUPDATE_FROM_EXCHANGE = 1; // 表示更新来自换名片

    // 更新下载情况
    public static final int UNDOWNLOAD = 0;
    /**
     * These values are ints while the columns are named by strings, so callers convert them when
     * writing and reading.
     */
    public static final int DOWNLOAD = 1;

    /**
     * Field: The sequence number of the message
     */
    public static final String SEQ_NUM = "seq_num";

    /**
     * Field: 消息id
     */
    public static final String MSG_ID = "msg_id";

    /**
     * 消息读取的时间
     */
    public static final String USER_READ_TIME = "user_read_time";

    /**
     * 对方读取的时间
     */
    public static final String CLIENT_READ_TIME = "client_read_time";

    /**
     * TIME
     */
    public static final String TIME = "time";

    /**
     * STATUS
     * for system message: 0 represents unread 1 represents read
     */
    public static final String STATUS = "status";
    /**
     * The STATUS column is shared by every type. STATUS_UNREAD and STATUS_UNPROCESS are both 0,
     * and STATUS_READ and STATUS_PROCESS are both 1. A 1 on a give-back-card row therefore means
     * processed, not read.
     */
    public static final int STATUS_UNREAD = 0;
    public static final int STATUS_READ = 1;
    //对于递交名片消息有不一样的意义
    public static final int STATUS_UNPROCESS = 0;//未处理
    public static final int STATUS_PROCESS = 1;//已处理，换名片

    /**
     * 递交名片，接收方处理名片结果
     */
    public static final int EXCHANGE_RESULT_NO_EXCHANGE = 0;
    /**
     * No column alias is defined in this class for these results; only their values 0 and 1 are.
     */
    public static final int EXCHANGE_RESULT_EXCHANGE = 1;


    /**
     * 系统消息
     */
    public static final String SYSTEM_CONTENT = DATA1;
    /**
     * A system message uses only DATA1 to DATA3, leaving the remaining data columns unused for
     * that type.
     */
    public static final String SYSTEM_URL = DATA2;
    public static final String SYSTEM_TITLE = DATA3;

    /**
     * 扫一扫名片识别
     */
    public static final String ARCARD_RESULT = DATA1;
    public static final String ARCARD_TITLE = DATA2;
    public static final String ARCARD_BODY = DATA3;

    /**
     * These codes describe the outcome of a scanned-card message; ARCARD_CREATE (2) is a third
     * state beyond success and failure.
     */
    public static final int ARCARD_FAILED = 0;
    public static final int ARCARD_SUCCESS = 1;
    public static final int ARCARD_CREATE = 2;

    /**
     * 任务指定人消息标记
     */
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_TASK_ID = DATA1;
    /**
     * The assignee layout and the status-change layout both keep the task id in DATA1, but they
     * diverge after that. The title sits in DATA3 here and in DATA2 there, and the related card
     * vcf sits in DATA9 here and in DATA10 there.
     */
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_ASSIGNEE = DATA2;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_TITLE = DATA3;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_EXPIRE_TIME = DATA4;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_REVISION_TIME = DATA5;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_RELATED_CARD_NAME = DATA6;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_TYPE = DATA7;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_OPERATE_TIME = DATA8;
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_RELATED_CARD_VCF = DATA9;

    /**
     * 任务消息类型
     */
    public static final int TYPE_ASSIGNEE_TASK = 1;
    /**
     * These two values overlap numerically with TASK_STATUS_CHANGE_MODIFY and
     * TASK_STATUS_CHANGE_COMPLETE, so a 1 or a 2 can only be read correctly by knowing which
     * constant set it came from.
     */
    public static final int TYPE_TASK_STATUS_CHANGE = 2;

    /**
     * 任务状态更改消息
     */
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TASK_ID = DATA1;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TITLE = DATA2;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_ACTION = DATA3;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_OPERATOR = DATA4;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_OPERATE_TIME = DATA5;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_RELATED_CARD_NAME = DATA6;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TYPE = DATA7;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_HISTORY_MODIFY_MESSAGE_ID = DATA8;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_EXPIRE_TIME = DATA9;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_RELATED_CARD_VCF = DATA10;

    /**
     * DATA8 can hold several message ids joined by this comma. For example, "12,15" splits into
     * the two ids 12 and 15, so an id itself must never contain a comma.
     */
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_HISTORY_MODIFY_MESSAGE_ID_DISPLIT_STR = ",";


    /**
     * Both task layouts map a _TYPE alias onto DATA7. These three codes, 1 to 3, name the kinds of
     * change.
     */
    public static final int TASK_STATUS_CHANGE_MODIFY = 1;//被修改
    public static final int TASK_STATUS_CHANGE_COMPLETE = 2;//任务已完成
    public static final int TASK_STATUS_CHANGE_DELETE = 3;

    /**
     * 申请加入企业消息标记
     */
    public static final String TYPE_APPLY_JOIN_TO_CORP_REQUEST_NUM = DATA1;
    /**
     * Applying to join a company uses only DATA1 and DATA2.
     */
    public static final String TYPE_APPLY_JOIN_TO_CORP_OPERATOR = DATA2;

    /**
     * 企业分享消息标记
     */
    public static final String CORP_CARD_SHARE_SHAREDFROM = DATA1;
    /**
     * The company card-share fields occupy DATA1 to DATA5.
     */
    public static final String CORP_CARD_SHARE_FILENAME = DATA2;
    public static final String CORP_CARD_SHARE_NAME = DATA3;
    public static final String CORP_CARD_SHARE_THUMB_ANGEL = DATA4;
    public static final String CORP_CARD_SHARE_TEMPLATE_ID = DATA5;

    /**
     * 登录消息
     */
    public static final String LOGIN_TITLE = DATA1;
    public static final String LOGIN_BODY = DATA2;

    /**
     * 递交名片消息
     */
    public static final String TYPE_GIVE_BACK_NAME = DATA2;
    /**
     * The company is stored before the name here: the company goes in DATA1 and the name in DATA2.
     */
    public static final String TYPE_GIVE_BACK_COMPANY = DATA1;
    public static final String TYPE_GIVE_BACK_POSITION = DATA3;
    public static final String TYPE_GIVE_BACK_RECEIVE_TIME = DATA4;
    public static final String TYPE_GIVE_BACK_FILE_NAME = DATA5;

    /**
     * 上传名片消息
     */
    public static final String TYPE_UPLOAD_CARD_USER_ID = DATA1;
    /**
     * The user id, time, count and user name fill DATA1 to DATA4 in that order.
     */
    public static final String TYPE_UPLOAD_CARD_CREATE_TIME = DATA2;
    public static final String TYPE_UPLOAD_CARD_NUM = DATA3;
    public static final String TYPE_UPLOAD_CARD_USER_NAME = DATA4;
    /**
     * 个人变动消息
     */
    public static final String TYPE_PERSONAL_CHANGE_CARD_ID = DATA1;
    /**
     * The original position (DATA4) and the current position (DATA5) are kept side by side, so a
     * single row holds both sides of the change.
     */
    public static final String TYPE_PERSONAL_CHANGE_CARD_NAME = DATA2;
    public static final String TYPE_PERSONAL_CHANGE_COMPANY = DATA3;
    public static final String TYPE_PERSONAL_CHANGE_ORI_POSITION = DATA4;
    public static final String TYPE_PERSONAL_CHANGE_CUR_POSITION = DATA5;
    public static final String TYPE_PERSONAL_CHANGE_EFFECT_TIME = DATA6;
    public static final String TYPE_PERSONAL_CHANGE_CHANGE_ID = DATA7;

}
