package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: the server asks for the client log. */
public class UploadLogMessage extends BaseMessage {
    public UploadLogMessage(JSONObject json) {
        super(json);
    }
}
