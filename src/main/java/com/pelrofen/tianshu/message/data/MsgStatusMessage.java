/*
 * Holds sender, recipient, message id and a read time. It is built only from a JSONObject passed
 * to the base constructor, and toString prints all four with the inherited Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class MsgStatusMessage extends BaseMessage {
    public String From;
    
    public String To;
    
    public String Message_ID;
    
    public long Read_Time;
    
    public MsgStatusMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "MsgStatusMessage [From=" + From + ", To=" + To
               + ", Message_ID=" + Message_ID + ", Read_Time=" + Read_Time
               + ", Type=" + Type + "]";
    }
}
