package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: the extra profile changed. */
public class ExtraProfileUpdatedMessge extends BaseMessage {
    public ExtraProfileUpdatedMessge(JSONObject json) {
        super(json);
    }
}
