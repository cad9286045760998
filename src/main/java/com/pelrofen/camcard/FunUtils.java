/*
 * Card helpers that redraw a contact's card image from its stored template data and record
 * per-user visits in a private JSON file. The visit file holds an array of single-key objects,
 * each mapping a uid to an array of visit timestamps in seconds. visit5D appends to this array,
 * getVisit5DHistory returns the raw text, and clearVisit5DHistory empties it. deleteFileSync
 * deletes a local image through SyncUtil.ImageSyncOperation.
 */
package com.pelrofen.camcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.net.ShortUuid;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FunUtils {

    final static String VISIT_HISTORY_FILE_NAME = "visit_history";

    // Redraws the card image from its template and stores it with a thumbnail as the card's image row
    public static boolean updateCardTemplate(long id, Context context) {
        // A negative id returns false without any query.
        if (id < 0) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
        // The data1 column of the first content_mimetype 14 row is handed to CardDraw.drawCard; if
        // it is missing or empty, nothing is drawn and the method returns false.
        Cursor cursor = resolver.query(uri, new String[] {
            "data1"
        }, "content_mimetype=14", null, null);

        String extraInfo = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                extraInfo = cursor.getString(0);
            }
            cursor.close();
        }
        if (TextUtils.isEmpty(extraInfo)) {
            return false;
        }

        try {
            VCardEntry entry = SyncUtil.contactToEntry(id, resolver);

            InputStream is = context.getAssets().open("card.zip");
            // CardDraw.init is given the card.zip asset stream before drawing.
            CardDraw.init(null, is);
            Bitmap bitmap = CardDraw.drawCard(entry, extraInfo);
            if (bitmap == null) {
                return false;
            }

            // The full image and its thumbnail share one generated file name but sit in different
            // folders. They are stored at quality 90 and 80.
            String filename = ShortUuid.gen() + ".jpg";
            String path = Const.BCR_IMG_STORAGE_DIR + filename;

            CardUtils.storeBitmap(path, bitmap, 90);
            String OrgCardImg = null;
            String TrimedCardImg = path;
            
            // The thumbnail must be derived before the source bitmap is recycled on the next line.
            Bitmap thumbnail = CardUtils.getCardThumbFromBitmap(context, bitmap);
            bitmap.recycle();

            String thumbnailpath = Const.BCR_IMG_THUMBNAIL_FOLDER + filename;
            CardUtils.storeBitmap(thumbnailpath, thumbnail, 80);
            thumbnail.recycle();

            // If the contact's first content_mimetype 12 row has a positive _id, it is updated in
            // place; otherwise a new row is inserted.
            cursor = resolver.query(uri, new String[] {
                "_id"
            }, "content_mimetype=12", null, null);
            long rawid = -1;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    rawid = cursor.getLong(0);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("contact_id", id);
            values.put("content_mimetype", 12);
            values.put("data1", TrimedCardImg);
            values.put("data2", OrgCardImg);
            values.put("data5", thumbnailpath);
            if (rawid > 0) {
                resolver.update(CardContacts.CardContent.CONTENT_URI, values, "_id="
                        + rawid, null);
            } else {
                resolver.insert(CardContacts.CardContent.CONTENT_URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the whole history file as a string, or null if the file is missing or cannot be
     * read.
     */
    public static String getVisit5DHistory(Context ctx) {
        try {
            FileInputStream fis = ctx.openFileInput(VISIT_HISTORY_FILE_NAME);

            byte[] b = new byte[1024];
            int n;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            while ((n = fis.read(b)) != -1) {
                baos.write(b, 0, n);
            }
            fis.close();
            return baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void clearVisit5DHistory(Context ctx) {
        try {
            FileOutputStream os = ctx.openFileOutput(VISIT_HISTORY_FILE_NAME,
                    Context.MODE_PRIVATE);
            // Opening the file with MODE_PRIVATE and writing zero bytes truncates it to empty.
            byte[] b = {};
            os.write(b);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void visit5D(Context ctx, String uid) {
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            
            // 读入记录
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            // A missing file is caught here and leaves the buffer empty, so the first visit starts
            // a new array.
            try {
                FileInputStream fis = ctx.openFileInput(VISIT_HISTORY_FILE_NAME);
                byte[] b = new byte[1024];
                int n;
                while ((n = fis.read(b)) != -1) {
                    baos.write(b, 0, n);
                }
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } 
            
            JSONArray js = null;
            String newHistory = baos.toString();
            // At this point isNew means the file had content; it is reassigned below to mean the
            // uid was not found.
            boolean isNew = ! TextUtils.isEmpty(newHistory);

            if (isNew) {
                // Malformed JSON throws, the outer catch handles it, and the file is left
                // unchanged.
                js = new JSONArray(newHistory);
                
                int i;
                for (i = 0; i < js.length(); i ++) {
                    JSONObject j = js.getJSONObject(i);
                    // Only the first key of each object is compared with uid.
                    Iterator iter = j.keys();
                    if (iter.hasNext()) {
                        String uuid = (String)iter.next();
                        // For example, with the history [{"u1":[100]}] and a visit at time 200,
                        // "u1" gives [{"u1":[100,200]}], while "u2" leaves i equal to 1, the array
                        // length, and appends {"u2":[200]}.
                        if (uuid.equals(uid)) {
                            JSONArray t = j.getJSONArray(uuid);
                            t.put(timestamp);
                            break;
                        }
                    }
                }
                
                isNew = (i == js.length());
            } else {
                js = new JSONArray();
                isNew = true;
            }

            if (isNew) {
                JSONObject j = new JSONObject();
                JSONArray v = new JSONArray();
                v.put(timestamp);
                j.put(uid, v);
                js.put(j);
            }
            
            // 写入记录
            FileOutputStream os = ctx.openFileOutput(VISIT_HISTORY_FILE_NAME,
                    Context.MODE_PRIVATE);
            // The whole array is rewritten, replacing the previous file contents.
            os.write(js.toString().getBytes());
            os.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void deleteFileSync(BcrApplication bcrApplication, String oldFilename) {
        BcrApplication.AccountState state = bcrApplication.getCurrentAccount();
        String uid = state.getUid();
        String cardFolder = Const.CARD_FOLDER + uid + "/";
        
        SyncUtil.ImageSyncOperation op;
        op = new SyncUtil.ImageSyncOperation(bcrApplication);

        // The file is deleted locally through SyncUtil.ImageSyncOperation, using oldFilename as
        // given.
        op.deleteFileLocal(oldFilename);
        
    }

}
