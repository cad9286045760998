/*
 * Result object for an employee list: an outer code, message and unique_key around a Data block
 * with paging counts, company fields, employee items and several display texts. It either wraps a
 * parsed JSON object or, given only a code, carries no data.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class EmployeeListResult extends BaseJsonObj {
    private static final long serialVersionUID = -4939448980235480514L;
    public Data data;
    public int code;
    public String message;
    public String unique_key;

    public EmployeeListResult(int code){
        // With no JSON, the superclass gets null and only code is set, so data stays null.
        super(null);
        this.code = code;
    }

    public EmployeeListResult(JSONObject json) {
        super(json);
    }


    public static class Data extends BaseJsonObj {
        private static final long serialVersionUID = 1886521669802468436L;
        public int total;
        public int limit;
        public String company;
        public String company_id;
        public String title;
        public EmployeeItem[] list;
        public String btn_know;
        public String btn_unknow;
        public String dialog_title;
        public String dialog;
        public String top_doc;
        public String mid_doc;
        public String end_doc;
        
        public Data(JSONObject json) {
            super(json);
        }
    }
}
