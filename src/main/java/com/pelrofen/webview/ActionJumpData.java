/*
 * Describes a jump request from web content. A set of string constants names the target screens,
 * the public view field holds the requested one, and animation controls whether the transition
 * animates. The constructor sets animation to 1 when the JSON is null or has no "animation" key,
 * so isNeedAnimation is true unless the JSON supplies another value. needLogin checks view against
 * the constants one after another and returns the answer for the first match; a view that matches
 * none, including null, gets false.
 */
package com.pelrofen.webview;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/**
 * 处理jump数据
 * @see {@link CallAppData}
 *
 */
public class ActionJumpData extends BaseJsonObj{

    // CamCard数据
    public static final String JUMP_VIEW_CARDVIEW = "CardView";
    /**
     * Constant values are compared case-sensitively with view, so a request for "cardview" matches
     * none of them and needLogin returns false for it.
     */
    public static final String JUMP_VIEW_CARDVIEW_NEW = "CardViewNew";//新名片夹
    public static final String JUMP_VIEW_CARDLIST = "CardList";
    public static final String JUMP_VIEW_CARDLIST_NEW = "CardListNew";//扫描新增名片
    public static final String JUMP_VIEW_CARDHOLDER = "CardHolder";
    public static final String JUMP_VIEW_FULLPROFILE = "FullProfile";
    public static final String JUMP_VIEW_FEED_BACK = "Feedback";
    public static final String JUMP_VIEW_FAQ = "faqActionView";
    public static final String JUMP_VIEW_SETTING = "Setting";
    public static final String JUMP_VIEW_ACCOUNT = "Account";
    public static final String JUMP_VIEW_SEARCHCOMPANY = "SearchCompany";
    public static final String JUMP_VIEW_NEW_CARDS = "NewCards";
    public static final String JUMP_VIEW_EDITMYCARD = "EditMyCard";
    public static final String JUMP_VIEW_MYCARD = "MyCard";
    public static final String JUMP_VIEW_SHORTCARD = "ShortCard";
    public static final String JUMP_VIEW_SENDCARD = "SendCard";
    public static final String JUMP_VIEW_CAPTURE = "Capture";
    public static final String JUMP_VIEW_GROUPINFO = "GroupInfo";
    public static final String JUMP_VIEW_FINDACTIVITY = "FindActivity";

    //消息聊天
    public static final String JUMP_VIEW_CHAT = "Chat";
    public static final String JUMP_VIEW_MESSAGE = "Message";
    public static final String JUMP_VIEW_MESSAGE_TAB = "MessageTab";

    //发私信
    public static final String JUMP_VIEW_SEND_PRIVATE_MSG = "SendPrivateMsg";
    public static final String JUMP_VIEW_BATCH_SEND_PRIVATE_MSG = "BatchSendPrivateMsg";
    public static final String JUMP_VIEW_PRIVATE_MSGLIST_SEND = "PrivateMsgListSend";
    public static final String JUMP_VIEW_PRIVATE_MSGLIST_RECEIVE = "PrivateMsgListReceive";

    //同事动态列表
    public static final String JUMP_VIEW_RELEVANT_CARDS = "RelevantUsers";//同事适合看

    //infoflow
    public static final String JUMP_VIEW_INFOFLOW_TAB = "InfoFlowTab";
    public static final String JUMP_VIEW_INFOFLOW_DETAIL = "InfoFlowDetail";
    public static final String JUMP_VIEW_CREATE_INFOFLOW = "CreateInfoFlow";

    //全文搜索
    public static final String JUMP_VIEW_SF_LIST_VIEW = "SFListView";

    public static final String JUMP_VIEW_SF_CARD_DETAIL_VIEW = "SFCardDetailView";

    public static final String JUMP_VIEW_SF_EXPORT_VIEW = "SFExportView";

    //地图搜索
    public static final String JUMP_VIEW_MAP_MODEL = "MapCardHolder";

    //我的认证列表
    public static final String JUMP_VIEW_MYAUTH_LIST = "MyAuthList";

    public static final String JUMP_VIEW_SUBSCRIBE_INFOFLOW = "subscribe_infoflow";

    //简单显示一个网页
    public static final String JUMP_VIEW_OPEN_NEW_WEBVIEW = "OpenNewWebView";

    public static final String JUMP_VIEW_SECRETARY = "Secretary";

    //设置-隐私权限
    public static final String JUMP_VIEW_PRIVACY_SETTING = "privacysetting";

    public static final String JUMP_VIEW_EXCHANGE_STATUS_HISTORY = "exchangeStatusHistory";

    //打开微信，公众号页
    public static final String JUMP_TO_WECHAT = "goToWechat";

    //填写企业名片
    public static final String JUMP_VIEW_FILLCOMPANYINFO = "FillCompanyInfo";

    //名片模式打开活动详情
    public static final String JUMP_VIEW_CARDVIEW_MODE = "CardViewMode";

    //创建微信群
    public static final String JUMP_TO_SHARE_MINI_PROGRAM = "createwxgroup";

    //企业信息跳转工商详细页
    public static final String JUMP_TO_EXECUTIVE_DETAIL = "executivedetail";

    //搜索-企业导入页
    public static final String JUMP_VIEW_CORP_CARD_LIST = "CorpCardList";

    //跳转到个人名片列表页
    public static final String JUMP_TO_GROUP_CARDS = "groupcards";

    //QXB-搜索添加企业
    public static final String JUMP_TO_SEARCH_COMPANY_BY_NAME = "searchcompanybyname";
    //QXB-搜索-根据经营范围添加企业
    public static final String JUMP_TO_SEARCH_COMPANY_BY_SCOPE = "searchcompanybyscope";

    //QXB-跳转到拉起小程序
    public static final String JUMP_TO_WX_MINIPROGRAM = "launchwxminiprogram";

    //相关联系人页
    public static final String JUMP_VIEW_RELATED_CONTACTS = "relatedcontacts";

    //搜索-联想人脉列表页
    public static final String JUMP_VIEW_NEARBY_EXTENSIONS = "nearbyextensions";

    //搜索-扩展人脉列表页
    public static final String JUMP_VIEW_CONTACT_EXTENSIONS = "contactextensions";

    //名片动态列表页
    public static final String JUMP_VIEW_ECARD_UPDATE_LIST = "ecardupdatelist";

    //未交换名片列表页
    public static final String JUMP_VIEW_UN_EXPORT_CARD_LIST = "unexportcardlist";

    //附近tab页
    public static final String JUMP_VIEW_NEARBY_COMPANY_TAB = "nearbycompanytab";

    //企业tab页
    public static final String JUMP_VIEW_QXB_COMPANY_TAB = "companytab";

    //我的企业页
    public static final String JUMP_VIEW_MY_COMPANY = "mycompanyinfo";

    //商机tab页
    public static final String JUMP_TO_BUSINESS_TAB = "businesstab";

    //收藏的企业库页
    public static final String JUMP_VIEW_COLLECTED_COMPANYS = "collectedcompanys";

    public static final String JUMP_VIEW_EXPORT_TO_EXCEL = "ExportToExcel";


    /**
     * Requested target screen; compared against the JUMP_ constants in needLogin and may be null.
     */
    public String view;
    public String last_page_id;

    /**
     * 1 means animate; set to 1 here only when the key is missing, otherwise left as it is after
     * super(json), which is 0 if nothing assigns it.
     */
    public int animation;

    /**
     * Applies the animation default after super(json) has run, so it only fills animation when the
     * key is absent. Example: {"view":"Chat"} gives animation 1, and {"animation":0} keeps
     * whatever the base left.
     */
    public ActionJumpData(JSONObject json) {
        super(json);
        if (json != null) {
            if (!json.has("animation")) {
                // Without this default, a request that omits the key would get 0 from field
                // initialization and skip the animation.
                animation = 1;  // default set true
            }
        } else {
            animation = 1;
        }
    }

    /**
     * Only the exact value 1 counts as true; 2 or -1 return false.
     */
    public boolean isNeedAnimation() {
        return animation == 1;
    }

    /**
     * Each constant is tested with constant.equals(view), so a null view never throws and falls
     * through to the final false. The order of the checks does not matter because the constants
     * are distinct strings.
     */
    public boolean needLogin() {
        if (JUMP_VIEW_CARDHOLDER.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_CARDLIST.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_CARDLIST_NEW.equals(view)) {
            return false;
        }
        // The old card view opens without login, while its newer variant below needs one, for
        // example "CardView" gives false and "CardViewNew" gives true.
        if (JUMP_VIEW_CARDVIEW.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_CARDVIEW_NEW.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_GROUPINFO.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_SHORTCARD.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_FINDACTIVITY.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_MYCARD.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_EDITMYCARD.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_ACCOUNT.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_SENDCARD.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_MESSAGE.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_CAPTURE.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_FULLPROFILE.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_SEARCHCOMPANY.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_SEND_PRIVATE_MSG.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_BATCH_SEND_PRIVATE_MSG.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_PRIVATE_MSGLIST_SEND.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_PRIVATE_MSGLIST_RECEIVE.equals(view)) {
            return true;
        }
        // Screens reached before sign-in, such as capture, message tab and settings, return false
        // so the jump can proceed without an account.
        if (JUMP_VIEW_NEW_CARDS.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_INFOFLOW_TAB.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_INFOFLOW_DETAIL.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_CREATE_INFOFLOW.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_MESSAGE_TAB.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_CHAT.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_SETTING.equals(view)) {
            return false;
        }

        if (JUMP_VIEW_MYAUTH_LIST.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_OPEN_NEW_WEBVIEW.equals(view)) {
            return false;
        }

        if (JUMP_VIEW_SUBSCRIBE_INFOFLOW.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_RELEVANT_CARDS.equals(view)) {
            return true;
        }

        //地图模式
        if (JUMP_VIEW_MAP_MODEL.equals(view)) {
            return true;
        }

        //小秘书
        if (JUMP_VIEW_SECRETARY.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_PRIVACY_SETTING.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_EXCHANGE_STATUS_HISTORY.equals(view)) {
            return true;
        }

        if (JUMP_TO_WECHAT.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_FILLCOMPANYINFO.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_CARDVIEW_MODE.equals(view)) {
            return true;
        }

        if (JUMP_VIEW_FEED_BACK.equals(view)) {
            return false;
        }

        //创建企业微信群
        if (JUMP_TO_SHARE_MINI_PROGRAM.equals(view)) {
            return true;
        }

        if (JUMP_TO_EXECUTIVE_DETAIL.equals(view)) {
            return true;
        }

        // Both company search entry points answer false, unlike the company-info and
        // executive-detail jumps above, which answer true.
        if (JUMP_TO_SEARCH_COMPANY_BY_NAME.equals(view)) {
            //搜索-添加企业列表页
            return false;
        }
        if (JUMP_TO_SEARCH_COMPANY_BY_SCOPE.equals(view)) {
            //搜索-添加企业列表页-根据经营范围添加企业
            return false;
        }
        if (JUMP_TO_WX_MINIPROGRAM.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_RELATED_CONTACTS.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_NEARBY_EXTENSIONS.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_CONTACT_EXTENSIONS.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_ECARD_UPDATE_LIST.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_UN_EXPORT_CARD_LIST.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_NEARBY_COMPANY_TAB.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_QXB_COMPANY_TAB.equals(view)) {
            return false;
        }
        if (JUMP_VIEW_MY_COMPANY.equals(view)) {
            return true;
        }
        if (JUMP_TO_BUSINESS_TAB.equals(view)) {
            return false;
        }
        // All three full-text search views need a logged-in user.
        if (JUMP_VIEW_SF_LIST_VIEW.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_SF_CARD_DETAIL_VIEW.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_SF_EXPORT_VIEW.equals(view)) {
            return true;
        }
        if (JUMP_VIEW_COLLECTED_COMPANYS.equals(view)) {
            return true;
        }
        // Reached for unlisted views, including the declared FAQ, CorpCardList, groupcards and
        // ExportToExcel constants, so adding a new screen that needs login means adding a check
        // above this line.
        return false;
    }
}
