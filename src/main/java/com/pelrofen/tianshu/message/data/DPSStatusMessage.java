/*
 * Holds a task id string and an integer status. It is built only from JSON through the base
 * constructor, and toString includes the inherited Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * dps的消息
 */
public class DPSStatusMessage extends BaseMessage {
    public String Task_ID;
    public int Status;
    
    public DPSStatusMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "DPSStatusMessage [Task_ID=" + Task_ID + ", Status=" + Status
               + ", Type=" + Type + "]";
    }
}
