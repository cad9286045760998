/*
 * Reply to an online deep search: status 2 means the search is in progress and 3 means deep search
 * is limited. situation carries one of the 200–202 codes, and data holds the jobid of the search.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineSearchResult extends BaseResultJsonObj {

    public static final int SITUATION_ONLINE_SEARCH_EMPTY = 200; // 那就继续在线深度查询吧 (本地为空）
    public static final int SITUATION_ONLINE_SEARCH_HAS_RESULT = 201; // 深度查询有结果，需要立即返回
    public static final int SITUATION_ONLINE_SEARCH_ING = 202; // 深度查询正在执行，本地有结果，继续在线深度查询

    public int situation;
    public Data data;

    public static class Data extends BaseJsonObj {
        public String jobid;

        public Data(JSONObject json) {
            super(json);
        }

    }

    public OnlineSearchResult(String msg, int status) {
        super(msg, status);
    }

    public OnlineSearchResult(int status) {
        super(status);
    }

    public OnlineSearchResult(JSONObject json) {
        super(json);
    }

    public OnlineSearchResult(String str) throws JSONException {
        super(str);
    }

    /**
     * Tests status 3; like isInProgress, it checks status alone and ignores situation.
     */
    public boolean isDeepSearchLimited() {
        return (3 == this.status);
    }

    public boolean isInProgress() {
        return (2 == this.status);
    }
}
