/*
 * Card-sending notice with a card URL and a prompt message. It is either read from JSON or built
 * locally with Type set to 5.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 用来发送名片通知用的 类型5
 */
public class SendCardMessage extends BaseMessage {
    public String Card_URL;
    public String Message;
    
    public SendCardMessage (JSONObject json) {
        super (json);
    }
    
    /**
     * 
     * @param cardUrl   发送的名片
     * @param message  发送的提示信息
     */
    public SendCardMessage (String cardUrl, String message) {
        // The base class is built with null first, so Type is set to 5 only after it returns.
        super (null);
        this.Type = 5;
        Card_URL = cardUrl;
        Message = message;
    }
    
    @Override
    public String toString () {
        return "SendCardMessage [Card_URL=" + Card_URL + ", Message=" + Message
               + ", Type=" + Type + "]";
    }
    
}
