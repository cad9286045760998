/*
 * Wraps an array of connection items; each constructor hands a code, a response string or a JSON
 * object to the superclass.
 */
package com.pelrofen.tianshu.connection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionList extends BaseWebJsonObj {

    public ConnectionItem data[];

    public ConnectionList(ConnectionItem data[]) {
        // A list built from local items gets code 0.
        super(0);
        this.data = data;
    }

    public ConnectionList(int code) {
        super(code);
    }

    public ConnectionList(String response) throws JSONException {
        super(response);
    }

    public ConnectionList(JSONObject json) {
        super(json);
    }
}
