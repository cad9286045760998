/*
 * Common envelope for web API replies carrying code, message and key, built from a JSONObject,
 * from JSON text, or from a code alone.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebJsonObj extends BaseJsonObj {
    public final static int INTERNAL_ERROR = 50000;
    public final static int TOKEN_EXPIRED=30005;
    public final static int TOKEN_ERROR=30001;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int code;
    public String message;
    public String key;
    public BaseWebJsonObj(JSONObject json) {
        super(json);
    }

    /**
     * Malformed text throws JSONException before the superclass is given anything.
     */
    public BaseWebJsonObj(String json) throws JSONException {
        super(new JSONObject(json));
    }

    /**
     * The superclass gets null JSON, so only code is set here.
     */
    public BaseWebJsonObj(int code) {
        super(null);
        this.code = code;
    }
}
