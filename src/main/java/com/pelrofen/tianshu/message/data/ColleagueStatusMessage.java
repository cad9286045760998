/*
 * Holds a colleague id, a file name and an upload time, with a getter for each. It is built only
 * from a JSONObject handed to the base constructor, and toString prints the three values with the
 * inherited Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 同事的消息
 */
public class ColleagueStatusMessage extends BaseMessage {
    public long Colleague_id;
    public String Filename;
    public long UploadTime;
    
    public long getColleagueId () {
        return Colleague_id;
    }
    
    public String getFilename () {
        return Filename;
    }
    
    public long getUploadTime () {
        return UploadTime;
    }
    
    public ColleagueStatusMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "ColleagueStatusMessage [Colleague_id=" + Colleague_id
               + ", Filename=" + Filename + ", UploadTime=" + UploadTime
               + ", Type=" + Type + "]";
    }
}
