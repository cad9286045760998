package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of CamCardProvider: the accounts table, and the authority that MessageContract builds
 * the messages table's URIs from.
 */
public class CamCardContract {

    /**
     * The URIs below are built from it when their class first loads, so setAuthority must run
     * before then; the default is already the enterprise authority.
     */
    public static String AUTHORITY = "com.pelrofen.camcard.enterprise.provider";

    public static void setAuthority(String authority) {
        AUTHORITY = authority;
    }

    /**
     * The accounts table: one row per account signed in on this device, plus the default row
     * "noaccount@default". Columns are named by their callers.
     */
    public static class Accounts implements BaseColumns {
        public static final String TABLE_PATH = "accounts";
        public static final String TABLE_PATH_WITH_PARAM = "accounts/#";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_PATH);
    }
}
