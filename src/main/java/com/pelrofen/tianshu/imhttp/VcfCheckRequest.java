/*
 * Request pairing a uid with a vcf_id, built from the two strings or from a parsed JSON object.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class VcfCheckRequest extends BaseJsonObj {
    public String uid;
    public String vcf_id;

    public VcfCheckRequest(String uid, String vcf_id) {
        super(null);
        this.uid = uid;
        this.vcf_id = vcf_id;
    }

    public VcfCheckRequest(JSONObject json) {
        super(json);
    }

}
