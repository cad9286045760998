/*
 * Holds one nearby user id, built only from JSON through the base class and read through
 * getNearbyUserid.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class NearByUserMessage extends BaseMessage {
    public String Nearby_userid;
    
    public NearByUserMessage (JSONObject json) {
        super (json);
    }
    
    public String getNearbyUserid () {
        return Nearby_userid;
    }
    
    @Override
    public String toString () {
        // Log lines from this class start with the BaseMessage label, so search for Nearby_userid
        // to find them.
        return "BaseMessage [Type=" + Type + ", Nearby_userid=" + Nearby_userid
                + "]";
    } 
}
