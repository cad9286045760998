/*
 * Represents a card entry that is either local, identified by a numeric id, or remote, identified
 * by file_name, built from JSON or from explicit values. Two parsers turn a JSON array string into
 * an ArrayList or a Vector, and they report empty or bad input differently. equals uses islocal to
 * choose which key to compare, and isTemplate reports whether a template id is set.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleInfo extends BaseJsonObj {

    private static final long serialVersionUID = -8945525785923976756L;

    public long id;
    public String name;
    public String company;
    public String title;
    public String photo;
    public String file_name;
    public long upload_time;
    public String user_id;
    public String md5;
    public int rotate;
    public String templateid;
    /**
     * Selects the identity that equals uses: id when true, file_name when false.
     */
    public boolean islocal;

    public String creator;
    public String creator_filename;
    public long create_time;

    public String namepy;
    public String corppy;
    public String front_img; // 正面图片

    public PeopleInfo() {
        super(null);
    }

    public PeopleInfo(JSONObject obj) {
        super(obj);
    }

    /**
     * user_id, creator, creator_filename, create_time, namepy and corppy are not parameters, so
     * they keep their defaults.
     */
    public PeopleInfo(String name, String company, String title, String photo, String file_name, long upload_time,
                      String md5, int rotate, String templateid, boolean islocal, long id, String front_img) {
        super(null);
        this.name = name;
        this.company = company;
        this.title = title;
        this.photo = photo;
        this.file_name = file_name;
        this.upload_time = upload_time;
        this.md5 = md5;
        this.rotate = rotate;
        this.templateid = templateid;
        this.islocal = islocal;
        this.id = id;
        this.front_img = front_img;
    }

    public PeopleInfo(PeopleInfo bean) {
        super(null);
    }

    /**
     * Null or empty input and any JSON error give null; "[]" gives an empty list.
     */
    public static ArrayList<PeopleInfo> parse(String src) {

        if (TextUtils.isEmpty(src)) {
            return null;
        }

        try {
            JSONArray array = new JSONArray(src);
            final int count = array.length();

            ArrayList<PeopleInfo> listToRes = new ArrayList<PeopleInfo>(count);
            for (int i = 0; i < count; i++) {
                listToRes.add(new PeopleInfo(array.getJSONObject(i)));
            }

            return listToRes;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Never returns null: empty input gives an empty Vector, and on a JSON error the entries added
     * before the bad element are kept. Example: "[{...},5]" returns a Vector holding one entry.
     */
    public static Vector<PeopleInfo> parseVector(String src) {
        Vector<PeopleInfo> dataVector = new Vector<PeopleInfo>();

        if (TextUtils.isEmpty(src)) {
            return dataVector;
        }

        try {
            JSONArray array = new JSONArray(src);
            final int count = array.length();

            for (int i = 0; i < count; i++) {
                dataVector.add(new PeopleInfo(array.getJSONObject(i)));
            }

            return dataVector;

        } catch (JSONException e) {
            e.printStackTrace();
            return dataVector;
        }

    }

    /**
     * Entries whose islocal values differ never match. Example: two local entries with id 7 are
     * equal whatever their file_name; two remote entries match when their file_name strings are
     * equal, including when both are null.
     */
    @Override
    public boolean equals(Object obj) {

        PeopleInfo thize = this;
        PeopleInfo peopleB = (PeopleInfo) obj;

        if (peopleB.islocal == thize.islocal) {

            if (thize.islocal) {
                return peopleB.id == thize.id;
            } else {
                return TextUtils.equals(peopleB.file_name, thize.file_name);
            }
        }

        return false;
    }

    /**
     * True when templateid is non-null and non-empty.
     */
    public boolean isTemplate() {

        return !TextUtils.isEmpty(templateid);

    }

}
