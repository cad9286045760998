/*
 * Column names, content URIs and type codes for the messages table under the CardContacts
 * authority. Every row carries a TYPE code plus ten generic columns, data1 to data10. The alias
 * groups below map those generic columns to meanings per type, so the same column holds different
 * data for different types, and a row's DATA columns must be read with the group matching its
 * TYPE. Peer, read times, message id, sequence number, account, time and status are dedicated
 * columns whose meaning does not depend on the type.
 */
package com.pelrofen.camcard.main.data;

import android.net.Uri;
import android.provider.BaseColumns;

import com.pelrofen.camcard.provider.CardContacts;

/**
 * BaseColumns adds the _ID and _COUNT column names, so the row id is MessageTable._ID.
 */
public class MessageTable implements BaseColumns {
    /**
     * Not final, yet CONTENT_URI and CONTENT_URI_TYPE are built from it once during class
     * initialisation, so assigning it afterwards leaves both URIs on the old authority.
     */
    public static String AUTHORITY = CardContacts.AUTHORITY;
    public static final String NAME = "messages";
    
    // 这里的 data 是指 DATA1 到 DATA10
    public static final String DATA1 = "data1";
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
     * Paths relative to the authority: the whole table, one row addressed by a trailing number,
     * and the rows of one type. In UriMatcher pattern syntax '#' matches a numeric segment.
     */
    public static final String TABLE_PATH = "messages";
    public static final String TABLE_PATH_WITH_PARAM = "messages/#";
    public static final String TABLE_PATH_TYPE = "messages/type/";
    public static final String TABLE_PATH_TYPE_WITH_PARAM = "messages/type/#";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    public static final String CONTENT_URI_TYPE = "content://" + AUTHORITY + "/" + NAME + "/type/";

    /**
     * Dedicated columns follow; unlike the DATA aliases, each keeps one meaning for every message
     * type.
     */
    public static final String PEERUID = "peeruid";
    public static final String USER_READ_TIME = "user_read_time";
    public static final String MSG_ID = "msg_id";
    public static final String SEQ_NUM = "seq_num";           // 消息顺序id
    public static final String ACCOUNT_ID = "account_id";
    public static final String TIME = "time";

    public static final String STATUS = "status"; // 0未读，1已读
    public static final int STATUS_UNREAD = 0;
    public static final int STATUS_READ = 1;
    public static final String TYPE = "type"; //消息种类，系统消息为0，cardupdate为2，

    /**
     * Type codes are strings ("0", "2", ...), while STATUS and the result and mode values are
     * ints.
     */
    public static final String TYPE_SYSTEM = "0";
    public static final String SYSTEM_TITLE = DATA3;
    public static final String SYSTEM_URL = DATA2;
    public static final String SYSTEM_CONTENT = DATA1;
    
    public static final String TYPE_LOGIN = "4";
    public static final String LOGIN_TITLE = DATA1;
    public static final String LOGIN_BODY = DATA2;

    public static final String TYPE_ARCARD = "3";
    /**
     * A dedicated column, not a DATA alias, even though it is declared among the ARCARD constants.
     */
    public static final String CLIENT_READ_TIME = "client_read_time";
    public static final String ARCARD_RESULT = DATA1;
    public static final String ARCARD_TITLE = DATA2;
    public static final String ARCARD_BODY = DATA3;
    public static final int ARCARD_FAILED = 0;
    public static final int ARCARD_SUCCESS = 1;
    public static final int ARCARD_CREATE = 2;
    
    public static final int DOWNLOAD = 1;
    public static final int UNDOWNLOAD = 0;
    public static final String TYPE_CARDUPDATE = "2";
    public static final String CARDUPDATE_VCFID = DATA1;
    public static final String CARDUPDATE_TOKEN = DATA2;
    /**
     * Card update aliases are out of DATA order: vcf id in data1, token in data2, time in data3,
     * message id in data4 and the download flag in data5.
     */
    public static final String CARDUPDATE_ISDOWNLOAD = DATA5;
    public static final String CARDUPDATE_TIME = DATA3;
    public static final String CARDUPDATE_MESSAGEID = DATA4;

    public static final String TYPE_CYTATIA = "5";
    public static final String CYTATIA_EXCHANGETOKEN = DATA1;
    public static final String CYTATIA_NAME = DATA4;
    public static final String CYTATIA_MODE = DATA2;
    public static final String CYTATIA_USERID = DATA3;
    public static final String CYTATIA_MSGTYPE = DATA5;

    // 类型1为二维码领取，2为附近的人领取，3为room互换
    public static final int MODE_CYTATIA_QR = 1;
    public static final int MODE_CYTATIA_NEARBY = 2;
    public static final int MODE_CYTATIA_ROOMIN = 3;

    // CytaTia 结果
    public static final int EXCHANGE_RESULT_NO_EXCHANGE = 0;
    public static final int EXCHANGE_RESULT_EXCHANGE = 1;
    
    /**
     *  CorpCard 分享后存入msg表的内容
     */
    public static final String TYPE_CORP_CARD_SHARE = "6";
    // 内容
    public static final String CORP_CARD_SHARE_SHAREDFROM = DATA1;// 原始卡片owner_id
    public static final String CORP_CARD_SHARE_FILENAME = DATA2;// 原始卡片owner_vcf的path_add
    public static final String CORP_CARD_SHARE_NAME = DATA3;// 原始卡片的name
    public static final String CORP_CARD_SHARE_THUMB_ANGEL = DATA4;// original_card 的thumb_angel
    public static final String CORP_CARD_SHARE_TEMPLATE_ID = DATA5;// 模版ID

    
    /**
     * 子任务分配消息
     */
    public static final String TYPE_TASK_COOPERATION = "7";
    /**
     * Int constants, unlike the string TYPE codes; this one (1) and TYPE_TASK_STATUS_CHANGE below
     * (2) are declared under task cooperation, whose TYPE is "7".
     */
    public static final int TYPE_ASSIGNEE_TASK = 1;
    // 内容
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_TASK_ID = DATA1;// 任务Id
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_ASSIGNEE = DATA2;// Assignee
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_TITLE = DATA3;// 任务内容
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_EXPIRE_TIME = DATA4;// 任务过期时间
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_REVISON_TIME = DATA5;// 任务更新时间
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_RELATED_CARD_NAME = DATA6;// 任务的相关用户昵称
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_TYPE = DATA7;// 任务是AssigneeTask还是CreateTask发的消息
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_OPERATE_TIME = DATA8;// 此消息的操作时间
    // 内容9保存了最后一次编辑修改之前的相关用户Vcf
    public static final String TYPE_TASK_COOPERATION_ASSIGNEE_TASK_RELATED_CARD_VCF = DATA9;

    /**
     * 任务状态更改消息
     */
    public static final int TYPE_TASK_STATUS_CHANGE = 2;
    //任务状态更改类别
    public static final int TASK_STATUS_CHANGE_MODIFY = 1;
    public static final int TASK_STATUS_CHANGE_COMPLETE = 2;
    public static final int TASK_STATUS_CHANGE_DELETE = 3;

    /**
     * 任务状态更改
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TASK_ID} 任务id
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TITLE} 任务标题
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_ACTION} 操作类型
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_OPERATOR} 操作者昵称
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_OPERATE_TIME} 操作时间
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_RELATED_CARD_NAME} 任务的相关用户昵称
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TYPE} 任务是AssigneeTask还是CreateTask发的消息
     * {@link #TYPE_TASK_COOPERATION_TASK_STATUS_EXPIRE_TIME} 任务过期时间
     */

    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TASK_ID = DATA1;
    /**
     * The status-change aliases lay out data1 to data10 differently from the assignee-task aliases
     * above. data2 is the title here but the assignee there, the expiry time moves from data4 to
     * data9, and the related card vcf moves from data9 to data10. A row must therefore be decoded
     * with the layout it was written in.
     */
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TITLE = DATA2;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_ACTION = DATA3;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_OPERATOR = DATA4;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_OPERATE_TIME = DATA5;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_RELATED_CARD_NAME = DATA6;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_TYPE = DATA7;
    /**
     * Its name is the prefix of the "," separator constant below, which marks where a field value
     * is split, so "a,b" yields the parts a and b.
     */
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_HISTORY_MODIFY_MESSAGE_ID = DATA8;
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_EXPIRE_TIME = DATA9;
    // 内容10保存了最后一次编辑修改之前的相关用户Vcf
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_RELATED_CARD_VCF = DATA10;

    // 用于对字段分割的标记
    public static final String TYPE_TASK_COOPERATION_TASK_STATUS_CHANGE_HISTORY_MODIFY_MESSAGE_ID_DISPLIT_STR = ",";


    //申请加入企业消息
    public static final String TYPE_APPLY_JOIN_TO_CORP = "8";

    /**
     * Type "8" aliases only data1, which holds the request number; data2 to data10 have no meaning
     * defined for it here.
     */
    public static final String TYPE_APPLY_JOIN_TO_CORP_REQUEST_NUM = DATA1;

}
