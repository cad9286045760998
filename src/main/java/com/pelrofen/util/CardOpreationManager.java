/*
 * Works on a card's stored image files and then marks the contact's sync state. deleteCardById
 * removes the local image files named in data2 of the type-12 and type-13 rows and sets the sync
 * state to 2; it deletes no rows itself. updateRotationInCardTable writes the rotation first, then
 * rebuilds the front thumbnail from the stored image.
 */
package com.pelrofen.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tsapp.sync.SyncUtil;

import java.io.File;

public class CardOpreationManager {
    
    public static void deleteCardById(long id,Context context) {
        
        SyncUtil.ImageSyncOperation imgOper = new SyncUtil.ImageSyncOperation(context);
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
        Cursor cursor = context.getContentResolver().query(
                uri, new String[]{"data2"},
                "content_mimetype=12 OR content_mimetype=13", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    // Only the last path segment is passed to deleteFileLocal. Rows whose data2 is
                    // null or empty are skipped.
                    imgOper.deleteFileLocal(file.getName());
                }
            }
            cursor.close();
        }
        CardContacts.updateContactSyncStat(context
                .getApplicationContext(), id,
                2, true);
    }
    
    /**
     * This update runs before the query, and the query reads data4 back as the rotation. That way
     * the thumbnail uses the value just written, so the two steps must stay in this order. Unlike
     * the CardInfoUtil method of the same name, the sync state is always set to 3 here, with no
     * default my-card check.
     */
    public static void updateRotationInCardTable(Context context, long contactId,
            int rotation, boolean back) {
        ContentValues values = new ContentValues();
        values.put("data4", rotation);
        int type;
        if(back)
            type = 13;
        else
            type = 12;

        context.getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values, "contact_id =" + contactId + " AND content_mimetype=" +type, null);
        
        if(!back){
            //刷新大小图片
            Cursor cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(
                            CardContacts.CardContent.CONTENT_URI_PERSON, contactId),
                    new String[]{ "data5", 
                            "data1", 
                            "data4"}, 
                    "content_mimetype = 12", 
                    null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // inSampleSize 2 decodes at half width and height, so a 2000×1200 image loads
                    // as 1000×600 before the thumbnail is made.
                    opts.inSampleSize = 2;
                    Bitmap bmp = CardUtils.loadBitmap(cursor.getString(1), opts, cursor.getInt(2));
                    if(bmp != null){
                        Bitmap tmp = CardUtils.getCardThumbFromBitmap(context, bmp);
                        bmp.recycle();
                        if(tmp != null){
                            // The thumbnail overwrites the file already named by data5, so the
                            // row's data5 value stays the same.
                            CardUtils.storeBitmap(cursor.getString(0), tmp);
                            tmp.recycle();
                        }
                    }
                }
                cursor.close();
            }
        }
        CardContacts.updateContactSyncStat(context.getApplicationContext(), contactId, 3, true);
    }

}
