/*
 * Response model whose nested data holds a single template_detail_html string for previewing an AI
 * audio template; both levels are built from JSON.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioTemplatePreviewData extends ApiContent {

    public AiAudioTemplatePreviewData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Data data;

    public static class Data extends BaseJsonObj {

        public String template_detail_html;

        public Data(JSONObject jsonObject) {
            super(jsonObject);
        }
    }
}
