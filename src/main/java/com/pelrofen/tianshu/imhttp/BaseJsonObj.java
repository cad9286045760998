package com.pelrofen.tianshu.imhttp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The message server's JSON beans: the same mapping as tianshu.base.BaseJsonObj.
 */
public class BaseJsonObj extends com.pelrofen.tianshu.base.BaseJsonObj {
    private static final long serialVersionUID = 1L;

    public BaseJsonObj(JSONObject json) {
        super(json);
    }

    /** toJSONObject() without the fields named in exclude. */
    public JSONObject toJSONObject(List<String> exclude) throws JSONException {
        JSONObject json = toJSONObject();
        if (exclude != null) {
            for (String name : exclude) {
                json.remove(name);
            }
        }
        return json;
    }
}
