/*
 * Records app events into two binary log files under the app's files directory, then packs them
 * with caller-supplied status bytes into one gzip-compressed export file. A single shared
 * instance, created by init and dropped by cloose, owns two output streams: index 0, in the "log"
 * folder, takes fixed 8-byte records from print, and index 1, in "log_event_with_value", takes id,
 * value and time records from printValue. init, print, both printValue overloads and cloose all
 * lock one monitor, and print and printValue do nothing until init has run. exportZip closes the
 * current files and renames them aside, reopens fresh ones through init, then streams the renamed
 * files into log/log.zip between text markers, deleting the ones it copies.
 */
package com.pelrofen.log;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

/**
 * The only constructor is private and only init calls it, under the lock and only when LOGGER is
 * null, so at most one instance is reachable at a time. No outside code can hold an instance, so
 * callers reach the unsynchronised instance writers only through the locked static methods.
 */
public class Logger
{
    /**
     * An EVENT_ value is an id of the kind print and printValue take; intToByte stores it as four
     * little-endian bytes, so EVENT_LAUNCH is written as 101, 0, 0, 0. Ids are plain ints with no
     * range check, and their declaration order does not follow their numeric order.
     */
    public static final int EVENT_LAUNCH = 101; // 应用启动
    public static final int EVENT_EXIT = 107; // 程序自动退出
    /**
     * Ids in this group sit just above 1000 and skip some numbers, so no constant in this class
     * has the value 1008, 1012 or 1019; a reader of the log matches stored ids against these
     * numbers, not against positions in the list.
     */
    public static final int EVENT_MYCARD_ENTER = 1000;
    public static final int EVENT_MAIN_CAPTURE = 1001; // 拍卡
    public static final int EVENT_MAIN_GALLERY = 1002; // 相册
    public static final int EVENT_MAIN_CARDHOLDER = 1003; // 卡夹
    public static final int EVENT_MAIN_SETTING = 1004; // 设置
    public static final int EVENT_MAIN_SYNC = 1005; // 同步
    public static final int EVENT_MAIN_HELP = 1006; // 帮助
    public static final int EVENT_MAIN_STAR = 1007; // 五星评价
    public static final int EVENT_MC_ADD_B_IMG = 1009; // 添加反面图像
    public static final int EVENT_MC_ADD_B_IMG_CAPTURE = 1010; // 拍摄反面图像
    public static final int EVENT_MC_ADD_B_IMG_GALLERY = 1011; // 从相册选择反面图像
    /**
     * Declared ahead of EVENT_MC_SET_DEF although its value is one higher; only the numeric value
     * reaches the log file, so reordering these lines changes nothing in the output.
     */
    public static final int EVENT_MC_DEL_CARD = 1014; // 删除我的名片
    public static final int EVENT_MC_SET_DEF = 1013; // 设为默认名片
    public static final int EVENT_MC_SHARE_CARD = 1015; // 分享
    public static final int EVENT_MC_SHARE_CARD_EMAIL = 1016; // 邮件分享
    public static final int EVENT_MC_SHARE_CARD_SMS = 1017; // 短信分享
    public static final int EVENT_MC_SHARE_QR = 1018; // 分享二维码
    public static final int EVENT_MC_ROTATE = 1020; // 旋转反面图像
    public static final int EVENT_MC_EDIT_CARD = 1021; // 调用系统的画图编辑反面图像

    /**
     * Ids here jump into the 1110s; stored the same four-byte way, 1116 becomes 92, 4, 0, 0
     * because 1116 = 4 × 256 + 92.
     */
    public static final int EVENT_SETTING_ABOUT=1116;
    public static final int EVENT_SETTING_ABOUT_FACEBOOK=1117;
    public static final int EVENT_SETTING_ABOUT_TWITTER=1118;

    /**
     * Two ids from the 1080s and 1090s range; the gap at 1090 between them has no constant in this
     * class.
     */
    public static final int EVENT_INTRODUCE_ALL = 1089;
    public static final int EVENT_INTRODUCE_PREVIEW = 1091;
    
    /**
     * Editing ids mostly fall between 1029 and 1060, declared out of numeric order, with two later
     * values from the 2000s mixed in below.
     */
    public static final int EVENT_EDIT_ADD_COMPANY = 1034; // 添加公司
    public static final int EVENT_EDIT_AVATAR_CAPTURE = 1032; // 拍摄头像
    public static final int EVENT_EDIT_AVATAR_GALLERY = 1033; // 从相册选择头像
    public static final int EVENT_EDIT_SAVE = 1029;
    public static final int EVENT_EDIT_CANCEL = 1043;
    public static final int EVENT_EDIT_AVATAR = 1031;
    public static final int EVENT_EDIT_ADD_PHONE = 1035;
    public static final int EVENT_EDIT_ADD_EMAIL = 1036;
    public static final int EVENT_EDIT_ADD_ADDR = 1037;
    public static final int EVENT_EDIT_ADD_WEB = 1038;
    public static final int EVENT_EDIT_ADD_IM = 1039;
    public static final int EVENT_EDIT_ADD_SNS = 1041;
    public static final int EVENT_EDIT_ADD_B_IMG_CAPTURE = 1058; // 拍摄反面图像
    public static final int EVENT_EDIT_ADD_B_IMG_GALLERY = 1059; // 从相册选择反面图像
    public static final int EVENT_EDIT_ADD_B_IMG = 1057; // 添加反面图像
    public static final int EVENT_EDIT_MERGE = 1060;
    /**
     * These two ids come from the 2000s block even though they are declared among the 1000s; any
     * code that groups events by numeric range would place them with the 2000s ids, not with their
     * neighbours here.
     */
    public static final int EVENT_EDIT_MERGE_REMOVE = 2010;
    public static final int EVENT_EDIT_ADD_EVENT_DAY = 2009;

    /**
     * Four capture ids from 1061 to 1065; 1063 has no constant in this class.
     */
    public static final int EVENT_CAPTURE_SINGLE = 1061;
    public static final int EVENT_CAPTURE_BATCH = 1062;
    public static final int EVENT_CAPTURE_TAKE = 1064;
    public static final int EVENT_CAPTURE_CANCEL = 1065;

    /**
     * Ids from 1068 to 1087 plus three from the 2000s; the ascending and descending sort ids use
     * 2001 and 2002 rather than continuing the 1080s run.
     */
    public static final int EVENT_CH_HIDE_SHOW_SIDEBAR = 1068;
    public static final int EVENT_CH_SHOW_GROUP = 1070;
    public static final int EVENT_CH_ADD_ONE_GROUP = 1071;
    public static final int EVENT_CH_SHOW_GROUP_OPTION = 1072;
    public static final int EVENT_CH_GROUP_EMAIL = 1073;
    public static final int EVENT_CH_GROUP_MMS = 1074;
    public static final int EVENT_CH_GROUP_ADD_MEMBER = 1075;
    public static final int EVENT_CH_GROUP_RENAME = 1076;
    public static final int EVENT_CH_GROUP_DELETE = 1077;
    public static final int EVENT_CH_ADD_CARD_CAPTURE = 1078;
    public static final int EVENT_CH_ADD_CARD_GALLERY = 1079;
    public static final int EVENT_CH_ADD_CARD_HAND = 1080;
    public static final int EVENT_CH_ADD_CARD_SIGNATURE = 1081;
    public static final int EVENT_CH_ADD_CARD_IMPORT = 1082;
    public static final int EVENT_CH_INTRODUCE = 1084;
    public static final int EVENT_CH_SORT_NAME = 1085;
    public static final int EVENT_CH_SORT_DATE = 1086;
    public static final int EVENT_CH_SORT_COMPANY = 1087;
    public static final int EVENT_CH_SORT_ASC = 2001;
    public static final int EVENT_CH_SORT_DESC = 2002;
    public static final int EVENT_CH_CARD_SEARCH = 2011;
    
    /**
     * Ids in the 1090s and around 1100; 1095 has no constant in this class, so the two groups
     * split around it.
     */
    public static final int EVENT_CV_NOTE = 1093;
    public static final int EVENT_CV_DEL = 1094;

    public static final int EVENT_CV_EDIT = 1096;
    public static final int EVENT_CV_CALL = 1097;
    public static final int EVENT_CV_MMS = 1098;
    public static final int EVENT_CV_EMAIL = 1099;
    public static final int EVENT_CV_WEB = 1100;
    public static final int EVENT_CV_MAP = 1101;
    public static final int EVENT_CV_LINKEDIN = 1102;
    
    /**
     * Ids mix the 1100s with values from 2003 to 2023; 2023 stands apart from the 2003 to 2008
     * run.
     */
    public static final int EVENT_SETTING_REGISTER = 1104;
    public static final int EVENT_SETTING_ACCOUNT = 1105;
    public static final int EVENT_SETTING_LANG = 1108;
    public static final int EVENT_SETTING_SYS_CAMERA = 2003;
    public static final int EVENT_SETTING_ABOUT_INTRODUCE = 2004;
    public static final int EVENT_SETTING_ABOUT_COMMENT = 2005;
    public static final int EVENT_SETTING_CHECK_UPDATE = 2006;
    public static final int EVENT_SETTING_REPORT_LOG = 2007;
    public static final int EVENT_SETTING_IMPORT = 2008;
    public static final int EVENT_SETTING_PWD = 1115;
    public static final int EVENT_SETTING_DEF_CAMERA = 2023;

    /**
     * Ids from 1124 to 1151 with gaps, for example no constant uses 1128, 1133, 1134 or 1144.
     */
    public static final int EVENT_ACCOUNT_CHANGE_PWD = 1124;
    public static final int EVENT_ACCOUNT_SYNC = 1125;
    public static final int EVENT_ACCOUNT_RECOVERY = 1126;
    public static final int EVENT_ACCOUNT_SYNC_WIFI_ONLY = 1127;
    public static final int EVENT_ACCOUNT_LOGOUT = 1129;
    public static final int EVENT_ACCOUNT_LOGOUT_KEEP = 1130;
    public static final int EVENT_ACCOUNT_LOGOUT_CLEAN = 1131;
    public static final int EVENT_ACCOUNT_LOGOUT_CANCEL = 1132;
    public static final int EVENT_ACCOUNT_REGISTER = 1135;
    public static final int EVENT_ACCOUNT_LOGIN = 1136;
    public static final int EVENT_ACCOUNT_FIND_PWD = 1137;
    public static final int EVENT_ACCOUNT_NEW_FEATURE = 1138;
    public static final int EVENT_ACCOUNT_REGISTER_CAPTURE = 1139;
    public static final int EVENT_ACCOUNT_REGISTER_HAND = 1140;
    public static final int EVENT_ACCOUNT_REGISTER_MYCARD = 1141;
    public static final int EVENT_ACCOUNT_REGISTER_SEND_REQUEST = 1142;
    public static final int EVENT_ACCOUNT_FIND_PWD_REQUEST = 1143;
    public static final int EVENT_ACCOUNT_FIND_PWD_CHECK = 1145;
    public static final int EVENT_ACCOUNT_FIND_PWD_REQUEST_AGAIN = 1146;
    public static final int EVENT_ACCOUNT_REG_CHECK = 1150;
    public static final int EVENT_ACCOUNT_REG_REQUEST_AGAIN = 1151;

    /**
     * A contiguous run from 2100 to 2106, continued by the block below up to 2137.
     */
    public static final int EVENT_REG_FAIL_RECAPTURE = 2100;
    public static final int EVENT_REG_FAIL_HANDINPUT = 2101;
    public static final int EVENT_REG_FAIL_VIEW_TIPS = 2102;
    public static final int EVENT_REG_FAIL_CANCEL = 2103;
    public static final int EVENT_EXCHANGE_BY_TEMP_CODE = 2104;
    public static final int EVENT_RECEIVE_CARD_BY_NFC = 2105;
    public static final int EVENT_REORDER_GROUP = 2106;
    
    /**
     * Ids from 2107 to 2130; the existing comments describe the actions, and the number alone is
     * what ends up in the log.
     */
    public static final int EVENT_ADD_MYCARD_CAPTURE = 2107; // 添加名片-拍卡
    public static final int EVENT_ADD_MYCARD_GALLERY = 2108; // 添加名片-从相册
    public static final int EVENT_ADD_MYCARD_MANUAL = 2109; // 添加名片-手动输入
    public static final int EVENT_ADD_MYCARD_SIGNATURE = 2110;// 添加名片-拍摄签名档
    public static final int EVENT_REWARD_CREATE_MC = 2112; // 用户点击创建名片
    public static final int EVENT_REWARD_LOGIN = 2111; // 用户点击登录
    public static final int EVENT_REWARD_COMMENT = 2113; // 用户点击注释
    public static final int EVENT_REWARD_INTRODUCE_2_FRIENDS = 2114; // 用户点击推荐
    public static final int EVENT_REWARD_WEIBO = 2115;
    public static final int EVENT_REWARD_FACEBOOK = 2116; // 用户点击Facebook
    public static final int EVENT_REWARD_TWITTER = 2117; // 用户点击Twitter
    public static final int EVENT_COPY_LINK = 2118; // 复制链接到剪帖板
    public static final int EVENT_EXPORT_QR = 2119; // 导出我的名片-扫描二维码进行保存
    public static final int EVENT_EXPORT_VCARD = 2120; // 导出我的名片-导入到手机通讯录中
    public static final int EVENT_EXPORT_EXCEL = 2121; // 导出我的名片-导出成Excel文件
    public static final int EVENT_EXPORT_SYS_PHONEBOOK = 2122; // 导出我的名片-导入到系统电话簿
    public static final int EVENT_CREATE_MYCARD_IN_EXCHANGE = 2123; // 名片交换-创建名片
    public static final int EVENT_ENTRY_LBS = 2124; // 名片交换-邻近交换
    public static final int EVENT_EXCH_QUICK_SEARCH = 2125; // 邻近交换-快速搜索
    public static final int EVENT_EXCH_QR = 2126; // 邻近交换-扫描二维码
    public static final int EVENT_EXCH_NFC = 2127; // 扫描二维码-静态NFC
    public static final int EVENT_SLIDE_UP_SEND = 2128; // 扫描二维码临近交换并给对方发名片-动态NFC-向上发送
    public static final int EVENT_SLIDE_UP_IGNORE = 2129; // 扫描二维码临近交换-动态NFC-向上忽略
    public static final int EVENT_SLIDE_DOWN_RECEIVE = 2130; // 扫描二维码临近交换-动态NFC-向下接收

    /**
     * A matching on and off pair, 2131 and 2132, stored as separate ids rather than as one id with
     * a value; printValue would be the way to attach a value instead.
     */
    public static final int EVENT_SEND_BACK_MC_ON = 2131; // 反馈是否发送我的名片-打开
    public static final int EVENT_SEND_BACK_MC_OFF = 2132; // 反馈是否发送我的名片-关闭

    /**
     * The no-network id 2137 is numbered after the exchange ids 2135 and 2136 declared below, so
     * the three registration ids are not consecutive.
     */
    public static final int EVENT_REG_NETWORK_WIFI = 2133; // 网络-名片注册
    public static final int EVENT_REG_NETWORK_MOBILE = 2134; // 网络-名片注册
    public static final int EVENT_REG_NETWORK_NONE = 2137; // 没有网络-名片注册

    public static final int EVENT_EXCH_NETWORK_WIFI = 2135; // 网络-名片交换
    public static final int EVENT_EXCH_NETWORK_MOBILE = 2136; // 网络-名片交换

    /**
     * The 4000s block starts here; 4000 is stored as 160, 15, 0, 0 because 4000 = 15 × 256 + 160.
     */
    public static final int EVENT_CC_INTRO_BUTTON = 4000;
    public static final int EVENT_CC_INTRO_BUTTON_SEND = 4001;
    public static final int EVENT_DP_GUIDE_PAGE_TO_UNREGISTERED = 4010;
    public static final int EVENT_CC_GUIDE_PAGE_TO_UNREGISTERED_CREATE_ACCOUNT_BUTTON = 4011;

    /**
     * The 5000s block runs mostly in order from 5000 upward, with some later additions such as
     * 5137 and 5138 placed near related names instead of at the end.
     */
    public static final int EVENT_SHOW_CLOUD_CHECK_TIPS = 5000;
    public static final int EVENT_CARDCATEGORYMANAGE_DELETE_GROUP = 5001;
    public static final int EVENT_CARDCATEGORYMANAGE_ADD_GROUP = 5002;
    public static final int EVENT_CARDCATEGORYMANAGE_RENAME_GROUP = 5003;
    public static final int EVENT_CARDCATEGORYMANAGE_SORT_GROUP = 5004;
    public static final int EVENT_CARDSLIDESHOWACTIVITY_SWITCH = 5005;
    public static final int EVENT_CARDSLIDESHOWACTIVITY_ROTATE = 5006;
    public static final int EVENT_CARDSLIDESHOWACTIVITY_ADD_BACK_SIDE_IMAGE = 5007;
    public static final int EVENT_CARDSLIDESHOWACTIVITY_VIEW_CARD_BACK_IMAGE = 5008;
    public static final int EVENT_CARDSLIDESHOWACTIVITY_VIEW_CARD_FRONT_IMAGE = 5009;
    public static final int EVENT_ADDTEXTNOTEACTIVITY_DELETE_NOTE = 5010;
    public static final int EVENT_CARDINFOFRAGMENT_TAB_SWITCH_TO_DETAIL = 5011;
    public static final int EVENT_CARDINFOFRAGMENT_TAB_SWITCH_TO_CARD = 5012;
    public static final int EVENT_CARDINFOFRAGMENT_TAB_SWITCH_TO_NOTE = 5013;
    public static final int EVENT_CARDINFOHEADFRAGMENT_MENU_EDIT = 5014;
    public static final int EVENT_CARDINFOHEADFRAGMENT_SAVE_TO_LOCAL_CONTACT = 5015;
    public static final int EVENT_CARDINFOHEADFRAGMENT_MENU_SHARE_CARD = 5016;
    public static final int EVENT_CARDINFOHEADFRAGMENT_MENU_DELETE = 5017;
    public static final int EVENT_CARDINFOHEADFRAGMENT_DELETE_YES = 5018;
    public static final int EVENT_CARDINFOIMAGEFRAGMENT_VIEW_CARD_IMAGE = 5019;
    public static final int EVENT_NOTEFRAGMENT_ADD_TEXT_NOTE = 5020;
    public static final int EVENT_NOTEFRAGMENT_ADD_VOICE_NOTE = 5021;
    public static final int EVENT_NOTEFRAGMENT_ADD_IMAGE_NOTE = 5022;
    public static final int EVENT_NOTEFRAGMENT_ADD_IMAGE_NOTE_VIA_CAPTURE = 5024;
    public static final int EVENT_NOTEFRAGMENT_ADD_IMAGE_NOTE_VIA_GALLERY = 5137;
    public static final int EVENT_NOTEFRAGMENT_DELETE_NOTE = 5023;
    public static final int EVENT_NOTEFRAGMENT_VIEW_TEXT_NOTE = 5025;
    public static final int EVENT_NOTEFRAGMENT_VIEW_IMAGE_NOTE = 5026;
    public static final int EVENT_NOTEFRAGMENT_STOP_VOICE_NOTE = 5027;
    public static final int EVENT_NOTEFRAGMENT_PLAY_VOICE_NOTE = 5028;
    /**
     * The prefix is kept exactly as spelled; these constants are referred to by name elsewhere, so
     * renaming them would break callers even though the stored numbers would stay the same.
     */
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_SNS = 5029;
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_PHONE = 5030;
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_SMS = 5031;
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_EMAIL = 5032;
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_WEB = 5033;
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_LOCATE = 5034;
    public static final int EVENT_CAEDDETAILFRAGMENT_DETAILS_TAB_CMPANY_NEWS = 5035;
    public static final int EVENT_CAEDDETAILFRAGMENT_CHOOSE_GROUP = 5036;
    public static final int EVENT_LOGINACCOUNTFRAGMENT_FORGOT_PASSWORD_USE_PHONE_NUMBER = 5037;
    public static final int EVENT_LOGINACCOUNTFRAGMENT_FORGOT_PASSWORD_USE_EMAIL = 5038;
    public static final int EVENT_LOGINACCOUNTFRAGMENT_CLICK_FEATURES = 5039;
    public static final int EVENT_LOGINACCOUNTFRAGMENT_LOG_IN = 5040;
    public static final int EVENT_MAINMENUFRAGMENT_CLICK_ON_NOTIFICATION_CENTER = 5056;
    public static final int EVENT_MAINMENUFRAGMENT_CLICK_ON_ACCOUNT = 5057;
    public static final int EVENT_MAINMENUFRAGMENT_CLICK_ON_SIGN_UP = 5058;
    public static final int EVENT_MAINMENUFRAGMENT_GOTO_CARDHOLDER = 5055;
    public static final int EVENT_QUICKCONTACTUTIL_CLICK_ON_CARD_IMAGE_CALL = 5041;
    public static final int EVENT_QUICKCONTACTUTIL_CLICK_ON_CARD_IMAGE_SMS = 5042;
    public static final int EVENT_QUICKCONTACTUTIL_CLICK_ON_CARD_IMAGE_EMAIL = 5043;
    public static final int EVENT_SNSADDFRAGMENT_FACEBOOK = 5044;
    public static final int EVENT_SNSADDFRAGMENT_WEIBO = 5045;
    public static final int EVENT_SNSADDFRAGMENT_LINKEDIN = 5046;
    public static final int EVENT_SNSADDFRAGMENT_TWITTER = 5047;
    public static final int EVENT_SNSADDFRAGMENT_GOOGLEPLUS = 5048;
    public static final int EVENT_MAINACTIVITY_SHOW_NOTIFICATION = 5049;
    public static final int EVENT_MAINACTIVITY_NOTIFICATION_CLICK = 5050;
    public static final int EVENT_DELETECONFIRMDIALOGFRAGMENT_MULTIPLE_DELETE_CARDS = 5051;
    public static final int EVENT_EXPORTLISTDIALOGFRAGMENT_EXPORT_TO_PHONE_CONTACTS = 5052;
    public static final int EVENT_EXPORTLISTDIALOGFRAGMENT_EXPORT_AS_VCARD = 5053;
    public static final int EVENT_EXPORTLISTDIALOGFRAGMENT_EXPORT_AS_EXCEL = 5054;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_TO_CAPTURE_CARD = 5059;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_SOR = 5060;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_MULTI_SELECT = 5061;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_CREATE_CARD = 5062;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_PROCESSIING_CARDS = 5063;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_FAILED_CARDS = 5064;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_CARD_IMAGE = 5065;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_CARD_IMAGE_CHOOSE_GROUP = 5066;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_CARD_IMAGE_EDIT_CONTACT = 5067;
    public static final int EVENT_PEOPLEFRAGMENT_CHOOSE_ALL = 5068;
    public static final int EVENT_PEOPLEFRAGMENT_UNCHOOSE_ALL = 5069;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_MULTIPLE_CHOICE = 5070;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_SORT_BY_NAME = 5071;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_SORT_BY_DATE = 5072;
    public static final int EVENT_PEOPLEFRAGMENT_CLICK_ON_SORT_BY_COMPANY = 5073;
    public static final int EVENT_PEOPLEFRAGMENT_CONTENT_SELECT_GROUP = 5074;
    public static final int EVENT_PEOPLEFRAGMENT_MULTIPLE_DELETE_CARDS = 5075;
    public static final int EVENT_PEOPLEFRAGMENT_MULTIPLE_CHOOSE_GROUP = 5076;
    public static final int EVENT_PEOPLEFRAGMENT_MULTIPLE_SMS_SEND = 5077;
    public static final int EVENT_PEOPLEFRAGMENT_MULTIPLE_EMAIL_SEND = 5078;
    public static final int EVENT_PEOPLEFRAGMENT_MULTIPLE_EXPORT = 5079;
    public static final int EVENT_GUIDECREATEMYCARDFRAGMENT_CLICK_ON_CAPTURE_MYCARD = 5080;
    public static final int EVENT_GUIDECREATEMYCARDFRAGMENT_CLICK_ON_INPUT_MYCARD_MANUALLY = 5081;
    public static final int EVENT_PEOPLEFRAGMENT_CARD_EXCHANGE = 5138;
    /**
     * The spelling of this prefix is part of the constant name; only the value 5082 is written to
     * the log.
     */
    public static final int EVENT_MULTIMEDIACARDEDITFTAGMENT_DETAILS_TAB_WEB = 5082;
    public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_QRCODE = 5083;
    public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_SHARE = 5084;
    public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_VERIFY = 5085;
    public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_RECAPTYRE = 5086;
    public static final int EVENT_MYCARDEXTRAINFOFTAGMENT_CLICK_ON_MYCARD_UPDATE_SETTING = 5087;
    public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_CONTACT_SUPPORT = 5088;
    public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_RECREATE_MYCARD = 5089;
    public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_RECAPTURE_MYCARD = 5090;
    public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_CAPTURE_TIPS = 5091;
    public static final int EVENT_MYCARD_WAITING_DPS_FRAGMENT_CLICK_ON_INPUT_MYCARD_MANUALLY = 5092;
    public static final int EVENT_MYCARDACTIVITY_CLICK_ON_CARD_TO_DETAIL = 5093;
    public static final int EVENT_MYCARDACTIVITY_CLICK_ON_AVATAR_GUIDE = 5094;
    public static final int EVENT_MYCARDACTIVITY_CLICK_ON_AVATAR_GUIDE_CAPTURE = 5095;
    public static final int EVENT_MYCARDACTIVITY_CLICK_ON_AVATAR_GUIDE_CHOOSE_AVATAR_FROM_GALLERY = 5096;
    public static final int EVENT_MYCARDTIPSFRAGMENT_CLICK_ON_ADD_HYPER = 5097;
    public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_EMAIL = 5098;
    public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_QR_CODE = 5099;
    public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_WECHAT = 5100;
    public static final int EVENT_SHARECARDFRAGMENT_SHARE_BY_NFC = 5101;
    public static final int EVENT_SHARECARDFRAGMENT_SHARE_VIA_OTHER = 5102;
    public static final int EVENT_EXCHANGERESULTACTIVITY_BACK_PRESS = 5103;
    public static final int EVENT_EXCHANGERESULTACTIVITY_SAVE_CARD = 5104;
    public static final int EVENT_QREXCHANGEACTIVITY_CAPTURE_MY_CARD_VIA_ARCODE = 5105;
    public static final int EVENT_QREXCHANGEACTIVITY_CAPTURE_QRCODE = 5106;
    public static final int EVENT_QREXCHANGEACTIVITY_HEAD_ADDED = 5107;
    public static final int EVENT_BCRCAPTUREACTIVITY_CLICK_ON_HELP = 5108;
    public static final int EVENT_BCRFIRSTLAUNCHGUID_SHOW_BCR_FIRST_LAUNCH_GUIDE = 5109;
    public static final int EVENT_BCRFIRSTLAUNCHGUID_GET_CLOUD_CHECK_PERCENT_TIME = 5110;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_SAVE_CARD = 5111;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_CLOUD_CHECK = 5112;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_DELETE_CARD = 5113;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM = 5114;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_CHOOSE_GROUPS = 5115;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_CHOOSE_ACCOUNTS = 5116;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_WEB = 5117;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_ADDRESS = 5118;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_IM = 5119;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_SNS = 5120;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_EVENT = 5121;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_NICK = 5122;
    /**
     * From here the values continue at 5138 onward instead of following 5122, while the entries
     * after this small run drop back to 5123.
     */
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_MOBILE = 5138;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_PHONE = 5139;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_FAX = 5140;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_EMAIL = 5141;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_COMPANY = 5142;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_BIRTHDAY = 5143;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_ADD_OTHER_ITEM_ADD_ANNIVERSARY = 5144;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_DELETE_CARD_YES = 5123;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_MODIFY_OR_ADD_BACK_SIDE_IMAGE_DELETE_CARD_IMAGE = 5124;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_CAPTURE = 5125;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_CHOOSE_AVATAR_FROM_GALLERY = 5126;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_CUT_FROM_CARD = 5127;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_AVATAR_DELETE_AVATAR = 5129;
    public static final int EVENT_EDITCONTACTACTIVITY2_CLICK_ON_DELETE_BACK_SIDE_IMAGE_YES = 5128;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_CLICK_ON_AGREE = 5130;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_SEND_VERIFICATION_CODE = 5131;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_CLICK_ON_CHOOSE_COUNTRY = 5132;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_CLICK_CHECK_VCODE = 5133;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_RESEND_SMS = 5134;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_SMS_REGISTER_COMMIT = 5135;
    public static final int EVENT_REGISTERACCOUNTACTIVITY_SEND_ACTIVATION_EMAIL = 5136;
    /**
     * Ids from 5139 upward resume the ascending 5000s sequence through 5252.
     */
    public static final int EVENT_CARDEXCHANGEACTIVITY_QR = 5139;
    public static final int EVENT_CARDEXCHANGEACTIVITY_NEARBY = 5140;
    public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_OK = 5141;
    public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_CANCEL = 5142;
    public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_CAPTURE = 5143;
    public static final int EVENT_CARDEXCHANGEACTIVITY_IMPROVER_INPUT = 5144;
    public static final int EVENT_CARDEXCHANGEACTIVITY_LOGIN_QR = 5145;
    public static final int EVENT_CARDEXCHANGEACTIVITY_LOGIN_NEARBY = 5146;
    public static final int EVENT_LOGINACTIVITY_FROM_CYTATIA_HAVEMYCARD = 5147;
    public static final int EVENT_LOGINACTIVITY_FROM_CYTATIA_NOT_HAVEMYCARD = 5148;
    public static final int EVENT_EXCHANGERESULTACTIVITY_EXIST_USER = 5149;
    public static final int EVENT_EXCHANGERESULTACTIVITY_REQUEST_SAVE = 5150;
    public static final int EVENT_EXCHANGERESULTACTIVITY_SAVE = 5151;
    public static final int EVENT_QREXCHANGEACTIVITY_EXCHANGEDIALGO_SAVE = 5152;
    public static final int EVENT_QREXCHANGEACTIVITY_EXCHANGEDIALGO_CANCEL = 5153;
    public static final int EVENT_QREXCHANGEACTIVITY_COVERDIALGO_CANCEL = 5154;
    public static final int EVENT_QREXCHANGEACTIVITY_COVERDIALGO_COVER = 5155;
    public static final int EVENT_NEARBYFRAGMENT_FIND_TOUCH_DOWN = 5156;
    public static final int EVENT_NEARBYFRAGMENT_FIND_TOUCH_UP = 5157;
    public static final int EVENT_NEARBYFRAGMENT_REQUEST_EXCHANGE = 5158;
    public static final int EVENT_NEARBYFRAGMENT_AGREE_EXCHANGE = 5159;
    public static final int EVENT_NEARBYFRAGMENT_EXCHANGE_SUCCESS_RECEIVE = 5160;
    public static final int EVENT_NEARBYFRAGMENT_EXCHANGE_SUCCESS_REQUEST = 5161;
    public static final int EVENT_DOWNLOAD_FAILED_VCF = 5162;
    public static final int EVENT_DOWNLOAD_FAILED_ALL = 5163;
    public static final int EVENT_EDITACTIVITY2_FROM_EXCHANGE = 5164;
    public static final int EVENT_NOTIFICATION_EXCHANGE_MESSAGE_QR = 5165;
    public static final int EVENT_NOTIFICATION_EXCHANGE_MESSAGE_NEARBY = 5166;
    public static final int EVENT_FAST_BIND_SUCCESS = 5167;
    public static final int EVENT_BATCH_CAPTURE_COMMIT_CLOUD = 5168;
    public static final int EVENT_BATCH_CAPTURE_CLOUD_SUCCESS = 5169;
    public static final int EVENT_BATCH_CAPTURE_CLOUD_FAILED = 5170;
    public static final int EVENT_CLOUD_BEFER_RETURN_MANUAL_CHECK = 5171;
    public static final int EVENT_NEARBY_NETWORK_2G = 5172;
    public static final int EVENT_NEARBY_NETWORK_3G = 5173;
    public static final int EVENT_NEARBY_NETWORK_WIFI = 5174;
    public static final int EVENT_NEARBY_NO_NETWORK = 5175;
    public static final int EVENT_LOCATION_NET = 5176;
    public static final int EVENT_LOCATION_GPS = 5177;
    public static final int EVENT_LOCATION_NET_AND_GPS = 5178;
    public static final int EVENT_LOCATION_NO_NET_AND_GPS = 5179;
    public static final int EVENT_NEARBY_QUIT_HAS_REQUEST = 5180;
    public static final int EVENT_BATCH_PICK_FEATURE = 5181;
    public static final int EVENT_BATCH_PICK_JUST_POST_IMAGE = 5182;
    public static final int EVENT_NOTIFICATION_CYTATIA_SAVE_QR = 5183;
    public static final int EVENT_NOTIFICATION_CYTATIA_SAVE_NEARBY = 5184;
    public static final int EVENT_NEARBY_MYCARD_NOT_UPLOAD = 5185;
    public static final int EVENT_NEARBY_OUTTIME = 5186;
    /**
     * Like every other id here these are written as plain ids; any count or time for them would go
     * through printValue, which takes the number as a value string.
     */
    public static final int EVENT_BTN_TOUCH_UP_FIND_COUNT = 5187;
    public static final int EVENT_BTN_TOUCH_UP_ALL_COUNT = 5188;
    public static final int EVENT_BTN_TOUCH_UP_TIME = 5189;
    public static final int EVENT_SPLASHACTIVITY_SHOW_SPLASH_ACTIVITY = 5190;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_SEARCH = 5191;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_PRIVATE_CARDS = 5192;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_COMPANY_CARDS = 5193;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_RECENT_CARDS = 5194;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_NOTIFICATION = 5195;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_PERSONAL_CENTER = 5196;
    public static final int EVENT_CLICK_LEFT_MENU_FRAGMENT_ITEM_TOOLBOX = 5197;
    
    public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_PRIVATE_TAB = 5198;
    public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_COMPANY_TAB = 5199;
    public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_SEARCH_SUBMIT = 5200;
    public static final int EVENT_CLICK_SEARCH_LIST_FRAGMENT_VIEW_CARD_DETAIL = 5201;
    public static final int EVENT_ADD_NEW_CARD = 5202;
    public static final int EVENT_CLICK_ACTION_FILTER = 5203;
    public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_ALL = 5204;
    public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_MINE = 5205;
    public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_SHARED = 5206;
    public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_SUBORIDINATE = 5207;
    public static final int EVENT_CLICK_COMPANY_FILTER_TYPE_TAG = 5208;
    public static final int EVENT_CLOUD_STATE_CHECKING = 5209;
    public static final int EVENT_CLOUD_STATE_FAILED = 5210;
    public static final int EVENT_CLOUD_STATE_SUCCESS = 5211;
    public static final int EVENT_MENU_EDIT = 5212;
    public static final int EVENT_MENU_SHARE_TO_COMPANY = 5213;
    public static final int EVENT_MENU_SHARE_TO_COLLEAGUES = 5214;
    public static final int EVENT_MENU_SAVE_TO_LOCAL = 5215;
    public static final int EVENT_CLICK_TO_VIEW_CARD_IMAGE = 5216;
    public static final int EVENT_CLICK_TO_SELECT_TAG = 5217;
    public static final int EVENT_CLICK_TO_SHARE_TO_COMPANY = 5218;
    public static final int EVENT_CLICK_TO_VIEW_COLLEAGUE_HAVE_PERMISSION = 5219;
    public static final int EVENT_CLICK_TO_ADD_NOTE = 5220;
    public static final int EVENT_CLICK_TO_VIEW_ALL_NOTES = 5221;
    public static final int EVENT_CLICK_TO_VIEW_CLOUD_FAILED_CARDS = 5222;
    public static final int EVENT_CLICK_TO_DELETE_CLOUD_FAILED_CARDS = 5223;
    public static final int EVENT_CLICK_TO_MANUALLY_INPUT_CLOUD_FAILED_CARDS = 5224;
    public static final int EVENT_PULL_UP_TO_REFRESH_ALL_NOTES = 5225;
    public static final int EVENT_PULL_DOWN_TO_REFRESH_ALL_NOTES = 5226;
    public static final int EVENT_CLICK_TO_VIEW_NOTE_IMAGE = 5227;
    public static final int EVENT_CLICK_TO_VIEW_NOTE_TEXT = 5228;
    public static final int EVENT_LONG_CLICK_TO_DELETE_NOTE = 5229;
    public static final int EVENT_ADD_IMAGE_NOTE_VIA_GALLERY = 5230;
    public static final int EVENT_MENU_SAVE_TEXT_NOTES = 5231;
    public static final int EVENT_MENU_SAVE_IMAGE_NOTES = 5232;
    public static final int EVENT_CLICK_TO_VIEW_MYCARD_INFO = 5233;
    public static final int EVENT_CLICK_TO_NO_CARD_CAPTURE_MYCARD = 5234;
    public static final int EVENT_CLICK_ON_MYCARD_EXCHANGE = 5235;
    public static final int EVENT_CLICK_ON_MY_SUPERIOR = 5236;
    public static final int EVENT_CLICK_ON_MY_SUBORDINATE = 5237;
    public static final int EVENT_CLICK_ON_MYCARD_COMPLETE = 5238;
    public static final int EVENT_CLICK_TO_VIEW_CORP_CARD_SHARE_LIST_ACTIVITY = 5239;
    public static final int EVENT_CLICK_TO_MARK_ALL_AS_READ = 5240;
    public static final int EVENT_CLICK_TO_SELECT_PRIVATE_TAGS = 5241;
    public static final int EVENT_CLICK_TO_SELECT_COMPANY_TAGS = 5242;
    public static final int EVENT_CLICK_TO_RECAPTURE_CARD = 5243;
    public static final int EVENT_CLICK_TO_CAPTURE_NEXT_CARD = 5244;
    public static final int EVENT_CLICK_TO_COMPLETE_CAPTURE_CARD = 5245;
    public static final int EVENT_CLICK_TO_GROUP_SEND_SMS = 5246;
    public static final int EVENT_CLICK_TO_GROUP_SEND_EMAIL = 5247;
    public static final int EVENT_CLICK_TO_EXPORT_TO_CRM = 5248;
    public static final int EVENT_CLICK_TO_SETTING_RECOGNIZE_LANGUAGE = 5249;
    public static final int EVENT_CLICK_ON_FEEDBACK = 5250;
    public static final int EVENT_CLICK_ON_LOGOUT = 5251;
    public static final int EVENT_CLICK_ON_USE_SYSTEM_CAMERA = 5252;
    /**
     * Ids from the 3000s start here, interleaved with the 4000s below rather than sorted by value.
     */
    public static final int EVENT_CC_5D_LINK = 3401;           // 图文-选模板-链接
    public static final int EVENT_DP_TEMPLATE = 3200;
    public static final int EVENT_DP_TEMPLATE_FILL_CONTENT = 3201;
    public static final int EVENT_DP_TEMPLATE_PREVIEW = 3203;
    public static final int EVENT_DP_CREATE_ACCOUNT = 3211;
    public static final int EVENT_CC_CREATE_ACCOUNT_LOGIN = 3212;
    public static final int EVENT_CC_CREATE_ACCOUNT_REGISTER = 3213;
    public static final int EVENT_CC_CREATE_ACCOUNT_REGISTER_CLOUD_SAVE_CLOSED = 3214;
    public static final int EVENT_CC_TEMPLATE_FILL_CONTENT_SAVE = 3202;
    public static final int EVENT_CC_TEMPLATE_COMING_SOON = 3206;
    public static final int EVENT_CC_TEMPLATE_WONDERFUL_CASE = 3205;
    public static final int EVENT_CC_TEMPLATE_PREVIEW_SAVE = 3204;
    public static final int EVENT_OC_ONE_CARD_RECOGNIZED_BY_SELECT = 4601;
    public static final int EVENT_OC_ONE_CARD_RECOGNIZED_BY_CAPTURE = 4600;
    public static final int EVENT_OC_NOTE_EDITED = 4800;
    public static final int EVENT_OC_CARD_BACKIMAGE_ADDED = 4900;
    public static final int EVENT_CC_5D_CHOOSE_TEMPLATE_GRAPHIC = 4020;
    public static final int EVENT_CC_5D_PREVIEW_SAVE_TEMPLATE_GRAPHIC = 4040;
    public static final int EVENT_CC_5D_CHOOSE_TEMPLATE_LINKEDIN = 4021;
    public static final int EVENT_CC_5D_PREVIEW_SAVE_TEMPLATE_LINKEDIN = 4041;
    public static final int EVENT_CC_5D_CHOOSE_TEMPLATE_VIDEO = 4022;
    public static final int EVENT_CC_5D_PREVIEW_SAVE_TEMPLATE_VIDEO = 4042;
    /**
     * Each id in this run is a distinct number; the digit groups in the names are left as they
     * stand and carry no meaning for the code, which stores only the value.
     */
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_1 = 4300;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1_START_AUTH = 4301;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_1D = 4310;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1D_RECAPTURE = 4311;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_1B = 4320;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1B_LOGIN = 4321;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1B_CONTACT_US = 4322;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1B_RECAPTURE = 4323;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_1C = 4330;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1C_CONTACT_US = 4331;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_1C_RECAPTURE = 4332;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_2 = 4350;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2_ACTIVATE_EMAIL = 4351;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2_ACTIVATE_PHONE = 4352;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2_RECAPTURE = 4353;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_2G = 4380;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2G_CONTACT_US = 4381;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2G_RECAPTURE = 4382;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_3G = 4390;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_3G_NEXT = 4391;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_3G_RESEND_EMAIL = 4392;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_3G_RECHOOSE_EMAIL = 4393;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_4A = 4400;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_4A_NEXT = 4401;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_4A_REGAIN = 4402;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_4A_MODIFY_PHONE_NUMBER = 4403;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_4D_CREATE_ACCOUNT = 4411;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_4D = 4410;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_4D_LOGIN = 4412;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_5A = 4420;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_5A_CAPTURE = 4421;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_6A_TIP = 4430;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6A_CAPTURE = 4432;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6A_TELL_FRIEND = 4431;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6A_LATER = 4433;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_6C_TIP = 4450;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6C_REVERIFY = 4451;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6C_RECAPTURE = 4452;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_6D_TIP = 4460;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6D_RECAPTURE = 4461;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_6I_TIP = 4470;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6I_RECAPTURE = 4471;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_WEIBO = 4440;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_FACEBOOK = 4441;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_TWITTER = 4442;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6G_CANCEL = 4443;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_6F_TIP = 4480;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6F_RECAPTURE = 4481;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_6J_TIP = 4490;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_6J_RECAPTURE = 4491;
    /**
     * The 3000 to 3102 ids appear here, after many larger values; the order of declaration does
     * not affect the bytes written.
     */
    public static final int EVENT_DP_HYPERCARD = 3000;
    public static final int EVENT_CC_HYPERCARD_MAIN_BUTTON_ = 3001;
    public static final int EVENT_CC_HYPERCARD_TIPS = 3002;
    public static final int EVENT_DP_HYPERCARD_SAVE_WINDOW = 3100;
    public static final int EVENT_CC_HYPERCARD_SAVE_WINDOW_SAVE = 3101;
    public static final int EVENT_CC_HYPERCARD_CANCEL = 3102;
    public static final int EVENT_DP_5D_ADD_HEAD_PAGE = 4270;
    public static final int EVENT_OC_5D_HEAD_ADDED = 4272;
    public static final int EVENT_DP_5D_CREATED_PAGE = 4260;
    public static final int EVENT_CC_5D_HEAD_OR_MORE_BUTTON = 4261;
    public static final int EVENT_CC_5D_VERIFY = 4262;
    public static final int EVENT_CC_5D_HEAD_SKIP = 4271;
    public static final int EVENT_DP_5D_LANDSCAPE = 3400;
    /**
     * Values from 4340 to 4345 are declared out of order, for example CONDITION_2 is 4341 while
     * A1_TRUE is 4342.
     */
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_CONDITION_1 = 4340;
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_A1_TRUE = 4342;
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_CONDITION_2 = 4341;
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_A2_TRUE = 4343;
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_A2_FALSE = 4344;
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_1_CONDITION = 4345;
    public static final int EVENT_OC_5D_AUTH_CARD_4_2_2B_MODIFY_COUNTRY_CODE = 4360;
    public static final int EVENT_DP_5D_LIBRARY = 4700;
    public static final int EVENT_CC_5D_LIBRARY_CHOOSE_IMAGE = 4701;
    public static final int EVENT_CC_5D_EDIT_SAVE_SET_HEAD = 4201;
    public static final int EVENT_CC_5D_EDIT_SAVE_SET_SNS = 4202;
    public static final int EVENT_CC_5D_EDIT_SAVE = 4200;
    public static final int EVENT_CC_5D_IMPORT_INFO_FROM_LINKEDIN = 4030;
    public static final int EVENT_OC_5D_IMPORT_INFO_FROM_LINKEDIN_SET_HEAD = 4031;
    public static final int EVENT_CC_5D_VIDEO_AREA_POP_MENU = 4032;
    public static final int EVENT_CC_5D_VIDEO_AREA_POP_MENU_RECORD_VIDEO = 4033;
    public static final int EVENT_CC_5D_VIDEO_AREA_POP_MENU_CHOOSE_VIDEO = 4034;
    public static final int EVENT_DP_5D_GUIDE_VIDEO_START_PLAY = 4210;
    public static final int EVENT_DP_5D_GUIDE_VIDEO_ABORT_PLAY = 4211;
    public static final int EVENT_DP_SNS_PAGE = 4100;
    public static final int EVENT_CC_SNS_PAGE_FACEBOOK = 4101;
    public static final int EVENT_OC_SNS_FACEBOOK_BINDED = 4102;
    public static final int EVENT_CC_SNS_PAGE_TWITTER = 4103;
    public static final int EVENT_OC_SNS_TWITTER_BINDED = 4104;
    public static final int EVENT_CC_SNS_PAGE_WEIBO = 4105;
    public static final int EVENT_OC_SNS_WEIBO_BINDED = 4106;
    public static final int EVENT_CC_SNS_LINKEDIN = 4107;
    public static final int EVENT_OC_SNS_LINKEDIN_BINDED = 4108;
    public static final int EVENT_CC_SNS_ADD_BY_HAND = 4109;
    public static final int EVENT_OC_SNS_ADD_BY_HAND_BINDED = 4110;
    public static final int EVENT_OC_SNS_SET_HEAD = 4111;
    public static final int EVENT_CC_SNS_GOOGLEPLUS = 4113;
    public static final int EVENT_OC_SNS_GOOGLEPLUS_BINDED = 4114;
    /**
     * Values from 3300 to 3305, with 3305 declared second even though it is the largest.
     */
    public static final int EVENT_CC_CARDVIEW_CLOSE_5D_WINDOW_CREATE = 3301;
    public static final int EVENT_DP_CARDVIEW = 3305;
    public static final int EVENT_DP_CARDVIEW_CLOSE_5D_WINDOW = 3300;
    public static final int EVENT_MV_CARDVIEW_SLIDE_PHOTO = 3302;
    public static final int EVENT_MV_CARDVIEW_SLIDE_INFO = 3303;
    public static final int EVENT_MV_CARDVIEW_SLIDE_NOTE = 3304;
    /**
     * Values from 3207 to 3210 fill the gap between 3206 and 3211 used by the template ids above.
     */
    public static final int EVENT_DP_FAIL_NO_EMAIL = 3207;
    public static final int EVENT_DP_FAIL_BLUR = 3208;
    public static final int EVENT_DP_FAIL_ALREADY_BINDED = 3209;
    public static final int EVENT_DP_FAIL_ALREADY_USER = 3210;
    public static final int EVENT_DP_5D_AUTH_CARD_4_2_2F = 4370;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2F_LOGIN = 4371;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2F_CONTACT_US = 4372;
    public static final int EVENT_CC_5D_AUTH_CARD_4_2_2F_RECAPTURE = 4373;
    
    /**
     * cpu指令集
     */
    public static final int EVENT_CC_CPU_ARCHITECTURE = 10001;
    
    /**
     * Status ids numbered 101 to 116 with gaps (no constant here is 105); they start at the same
     * numbers as some event ids, for example STATUS_CARD_COUNT and EVENT_LAUNCH are both 101.
     */
    public static final int STATUS_CARD_COUNT = 101;
    public static final int STATUS_MY_CARD_COUNT = 102;
    public static final int STATUS_USER_LOGIN = 103;
    public static final int STATUS_WIFI_ONLY = 104;
    public static final int STATUS_CH_CRYPTO = 106;
    public static final int STATUS_GROUP_COUNT = 107;
    public static final int STATUS_CARDS_WITH_HEAD = 108;
    public static final int STATUS_CARDS_WITH_NOTE = 109;
    public static final int STATUS_CARDS_WITH_BSIDE = 110;
    public static final int STATUS_CARDS_WITH_SNS = 111;
    public static final int STATUS_CH_ORDER = 112;
    public static final int STATUS_CH_SHOW_GROUP = 113;
    public static final int STATUS_SYS_ACCOUNT_COUNT = 114;
    public static final int STATUS_CARDS_MAX_IN_GROUP = 115;
    public static final int STATUS_MAX_LEN_OF_GROUP_NAME = 116;

    /**
     * Byte 9 is the ASCII tab, used to split the id, value and timestamp fields of each record in
     * the second log file.
     */
    private static final byte TAB = 9;
    /**
     * Carriage return and line feed, ending each value record and separating the text markers and
     * data sections inside the exported file.
     */
    private static final byte[] CRLF = new byte[] { 13, 10 };
    /**
     * The shared instance; null before init and again after cloose, and that null check is what
     * turns print and printValue into no-ops.
     */
    private static Logger LOGGER = null;
    /**
     * A fixed lock object, needed because LOGGER itself changes between null and an instance, so
     * locking on it could not give one stable monitor.
     */
    private static Object obj = new Object();

    /**
     * Index 0 writes the plain event file and index 1 the event-with-value file; an entry stays
     * null if the constructor failed before opening it.
     */
    DataOutputStream out[] = new DataOutputStream[2];
    /**
     * Holds the file behind each stream at the same index, so close can report each path after the
     * streams are closed.
     */
    File outFile[] = new File[2];
    /**
     * Combined byte length of both files right after they were opened; nothing updates it later,
     * so init reports the size at opening time, not including writes made since.
     */
    long size;
    
    /**
     * Opens or creates one log file in each of the two folders and keeps both streams open for the
     * life of the instance; it needs a Context only to find the app's files directory.
     */
    private Logger(Context context) {
        // The folders are created inside the app's internal files directory, so each context of
        // the same app resolves to the same place.
        File folder = context.getFilesDir();
        // Folder for plain event records; paired with the second folder for records that carry a
        // value.
        final File log = new File(folder, "log");
        final File log_event_value = new File(folder, "log_event_with_value");
        // mkdirs runs only when the folder is missing, so existing log files in it are kept and
        // reused below.
        if (!log.exists())
            log.mkdirs();
        if (!log_event_value.exists())
            log_event_value.mkdirs();
        // Permissions are set on the folders before any file inside them is created; a failure
        // there is only printed and does not stop setup.
        setFilePermission(log.getAbsolutePath());
        setFilePermission(log_event_value.getAbsolutePath());
        // Only names ending in ".log" count as current logs, so the ".log.old" files exportZip
        // renames aside are skipped and a fresh file is started after an export.
        String[] logs = log.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log");
            }
        });
        String[] logEventWithValues = log_event_value.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log");
            }
        });
        try {
            // list returns null on an I/O error or if the path is not a directory, and an empty
            // array when no log exists; both cases start a new file.
            if (logs == null || logs.length <= 0) {
                // The new file name is the current time in milliseconds plus 10, so at time 1700
                // the file is 1710.log.
                outFile[0] = new File(log,
                        (System.currentTimeMillis() + 10) + ".log");
                setFilePermission(outFile[0].getAbsolutePath());
                // Opened without append; the file was just named and is new, so there is nothing
                // to lose by truncating.
                out[0] = new DataOutputStream(new FileOutputStream(outFile[0]));
            } else {
                // Reuses the first name the listing returns; File.list does not promise an order,
                // so with several .log files present which one continues is not fixed.
                outFile[0] = new File(log, logs[0]);
                setFilePermission(outFile[0].getAbsolutePath());
                // Opened in append mode so records from earlier runs stay at the front of the
                // file.
                out[0] = new DataOutputStream(new FileOutputStream(outFile[0], true));
            }
            if (logEventWithValues == null || logEventWithValues.length <= 0) {
                outFile[1] = new File(log_event_value, (System.currentTimeMillis() + 10) + ".log");
                setFilePermission(outFile[1].getAbsolutePath());
                out[1] = new DataOutputStream(new FileOutputStream(outFile[1]));
            } else {
                outFile[1] = new File(log_event_value, logEventWithValues[0]);
                setFilePermission(outFile[1].getAbsolutePath());
                out[1] = new DataOutputStream(new FileOutputStream(outFile[1], true));
            }
            // Both lengths are read after opening; for a new file this is 0, and for a reused file
            // it is the bytes already logged.
            size = outFile[0].length() + outFile[1].length();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入事件
     * @param id
     *          事件id
     */
    public void writeEvent(int id) {
        // Each call appends exactly 8 bytes: the id as four little-endian bytes, then the time in
        // seconds the same way, with no separator between records, so readers split the file every
        // 8 bytes.
        try {
            out[0].write(intToByte(id));
            // Milliseconds divided by 1000 give whole seconds, and the int cast keeps the low 32
            // bits; for example 1,700,000,000,500 ms becomes 1,700,000,000 s.
            int time = (int) (System.currentTimeMillis() / 1000L);
            out[0].write(intToByte(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets file mode bits on a path through a non-public platform method found by reflection; any
     * failure, from a missing class or method to the call itself, is caught and printed, so the
     * files are still used with whatever permissions they already have.
     */
    private void setFilePermission(String path) {
        try {
            // 通过反射调用隐藏的 android.os.FileUtils.setPermissions
            final Class<?> c = Class.forName("android.os.FileUtils");
            // The parameter list must match the method's signature exactly, a String followed by
            // three ints, or getMethod throws and the catch below handles it.
            final Class<?>[] type = new Class<?>[] { String.class, int.class, int.class,
                    int.class };
            final Method method = c.getMethod("setPermissions", type);
            // Invoked with a null receiver because the method is static; the path, the mode value
            // 505 and -1 for the two remaining ints are passed through unchanged.
            method.invoke(null, path, 505, -1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 写入事件和参数
     * @param id 事件id
     * @param value 事件对应的参数
     */
    public void writeEventWithValue(int id, String value) {
        // Each record is the id in four little-endian bytes, a tab, the value's UTF-8 bytes, a
        // tab, the time in seconds in four bytes, and CRLF. For id 2133 and value "7" that is 85,
        // 8, 0, 0, then 9, then 55, then 9, then four time bytes, then 13, 10: 13 bytes in all.
        try {
            out[1].write(intToByte(id));
            out[1].write(TAB);
            // A null value throws NullPointerException here after the id and first tab are already
            // written, so that partial record stays in the file; the catch below only prints the
            // error.
            out[1].write(value.getBytes("utf-8"));
            out[1].write(TAB);
            // The time is taken after the value is written, in whole seconds truncated to int, the
            // same way as in writeEvent.
            int time = (int) (System.currentTimeMillis() / 1000L);
            out[1].write(intToByte(time));
            out[1].write(CRLF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 关闭
     * @return string数组，log文件路径列表
     */
    public String[] close() {
        // Closes both streams and returns the two file paths in the same order, index 0 for plain
        // events and index 1 for events with values.
        String[] logFiles = new String[2];
        // Each stream is closed in its own try, so a failure or a null slot at index 0 still lets
        // index 1 be closed.
        for (int i = 0; i < out.length; i++) {
            try {
                out[i].close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Paths are collected even when closing failed; a null file slot leaves that entry null in
        // the returned array.
        for (int i = 0; i < outFile.length; i++) {
            try {
                logFiles[i] = outFile[i].getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return logFiles;
    }

    /**
     * 初始化
     * @param c
     *          上下文
     * @return 当前log文件的大小
     */
    public static long init(Context c) {
        // Creates the instance only on the first call, or the first after cloose, so only that
        // call's Context decides the folders; the returned size is the value fixed when that
        // instance was opened.
        synchronized (obj) {
            if (LOGGER == null) {
                LOGGER = new Logger(c);
            }
            return LOGGER.size;
        }
    }

    /**
     * 打印程序日志
     * @param id 事件id
     */
    public static void print(int id) {
        // Without a prior init, or after cloose, the id is dropped silently; the lock keeps an
        // 8-byte record from interleaving with another thread's write.
        synchronized (obj) {
            if (LOGGER != null)
                LOGGER.writeEvent(id);
        }
    }

    
    /**
     * 打印带参数的日志
     * @param id 事件id
     * @param value 事件对应的参数
     */
    public static void printValue(int id, int value) {
        // The number is logged as its decimal text, so 42 is stored as the two bytes of "42" and
        // -5 as the three bytes of "-5", not as four binary bytes.
        synchronized (obj) {
            if (LOGGER != null)
                LOGGER.writeEventWithValue(id, Integer.toString(value));
        }
    }

    /**
     * 打印带参数的日志
     * @param id 事件id
     * @param value 事件对应的参数
     */
    public static void printValue(int id, String value) {
        // Same as the int overload but the caller supplies the text; it is encoded as UTF-8 by
        // writeEventWithValue.
        synchronized (obj) {
            if (LOGGER != null)
                LOGGER.writeEventWithValue(id, value);
        }
    }

    /**
     * 关闭log,获取已经打印日志的log文件
     * @return string数组，log文件路径列表
     */
    public static String[] cloose() {
        // Starts as an array of two nulls, which is what callers get back when no logger is open.
        String[] log = new String[2];
        synchronized (obj) {
            if (LOGGER != null) {
                // Closing and clearing happen under the same lock, so no print can reach the
                // closed streams in between.
                log = LOGGER.close();
                // Clearing the reference means later print calls are dropped until init runs
                // again, and a second cloose returns the two nulls.
                LOGGER = null;
            }
        }
        return log;
    }
    
    /**
     * 导出zip路径
     * @param context 上下文
     * @param statusData 状态数据
     * @return zip路径
     */
    public static String exportZip(Context context, byte[] statusData) {
        // Ensures a logger exists so cloose below returns real paths; if one is already open this
        // call changes nothing.
        Logger.init(context);
        // Closing first flushes and releases both files so they can be renamed and read whole.
        String[] paths = Logger.cloose();
        File[] log = new File[2];
        File[] tmpLog = new File[2];
        // The loop uses the two returned paths; the renamed files are then read below as the
        // export's source.
        for (int i = 0; i < paths.length; i++) {
            log[i] = new File(paths[i]);
            tmpLog[i] = new File(paths[i] + ".old");
            // The rename result is not checked; if the first file fails to rename, opening it
            // below throws FileNotFoundException, which the IOException catch handles, so the
            // method returns null.
            log[i].renameTo(tmpLog[i]);
        }
        // Reopens logging straight away; since the renamed files end in ".old" the filter skips
        // them, so new files with fresh timestamp names receive events written during and after
        // the export.
        Logger.init(context);
        // 新建zip文件
        File folder = context.getFilesDir();
        // The output goes into the log folder, where the ".log" filter ignores it;
        // FileOutputStream replaces any earlier file with this name, and the content is one gzip
        // stream, so readers must gunzip it.
        String zip = folder.getAbsolutePath() + "/log/log.zip";
        File zipFile = new File(zip);
        GZIPOutputStream out = null;
        FileInputStream fis = null;
        try {
            out = new GZIPOutputStream(new FileOutputStream(zipFile));
            // 状态数据
            byte[] buffer = statusData;
            // With three status bytes the section reads "StatusBin,Length=3", CRLF, the three
            // bytes, CRLF, "StatusBinEnd", CRLF.
            out.write(("StatusBin,Length=" + buffer.length).getBytes());
            out.write(CRLF);
            out.write(buffer);
            out.write(CRLF);
            out.write(("StatusBinEnd").getBytes());
            out.write(CRLF);
            long size;
            // log1
            size = tmpLog[0].length();
            // This section is always written, even when the length is 0, unlike the value section
            // below.
            out.write(("EventBin,Length=" + size).getBytes());
            out.write(CRLF);
            fis = new FileInputStream(tmpLog[0]);
            buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks, writing only the len bytes each read returned, so the
            // final short chunk carries no stale bytes.
            while ((len = fis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            fis.close();
            // Deleted only after the whole copy succeeded; if copying fails the .old file stays on
            // disk.
            tmpLog[0].delete();
            // A CRLF follows the binary data before the end marker because the 8-byte event
            // records carry no line ending of their own.
            out.write(CRLF);
            out.write(("EventBinEnd").getBytes());
            out.write(CRLF);
            // log2
            size = tmpLog[1].length();
            // An empty second file writes no section at all and is not deleted, so its .old file
            // stays behind.
            if (size > 0) {
                out.write(("EventWithValue,Length=" + size).getBytes());
                out.write(CRLF);
                fis = new FileInputStream(tmpLog[1]);
                buffer = new byte[1024];
                while ((len = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                fis.close();
                tmpLog[1].delete();
                // No CRLF is added before this marker because each copied record already ends with
                // CRLF.
                out.write(("EventWithValueEnd").getBytes());
                out.write(CRLF);
            }
            // Closing finishes the gzip stream and writes its trailer; without it the file would
            // not decompress fully.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
            zip = null;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The absolute path of the export file on success, or null after an I/O error.
        return zip;
    }
    
    /**
     * Splits the int into four bytes, least significant first, so 0x01020304 becomes 4, 3, 2, 1.
     * The & 0xff masks remove the sign bits that >> copies in, so -1 becomes 255, 255, 255, 255.
     */
    public static byte[] intToByte(int n) {
        byte[] b = new byte[] { (byte) (n & 0xff), (byte) (n >> 8 & 0xff),
                (byte) (n >> 16 & 0xff), (byte) (n >> 24 & 0xff) };
        return b;
    }
}
