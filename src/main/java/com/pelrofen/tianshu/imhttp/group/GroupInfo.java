/*
 * Wraps a group-information response: GroupInfo extends Stoken and holds its payload in data, a
 * GroupInfoData with the group's owner, id, name, size, flags and text fields. The error
 * constructor passes the code and time to Stoken and stores the description in err. Labels are
 * kept as a String array but read and written through getLabel and setLabel as one JSON array
 * string, so they can travel as a single text value.
 */
package com.pelrofen.tianshu.imhttp.group;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;
import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo extends Stoken {
    public static final int FLAG_FALSE = 0;
    public static final int FLAG_TRUE = 1;

    private long time;

    public GroupInfo(int error_code, String error_desp, long time) {
        super(error_code, null, time);
        this.err = error_desp;
    }

    public GroupInfo(JSONObject obj) {
        super(obj);
    }

    public GroupInfoData data;

    public static class GroupInfoData extends BaseJsonObj {
        public GroupInfoData() {
            super(null);
        }

        public GroupInfoData(JSONObject obj) {
            super(obj);
        }

        public String master; // 群主
        public String gid;
        public String gname; // 群名称
        public int type;
        public int size; // 群成员数量
        public int access_member; // 仅群内成员可见
        public int join_check; // 邀请是否需要验证
        public String gnumber; // 群号
        public int capacity; // 群容量
        public int is_public; // 是否为公群
        public String type2;
        public int region; // 群地域
        public String industry; // 群行业
        public int remind; // 是否开启消息免打扰
        public int save_flag; // 是否需要群成员保存
        public String introduce;
        /**
         * This initializer runs after super(obj) returns, so icon starts null on every
         * construction until setIcon is called.
         */
        private String icon = null;
        public String[] label;
        public String head_pic_etag;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String piconc) {
            this.icon = piconc;
        }

        // 多个标签,以json格式的数组传入和返回
        public String getLabel() {
            // Returns null, not "[]", when label is null; a label of {"a", "b"} gives the string
            // ["a","b"].
            if (label != null) {
                JSONArray json = new JSONArray();
                for (String child : label) {
                    json.put(child);
                }
                return json.toString();
            }
            return null;
        }

        /**
         * A null argument, or text that fails to parse as a JSON array, leaves label unchanged;
         * the parse failure is only printed. Non-string elements are converted to text by
         * optString.
         */
        public void setLabel(String json) {
            if (json == null) {
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(json);
                int len = jsonArray.length();
                this.label = new String[len];
                for (int i = 0; i < len; i++) {
                    this.label[i] = jsonArray.optString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
