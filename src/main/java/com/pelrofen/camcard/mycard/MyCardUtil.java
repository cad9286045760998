/*
 * Helpers for the user's own card: they build the profile folder for the current account, load key
 * fields of the default card from the contacts provider, score a recognized card against those
 * fields, and record sync state for profile files. loadMyCardData returns a six-slot array that
 * compareToMyCard reads: 0 is the data file path, 1 the fixed id, 2 the timestamp, 3 the name, 4
 * the email and 5 the phone. The similarity checks use the native string comparisons in BCREngine.
 */
package com.pelrofen.camcard.mycard;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.nativelib.BCREngine;

import java.io.File;

public class MyCardUtil {
    private final static String TAG = "MyCardUtil";

    public final static String FOLDER = ".CamCard_Profile/";

    /**
     * For example, a uid of "u1" gives Const.CARD_FOLDER + "u1/.CamCard_Profile/".
     */
    public static String getContentFolder(BcrApplication app) {
        BcrApplication.AccountState as = app.getCurrentAccount();
        String uid = as.getUid();
        return Const.CARD_FOLDER + uid + '/' + FOLDER;
    }

    /**
     * Counts how many recognized items match the stored name, email and phone. Every matching name
     * or email item adds one, so two matching email items add two. Phone items add at most one,
     * because phoneChecked blocks further matches. It returns 0 when tmp or the item list is null.
     * tmp needs at least six slots.
     */
    public static int compareToMyCard(String[] tmp, BCREngine.ResultCard result) {
        int num = 0;
        BCREngine.ResultItem[] items = result.getItems();
        if (tmp != null && items != null) {
            String tName = tmp[3];
            String tmail = tmp[4];
            String tphone = tmp[5];
            boolean phoneChecked = false;
            for (BCREngine.ResultItem item : items) {
                int type = item.getType();
                // 0: name, 7: email, 3/4/5/6: phone types
                if (type == 0) {
                    if (isSimilarString(item.getContent(), tName)) {
                        num++;
                    }
                } else if (type == 7) {
                    if (isSimilarString(item.getContent(), tmail)) {
                        num++;
                    }
                } else if (type == 3
                        || type == 4
                        || type == 6
                        || type == 5) {
                    if (isSimilarString(item.getContent(), tphone)
                            && !phoneChecked) {
                        num++;
                        phoneChecked = true;
                    }
                }
            }
        }
        CardUtils.error(TAG, "compareToMyCard " + num);
        return num;
    }

    public static boolean isSimilarString(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return false;
        }
        // Both strings are trimmed first, and only a native result of exactly 1 counts as similar.
        return BCREngine.IsSimilarStr(str1.trim(), str2.trim()) == 1;
    }

    /**
     * The strings count as similar when CompareStr's value is below a quarter of the shorter
     * length. With lengths 10 and 12 the limit is 2.5, so values 0 to 2 match and 3 does not.
     * Unlike isSimilarString, this method does not trim.
     */
    public static boolean isSimilarString2(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return false;
        }
        int d = BCREngine.CompareStr(str1, str2);
        CardUtils.debug(TAG, "isSimilarString2 d=" + d);
        return Float.compare(d,
                Math.min(str1.length(), str2.length()) / 4.0f) < 0;
    }

    /**
     * Returns null when there is no default card (id below 0). Otherwise, fields the provider does
     * not supply stay null.
     */
    public static String[] loadMyCardData(Application app) {
        BcrApplication application = (BcrApplication) app;
        String[] tmp = new String[6];
        BcrApplication.AccountState as = application.getCurrentAccount();
        long mycard = CardUtils.getDefaultMyCardId(application);
        CardUtils.debug("", "mycard " + mycard);
        if (mycard < 0) {
            return null;
        }
        
        Uri uri = ContentUris
                .withAppendedId(CardContacts.CardTable.CONTENT_URI, mycard);
        Cursor c = application.getContentResolver().query(
                uri,
                new String[] { "hypercard_id",
                        "hypercard_timestamp" }, null,
                null, null);
        if (c != null) {
            if (c.moveToNext()) {
                // The database value is only logged before it is replaced by the constant below.
                tmp[1] =  c.getString(0);
    			CardUtils.debug(TAG, "tmp[1]="+tmp[1]);
                // id 写死，不使用数据库中的值
                tmp[1] =  "mycard_5d_id";
                tmp[2] = c.getString(1);
            }
            c.close();
        }
        CardUtils.debug(TAG, "tmp[1]="+tmp[1]+"  tmp[2]="+tmp[2]);
        // The data file path is set whether or not the card row was found.
        tmp[0] = Const.CARD_FOLDER + as.getUid() + File.separator
                + ".CamCard_Profile" + File.separator + "mycard_5d.dat";
            uri = ContentUris
                    .withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mycard);
            // mimetype 1: name, 5: email, 2: phone
            c = application
                    .getContentResolver()
                    .query(uri, null, "content_mimetype IN (1,5,2)", null,
                            "is_primary DESC");
            if (c != null) {
                int index1 = c.getColumnIndex("content_mimetype");
                int index2 = c.getColumnIndex("data1");
                boolean email = false;
                int type = 0;
                while (c.moveToNext()) {
                    type = c.getInt(index1);
                    String data = c.getString(index2);
                    if (type == 1) {
                        tmp[3] = data;
                    } else if (type == 5) {
                        if (!email) {
                            tmp[4] = data;
                            email = true;
                        }
                    } else if (type == 2) {
                        tmp[5] = data;
                    }
                }
                c.close();
            }
        return tmp;
    }
    
    /**
     * Reads a flag from the default preferences; it is false when the flag was never written.
     */
    public static boolean isCreatedByExchange(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean exchaneCreate = preferences.getBoolean("key_is_create_guide_exchange", false);
        return exchaneCreate;
    }
    
    /**
     * Updates or inserts the row in FileSyncStateTable for fileName in the CamCard_Profile folder
     * of the current account. An existing row gets sync_state 3 and a new timestamp. A missing row
     * is inserted with sync_state 1 and the card id.
     */
    public static void addSyncState(Context context, String fileName,
                                     int syncState, long cardId) {
        BcrApplication application = (BcrApplication) context.getApplicationContext();
        BcrApplication.AccountState as = application.getCurrentAccount();
        Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
        long id = -1;
        // The account id is joined into the selection text, while the file name is passed as a
        // bound argument.
        String selection = "folder='CamCard_Profile' AND "
                + "sync_account_id=" + as.getId()
                + " AND file_name=?";

        Cursor cursor = context.getContentResolver()
                .query(uri, new String[] { "_id" },
                        selection, new String[] { String.valueOf(fileName) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        CardUtils.info(TAG, "addSyncState id =" + id);

        ContentValues values = new ContentValues();
        values.put("sync_state", 3);
        values
                .put("sync_timestamp",
                        System.currentTimeMillis());
        if (id > 0) {
            context.getContentResolver().update(uri, values,
                    "_id=" + id, null);
        } else {
            values.put("file_name",
                    fileName);
            values.put("folder", "CamCard_Profile");
            values.put("sync_account_id", as.getId());
            // file_uid is set to the fixed name mycard_back.jpg whatever fileName is.
            values.put("file_uid", "mycard_back.jpg");
            values.put("sync_timestamp",
                    System.currentTimeMillis());
            values.put("contact_sync_id", cardId);
            // This replaces the sync_state 3 put above, so new rows start at 1.
            values.put("sync_state",
                    1);
            context.getContentResolver().insert(uri, values);
        }
    }
}
