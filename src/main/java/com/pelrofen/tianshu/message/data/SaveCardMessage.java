/*
 * Holds a temp code, user id and saved card string, built only from JSON; toString prints all
 * three with Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 保存名片消息
 */
public class SaveCardMessage extends BaseMessage {
    public String Temp_Code;
    public String User_ID;
    public String Saved_Card;

    public SaveCardMessage (JSONObject json) {
        super (json);
    }

    @Override
    public String toString () {
        return "SaveCardMessage [Saved_Card=" + Saved_Card + ", Temp_Code="
                + Temp_Code + ", User_ID=" + User_ID + ", Type=" + Type + "]";
    }

}
