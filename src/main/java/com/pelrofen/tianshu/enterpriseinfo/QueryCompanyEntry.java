/*
 * Reply deciding whether the enterprise-edition entry is shown, built on Stoken: both checks need
 * status 1, one together with ret 0 and the other together with Stoken's isSuccess.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

/**
 * 企业版入口展示控制接口返回
 */
public class QueryCompanyEntry extends Stoken {

    public int status; // 该字段为1 表示展示企业版入口

    public QueryCompanyEntry(JSONObject obj) {
        super(obj);
    }

    /**
     * 返回是否需要展示企业版入口
     */
    public boolean displayCompanyEntry() {
        if (ret == 0 && status == 1) {
            return true;
        }
        return false;
    }

    /**
     * 请求成功且status为1时展示
     */
    public boolean isShow() {
        if (this.isSuccess() && status == 1) {
            return true;
        }
        return false;
    }
}
