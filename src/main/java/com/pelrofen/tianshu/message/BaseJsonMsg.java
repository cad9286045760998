package com.pelrofen.tianshu.message;

import com.pelrofen.tianshu.base.BaseJsonObj;
import com.pelrofen.tianshu.message.data.BaseMessage;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The message API's JSON beans: public fields filled by name (BaseJsonObj), fields typed
 * BaseMessage decoded by its "Type", and the error the server or the client put in
 * error__code/error__msg.
 */
public class BaseJsonMsg extends BaseJsonObj {
    private static final long serialVersionUID = 1L;

    public int error__code;
    public String error__msg;

    public BaseJsonMsg() {
        super(null);
    }

    public BaseJsonMsg(JSONObject json) {
        super(json);
        if (json == null) {
            return;
        }
        for (Field field : getClass().getFields()) {
            if (field.getType() == BaseMessage.class && json.has(field.getName())) {
                try {
                    field.set(this, BaseMessage.parse(json.get(field.getName()).toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getError__code() {
        return error__code;
    }

    public String getError__msg() {
        return error__msg;
    }

    public boolean isValid() {
        return error__code == 0;
    }
}
