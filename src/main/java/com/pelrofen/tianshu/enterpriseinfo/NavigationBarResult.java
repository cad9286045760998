package com.pelrofen.tianshu.enterpriseinfo;

import org.json.JSONException;

/**
 * The registry search's answer to EnterpriseSearchApi.getNavigationBar, or the error code in status.
 */
public class NavigationBarResult extends BaseResultJsonObj {

    public NavigationBarResult(int status) {
        super(status);
    }

    public NavigationBarResult(String json) throws JSONException {
        super(json);
    }
}
