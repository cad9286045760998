/*
 * Second form of the operations push message, with URL details and middle-page details held in two
 * nested types. Each nested type extends BaseJsonMsg and has an empty constructor plus one that
 * hands a JSONObject to its superclass. The outer message has only the JSON constructor and no
 * toString of its own.
 */
package com.pelrofen.tianshu.message.data;

import com.pelrofen.tianshu.message.BaseJsonMsg;

import org.json.JSONObject;

/**
 * 运营推送的消息
 */
public class OperationMessageV2 extends BaseMessage {
    public String          msg_id;          // 消息ID
    public int             msg_type;
    public String          msg_num;         // 未读消息值 
    public UrlInfo         url_info;        // 主页url信息
    public String          title;           // icon元素-名称 
    public String          extra;
    public String          icon;            // icon元素-logo 
    public String          summary;         // icon元素-简介 
    public String          apn_title;       // 推送标题
    public String          apn_page;        // 跳转的页面
    /**
     * Unlike the int flags, is_apn is held as a String.
     */
    public String          is_apn;          // 是否已APN方式推送
    // middle
    public int             is_middle_page;
    public MiddlePageInfo  middle_page_info;// 中间页信息
    
    /**
     * Target URL plus two int flags; the no-argument constructor lets an instance be created empty
     * and filled field by field.
     */
    public static class UrlInfo extends BaseJsonMsg {
        public String  url;
        public int     is_inside;
        public int     is_take_register;
        public UrlInfo() {}
        public UrlInfo (final JSONObject json) {
            super (json);
        }
    }
    
    /**
     * Middle-page text and button name, stored in middle_page_info of the outer message.
     */
    public static class MiddlePageInfo extends BaseJsonMsg {
        public String  content;           // 中间页文案
        public String  btn_name;
        public MiddlePageInfo() {}
        public MiddlePageInfo (final JSONObject json) {
            super (json);
        }
    }
    
    public OperationMessageV2 (JSONObject json) {
        super (json);
    }

}
