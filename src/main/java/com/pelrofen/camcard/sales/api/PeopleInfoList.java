/*
 * Wraps a response made of a code, a message, a key and a data part, using the BaseJsonObj from
 * the tianshu base package; the nested Data holds a count and an array of PeopleInfo.
 */
package com.pelrofen.camcard.sales.api;

import java.util.ArrayList;

import org.json.JSONObject;

public class PeopleInfoList extends com.pelrofen.tianshu.base.BaseJsonObj {

    public int code;
    public String message;
    public Data data;
    public String key;

    public PeopleInfoList(JSONObject obj) {
        super(obj);
    }

    /**
     * Builds a new list on each call, in array order; it returns an empty list, never null, when
     * data or its list is missing or empty.
     */
    public ArrayList<PeopleInfo> getData() {
        ArrayList<PeopleInfo> items = new ArrayList<PeopleInfo>();
        if (data != null && data.list != null && data.list.length > 0) {
            for (PeopleInfo item : data.list) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * count is a separate field and is not checked against the length of list.
     */
    public static class Data extends com.pelrofen.tianshu.base.BaseJsonObj {
        public int count;
        public PeopleInfo[] list;

        public Data(JSONObject obj) {
            super(obj);
        }
    }
}
