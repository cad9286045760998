/*
 * Holds a relation string and a colleague id spelled Colleauge_id, each read through a matching
 * getter. It is built only from JSON through the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 同事录的消息
 */
public class RankStatusMessage extends BaseMessage {
    public String Relation;
    public long Colleauge_id;
    
    public long getColleaugeId () {
        return Colleauge_id;
    }
    
    public String getRelation () {
        return Relation;
    }
    
    public RankStatusMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "RankStatusMessage [Relation=" + Relation + ", Colleauge_id="
                + Colleauge_id + ", Type=" + Type + "]";
    }
}
