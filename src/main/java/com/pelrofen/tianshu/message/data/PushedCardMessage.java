/*
 * Remote card pull notice with a card id, time, message id, token and update detail. It is built
 * only from JSON, with getters for all fields but UPDATE_DETAIL.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 远程拉取名片
 */
public class PushedCardMessage extends BaseMessage {
    public String VCF_ID;
    public long Time;
    public String Message_ID;
    public String Token;
    public String UPDATE_DETAIL;
    
    public String getMessage_ID () {
        return Message_ID;
    }
    
    public long getTime () {
        return Time;
    }
    
    public String getToken () {
        return Token;
    }
    
    public String getVCF_ID () {
        return VCF_ID;
    }
    
    public PushedCardMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // UPDATE_DETAIL is not printed; the labels use hyphens (VCF-ID, Message-ID) where the
        // field names use underscores.
        return "PushedCardMessage [VCF-ID=" + VCF_ID + ", Time=" + Time
               + " ,Token=" + Token + ", Type=" + Type + " , Message-ID="
               + Message_ID + "]";
    }
}
