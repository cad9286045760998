package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: connections to update at once. */
public class ConnectionsInstantUpdateMessage extends BaseMessage {
    public ConnectionsInstantUpdateMessage(JSONObject json) {
        super(json);
    }
}
