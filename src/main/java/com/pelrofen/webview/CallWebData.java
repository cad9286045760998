/*
 * Abstract base for JSON payloads the app sends into page JavaScript, each tagged with an id.
 */
package com.pelrofen.webview;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/**
 * webView.callWebJs的定义
 */
public abstract class CallWebData extends BaseJsonObj {

    /**
     * app调用js时使用的id字符串
     */
    public String id;

    public CallWebData(JSONObject json) {
        super(json);
    }
}
