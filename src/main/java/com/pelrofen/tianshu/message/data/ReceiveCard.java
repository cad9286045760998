/*
 * Incoming card notice: card URL and token, a temp code, user id, send-back and LBS flags as
 * strings, and a message. It is built only from JSON, and toString prints every field with Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 接收名片通知
 */
public class ReceiveCard extends BaseMessage {
    public String Card_URL;
    public String Card_Token;
    public String Temp_Code;
    public String User_ID;
    public String Send_Back;
    public String Via_LBS;
    public String Message;
    
    public ReceiveCard (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "ReceiveCard [Card_URL=" + Card_URL + ", Card_Token="
                + Card_Token + ", Temp_Code=" + Temp_Code + ", User_ID="
                + User_ID + ", Send_Back=" + Send_Back + ", Via_LBS=" + Via_LBS
                + ", Message=" + Message + ", Type=" + Type + "]";
    }
}
