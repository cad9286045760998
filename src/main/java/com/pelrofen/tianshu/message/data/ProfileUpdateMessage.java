/*
 * Holds one Updated string, built only from JSON through the base class, and prints it with Type
 * in toString.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 更新名片信息状态
 */
public class ProfileUpdateMessage extends BaseMessage {
    public String Updated;
    
    public ProfileUpdateMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "ProfileUpdateMessage [Updated=" + Updated + ", Type=" + Type
               + "]";
    }
}
