package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a card's multimedia info changed. */
public class MultimediaInfoUpdateMessage extends BaseMessage {
    public MultimediaInfoUpdateMessage(JSONObject json) {
        super(json);
    }
}
