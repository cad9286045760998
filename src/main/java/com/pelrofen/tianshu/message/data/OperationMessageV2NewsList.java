package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a list of operation news. */
public class OperationMessageV2NewsList extends BaseMessage {
    public OperationMessageV2NewsList(JSONObject json) {
        super(json);
    }
}
