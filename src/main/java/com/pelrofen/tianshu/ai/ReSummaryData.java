/*
 * Response model whose data is a bare string rather than a nested object.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ReSummaryData extends ApiContent{

    public ReSummaryData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String data;
}
