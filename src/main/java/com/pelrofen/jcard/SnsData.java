package com.pelrofen.jcard;

import org.json.JSONObject;

/** A card's sns field of a shared card. */
public class SnsData extends BaseData {
    public String VALUE;

    public SnsData(JSONObject jsonData) {
        super(jsonData);
    }

    @Override
    public String getValue() {
        return VALUE;
    }
}
