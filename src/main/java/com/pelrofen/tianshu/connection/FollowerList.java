/*
 * A BaseWebJsonObj over the given JSON that adds no fields.
 */
package com.pelrofen.tianshu.connection;

import org.json.JSONObject;

public class FollowerList extends BaseWebJsonObj {

    public FollowerList(JSONObject json) {
        super(json);
    }
}
