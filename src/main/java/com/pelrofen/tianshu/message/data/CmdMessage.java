/*
 * Carries a command string and its result under message type 700. It can be built locally, stamped
 * with the current time, or read from JSON. Both strings pass through encrypt on the way in and
 * decrypt on the way out, each given that timestamp.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * cmd消息
 */
public class CmdMessage extends BaseMessage {
    public String Commond;
    public long time;
    public String Result;
    public String chat;
    
    /**
     * time is set before both encrypt calls, so command and result share one timestamp, the same
     * field the JSON constructor later hands to decrypt.
     */
    public CmdMessage (String command, String result) {
        super (null);
        time = System.currentTimeMillis ();
        Commond = encrypt (command, time);
        Result = encrypt (result, time);
        Type = 700;
    }
    
    /**
     * These fields have no initializers, so whatever values they hold when super(json) returns are
     * kept; decrypt then turns null or empty ones into null.
     */
    public CmdMessage (JSONObject json) {
        super (json);
        Commond = decrypt (Commond, time);
        Result = decrypt (Result, time);
    }
    
    /**
     * Null or empty input gives null, and any other text, such as "ls", comes back unchanged;
     * encrypt below follows the same rule.
     */
    String decrypt (final String source, final long seed) {
        if (isEmpty (source))
            return null;
        
        return source;
    }
    
    String encrypt (final String source, final long seed) {
        if (isEmpty (source))
            return null;
        
        return source;
    }
    
    boolean isEmpty (String s) {
        return s == null || s.length() == 0;
    }
}
