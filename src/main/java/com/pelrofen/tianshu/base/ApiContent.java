/*
 * Abstract base for API results: it passes the JSON to its superclass, adds an errno/err pair and
 * reports success only when errno equals RET_OK.
 */
package com.pelrofen.tianshu.base;

import org.json.JSONObject;

public abstract class ApiContent extends com.pelrofen.tianshu.imhttp.BaseJsonObj {
    public final static int OP_ADD = 1;
    public final static int OP_MODIFY = 2;
    public final static int OP_DELETE = 3;

    public final static int RET_OK = 0;

    public int errno;
    public String err;

    public ApiContent(JSONObject json) {
        super(json);
    }

    protected boolean isEmpty(String info) {
        // Treats the literal text "null" as empty, as well as null and zero-length strings.
        return info == null || info.length() == 0 || info.equals("null");
    }

    public boolean isSuccess() {
        return errno == RET_OK;
    }
}
