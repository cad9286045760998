/*
 * Reply to a check search, where status 2 (CHECK_SEARCH_NO_RESULT) marks an empty result. data
 * nests a Data holding a result code (running, success or fail) and an InnerData. InnerData holds
 * total, num and the matched company items, each a SimpleCompanyInfo plus its own status text and
 * code.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSearchResult extends BaseResultJsonObj {

    /**
     * Compared with status by isFindNoResult; unlike isOk's value 1, a status of 2 is not success.
     */
    public static final int CHECK_SEARCH_NO_RESULT = 2;

    public CheckSearchResult(String str, int status) {
        super(str, status);
    }

    public Data data;

    public CheckSearchResult(JSONObject json) {
        super(json);
    }

    public CheckSearchResult(int status) {
        super(status);
    }

    public CheckSearchResult(String str) throws JSONException {
        super(str);
    }

    public static class Data extends BaseJsonObj {

        /** 查询结果 */
        public static final int DEEP_SEARCH_ING = 0; // 命令执行中
        public static final int DEEP_SEARCH_SUCCESS = 1; // 执行成功
        public static final int DEEP_SEARCH_FAIL = 2; // 执行失败

        /**
         * Compared with the DEEP_SEARCH_* constants above; it is separate from the outer status
         * field.
         */
        public int result;
        public InnerData data;
        public Data(JSONObject json) {
            super(json);
        }
        public static class InnerData extends BaseJsonObj {
            public int total;
            public int num;
            public CheckSearchCompanyInfo[] items;
            public InnerData(JSONObject json) {
                super(json);
            }

            public static class CheckSearchCompanyInfo extends SimpleCompanyInfo {
                public String status;
                public int status_code;

                public CheckSearchCompanyInfo(JSONObject json) {
                    super(json);
                }
            }
        }
    }

    /**
     * 返回状态码为2表示查询结果为空
     * 
     * @return 是否返回查询结果为空
     */
    public boolean isFindNoResult() {
        return status == CHECK_SEARCH_NO_RESULT;
    }

}
