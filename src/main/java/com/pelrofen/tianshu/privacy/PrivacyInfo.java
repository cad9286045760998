/*
 * Response model built from a JSONObject passed to the Stoken constructor, with a nested Data
 * type, also built from JSON, that carries the argeement_ver and privacy_ver strings.
 */
package com.pelrofen.tianshu.privacy;

import com.pelrofen.tianshu.base.BaseJsonObj;
import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class PrivacyInfo extends Stoken
{
    public Data data;
    public PrivacyInfo(final JSONObject jobj)
    {
        super(jobj);
    }
    
    public static class Data extends BaseJsonObj
    {
        public String argeement_ver;
        public String privacy_ver;
        
        public Data(final JSONObject jobj)
        {
            super(jobj);
        }
    }
}
