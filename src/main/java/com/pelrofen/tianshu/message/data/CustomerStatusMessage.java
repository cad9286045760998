/*
 * Holds a file name, a colleague id and an upload time, with getters for each. It is built only
 * from a JSONObject handed to the base constructor.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 客户名片状态消息
 */
public class CustomerStatusMessage extends BaseMessage {
    public String FileName;
    public long Colleague_id;
    public long UploadTime;
    
    public long getColleagueId () {
        return Colleague_id;
    }
    
    public String getFileName () {
        return FileName;
    }
    
    public long getUploadTime () {
        return UploadTime;
    }
    
    public CustomerStatusMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // The text starts with the label CustomStatusMessage, so match that prefix when searching
        // logs for these messages.
        return "CustomStatusMessage [FileName=" + FileName + ", Colleague_id="
               + Colleague_id + ", UploadTime=" + UploadTime + ", Type=" + Type
               + "]";
    }
}
