/*
 * Holds one card's sync record (id, creation time and pending sync actions kept as a bit set) and
 * parses a JSON array of such records into a Vector; records compare equal by vcfId alone.
 */
package com.pelrofen.camcard.enterprise.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncVcfInfo extends BaseJsonObj {

    private static final long serialVersionUID = 4488001403145226753L;
    private static final String TAG = "SyncVcfExtraInfo";
    /**
     * Each action is a distinct bit (1, 2, 4), so actions combine: VCF plus BACK is 5.
     */
    public static final int ACTION_SYNC_VCF = 1;
    public static final int ACTION_SYNC_FRONT = 1 << 1;
    public static final int ACTION_SYNC_BACK = 1 << 2;
    public String vcfId;
    public long createTime;
    public int action;

    public SyncVcfInfo(JSONObject rootObject) {
        super(rootObject);
    }

    /**
     * Passes a null JSON root; action starts at 0, so no action is pending until addSyncAction is
     * called.
     */
    public SyncVcfInfo(String vcfId, long createTime) {
        this(null);
        this.vcfId = vcfId;
        this.createTime = createTime;
    }

    public static Vector<SyncVcfInfo> parse(String text) {
        Vector<SyncVcfInfo> infos = new Vector<>();
        if (!TextUtils.isEmpty(text)) {
            CardUtils.debug(TAG, "vcf sync file " + text);
            // Empty text yields an empty Vector, never null; on a parse error the entries added so
            // far are still returned.
            try {
                JSONArray array = new JSONArray(text);
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    SyncVcfInfo info = new SyncVcfInfo(array.getJSONObject(i));
                    infos.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return infos;
    }

    public void addSyncAction(int action) {
        this.action |= (action);
    }

    /**
     * True only if every bit of the argument is set: with action 3, an argument of 2 gives 3&2=2,
     * true, while 6 gives 3&6=2, false.
     */
    public boolean needSyncAction(int action) {
        return action == (this.action & action);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SyncVcfInfo) {
            SyncVcfInfo vcf = (SyncVcfInfo) o;
            // TextUtils.equals treats two null ids as equal.
            return TextUtils.equals(vcfId, vcf.vcfId);
        }
        return false;
    }

}
