package com.pelrofen.tianshu.enterpriseinfo;

import org.json.JSONException;

/**
 * The registry search's answer to EnterpriseSearchApi.PreciseSearchSCP, or the error code in status.
 */
public class PreciseInfoResult extends BaseResultJsonObj {

    public PreciseInfoResult(int status) {
        super(status);
    }

    public PreciseInfoResult(String json) throws JSONException {
        super(json);
    }
}
