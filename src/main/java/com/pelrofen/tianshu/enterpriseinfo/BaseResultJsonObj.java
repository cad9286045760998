/*
 * Base for the enterprise-info response objects: a reply is passed to BaseJsonObj as a JSONObject
 * or parsed from a string, and isOk treats only status 1 as success.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查工商相关接口返回数据基类
 */
public class BaseResultJsonObj extends BaseJsonObj {
    /** 状态码， 1表示OK，其它表示Failed */
    public int status;

    /** 用于错误描述 */
    public String message;

    public BaseResultJsonObj(JSONObject obj) {
        super(obj);
    }

    public BaseResultJsonObj(String str) throws JSONException {
        super(new JSONObject(str));
    }

    /**
     * Builds a result locally with no JSON behind it, such as to report a failure; in the
     * status-only form below, message stays null.
     */
    public BaseResultJsonObj(String message, int status) {
        super(null);
        this.message = message;
        this.status = status;
    }

    public BaseResultJsonObj(int status) {
        super(null);
        this.status = status;
    }

    /**
     * 请求是否成功
     * 
     * @return true:表示请求成功，否则请求失败
     */
    public boolean isOk() {
        return status == 1;
    }

}
