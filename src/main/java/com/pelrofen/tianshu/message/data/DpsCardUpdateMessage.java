package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a card processed by the recognition service changed. */
public class DpsCardUpdateMessage extends BaseMessage {
    public DpsCardUpdateMessage(JSONObject json) {
        super(json);
    }
}
