/*
 * Leaf TreeNode for a city: it has no children, and its code is the integer shown as text.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

import connection.api.TreeNode;

public class City extends BaseJsonObj implements TreeNode {
    private static final long serialVersionUID = 535526841157910388L;

    public String city;
    public int code;

    /**
     * Builds a city from a name and code without JSON.
     */
    public City(String city, int code) {
        super(null);
        this.city = city;
        this.code = code;
    }

    public City(JSONObject json) {
        super(json);
    }

    @Override
    public TreeNode[] getChildren() {
        return null;
    }

    @Override
    public String getCode() {
        // Example: a code of 110100 becomes "110100".
        return "" + code;
    }

    @Override
    public String toString() {
        return city;
    }
}
