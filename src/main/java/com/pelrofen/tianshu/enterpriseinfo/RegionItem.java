/*
 * A region tree node parsed from JSON: parse turns an array string into top-level regions, city
 * holds the child nodes, and getCode prefers code but falls back to area_code.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import connection.api.TreeNode;

public class RegionItem extends BaseJsonObj implements TreeNode {

    public String area_code;
    public String name;
    public String code;
    public RegionItem[] city;

    public RegionItem(JSONObject json) {
        super(json);
    }

    /**
     * Prints the stack trace and returns null on malformed JSON or a non-object element; an empty
     * array yields an empty result.
     */
    static public RegionItem[] parse(String json) {
        try {
            JSONArray array = new JSONArray(json);
            RegionItem[] ret = new RegionItem[array.length()];
            for (int i = 0; i < array.length(); i++) {
                ret[i] = new RegionItem(array.getJSONObject(i));
            }
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAreaCode() {
        return this.area_code;
    }

    @Override
    public TreeNode[] getChildren() {
        return this.city;
    }

    @Override
    public String getCode() {
        // Returns null only when both code and area_code are null.
        return (null == this.code) ? this.area_code : this.code;
    }

    @Override
    public String toString() {
        return name;
    }
}
