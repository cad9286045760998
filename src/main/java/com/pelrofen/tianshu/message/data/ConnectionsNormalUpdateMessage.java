package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: connections to update in time. */
public class ConnectionsNormalUpdateMessage extends BaseMessage {
    public ConnectionsNormalUpdateMessage(JSONObject json) {
        super(json);
    }
}
