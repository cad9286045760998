/*
 * Holds one callApp request parsed from JSON: the action name, an id for replies, a nested data
 * object, a close flag, a view string and the URL of the page that sent it.
 */
package com.pelrofen.webview;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/**
 * JsAndroid.callApp的定义
 * todo:只提供了部分的数据
 * eg: JsInterface.callApp(JSON.stringify({
 * 	"action": "jump",
 * 	"view": "CardView",
 * 	"animation": 1
 * }));
 *
 */
public class CallAppData extends BaseJsonObj {

    public static final String ACTION_JUMP = "jump";
    public static final String ACTION_SAVE_IMAGE = "save_image";

    public String action;
    // 和app通信时的唯一标识符
    public String id;
    public BaseJsonObj data;

    private String currentUrl;

    public int close_web;

    public String view;

    public CallAppData(JSONObject json) {
        this(json, null);
    }

    /**
     * url is kept only here; the single-argument constructor passes null, so getCurrentUrl can
     * return null.
     */
    public CallAppData(JSONObject json, String url) {
        super(json);
        currentUrl = url;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
    /**
     * True only when close_web equals 1.
     */
    public boolean isShouldCloseWebActivity() {
        return close_web == 1;
    }
}
