/*
 * Model with two integer flags, eu_auth and privacy_policy, built from a JSONObject handed to
 * BaseJsonObj.
 */
package com.pelrofen.tianshu.account;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class EUAuthInfo extends BaseJsonObj {
    public int eu_auth;
    public int privacy_policy;
    public EUAuthInfo(JSONObject json) {
        super(json);
    }
}
