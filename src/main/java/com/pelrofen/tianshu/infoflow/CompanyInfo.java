/*
 * Holds a company's id, name, logo URL and upload time taken from a response object; modify_time
 * is private and reached only through getModifyTime and setModifyTime.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class CompanyInfo extends Stoken {
    public String company_id;
    public String company_name;
    public String logo_url;
    private long modify_time;
    public long upload_time;

    public CompanyInfo(JSONObject obj) {
        super(obj);
    }

    public long getModifyTime() {
        return modify_time;
    }

    public void setModifyTime(long time) {
        modify_time = time;
    }
}
