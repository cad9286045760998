/*
 * Wraps one entry's JSON with no fields of its own, so callers read its keys through getObj().
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/** One employee of EmployeeListResult's list. */
public class EmployeeItem extends BaseJsonObj {
    public EmployeeItem(JSONObject json) {
        super(json);
    }
}
