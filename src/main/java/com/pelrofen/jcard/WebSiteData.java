package com.pelrofen.jcard;

import org.json.JSONObject;

/** A card's weburl field of a shared card. */
public class WebSiteData extends BaseData {
    public String VALUE;

    public WebSiteData(JSONObject jsonData) {
        super(jsonData);
    }

    @Override
    public String getValue() {
        return VALUE;
    }
}
