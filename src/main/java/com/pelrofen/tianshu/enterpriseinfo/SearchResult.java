/*
 * Reply to a company search: data carries total, num and the SimpleCompanyInfo items, and is_bind
 * reports binding. The limit checks read errcode only when status is 0.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends BaseResultJsonObj {

    /**
     * Checked by isCatchLimit; 102 below is checked by isSearchExceedLimit.
     */
    public static final int ERR_CODE_CATCH_LIMIT = 301;
    public static final int ERR_CODE_SEARCH_EXCEED_LIMIT = 102; // 用户搜索超过次数限制
    public Data data;

    public int is_bind; // 1 表示已绑定
    public int errcode;

    public SearchResult(int status) {
        super(status);
    }

    public SearchResult(JSONObject json) {
        super(json);
    }

    public SearchResult(String str) throws JSONException {
        super(str);
    }

    public SearchResult(String msg, int status) {
        super(msg, status);
    }

    public boolean isBind() {
        return is_bind == 1;
    }

    public static class Data extends BaseJsonObj {
        public int total; // 公司总数
        public int num; // 查询偏移
        public SimpleCompanyInfo[] items;

        public Data(JSONObject json) {
            super(json);
        }
    }

    /**
     * Both limit checks need status 0, so an errcode of 301 or 102 with any other status gives
     * false.
     */
    public boolean isCatchLimit() {
        return status == 0 && errcode == ERR_CODE_CATCH_LIMIT;
    }

    public boolean isSearchExceedLimit() {
        return status == 0 && errcode == ERR_CODE_SEARCH_EXCEED_LIMIT;
    }

}
