/*
 * Notes which field of the card changed and when. It is built only from JSON.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 个人推送的预备消息类型
 */
public class PersonalEcardInfoUpdatedMessage extends BaseMessage {
    public String update_field;
    public long   upload_time;
    /**
     * This field hides the inherited Type: code holding this class reads this one, while code
     * holding a BaseMessage reads the inherited one.
     */
    public int    Type;
    
    public PersonalEcardInfoUpdatedMessage (JSONObject json) {
        super (json);
    }

    public long getUpdateTime () {
    	return upload_time;
    }
}
