/*
 * Describes a group member identified by one key chosen by type: a uid, an email or a mobile
 * number, with TYPE_NOTHING and TYPE_LOCAL_CARD as further codes. getValue returns the identifying
 * value for the current type, and isSameGuy compares two members by that same key only. The other
 * fields, such as name, company and the emails and mobiles arrays, are carried along, but neither
 * method reads them.
 */
package com.pelrofen.tianshu.imhttp.group;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import org.json.JSONObject;

/**
 * group member
 */
public class GMember extends BaseJsonObj {

    public static final String VALUE_UID = "uid";

    public static final String VALUE_EMAIL = "email";
    public static final String VALUE_MOBILE = "mobile";

    /**
     * identity by the uid
     */
    public static final int TYPE_UID = 0;

    /**
     * identity by the email
     */
    public static final int TYPE_EMIAL = 1;
    /**
     * identity by Phone number
     */
    public static final int TYPE_MOBILE = 2;

    /**
     * identity by the empty --- nothing
     */
    public static final int TYPE_NOTHING = 3;

    /**
     * by invite local card
     */
    public static final int TYPE_LOCAL_CARD = 10;

    private static final long serialVersionUID = -6884666181832069671L;

    public GMember(JSONObject obj) {
        super(obj);
    }

    public GMember(int type, String uid, String email, String mobile, String vcf_id, String name,
                   String company, String position) {
        super(null);
        this.type = type;
        this.uid = uid;
        this.email = email;
        this.mobile = mobile;
        this.vcf_id = vcf_id;
        this.name = name;
        this.company = company;
        this.position = position;
    }

    public int type;
    public String uid;
    public String email;
    public String mobile;
    public String vcf_id;
    public String name;
    public String company;
    public String position;
    public String head_pic_etag;

    public String[] emails;
    public String[] mobiles;

    /**
     * TYPE_NOTHING, TYPE_LOCAL_CARD and any unknown type give "" rather than null, but for the
     * three matched types the field itself may still be null.
     */
    public String getValue() {
        switch (type) {
            case TYPE_UID:
                return uid;
            case TYPE_EMIAL:
                return email;
            case TYPE_MOBILE:
                return mobile;
            default:
                return "";
        }
    }

    /**
     * Two members match only when their types are equal and the field for that type is non-null
     * and equal, e.g. both TYPE_EMIAL with the same email. Name, company and the other fields are
     * ignored, and TYPE_NOTHING or TYPE_LOCAL_CARD members never match. other must not be null,
     * since other.type is read first.
     */
    public boolean isSameGuy(GMember other) {
        if (type == other.type) {
            if (type == TYPE_UID) {
                if (uid != null && uid.equals(other.uid)) {
                    return true;
                }
            }
            if (type == TYPE_EMIAL) {
                if (email != null && email.equals(other.email)) {
                    return true;
                }
            }
            if (type == TYPE_MOBILE) {
                if (mobile != null && mobile.equals(other.mobile)) {
                    return true;
                }
            }
        }
        return false;
    }

}
