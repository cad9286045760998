/*
 * Holds a title and a content string. It is built only from a JSONObject passed to the base
 * constructor and adds no methods.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 用来推送消息到盒子用的
 */
public class PlainTextMessage extends BaseMessage {
    public String title;
    public String content;// 内容
    
    public PlainTextMessage (JSONObject json) {
        super (json);
    }
}
