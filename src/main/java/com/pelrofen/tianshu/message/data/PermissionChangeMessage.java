package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: the account's permissions changed. */
public class PermissionChangeMessage extends BaseMessage {
    public PermissionChangeMessage(JSONObject json) {
        super(json);
    }
}
