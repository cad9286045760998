/*
 * An industry tree node built from JSON: parse turns a JSON array string into top-level items,
 * subdomain supplies the child nodes, and name serves as both code and display text.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import connection.api.TreeNode;

public class IndustryItem extends BaseJsonObj implements TreeNode {

    public String name;
    public IndustryItem[] subdomain;

    public IndustryItem(JSONObject json) {
        super(json);
    }

    /**
     * Prints the stack trace and returns null when the text is not a JSON array or an element is
     * not an object; an empty array gives a zero-length array.
     */
    static public IndustryItem[] parse(String json) {
        try {
            JSONArray array = new JSONArray(json);
            IndustryItem[] ret = new IndustryItem[array.length()];
            for (int i = 0; i < array.length(); i++) {
                ret[i] = new IndustryItem(array.getJSONObject(i));
            }
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public TreeNode[] getChildren() {
        return this.subdomain;
    }

    @Override
    public String getCode() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
