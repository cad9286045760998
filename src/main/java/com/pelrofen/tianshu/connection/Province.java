/*
 * TreeNode for a province whose children are its City array and whose code is the integer shown as
 * text. toString shows the name, which may be null.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

import connection.api.TreeNode;

public class Province extends BaseJsonObj implements TreeNode {

    private static final long serialVersionUID = -6525238077776992734L;
    public String province;
    public int code;
    public City[] cities;

    public Province(JSONObject json) {
        super(json);
    }

    @Override
    public TreeNode[] getChildren() {
        // Returns the stored array, which is null if no cities were set.
        return cities;
    }

    @Override
    public String getCode() {
        return "" + code;
    }

    @Override
    public String toString() {
        return province;
    }
}
