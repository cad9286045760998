package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a list of operation pushes. */
public class OperationMessageV2List extends BaseMessage {
    public OperationMessageV2List(JSONObject json) {
        super(json);
    }
}
