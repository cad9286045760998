/*
 * Server sync notice with an updated folder name and an int revision, each with a getter. It is
 * built only from JSON, and toString prints both with Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 与服务器同步的消息
 */
public class SyncMessage extends BaseMessage {
    public String Updated_Folder;
    public int Revision;
    
    public int getRevision () {
        return Revision;
    }
    
    public String getUpdated_Folder () {
        return Updated_Folder;
    }
    
    public SyncMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "SyncMessage [Updated_Folder=" + Updated_Folder + ", Revision="
               + Revision + ", Type=" + Type + "]";
    }
}
