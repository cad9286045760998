package com.pelrofen.tianshu.captcha;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/** The answer to using a verify token: the login token it gives. */
public class VerifyTokenData extends BaseJsonObj {
    public String token;
    public long token_expire;

    public VerifyTokenData(JSONObject json) {
        super(json);
    }
}
