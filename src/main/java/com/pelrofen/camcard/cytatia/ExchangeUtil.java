package com.pelrofen.camcard.cytatia;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.cytatia.CytaTiaUtil;

/**
 * Exchange requests name the sender's profile key. saveFromProfile remembers it per sender;
 * getProfileKey makes sure that profile's card sits in the exchange temp folder, downloading it
 * when it is missing.
 */
public class ExchangeUtil {
    private static final Map<String, String> fromProfiles = new HashMap<String, String>();

    public static synchronized void saveFromProfile(String userId, String profileKey) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(profileKey)) {
            fromProfiles.put(userId, profileKey);
        }
    }

    /** The profile key the user last sent, or null. */
    public static synchronized String getFromProfile(String userId) {
        return fromProfiles.get(userId);
    }

    /** Returns profileKey once its card is in the temp folder; null when it can't be fetched. */
    public static String getProfileKey(Context context, String profileKey) {
        if (TextUtils.isEmpty(profileKey)) {
            return null;
        }
        File vcf = new File(CytaTiaUtil.CYTATIA_TEMPF_FOLDER + profileKey + "/" + profileKey + ".vcf");
        if (vcf.exists()) {
            return profileKey;
        }
        return CytaTiaUtil.dowloadCardByProfileKey(context, profileKey) != null ? profileKey : null;
    }
}
