/*
 * Holds an FD_CID string and a long Time, each exposed by a getter. It is built only from a
 * JSONObject passed to the base class, and toString prints both with the inherited Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class HyperCardUpdateMessage extends BaseMessage {
    public String FD_CID;
    public long Time;
    
    public String getFD_CID () {
        return FD_CID;
    }
    
    public long getTime () {
        return Time;
    }
    
    public HyperCardUpdateMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "HyperCardUpdateMessage [FD_CID=" + FD_CID + ", Time=" + Time
               + ", Type=" + Type + "]";
    }
}
