package com.pelrofen.jcard;

import org.json.JSONObject;

/** A card's im field of a shared card. */
public class IMData extends BaseData {
    public String VALUE;

    public IMData(JSONObject jsonData) {
        super(jsonData);
    }

    @Override
    public String getValue() {
        return VALUE;
    }
}
