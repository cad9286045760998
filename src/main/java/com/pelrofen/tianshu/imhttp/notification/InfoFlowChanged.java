/*
 * Reports a change to an information-flow item, naming the item, the user and the publish time,
 * with op set to OP_DELETE or OP_NEW.
 */
package com.pelrofen.tianshu.imhttp.notification;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import org.json.JSONObject;

public class InfoFlowChanged extends BaseJsonObj {
    public static final int OP_DELETE = 0;
    public static final int OP_NEW = 1;

    public long time_publish;
    public String info_id;
    public String uid;
    public int op;

    public InfoFlowChanged(JSONObject obj) {
        super(obj);
    }
}
