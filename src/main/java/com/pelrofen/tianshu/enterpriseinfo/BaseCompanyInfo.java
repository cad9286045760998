package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/**
 * A company found by the registry search: its id and name. The items of FuzzySearchResult and the
 * search history; SimpleCompanyInfo adds the details.
 */
public class BaseCompanyInfo extends BaseJsonObj {
    public String id;
    public String name;

    public BaseCompanyInfo(JSONObject json) {
        super(json);
    }
}
