/*
 * Holds extra details for a card (creator, tags, permission, several flags and times), is built
 * from a JSON object string, and renders its tags as one display string.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.camcard.sales.api.TagInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CardOtherInfo extends BaseJsonObj {

    public String creator;
    public TagInfo[] tags;
    public CardPermission cardPermission;
    public boolean iscloudvip;
    public String savedsysid;
    public int remaintime;
    public String copywriting;
    public String from;
    public boolean hassavedtosys;
    public long modify_time;

    public CardOtherInfo(JSONObject rootObject) {
        super(rootObject);
    }

    /**
     * Passes a null JSON root; the fields keep their Java defaults.
     */
    public CardOtherInfo() {
        this(null);
    }

    public static CardOtherInfo parse(String text) {
        // Null or empty text and malformed JSON both give null.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            return new CardOtherInfo(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getTagDisplay() {
        // Joins tag names with ", " in array order: tags named A and B give "A, B"; null or empty
        // tags give an empty string.
        StringBuilder builder = new StringBuilder();
        if (tags != null) {
            for (TagInfo tag : tags) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(tag.tag_name);
            }
        }
        return builder.toString();
    }

}
