/*
 * Card exchange request with a token, sender user id, card id, an int message type, a mode and the
 * sender's profile key. Each field has a getter, and the object is built only from JSON through
 * the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 交换名片请求通知
 */
public class RequestExchangeMessage extends BaseMessage {
    public String Exchange_token;
    public String From_userid;
    public String Vcf_id;
    /**
     * A separate value from the inherited Type, returned by getMsgType.
     */
    public int    Msg_type;
    public int    Mode;
    public String From_profile_key;
    
    public String getExchangeToken () {
        return Exchange_token;
    }
   
    public String getFromProfileKey () {
        return From_profile_key;
    }
    public String getFromUserid () {
        return From_userid;
    }
    public int getMode () {
        return Mode;
    }
    public int getMsgType () {
        return Msg_type;
    }
    public String getVcfId () {
        return Vcf_id;
    }
    
    public RequestExchangeMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // Vcf_id and the inherited Type are not included in this text.
        return "[Exchange_token=" + Exchange_token 
                    + " From_userid=" + From_userid
                    + " Msg_type=" + Msg_type
                    + " Mode=" + Mode
                    + " From_profile_key=" + From_profile_key
                + "]";
    }
}
