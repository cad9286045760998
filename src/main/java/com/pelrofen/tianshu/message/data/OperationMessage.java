/*
 * Operations push message holding content, a link with its label, picture and image strings, ids,
 * an unread count string and several int flags. It is built only from a JSONObject passed to the
 * base constructor.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 运营推送的消息
 */
public class OperationMessage extends BaseMessage {
    public String content;
    public String url;
    public String url_label;
    public String picture;
    public String msg_id;
    public String title;
    public String msg_num;    // 未读消息值
    public int msg_type;
    public String msg_img;
    public int has_middle_page;
    public String extra;
    public int is_inside;
    public int is_take_register;

    public OperationMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // Prints content, url, url_label, picture, msg_id, msg_num, msg_type, msg_img and
        // has_middle_page; title, extra, is_inside and is_take_register are left out of the text.
        return "[content=" + content + " url=" + url + " url_label="
               + url_label + " picture=" + picture + " msg_id=" + msg_id
               + " msg_num=" + msg_num + " msg_type=" + msg_type
               + " msg_img=" + msg_img + " has_middle_page="
               + has_middle_page + "]";
    }
}
