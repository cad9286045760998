/*
 * Profile change record with hometown, town, industry, signature and gender fields, plus an op
 * string and modify and upload times. It can be built from JSON, from JSON text, from a code
 * alone, or from the full field list. It extends BaseJsonObj directly and keeps its own private
 * code, read through getCode.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfo extends BaseJsonObj {
    private static final long serialVersionUID = 7874306182328055415L;
    public String gendor;
    public String hometown_province;
    public String hometown_city;
    public String industry_id;
    public String industry_name;
    public String town_province;
    public String town_city;
    public String signature;
    public String client_time;
    // 以增量方式存储
    public String op;
    public long modify_time;
    public long upload_time;
    public static final String OP_ADD = "add";
    public static final String OP_UPDATE = "update";
    public static final String OP_DELETE = "delete";

    public ProfileInfo(JSONObject json) {
        super(json);
    }

    /**
     * Malformed text throws JSONException.
     */
    public ProfileInfo(String json) throws JSONException {
        super(new JSONObject(json));
    }

    public ProfileInfo(int code) {
        super(null);
        this.code = code;
    }

    /**
     * The time argument is stored in client_time. Any op string is accepted, not only OP_ADD,
     * OP_UPDATE or OP_DELETE.
     */
    public ProfileInfo(String gendor, String hometown_province, String hometown_city, String industry_id,
            String industry_name, String town_province, String town_city, String signature, String time, String op,
            long modify_time, long upload_time) {
        super(null);

        this.gendor = gendor;
        this.hometown_province = hometown_province;
        this.hometown_city = hometown_city;
        this.industry_id = industry_id;
        this.industry_name = industry_name;
        this.town_province = town_province;
        this.town_city = town_city;
        this.signature = signature;
        this.client_time = time;
        this.op = op;
        this.modify_time = modify_time;
        this.upload_time = upload_time;
    }

    /**
     * Private, so unlike BaseWebJsonObj.code it can only be read through getCode.
     */
    private int code;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Puts a line break before town_province, so the text spans two lines.
        return "ProfileInfo [gendor=" + gendor + ", hometown_province=" + hometown_province + ", hometown_city="
                + hometown_city + ", industry_id=" + industry_id + ", industry_name=" + industry_name
                + "\n town_province=" + town_province + ", town_city=" + town_city + ", signature=" + signature
                + ", client_time=" + client_time + ", op=" + op + ", modify_time=" + modify_time + ", upload_time="
                + upload_time + ", code=" + code + "]";
    }

}
