/*
 * Keeps a contact's card image rows in the card provider up to date. For the back side,
 * requestGenerateImageOrDownloadImage asks DownloadFileThread for the file. For the front side, it
 * draws the card from type-14 rows, stores it and points data5 of the type-12 row at a new
 * thumbnail; it requests a download only when no drawn card was stored. The rotation and note
 * methods write type-12, type-13 or type-8 rows through the ContentResolver. They then mark the
 * contact's sync state, or call BindUtil for the default my-card.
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

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import app.net.ShortUuid;
import com.pelrofen.tsapp.sync.DownloadFileThread;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class CardInfoUtil {

    private static final String TAG = "CardInfoUtil";


    public static void requestGenerateImageOrDownloadImage(Context context,String fileName, long id, boolean isBack) {

        CardUtils.debug(TAG, "requestGenerateImageOrDownloadImage  isBack="+isBack);

        // A logged-out account returns before any query, file write or download request.
        boolean logOut = CardUtils.isAccountLogOut(context);
        if (logOut) {
            return;
        }
        // For the back side nothing is drawn; the file is only requested for download.
        if(isBack){
            DownloadFileThread.requestDownloadFile(context,fileName, id);
        } else {

            Bitmap templateBimap = null;
            String sizeImagePath=null;
            boolean hasTemplateImage = false;
            boolean hasAvatarImage = false;
            Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
            // The loop reads these columns by index: 0 is data1, 1 is the type and 2 is data5, so
            // the projection order must stay as it is.
            Cursor cursor = context.getContentResolver().query(uri, new String [] {
                    "data1",
                    "content_mimetype",
                    "data5" },
                    "content_mimetype IN(12,15,14)",
                    null, null);
            if (cursor != null) {
                while(cursor.moveToNext()){
                    String data = cursor.getString(0);
                    int type = cursor.getInt(1);
                    if (type==14) {//纸片卡片
                        hasTemplateImage = true;
                        CardUtils.debug(TAG,"data="+data);
                        String path;
                        // With no fileName, each type-14 row gets a freshly generated name under
                        // BCR_IMG_STORAGE_DIR. With a fileName, every such row writes to the same
                        // file.
                        if (TextUtils.isEmpty(fileName)) {
                            path = Const.BCR_IMG_STORAGE_DIR + ShortUuid.gen() + ".jpg";
                        } else {
                            path = Const.BCR_IMG_STORAGE_DIR + fileName;
                        }
                        CardUtils.debug(TAG,"path="+path);
                        try {
                            List<CardTemplate> templateList = CardDraw.getCardTemplates();
                            // Templates are loaded from the card.zip asset only when none are
                            // loaded yet. A failure here is only printed, and drawing is still
                            // tried.
                            if (templateList == null || templateList.size() < 1) {
                                InputStream is = context.getAssets().open("card.zip");
                                CardDraw.init(null, is);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            VCardEntry contact = VCFUtil.getVCardEntry(context, id, null);
                            // The row's data1 is passed to CardDraw with the contact's vCard
                            // entry. Any exception while drawing or storing leaves templateBimap
                            // as it was.
                            Bitmap bitmap = CardDraw.drawCard(contact, data);
                            // If there are several type-14 rows, the last bitmap stored is kept.
                            if (CardUtils.storeBitmap(path, bitmap,100)) {
                                templateBimap=bitmap;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // hasTemplateImage was set true on entering this branch. It stays true
                        // only if some type-14 row has produced a stored bitmap.
                        hasTemplateImage = templateBimap != null;
                    } else if (type==15){
                        hasAvatarImage=true;
                    } else if (type==12){//原名片图sizePath
                        sizeImagePath=cursor.getString(2);
                    }
                }
                cursor.close();
            } 
            //update 名片原图文件
            ContentValues cv=new ContentValues();
            // sizeImagePath is null when no type-12 row was read. In that case data5 is written as
            // null unless the thumbnail branch below replaces it.
            cv.put("data5", sizeImagePath);
            // The thumbnail is made only when there is no type-15 row and a drawn card was stored.
            // Both bitmaps are recycled once their files are written, so templateBimap must not be
            // used after this block.
            if(!hasAvatarImage && hasTemplateImage &&templateBimap!=null){//没有头像，有纸片图
                Bitmap bmp= CardUtils.getCardThumbFromBitmap(context, templateBimap);
                String name =CardUtils.getDateAsName();
                String fileAbsPath = Const.BCR_IMG_THUMBNAIL_FOLDER + name;
                CardUtils.storeBitmap(fileAbsPath, bmp);
                cv.put("data5",fileAbsPath);
                templateBimap.recycle();
                bmp.recycle();
            }
            // The update touches only this contact's type-12 row, whether or not its data5 value
            // changed.
            context.getContentResolver().update(uri, cv , "content_mimetype=12", null);
            // This also covers a null cursor: then nothing was drawn, so the download is
            // requested.
            if(!hasTemplateImage){//没有纸片则主动下载
                DownloadFileThread.requestDownloadFile(context,fileName, id);
            }
        }
    }


    /**
     * Writes rotation into data4 of the contact's type-13 row when back is true, otherwise of the
     * type-12 row. For the front side, it decodes the image at data1 at half width and height with
     * the new rotation and makes a thumbnail. It deletes the old file at data5 and saves the
     * thumbnail at quality 80 in the same folder, under a name from getDateAsName. The new path
     * goes into the same update as data4.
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
        if(!back){
            Cursor cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(
                            CardContacts.CardContent.CONTENT_URI_PERSON, contactId),
                    new String[]{ "data5", 
                            "data1"}, 
                    "content_mimetype = 12", 
                    null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    opts.inSampleSize = 2;
                    Bitmap bmp = CardUtils.loadBitmap(cursor.getString(1), opts, rotation);
                    if(bmp != null){
                        Bitmap tmp = CardUtils.getCardThumbFromBitmap(context, bmp);
                        bmp.recycle();
                        if(tmp != null){
                            File file = new File(cursor.getString(0));
                            if(file.exists()){
                                file.delete();
                            }
                            String path = file.getParent() +  "/" + CardUtils.getDateAsName() + ".jpg";
                            CardUtils.storeBitmap(path, tmp, 80);
                            tmp.recycle();
                            values.put("data5", path);
                        }
                    }
                }
                cursor.close();
            }
        }
        context.getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values, "contact_id =" + contactId + " AND content_mimetype=" +type, null);
        // For the default my-card, BindUtil.syncMycardState is called instead of setting the
        // contact's sync state to 3.
        long defaultMyCardId = CardUtils.getDefaultMyCardId(context);
        if(defaultMyCardId == contactId){
            BindUtil.syncMycardState(context, true);
        }else{
            CardContacts.updateContactSyncStat(context.getApplicationContext(), contactId, 3, true);
        }
    }

    /**
     * Deletes the contact's rows with content_mimetype 8 and returns the number removed. The sync
     * state is set to 3 even when that number is 0.
     */
    public static int deleteOldNoteById(Context context, long CardId){
        int result;
        result = context.getContentResolver().delete(CardContacts.CardContent.CONTENT_URI , "contact_id=" + CardId + " AND content_mimetype=8", null);
        CardContacts.updateContactSyncStat(context, CardId, 3, true);
        return result;
    }

    /**
     * Sets data1 of the contact's type-8 rows to text, then sets the sync state to 3. If no such
     * row exists, nothing is inserted.
     */
    public static void updateOldNoteById(Context context, long old_id, String text) {
        ContentValues values = new ContentValues();
        values.put("data1", text);
        context.getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values , "contact_id=" + old_id + " AND content_mimetype=8", null);
        CardContacts.updateContactSyncStat(context, old_id, 3, true);
    }
}
