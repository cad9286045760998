/*
 * Push notice with sender, recipient, title and body. It is either read from JSON or assembled
 * locally with message type 1.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 用来推送消息用的
 */
public class NotifyMessage extends BaseMessage {
    public String From;
    public String To;
    public String Title;
    public String Body;// 内容
    
    public NotifyMessage (JSONObject json) {
        super (json);
    }
    
    /**
     * Passes null to the base constructor, then sets Type to 1 before copying the arguments; the
     * content argument lands in Body.
     */
    public NotifyMessage (String from, String to, String title, String content) {
        super (null);
        this.Type = 1;
        this.From = from;
        this.To = to;
        this.Title = title;
        Body = content;
    }
    
    @Override
    public String toString () {
        return "NotifyMessage [From=" + From + ", To=" + To + ", Title=" + Title
               + ", Body=" + Body + ", Type=" + Type + "]";
    }
    
}
