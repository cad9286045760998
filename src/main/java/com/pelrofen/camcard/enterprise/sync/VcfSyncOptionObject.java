/*
 * Holds a card's id, the time of an operation on it and the card content, and parses a JSON array
 * into a Vector of these; equality is by vcfId only, so Vector lookups such as contains or indexOf
 * match on id.
 */
package com.pelrofen.camcard.enterprise.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VcfSyncOptionObject extends BaseJsonObj {
    private static final String TAG = "VcfSyncOptionObject";

    public String vcfId;
    public long optionTime;
    public String vcfContent;

    public VcfSyncOptionObject(JSONObject json) {
        super(json);
    }

    /**
     * Uses a null JSON root and takes all three values from the arguments.
     */
    public VcfSyncOptionObject(String vcfId, long optionTime, String vcfContent) {
        this(null);
        this.vcfId = vcfId;
        this.optionTime = optionTime;
        this.vcfContent = vcfContent;
    }

    public static Vector<VcfSyncOptionObject> parse(String text) {
        Vector<VcfSyncOptionObject> objectVector = new Vector<>();
        // Null or empty text gives an empty Vector rather than null.
        if (!TextUtils.isEmpty(text)) {
            CardUtils.debug(TAG, "vcf sync file " + text);
            try {
                JSONArray array = new JSONArray(text);
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    VcfSyncOptionObject object = new VcfSyncOptionObject(array.getJSONObject(i));
                    objectVector.add(object);
                }
            } catch (JSONException e) {
                // Elements parsed before a failing one stay in the returned Vector.
                e.printStackTrace();
            }
        }
        return objectVector;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VcfSyncOptionObject) {
            VcfSyncOptionObject vcf = (VcfSyncOptionObject) o;
            // Two null ids compare equal.
            return TextUtils.equals(vcfId, vcf.vcfId);
        }
        return false;
    }
}
