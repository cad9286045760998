package com.pelrofen.tianshu.enterpriseinfo;

import org.json.JSONException;

/**
 * The registry search's answer to EnterpriseSearchApi.getHotKeyword, or the error code in status.
 */
public class HotKeywordResult extends BaseResultJsonObj {

    public HotKeywordResult(int status) {
        super(status);
    }

    public HotKeywordResult(String json) throws JSONException {
        super(json);
    }
}
