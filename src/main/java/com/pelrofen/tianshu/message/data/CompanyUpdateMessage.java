package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a company's data changed. */
public class CompanyUpdateMessage extends BaseMessage {
    public CompanyUpdateMessage(JSONObject json) {
        super(json);
    }
}
