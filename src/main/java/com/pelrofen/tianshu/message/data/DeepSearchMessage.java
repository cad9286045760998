package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a deep search finished. */
public class DeepSearchMessage extends BaseMessage {
    public DeepSearchMessage(JSONObject json) {
        super(json);
    }
}
