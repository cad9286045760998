/*
 * API response model whose nested Data carries four int fields: limit_num, current_num, is_limit
 * and allowed_upload. Every level is built from a JSONObject through its base constructor.
 */
package com.pelrofen.tianshu.account;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class LimitInfo extends ApiContent {

    public LimitInfo(JSONObject json) {
        super(json);
    }

    public static class Data extends BaseJsonObj {

        public Data(JSONObject json) {
            super(json);
        }

        public int limit_num;

        public int current_num;

        public int is_limit;

        public int allowed_upload;
    }

    public Data data;

}
