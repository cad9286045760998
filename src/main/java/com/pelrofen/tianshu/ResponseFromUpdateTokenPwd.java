package com.pelrofen.tianshu;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/** The answer to a token update by token password: its result code and the new token. */
public class ResponseFromUpdateTokenPwd extends BaseJsonObj {
    public int ret;
    public String token;

    public ResponseFromUpdateTokenPwd(JSONObject json) {
        super(json);
    }
}
