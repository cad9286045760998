package com.pelrofen.tianshu.enterpriseinfo;

import org.json.JSONException;

/**
 * The registry search's answer to EnterpriseSearchApi.searchByComapnyName, or the error code in status.
 */
public class CompanyInfoResult extends BaseResultJsonObj {

    public CompanyInfoResult(int status) {
        super(status);
    }

    public CompanyInfoResult(String json) throws JSONException {
        super(json);
    }
}
