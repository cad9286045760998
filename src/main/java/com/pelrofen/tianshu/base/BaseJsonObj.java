package com.pelrofen.tianshu.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON bean base of the server APIs: the public fields are filled by name from the JSON
 * inside this constructor (camcard.sales.api.BaseJsonObj does the mapping).
 */
public class BaseJsonObj extends com.pelrofen.camcard.sales.api.BaseJsonObj {
    private static final long serialVersionUID = 1L;

    /** The JSON this object was read from, kept whole for callers that read keys of their own. */
    private transient JSONObject obj;

    public BaseJsonObj(JSONObject json) {
        super(json);
        obj = json;
    }

    public JSONObject getObj() {
        return obj;
    }

    @Override
    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
