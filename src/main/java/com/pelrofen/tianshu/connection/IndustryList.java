/*
 * Web reply holding an industry tree. Data has two IndustryInfo arrays, industry and data, and
 * getIndustryList exposes only industry. Each IndustryInfo is a TreeNode whose code is
 * industry_code and whose children are its nested array. Its label comes from IndustryName, chosen
 * by the default locale.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import connection.api.TreeNode;

public class IndustryList extends BaseWebJsonObj {
    private static final long serialVersionUID = 1L;

    public static class Data extends BaseJsonObj {
        public IndustryInfo[] industry;
        public IndustryInfo[] data;

        public Data(JSONObject json) {
            super(json);
        }
    }

    public static class IndustryInfo extends BaseJsonObj implements TreeNode {
        public String industry_code;
        public String id;
        public IndustryName display_name;
        public IndustryInfo[] children;

        public IndustryInfo(JSONObject json) {
            super(json);
        }

        /**
         * Returns the nested array as stored; it is null for a leaf without children.
         */
        @Override
        public TreeNode[] getChildren() {
            return children;
        }

        @Override
        public String getCode() {
            return industry_code;
        }

        public String getIndustryCode() {
            return industry_code;
        }

        /**
         * Chooses by Locale.toString(): exactly zh_CN, in any letter case, gives zh_cn; any other
         * locale starting with zh, such as zh_TW, gives zh_tw; every other locale gives en_us.
         * Returns null when display_name is absent.
         */
        public String getIndustryString() {
            if (null != display_name) {
                Locale locale = Locale.getDefault();
                if (locale.toString().startsWith("zh")) {
                    if ("zh_CN".equalsIgnoreCase(locale.toString())) {
                        return display_name.zh_cn;
                    } else {
                        return display_name.zh_tw;
                    }
                } else {
                    return display_name.en_us;
                }
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            // May return null when display_name is absent or the chosen language field is missing.
            return getIndustryString();
        }
    }

    public static class IndustryName extends BaseJsonObj {
        public String zh_cn;
        public String zh_tw;
        public String en_us;

        public IndustryName(JSONObject json) {
            super(json);
        }
    }

    public Data data;

    public IndustryList(int code) {
        super(code);
    }

    public IndustryList(JSONObject json) {
        super(json);
    }

    public IndustryList(String json) throws JSONException {
        super(json);
    }

    public TreeNode[] getIndustryList() {
        // Returns null when data is absent; it reads only the industry array, never data.data.
        return null != data ? data.industry : null;
    }

    @Override
    public String toString() {
        return "IndustryList [key=" + key + ", data=" + data + ", message=" + message + ", code=" + code + "]";
    }
}
