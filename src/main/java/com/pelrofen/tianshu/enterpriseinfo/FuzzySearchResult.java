/*
 * Holds a fuzzy search result whose Data block carries total and num counts plus an array of
 * company infos; the string constructor parses JSON before passing it on.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class FuzzySearchResult extends BaseResultJsonObj {
    public Data data;

    public FuzzySearchResult(int code) {
        super(code);
    }

    public FuzzySearchResult(String json) throws JSONException {
        // Invalid JSON text throws here, before the superclass runs.
        super(new JSONObject(json));
    }

    public FuzzySearchResult(JSONObject json) {
        super(json);
    }

    public static class Data extends BaseJsonObj {
        public int total;
        public int num;
        public BaseCompanyInfo items[];

        public Data(JSONObject json) {
            super(json);
        }

    }

}
