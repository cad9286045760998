/*
 * API response whose nested data carries a single export_url string; both levels are built from a
 * JSONObject.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioExportData extends ApiContent{

    public AiAudioExportData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Data data;

    public static class Data extends BaseJsonObj{

        public Data(JSONObject jsonObject) {
            super(jsonObject);
        }

        public String export_url;
    }
}
