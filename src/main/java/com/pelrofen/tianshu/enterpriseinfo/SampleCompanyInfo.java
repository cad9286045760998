package com.pelrofen.tianshu.enterpriseinfo;

import org.json.JSONException;

/**
 * The registry search's answer to EnterpriseSearchApi.getSampleCompanyInfo, or the error code in status.
 */
public class SampleCompanyInfo extends BaseResultJsonObj {

    public SampleCompanyInfo(int status) {
        super(status);
    }

    public SampleCompanyInfo(String json) throws JSONException {
        super(json);
    }
}
