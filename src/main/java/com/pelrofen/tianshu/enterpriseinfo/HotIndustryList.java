package com.pelrofen.tianshu.enterpriseinfo;

import org.json.JSONException;

/**
 * The registry search's answer to EnterpriseSearchApi.queryHotIndustryList, or the error code in status.
 */
public class HotIndustryList extends BaseResultJsonObj {

    public HotIndustryList(int status) {
        super(status);
    }

    public HotIndustryList(String json) throws JSONException {
        super(json);
    }
}
