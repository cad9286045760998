/*
 * Moves business-card data from older card databases into the current card provider: the source is
 * either an opened SQLite file or another provider's content URIs, and old rows become card,
 * content, group, relation, account and file-sync rows. Each importer reads a cursor, builds a
 * list of ContentProviderOperation, reports progress through a Handler message whose arg1 is a
 * percentage, and writes the list with applyBatch. The older-layout paths also rebuild picture
 * files: they copy and rename card images, rewrite recognized text-item bitmaps, and draw a card
 * picture from the text when no original image exists, which needs the static template list loaded
 * first. The newer-layout paths remap old card and group ids to newly inserted ids and record
 * renamed picture names in the shared static imgFileMap. Small readers pull the account id, card
 * count and card-holder password from a text description file, and RefreshUI estimates progress
 * between real batch updates.
 */
package com.pelrofen.camcard;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import app.net.ShortUuid;
import com.pelrofen.tianshu.sync.FileSyncAdapter;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.vcard.VCardEntry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportDbUtils {
    static Logger logger = Log4A.getLogger("ImportDbUtils");
    private static final String TAG = "ImportDbUtils";

    /**
     * Maps an old picture file name to the new ShortUuid-based name given during the newer-layout
     * content import. importCamCardDb30 creates it or clears it at the start of each run, and both
     * content importers write to it only when it is non-null, so after an import it holds every
     * rename made in that run.
     */
    public static HashMap<String, String> imgFileMap;
    public static String insertMark;
    // tables of the old card database
    private static final String SD_CARDS_TABLE_NAME = "intsigcards";
    private static final String SD_CARDS_CONTENT_TABLE_NAME = "intsigcardcontent";
    private static final String SD_CARDS_CATEGORY_TABLE_NAME = "intsigcardcategories";
    private static final String SD_CARDS_RELATION_TABLE_NAME = "intsigcardrelations";
    
    /**
     * Card templates shared by the older-layout importers. initCardTemplates fills the list, the
     * generated-picture branches and importCardContentTable read entry 0, and the finally blocks
     * of importCardTable and import2CamCardDb empty the list and set it to null. Any path that
     * draws a card must therefore run between those two points, and it needs at least one
     * template.
     */
    private static List<CardTemplate> templates = null;
    /**
     * Loads the templates from the card.zip asset through CardDraw. When the asset cannot be
     * opened, the list becomes empty rather than null.
     */
    private static void initCardTemplates(Context context){
        try {
            InputStream is = context.getAssets().open("card.zip");
            CardDraw.init(null, is);
            templates = CardDraw.getCardTemplates();
        } catch (IOException e) {
            e.printStackTrace();
            templates = new ArrayList<CardTemplate>();
        }
    }
    /**
     * Progress percentages carried in arg1 of the handler messages. PRG_DELETE_CAMCARD_TABLE is
     * sent when a clearing or card-row phase finishes. PRG_IMPORT_CARD_CATE is the base that the
     * relation importers add their own share to.
     */
    private static final int PRG_DELETE_CAMCARD_TABLE = 5;
    private static final int PRG_IMPORT_CARD_CONTENT = 80;
    private static final int PRG_IMPORT_CARD_CONTENT30 = 70;
    public static final int PRG_IMPORT_CARD_IMGS30 = 72;
    private static final int PRG_IMPORT_CARD_CATE = 85;
    private static final int PRG_IMPORT_CARD_RELA = 100;
    public static final int PRG_IMPORT_MOVE_IMAGE = 90;

    /**
     * Copies an old-layout card table, read from sd or else from cardUri, into the card provider.
     * Each old row keeps its _id as the new card id and is stamped with the current account id.
     * For each card, its text-item bitmaps are rewritten, its front, back and thumbnail pictures
     * are copied under new names and registered for image sync, and its content rows are imported
     * through importCardContentTable. Card and picture rows are queued in one list and applied
     * once at the end. Content rows are already written by then, because importCardContentTable
     * applies its own batch.
     */
    public static void importCardTable(Context context, SQLiteDatabase sd, Uri cardUri, Uri contentUri, Handler mHandler, int msg){
        logger.debug("importCardTable");
        BcrApplication bcrApplication = (BcrApplication) context.getApplicationContext();
        BcrApplication.AccountState accountState = bcrApplication.getCurrentAccount();
        accountState.getUid();
        long aid = accountState.getId();
        String folderPath = Const.BCR_IMG_SYNC_DIR;
        SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(context);
        Cursor cursor = null;
        int sizeCursor = 0;
        float step;
        ArrayList<ContentProviderOperation> ops = null;
        try{
            ops = new ArrayList<ContentProviderOperation>();
            ContentValues values = null;
            ContentValues tmpValues = null;
            ContentValues dataValues = null;
            ContentResolver resolver = context.getContentResolver();
            // A non-null sd is always used ahead of cardUri. importCardContentTable applies the
            // same rule to contentUri.
            if(sd != null){
                cursor = sd.query(SD_CARDS_TABLE_NAME, null, null, null, null, null, null);
            }else{
                cursor = resolver.query(cardUri, null, null, null, null);
            }
            if(cursor != null){
                sizeCursor = cursor.getCount();
                if(sizeCursor > 0){
                    // With zero rows the step is 0 and the loop body never runs, so no progress
                    // message is sent and an empty batch is applied. With 5 rows the step is 16,
                    // and the messages carry 16, 32, 48, 64 and 80.
                    step = 80 / (float)sizeCursor;
                }else{
                    step = 0;
                }
                float tmpVal = 0;
                int index = 0;

                // Templates are loaded before the first row because rows without a usable original
                // picture reach code that reads templates.get(0), both here and inside
                // importCardContentTable.
                initCardTemplates(context);
                int j = 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only options. The later BF.decodeFile call with thumbPath receives this
                // object, and the code afterwards reads only outWidth and outHeight. The same
                // object is reused for every row.
                options.inJustDecodeBounds = true;
                while(cursor.moveToNext()){
                    values = new ContentValues();
                    dataValues = new ContentValues();
                    // The old _id becomes both the card _id and the contact_id of every picture
                    // and content row below, which is what ties them together once the batch runs.
                    long tmpId = cursor.getLong(cursor.getColumnIndex("_id"));
                    values.put("_id", tmpId);
                    values.put("sync_account_id", aid);
                    values.put("sys_contact_id", cursor.getLong(cursor.getColumnIndex("contact_id")));
                    values.put("created_date", cursor.getLong(cursor.getColumnIndex("created_date")));
                    // text_section_bitmap_path names a file of concatenated text-item images. Only
                    // when that path is an existing regular file is the text_rectlist blob read to
                    // split it.
                    String path = Const.BCR_IMG_STORAGE_DIR + cursor.getString(cursor.getColumnIndex("text_section_bitmap_path"));
                    
                    File file = new File(path);
                    ArrayList<ItemBitmapData> itemBmpList = null;
                    HashMap<Integer, Integer> itemPosMap = null;
                    if(file.exists() && file.isFile()){
                        byte rectList[] = cursor.getBlob(cursor.getColumnIndex("text_rectlist"));
                        if(rectList != null){
                            ByteArrayInputStream byteS = new ByteArrayInputStream(rectList);
                            ObjectInputStream Inputs;
                            try {
                                // newIntArrayInputStream refuses every class except int[]. A blob
                                // holding anything else ends in InvalidClassException, which the
                                // IOException catch below handles, and the card is then imported
                                // without text items.
                                Inputs = newIntArrayInputStream(byteS);
                                int[] textInfo = (int[])Inputs.readObject();
                                Inputs.close();
                                byteS.close();
                                // The first int is the number of bytes read from the bitmap file
                                // into mBitData with a single read call. The item offsets and
                                // sizes that follow address bytes within that buffer.
                                int length = textInfo[0];

                                byte[] mBitData = new byte[length];
                                FileInputStream fis = new FileInputStream(file);
                                fis.read(mBitData);
                                fis.close();

                                itemBmpList = new ArrayList<ItemBitmapData>();
                                itemPosMap = new HashMap<Integer, Integer>();
                                // after the total length, each text item takes 5 ints: id, offset, size, width, height
                                int count = (textInfo.length - 1) / 5;
                                int imageWidth, imageHeight;
                                // Worked example: a textInfo of 11 ints gives count 2. For indx 1,
                                // j is 6, so id is textInfo[6], and size textInfo[8] bytes
                                // starting at offset textInfo[7] are copied into that item's
                                // buffer. itemPosMap then maps that id to list position 1.
                                for (int indx = 0; indx < count; indx++) {
                                    j = indx * 5 + 1;
                                    int id = textInfo[j];
                                    int beginIndex = textInfo[j+1];
                                    int size = textInfo[j+2];
                                    imageWidth = textInfo[j+3];
                                    imageHeight = textInfo[j+4];
                                    ItemBitmapData itemData = new ItemBitmapData(indx,imageWidth, imageHeight, size);
                                    System.arraycopy(mBitData, beginIndex, itemData.buffer, 0, size);
                                    itemBmpList.add(itemData);
                                    itemPosMap.put(id, indx);
                                }
                            } catch (StreamCorruptedException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // Writes the parsed items to an encrypted file named from the date and the
                        // old id. The call writes nothing when the list is null or empty, for
                        // example when the blob was missing or failed to parse.
                        saveItemBitmapData(itemBmpList,tmpId);
                    }
                    // Old thumbnail and original picture paths are rebuilt from the stored file
                    // names under the current folders. trimPath keeps the old thumbnail path as
                    // the copy source.
                    path = Const.BCR_IMG_THUMBNAIL_FOLDER + cursor.getString(cursor.getColumnIndex("card_thumb_img"));
                    String hiResImg = Const.BCR_IMG_STORAGE_DIR + cursor.getString(cursor.getColumnIndex("card_org_img"));
                    String trimPath = path;
                    String thumbPath = path;
                    String hiResImgPath = hiResImg;
                    
                    // The thumbnail is copied to a name built from CardUtils.getDateAsName(), the
                    // old id and an h suffix. thumbPath switches to that new name whether or not
                    // copyFile succeeded.
                    path = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + tmpId + "h";
                    CardUtils.copyFile(trimPath, path);
                    thumbPath = path;
                    // There are three outcomes for the original picture. If it is copied, the
                    // content is imported plainly and the copy becomes the hi-res image. If it
                    // exists but the copy fails, or if it is missing, the content import draws a
                    // card picture from the text, and that picture's file becomes the hi-res
                    // image.
                    if(new File(hiResImg).exists()){
                        path = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + tmpId + ".jpg";
                        boolean success = CardUtils.copyFile(hiResImg, path);
                        if(success){
                            logger.debug("trimPath=" + hiResImg + " tmpImageName=" + path);
                            hiResImgPath = path;
                            importCardContentTable(context, sd, contentUri, tmpId, itemBmpList, itemPosMap, false, tmpId);
                        }else{
                            // createCard=true makes importCardContentTable fill a vCard from the
                            // content rows, draw it with the first template and save it under the
                            // returned name in both the storage and the thumbnail folders.
                            String hiResName = importCardContentTable(context, sd, contentUri, tmpId, itemBmpList, itemPosMap, true, tmpId);
                            hiResImgPath = Const.BCR_IMG_STORAGE_DIR + hiResName;
                        }
                    }else{
                        String hiResName = importCardContentTable(context, sd, contentUri, tmpId, itemBmpList, itemPosMap, true, tmpId);
                        hiResImgPath = Const.BCR_IMG_STORAGE_DIR + hiResName;
                        // When the copied old thumbnail exists, the drawn thumbnail file is
                        // deleted and the copy is kept. Otherwise the drawn thumbnail becomes
                        // thumbPath.
                        if(thumbPath != null){
                            if(new File(thumbPath).exists()){
                                File thumbFile = new File(Const.BCR_IMG_THUMBNAIL_FOLDER + hiResName);
                                if(thumbFile.exists()){
                                    thumbFile.delete();
                                }
                            }else{//old thumbnail file does not exist
                                thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER + hiResName;
                            }
                        }else{
                            thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER + hiResName;
                        }
                        // Only this branch, where the original picture file is missing, adds a row
                        // of type 14 holding the id of the template used for drawing.
                        tmpValues = new ContentValues();
                        tmpValues.put("content_mimetype", 14);
                        tmpValues.put("data1", templates.get(0).getId());
                        tmpValues.put("contact_id", tmpId);
                        ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(tmpValues).build());
                    }

                    // A thumbnail whose height equals its width gets its own type 15 row, and the
                    // values are then cleared. The type 12 row below then takes its data5 from the
                    // synced name. A non-square thumbnail goes straight into data5 of the type 12
                    // row.
                    BF.decodeFile(thumbPath, options);
                    if(options.outHeight == options.outWidth){
                        // a square thumbnail is stored as a squared card image
                        dataValues.put("content_mimetype", 15);
                        dataValues.put("data1", thumbPath);
                        dataValues.put("contact_id", tmpId);
                        ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(dataValues).build());
                        dataValues.clear();
                    }else{
                        dataValues.put("data5", thumbPath);
                    }
                    // dataValues now becomes the type 12 picture row. data1 is the copy in the
                    // storage folder, data2 the copy in the sync folder, and data5 the thumbnail.
                    dataValues.put("contact_id", tmpId);
                    dataValues.put("content_mimetype", 12);
                    String mOrgCardImg;
                    String mTrimedCardImg;
                    String name;

                    String bigPhotoPath = hiResImgPath;
                    // A picture that needs it is scaled by scaleBitmap1024, writing over the same
                    // path. syncFile then copies the file into folderPath and returns the single
                    // name used for both data1 and data2.
                    if(CardUtils.isNeedScaleBitmap1024(bigPhotoPath)){
                        CardUtils.scaleBitmap1024(bigPhotoPath, 0, bigPhotoPath, false);
                    }
                    name = CardUtils.syncFile(bigPhotoPath, null, folderPath);
                    mOrgCardImg = folderPath + name;
                    mTrimedCardImg = Const.BCR_IMG_STORAGE_DIR + name;
                    // data5 is only missing after a square thumbnail. It is then set to the synced
                    // name under the thumbnail folder.
                    if(!dataValues.containsKey("data5")){
                        dataValues.put("data5", (Const.BCR_IMG_THUMBNAIL_FOLDER + name));
                    }
                    // Records the synced name as a local file with the image sync operation
                    // created at the start.
                    imgSync.addFileLocal(null, name);
                    dataValues.put("data1", mTrimedCardImg);
                    dataValues.put("data2", mOrgCardImg);
                    ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(dataValues).build());

                    // The number of columns tells which layout the old card table has. Tables with
                    // 13 or more columns carry stored pinyin sort fields, and tables with 16 or
                    // more also have a back-side picture and the recognize flag. Narrower tables
                    // fall back to computing sort keys from card_title and company.
                    if(cursor.getColumnCount() >= 13){
                        String namePinyin = cursor.getString(cursor.getColumnIndex("contact_title_name_pinyin"));
                        String cmpnyPinyin = cursor.getString(cursor.getColumnIndex("contact_company_pinyin"));
                        if(namePinyin != null){
                            // Name pinyin goes through convertJapanPian2Ping and company pinyin
                            // through convertJapanPing2Pian, both after lower-casing.
                            values.put("sort_name_pinyin", CardUtils.convertJapanPian2Ping(namePinyin.toLowerCase()));
                        }
                        if(cmpnyPinyin != null){
                            values.put("sort_comapny_pinyin", CardUtils.convertJapanPing2Pian(cmpnyPinyin.toLowerCase()));
                        }
                        if(cursor.getColumnCount() >= 16){
                            String fileName = cursor.getString(cursor.getColumnIndex("card_backside_img"));
                            // A blank or missing back-side name skips the back picture. Otherwise
                            // the file is copied to a name built from the date, the id and b.jpg.
                            // If the copy fails, the original path is kept, so the old file itself
                            // is scaled and synced.
                            if(fileName != null && fileName.trim().length()>0){
                                dataValues.clear();
                                String newFullPath = Const.BCR_IMG_STORAGE_DIR + fileName;
                                path = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + tmpId + "b.jpg";
                                boolean success = CardUtils.copyFile(newFullPath, path);
                                if(success){
                                    newFullPath = path;
                                }

                                String bigPhotoPath1 = newFullPath;
                                if(CardUtils.isNeedScaleBitmap1024(bigPhotoPath1)){
                                    CardUtils.scaleBitmap1024(bigPhotoPath1, 0, bigPhotoPath1, false);
                                }
                                String nameBack = CardUtils.syncFile(bigPhotoPath1, null, folderPath);
                                String mOrgCardImgBack = folderPath + nameBack;
                                String mTrimedCardImgBack = Const.BCR_IMG_STORAGE_DIR + nameBack;
                                imgSync.addFileLocal(null, nameBack);
                                dataValues.put("contact_id", tmpId);
                                dataValues.put("content_mimetype", 13);
                                dataValues.put("data1", mTrimedCardImgBack);
                                dataValues.put("data2", mOrgCardImgBack);
                                ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(dataValues).build());
                                logger.debug("BackImage cardId=" + tmpId + " file=" + newFullPath);
                            }
                            // recognize_state is 3 when text items were read. Otherwise
                            // patch_mode_not_recognize 1 becomes 2, 0 becomes 4, and any other
                            // value is stored unchanged.
                            if(itemBmpList != null && itemBmpList.size() > 0){
                                values.put("recognize_state", 3);
                            }else{
                                int state = cursor.getInt(cursor.getColumnIndex("patch_mode_not_recognize"));
                                if(state == 1){
                                    state = 2;
                                }else if(state == 0){
                                    state = 4;
                                }
                                values.put("recognize_state", state);
                            }
                            logger.debug("importCardTable() RECOGNIZE_STATE=" + values.getAsInteger("recognize_state"));
                        }
                        logger.debug("importCardTable() new database version cardId=" + tmpId);
                    }else {
                        // Older layouts have no stored pinyin, so sort keys are computed from the
                        // title and company text with getStringPinyin and getCompanyPinyin.
                        String titleName = cursor.getString(cursor.getColumnIndex("card_title"));
                        String companyName = cursor.getString(cursor.getColumnIndex("company"));
                        if(titleName != null){
                            titleName = CardUtils.getStringPinyin(titleName,false);
                            values.put("sort_name_pinyin", titleName);
                        }
                        if(companyName != null){
                            companyName = CardUtils.getCompanyPinyin(companyName);
                            values.put("sort_comapny_pinyin", companyName);
                        }
                    }
                    // The card row keeps the old _id, so the picture rows queued above with
                    // contact_id tmpId point at it once the single batch runs.
                    ops.add(ContentProviderOperation.newInsert(CardContacts.CardTable.CONTENT_URI).withValues(values).build());
                    index++;
                    // arg1 is the integer part of step times the rows done, so progress for this
                    // phase stays between 0 and 80.
                    tmpVal = step * index;
                    mHandler.sendMessage(mHandler.obtainMessage(msg, (int)(tmpVal), 0));
                    logger.debug("importCardTable() index=" + index);
                }
                cursor.close();
                // Any exception, from here or earlier in the loop, is only logged. The finally
                // block still closes the cursor and drops the templates, so no queued row is
                // written after a failure.
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
            }
        }catch (Exception e) {
            logger.error("importCardTable", e);
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            if(templates != null){
                templates.clear();
                templates = null;
            }
        }
    }
    
    /**
     * Writes each text item as four big-endian ints (index, width, height and byte length)
     * followed by its bytes. The stream is a DataOutputStream over an ISEncryptFile stream,
     * written to a file in the storage folder named from the date and the card id. Returns that
     * path, or null when the list is null or empty or when opening or writing fails. An item of
     * 300 bytes takes 16 + 300 = 316 bytes as handed to the stream.
     */
    private static String saveItemBitmapData(ArrayList<ItemBitmapData> bmpList, long cardId){
        
        String fileName = null;
        ISEncryptFile.FileOutputStream outS  = null;
        DataOutputStream dataOut = null;
        if (bmpList != null && bmpList.size() > 0) {
            fileName = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + cardId;
            try {
                outS = new ISEncryptFile.FileOutputStream(fileName);
                dataOut = new DataOutputStream(outS);
                for (ItemBitmapData item : bmpList) {
                    dataOut.writeInt(item.index);
                    dataOut.writeInt(item.width);
                    dataOut.writeInt(item.height);
                    dataOut.writeInt(item.length);
                    dataOut.write(item.buffer);
                }
                // Closing the DataOutputStream flushes it and closes the encrypted stream beneath
                // it.
                dataOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fileName = null;
            } catch (IOException e) {
                e.printStackTrace();
                fileName = null;
            }
        }
        return fileName;
    }
    
    /**
     * Looks up the list position stored for a text-item id, then returns the index field of that
     * item. Returns -1 when the map is null, when the id is absent (unboxing the missing value
     * throws NullPointerException, which is caught) or when the position lies outside the list.
     */
    private static int getItemBitmapDataIndex(ArrayList<ItemBitmapData> listData,
            HashMap<Integer, Integer> position, int defaultType){
        int index = -1;
        if(position != null){
            try {
                int id = position.get(defaultType);
                index = listData.get(id).index;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        logger.debug("getItemBitmapDataIndex index="+ index+" defaultType="+defaultType);
        return index;
    }
    
    /**
     * Imports the content rows of one old card, selected by card_org_id from sd or contentUri, as
     * rows under CONTENT_URI_PERSON for cardId, and applies them in its own batch. Rows are sorted
     * by subtype or type into names, nickname, phones, organisation parts, addresses, email,
     * website, note and IM. When createCard is true, the same data fills a VCardEntry that is
     * drawn with templates.get(0) into a picture and a thumbnail named from the date, the old id
     * and .jpg. That name is returned; the result is null when createCard is false or oldCardId is
     * not positive.
     */
    private static String importCardContentTable(Context context, SQLiteDatabase sd, Uri contentUri,
            long oldCardId, ArrayList<ItemBitmapData> listData, HashMap<Integer, Integer> position, boolean createCard, long cardId){
        logger.debug("importCardContentTable oldCardIds=" + oldCardId + " newCardIds="+cardId);
        String cardHeadPic = null;
        try{
            ArrayList<ContentProviderOperation> ops = null;
            if(oldCardId > 0){
                VCardEntry vcard = null;
                if(createCard){
                    String fileName = CardUtils.getDateAsName();
                    cardHeadPic = fileName + oldCardId + ".jpg";
                    vcard = new VCardEntry();
                }
                ops = new ArrayList<ContentProviderOperation>();
                // Column positions matter. The code below reads position 1 as the type, 2 as the
                // subtype, 3 as the text and 4 as the type index, by number rather than by name.
                final String PROJECTION[] = { 
                        "card_org_id",
                        "card_content_type",
                        "card_content_subtype",
                        "card_real_content",
                        "card_content_type_index",
                        };
                String tmpStr = null;
                Cursor cursor = null;
                ContentResolver resolver = context.getContentResolver();
                // Starts at 1 and rises after each address is assembled. The first address is
                // built from rows whose type index is 1, the next from rows with index 2, and so
                // on.
                int content_type_location_index = 1;
                Uri contentUriNew = ContentUris.withAppendedId(
                        CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
                ContentValues dataValues = new ContentValues();
                ArrayList<String> companys = new ArrayList<String>();
                ArrayList<String> takeTitles = new ArrayList<String>();
                ArrayList<String> departments = new ArrayList<String>();
                if(sd != null){
                    // Only this card's rows are read, in the source's natural order. The pairing
                    // of name rows and the address loop below rely on related rows following each
                    // other.
                    cursor = sd.query(SD_CARDS_CONTENT_TABLE_NAME, PROJECTION,
                            "card_org_id = " + oldCardId, null, null, null, null);
                }else{
                    cursor = resolver.query(contentUri,
                            PROJECTION, "card_org_id = " + oldCardId, null, null);
                }
                int cardContentCount = 0;
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_turn_chinese_to_korean", false);
                if(cursor != null){
                    // The loop walks the cursor by hand. j counts rows and the cursor advances at
                    // the bottom of each pass. Branches that read ahead move the cursor
                    // themselves, raise j for each extra row, and use continue to skip the bottom
                    // moveToNext.
                    cursor.moveToFirst();
                    cardContentCount = cursor.getCount();
                    for(int j = 0; j < cardContentCount; j++){
                        dataValues.clear();
                        String content = cursor.getString(3);
                        logger.debug("importCardContentTable content="+content);

                        // A row with null text adds nothing, but the cursor still moves on at the
                        // bottom of the loop.
                        if(content != null){
                        cursor.getString(1).equals("card_type_location");
                        if(cursor.getString(2) != null){
                            // Given-name and family-name rows merge into one name row. The branch
                            // takes the current row, peeks at the next, and consumes it too when
                            // it is the matching other half. A missing partner becomes an empty
                            // string. A peek past the last row throws, the exception is caught,
                            // and that half is left empty.
                            if(cursor.getString(2).equals("wholename") || cursor.getString(2).equals("lastname")){
                                String firstName = null;
                                String lastName = null;
                                if(cursor.getString(2).equals("wholename")){
                                    firstName = cursor.getString(3);
                                    cursor.moveToNext();
                                    try {
                                        if(cursor.getString(2).equals("lastname")){
                                            lastName = cursor.getString(3);
                                            j++;
                                            cursor.moveToNext();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        lastName = "";
                                    }
                                }else if(cursor.getString(2).equals("lastname")){
                                    lastName = cursor.getString(3);
                                    cursor.moveToNext();
                                    try {
                                        if(cursor.getString(2).equals("wholename")){
                                            firstName = cursor.getString(3);
                                            j++;
                                            cursor.moveToNext();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        firstName = "";
                                    }
                                }
                                if(firstName == null){
                                    firstName = "";
                                }
                                if(lastName == null){
                                    lastName = "";
                                }
                                String nameAll = null;
                                // Joining depends on the family name. For western characters the
                                // result is the given part, a space, then the family name, or the
                                // family name alone when the given part is blank. Otherwise it is
                                // family then given with no space, or the given part alone when
                                // the family name is blank. Example: given A and family B give "A
                                // B" in the first case and "BA" in the second.
                                if(CardUtils.isWestChars(lastName)){
                                    if(firstName.trim().length()>0){
                                        nameAll = firstName + " " + lastName;
                                    }else{
                                        nameAll = lastName;
                                    }
                                }else{
                                    if(lastName.trim().length()>0){
                                        nameAll = lastName + firstName;
                                    }else{
                                        nameAll = firstName;
                                    }
                                }
                                // data1 holds the joined name. data8 and data7 hold the pinyin of
                                // the family and given parts; the family name is converted with
                                // the true flag.
                                dataValues.put("content_mimetype", 1);
                                dataValues.put("data3", lastName); //family name
                                dataValues.put("data2", firstName); //first name
                                dataValues.put("data1", nameAll);
                                dataValues.put("data8", CardUtils.getStringPinyin(lastName, true));
                                dataValues.put("data7", CardUtils.getStringPinyin(firstName, false));
                                if(createCard){
                                    vcard.addNames(lastName, firstName, "", "", "");
                                }
                                ops.add(ContentProviderOperation.newInsert(contentUriNew).withValues(dataValues).build());
                                // continue skips the common insert and the moveToNext at the loop
                                // bottom, because this branch has already queued its row and moved
                                // the cursor.
                                continue;
                            }else if (cursor.getString(2).equals("firstname")){
                                dataValues.put("content_mimetype", 9);
                                dataValues.put("data1", content); //nick name
                                if(createCard){
                                    vcard.addNickName(content);
                                }
                            }else if (cursor.getString(2).equals("worktel")){
                                // Phone rows share type 2 and differ by the sub type in data2. The
                                // same sub type is passed to vcard.addPhone when a card is drawn.
                                dataValues.put("content_mimetype", 2);
                                dataValues.put("data2", 3);
                                dataValues.put("data1", content);
                                if(createCard){
                                    vcard.addPhone(3, content, "", false);
                                }
                            }else if (cursor.getString(2).equals("hometel")){
                                dataValues.put("content_mimetype", 2);
                                dataValues.put("data2", 1);
                                dataValues.put("data1", content);
                                if(createCard){
                                    vcard.addPhone(1, content, "", false);
                                }
                            }else if(cursor.getString(2).equals("fax")){
                                dataValues.put("content_mimetype", 2);
                                dataValues.put("data2", 4);
                                dataValues.put("data1", content);
                                if(createCard){
                                    vcard.addPhone(4, content, "", false);
                                }
                            }else if (cursor.getString(2).equals("mobile")){
                                dataValues.put("content_mimetype", 2);
                                dataValues.put("data2", 2);
                                dataValues.put("data1", content);
                                if(createCard){
                                    vcard.addPhone(2, content, "", false);
                                }
                            }else if (cursor.getString(2).equals("company")){
                                // Company, department and job title are only collected here and
                                // paired by position after the loop. dataValues stays empty, so
                                // nothing is inserted for these rows at the bottom.
                                companys.add(content);
                            }else if (cursor.getString(2).equals("department")){
                                departments.add(content);
                            }else if (cursor.getString(2).equals("jobtitle")){
                                takeTitles.add(content);
                            }
                            else if (cursor.getString(1).equals("card_type_location")){
                                // address parts sharing the same type index form one address
                                String[] addres = new String[5];
                                boolean exeData1 = false;
                                dataValues.put("content_mimetype", 3);
                                dataValues.put("data2", 2);
                                // Consumes rows while their type index in column 4 equals the
                                // current location index, raising j and moving the cursor for each
                                // one. It stops at the first row with another index or at the end.
                                // Only the index is compared, not the row's type. data1 is rebuilt
                                // after every consumed row as street, city, province, postcode and
                                // nation joined by spaces.
                                while (true) {
                                    if(cursor.getInt(4) == content_type_location_index){
                                        exeData1 = true;
                                        if(cursor.getString(2).equals("street")){
                                            addres[4] = cursor.getString(3);
                                            if(addres[4] == null){
                                                addres[4] = "";
                                            }else{
                                                dataValues.put("data4", addres[4]);
                                            }
                                         }else if(cursor.getString(2).equals("city")){
                                             addres[2] = cursor.getString(3);
                                             if(addres[2] == null){
                                                 addres[2] = "";
                                             }else{
                                                 dataValues.put("data6", addres[2]);
                                             }
                                        }else if(cursor.getString(2).equals("province")){
                                            addres[1] = cursor.getString(3);
                                            if(addres[1] == null){
                                                addres[1] = "";
                                            }else{
                                                dataValues.put("data7", addres[1]);
                                            }
                                        }else if(cursor.getString(2).equals("nation")){
                                            addres[0] = cursor.getString(3);
                                            if(addres[0] == null){
                                                addres[0] = "";
                                            }else{
                                                dataValues.put("data9", addres[0]);
                                            }
                                        }
                                        else if(cursor.getString(2).equals("postcode")){
                                            addres[3] = cursor.getString(3);
                                            if(addres[3] == null){
                                                addres[3] = "";
                                            }else{
                                                dataValues.put("data8", addres[3]);
                                            }
                                        }
                                        j++;
                                        cursor.moveToNext();
                                        dataValues.put("data1", addres[4]+" "+addres[2]+" "+addres[1]+" "+addres[3]+" "+addres[0]);
                                        if(cursor.isAfterLast()){
                                            break;
                                        }
                                    }
                                    else {
                                        break;
                                    }
                                }
                                // If rows were consumed, the cursor already sits on the next
                                // unread row. The index moves to the next address, and j is
                                // lowered by one to cancel the loop's own increment, so j still
                                // matches the cursor position. If none matched, the current row is
                                // skipped by moving on, and the loop's increment covers it.
                                if(exeData1){
                                    content_type_location_index++;
                                    j--;
                                }else {
                                    cursor.moveToNext();
                                }
                                // The address row is queued even when no part matched; it then
                                // carries only type 3 and sub type 2. continue then avoids a
                                // second cursor move at the bottom.
                                if(createCard){
                                  vcard.addPostal(2, addres[4], "", addres[2], addres[1], addres[0], addres[3], "", false);
                                }
                                ops.add(ContentProviderOperation.newInsert(contentUriNew).withValues(dataValues).build());
                                continue;
                            }
                        }else if(cursor.getString(1) != null){
                            if(cursor.getString(1).equals("card_type_email")){
                                dataValues.put("content_mimetype", 5);
                                dataValues.put("data2", 2);
                                dataValues.put("data1", content);
                                if(createCard){
                                    vcard.addEmail(2, content, null, false);
                                }
                            }else if(cursor.getString(1).equals("card_type_website")){
                                dataValues.put("content_mimetype", 7);
                                dataValues.put("data2", 5);
                                dataValues.put("data1", content);
                                if(createCard){
                                    vcard.addWebSite(5, "", content);
                                }
                            }else if(cursor.getString(1).equals("card_type_note")){
                                dataValues.put("content_mimetype", 8);
                                dataValues.put("data1", content);
                            }else if(cursor.getString(1).equals("card_type_im")){
                                // The IM label is the third entry of the type_email_label string
                                // array. It is stored in both data3 and data5, with 0 in data4.
                                String im_qq = context.getResources().getStringArray(R.array.type_email_label)[2];
                                dataValues.put("content_mimetype", 6);
                                dataValues.put("data1", content);
                                dataValues.put("data3", im_qq);
                                dataValues.put("data4", 0);
                                dataValues.put("data5", im_qq);
                                if(createCard){
                                    vcard.addIm(0, "", 0, content, false);
                                }
                            }
                        }
                    }
                    // Only branches that filled dataValues produce an insert here. Collect-only
                    // and unknown subtypes leave it empty and add nothing.
                    if(dataValues.size() > 0){
                        ops.add(ContentProviderOperation.newInsert(contentUriNew).withValues(dataValues).build());
                    }
                    cursor.moveToNext();
                    }
                    //deal with company and title
                    int companySize = companys.size();
                    int takeTitleSize = takeTitles.size();
                    int departmentSize = departments.size();
                    // Organisations are built by position across the three lists, as many as the
                    // longest list holds. Example: companies C1 and C2 with one title T1 give two
                    // rows. The first has C1 and T1 with data1 "C1 T1"; the second has only C2
                    // with data1 "C2 ".
                    int orgCount = companySize;
                    if (orgCount < takeTitleSize)
                        orgCount = takeTitleSize;
                    if (orgCount < departmentSize)
                        orgCount = departmentSize;
                    for(int i = 0;i<orgCount;i++){
                        dataValues.clear();
                        dataValues.put("content_mimetype", 4);
                        dataValues.put("data2", 1);
                        tmpStr = "";
                        String tmpCmpny = "";
                        String tmpdept = "";
                        String tmpJob = "";
                        if(i<companySize){
                            tmpCmpny = companys.get(i);
                            dataValues.put("data6", tmpCmpny);
                            tmpStr += tmpCmpny + " ";
                        }
                        if(i<departmentSize){
                            tmpdept = departments.get(i);
                            dataValues.put("data5", tmpdept);
                            tmpStr += tmpdept + " ";
                        }
                        if(i<takeTitleSize){
                            tmpJob = takeTitles.get(i);
                            dataValues.put("data4", tmpJob);
                            tmpStr += tmpJob;
                        }
                        // data1 is the untrimmed join, set only when some part is non-blank. Every
                        // organisation row still gets type 4 and sub type 1, even when all its
                        // parts are blank.
                        if(tmpStr.trim().length() > 0){
                            dataValues.put("data1", tmpStr);
                        }
                        if(createCard){
                            vcard.addNewOrganization(1, "", tmpCmpny, tmpdept, tmpJob, null, false);
                        }
                        ops.add(ContentProviderOperation.newInsert(contentUriNew).withValues(dataValues).build());
                    }
                    cursor.close();
                    // The content rows are applied before any picture is drawn, so they stay
                    // written even if drawing or saving fails afterwards.
                    resolver.applyBatch(CardContacts.AUTHORITY, ops);
                    if(createCard){
                        Context mContext = context;
                        // Drawing uses the first template. The full picture is saved as JPEG at
                        // quality 90 in the storage folder, and the thumbnail from
                        // getCardThumbFromBitmap goes to the thumbnail folder. Both are written
                        // through ISEncryptFile streams closed in finally blocks, and both bitmaps
                        // are recycled. A null picture writes no files, but the name is still
                        // returned.
                        Bitmap bitmap = CardDraw.drawCard(vcard, templates.get(0));
                        if(bitmap != null){
                            String cardImgPath = Const.BCR_IMG_STORAGE_DIR + cardHeadPic;
                            String thumbImgPath = Const.BCR_IMG_THUMBNAIL_FOLDER + cardHeadPic;
                            ISEncryptFile.FileOutputStream cardOut = new ISEncryptFile.FileOutputStream(cardImgPath);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, cardOut);
                            } finally {
                                cardOut.close();
                            }

                            Bitmap thumb = CardUtils.getCardThumbFromBitmap(mContext, bitmap);
                            if (thumb != null) {
                                ISEncryptFile.FileOutputStream thumbOut = new ISEncryptFile.FileOutputStream(thumbImgPath);
                                try {
                                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, thumbOut);
                                } finally {
                                    thumbOut.close();
                                }
                                thumb.recycle();
                            }
                            bitmap.recycle();
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Exceptions and errors are swallowed here, so the caller always receives the name
            // chosen before the failure. The Throwable branch also covers errors such as running
            // out of memory while drawing.
            e.printStackTrace();
            logger.error("importCardContentTable", e);
        }catch (Throwable e) {
            // errors are ignored
        }
        return cardHeadPic;
    }

    /**
     * Copies old categories into Groups with their old _id, read from sd or contentUri. Category 1
     * is not copied; only its password is kept, as a preference. The others get group_index 1, 2,
     * 3 in cursor order, an icon path when the thumbnail file exists or a numeric icon otherwise,
     * and their password. Progress runs from 80 to 85. Afterwards the default_cate_id preference
     * is reset when its id was not among the copied categories.
     */
    public static void importCardCategoryTable(Context context, SQLiteDatabase sd, Uri contentUri, Handler mHandler, int msg){
        logger.debug("importCardCategoryTable");
        Cursor cursor = null;
        try{
            String query[] = {"_id", "card_cate_name", "card_cate_desc", "cate_thumbnail", "card_cate_pw"};
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            ContentResolver resolver = context.getContentResolver();
            if(sd != null){
                cursor = sd.query(SD_CARDS_CATEGORY_TABLE_NAME, query, null, null, null, null, null);
            }else{
                cursor = resolver.query(contentUri,query, null, null, null);
            }
            long defId = settings.getLong("default_cate_id", 1L);
            boolean exitDefId =false;
            if(cursor != null){
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                int index = 0;
                int sizeCursor = cursor.getCount();
                float step = 0;
                if(sizeCursor > 0){
                    step = 5 / (float)sizeCursor;
                }
                logger.debug("importCardCategoryTable sizeCursor is " + sizeCursor);
                float tmpVal = 0;
                int pos = 0;
                while(cursor.moveToNext()){
                    ContentValues values = new ContentValues();
                    long cateId = cursor.getLong(cursor.getColumnIndex("_id"));
                    if(cateId == 1){// group 1 only carries the card holder password
                        String cardHolderPw = cursor.getString(cursor.getColumnIndex("card_cate_pw"));
                        // The password preference is only written when the stored password is
                        // non-blank, so an empty one leaves the preference as it was.
                        if(cardHolderPw != null && cardHolderPw.trim().length() > 0){
                            settings.edit().putString("cardHolder_Password", cardHolderPw).commit();
                        }
                        continue;
                    }
                    // pos counts only copied categories, so with ids 1, 2 and 3 the groups 2 and 3
                    // get indexes 1 and 2.
                    pos++;
                    values.put("_id", cateId);
                    values.put("group_name",cursor.getString(cursor.getColumnIndex("card_cate_name")));
                    values.put("group_desc",cursor.getString(cursor.getColumnIndex("card_cate_desc")));
                    values.put("group_index", pos);
                    String fileName = Const.BCR_CATEGORY_THUMBNAIL_FOLDER + cursor.getString(cursor.getColumnIndex("cate_thumbnail"));
                    File file = new File(fileName);
                    if(file.exists()){
                        values.put("group_icon", fileName);
                    }else{
                        int iconId = 0;
                        // Fallback icon numbers by old id: 2 gets 1, 3 gets 0, and 4 or any other
                        // id gets 2.
                        switch ((int)cateId) {
                        case 2:
                            iconId = 1;
                            break;
                        case 3:
                            iconId = 0;
                            break;
                        case 4:
                            iconId = 2;
                            break;
                        default:
                            iconId = 2;
                            break;
                        }
                        values.put("group_icon", iconId);
                    }
                    values.put("group_pwd", cursor.getString(cursor.getColumnIndex("card_cate_pw")));
                    // Records whether the stored default category (1 when unset) matches a copied
                    // id. Category 1 never reaches this line, so a default of 1 leads to the reset
                    // below.
                    if(!exitDefId && (defId == cateId)){
                        exitDefId = true;
                    }
                    ops.add(ContentProviderOperation.newInsert(CardContacts.Groups.CONTENT_URI).withValues(values).build());
                    logger.debug("importCardCategoryTable() index=" + index);
                    index++;
                    tmpVal = step * index;
                    // arg1 is 80 plus the integer part of step times the copied count. The step is
                    // based on all rows, category 1 included: with 5 rows the step is 1, so the
                    // n-th copied category reports 80 + n.
                    mHandler.sendMessage(mHandler.obtainMessage(msg, (int)(tmpVal) + 80, 0));
                
                }
                // The new default is the _id of the cursor's second row, or of its first row when
                // there is only one. An empty cursor makes getLong throw
                // CursorIndexOutOfBoundsException, which is caught, and the preference stays
                // unchanged.
                if(!exitDefId){
                    try{
                        if(cursor.getCount() >= 2){
                            cursor.moveToFirst();
                            cursor.moveToNext();
                            settings.edit().putLong("default_cate_id", cursor.getLong(0)).commit();
                        }else{
                            cursor.moveToFirst();
                            settings.edit().putLong("default_cate_id", cursor.getLong(0)).commit();
                        }
                    } catch (CursorIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                
                cursor.close();
                // The batch is applied after the preference writes, so the default id may already
                // be changed even if the inserts fail.
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
                return;
            }
            logger.error("importCardCategoryTable cursor is null");
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardCategory",e);
        }
    }
    
    /**
     * Copies card-to-category links into CardRelation with the old card and group ids unchanged.
     * Progress runs from 85 to 100, and skipped links still count. With 30 links the step is 0.5
     * and the twentieth link reports 95.
     */
    public static void importCardRelationTable(Context context, SQLiteDatabase sd, Uri contentUri, Handler mHandler, int msg){
        logger.debug("importCardRelationTable");
        Cursor cursor = null;
        try{
            ArrayList<ContentProviderOperation> ops;
            ContentResolver resolver = context.getContentResolver();
            if(sd != null){
                cursor = sd.query(SD_CARDS_RELATION_TABLE_NAME, null, null, null, null, null, null);
            }else{
                cursor = resolver.query(contentUri, null, null, null, null);
            }
            if(cursor != null){
                ops = new ArrayList<ContentProviderOperation>();
                int index = 0;
                int sizeCursor = cursor.getCount();
                float step = 0;
                float tmpVal = 0;
                if(sizeCursor > 0){
                    step = 15 / (float)sizeCursor;
                }
                while(cursor.moveToNext()){
                    ContentValues cateValues = new ContentValues();
                    long cateId = cursor.getLong(cursor.getColumnIndex("card_cate_id"));
                    // relations to group 1 are not imported
                    if(cateId != 1){
                        cateValues.put("contact_id", cursor.getLong(cursor.getColumnIndex("card_contact_id")));
                        cateValues.put("group_id", cateId);
                        ops.add(ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI).withValues(cateValues).build());
                        logger.debug("importCardRelationTable() index =" + index);
                    }
                    index++;
                    tmpVal = step * index;
                    mHandler.sendMessage(mHandler.obtainMessage(msg, (int)(tmpVal) + PRG_IMPORT_CARD_CATE,0));
                }
                cursor.close();
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardRelationTable",e);
        }
    }
    
    /**
     * Deletes every row of the card, group, content and relation tables, in that order, without
     * progress messages or sync marking. The counts are only logged.
     */
    public static void deleteCurrentDb(Context context){
        ContentResolver cr = context.getContentResolver();
        int cont = cr.delete(CardContacts.CardTable.CONTENT_URI, null, null);
        int cate = cr.delete(CardContacts.Groups.CONTENT_URI, null, null);
        int card = cr.delete(CardContacts.CardContent.CONTENT_URI, null, null);
        int caterl = cr.delete(CardContacts.CardRelation.CONTENT_URI, null, null);
        logger.debug("deleteCurrentDb cate=" + cate + " caterl=" + caterl + " card=" + card +" cont="+cont);
    }
    
    /**
     * Prepares the current data for an import without deleting card rows itself. Every card except
     * the default my card gets the operation from getUpdateContactSyncStatOpe with state 2, and
     * the local sync files named in data2 of its type 12 and 13 rows are deleted. Then every group
     * whose is_visible is not -1 loses its relations and has its sync state set to 2 through
     * updateGroupSyncStat. Progress climbs from 0 to 3 over the cards and ends at 5.
     */
    public static void deleteCurrentCamCardDb(Context context, Handler handler, int msg){
        logger.debug("deleteCurrentCamCardDb");
        try {
            ContentResolver cr = context.getContentResolver();
            BcrApplication bcrApplication = (BcrApplication) context.getApplicationContext();
            BcrApplication.AccountState mCurrentAccountState = bcrApplication.getCurrentAccount();
            mCurrentAccountState.getUid();

            // The default my card is excluded by id, so it is neither marked nor stripped of its
            // picture files.
            long mycardid = CardUtils.getDefaultMyCardId(context);
            final String[] PROJECTION_CARD_ID = new String[] {"_id"};
            Cursor cardCursor = cr.query(CardContacts.CardTable.CONTENT_URI, PROJECTION_CARD_ID, "_id <> "+mycardid, null, null);
            if(cardCursor != null){
                int size = cardCursor.getCount();
                if(size <= 0){
                    size = 1;
                }
                // Zero cards counts as one, so the step stays finite. With 6 cards the step is
                // 0.5, and after truncation the messages carry 0, 1, 1, 2, 2 and 3.
                float step = 3.0F / size;
                int index = 0;
                float tmpVal = 0;
                Cursor cursor = null;
                ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(size);
                while(cardCursor.moveToNext()){
                    long cardIds = cardCursor.getLong(0);
                    // mark the card as deleted for sync
                    ContentProviderOperation cpo = CardContacts.getUpdateContactSyncStatOpe(context, cardIds, 2, true);
                    // A null operation is left out of the batch, but the card's picture files are
                    // still deleted below.
                    if(cpo != null){
                        cpos.add(cpo);
                    }
                    Uri contentUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardIds);
                    String selection = "content_mimetype=12 OR content_mimetype=13";
                    cursor = cr.query(contentUri, new String[]{"data2"}, selection, null, null);
                    if(cursor != null){
                        while(cursor.moveToNext()){
                            String filePath = cursor.getString(0);
                            if(!TextUtils.isEmpty(filePath)){
                                SyncUtil.ImageSyncOperation sync = new SyncUtil.ImageSyncOperation(context);
                                sync.deleteFileLocal(CardUtils.parseFileName(filePath));
                            }
                        }
                        cursor.close();
                    }
                    
                    index++;
                    tmpVal = step * index;
                    handler.sendMessage(handler.obtainMessage(msg, (int)(tmpVal), 0));
                }
                // All card updates go into one batch after the loop. requestSync runs only if that
                // batch succeeds, and a failure is printed without stopping the group step.
                try {
                    cr.applyBatch(CardContacts.AUTHORITY,cpos);
                    CardContacts.requestSync(context);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                cardCursor.close();
            }

            final String[] PROJECTION_GROUP_ID = new String[] {"_id"};
            // Groups with is_visible -1 keep their relations. For the rest, relations are deleted
            // directly, while the group row only gets sync state 2.
            cardCursor = cr.query(CardContacts.Groups.CONTENT_URI, PROJECTION_GROUP_ID, "is_visible<>-1", null, null);
            if(cardCursor != null){
                while(cardCursor.moveToNext()){
                    long groupId = cardCursor.getLong(0);
                    cr.delete(CardContacts.CardRelation.CONTENT_URI, "group_id="+groupId, null);
                    CardContacts.updateGroupSyncStat(context, groupId, 2, true);
                }
                cardCursor.close();
            }
            ((BcrApplication)context.getApplicationContext()).getCurrentAccountId();
            // The final message carries 5. An SQLiteException anywhere above skips it.
            handler.sendMessage(handler.obtainMessage(msg, PRG_DELETE_CAMCARD_TABLE, 0));
        } catch (SQLiteException e) {
            e.printStackTrace();
            logger.error("deleteCurrentCamCardDb",e);
        }
    }

    private static HashMap<Long, Long> import2CamCardGroupTable(Context context, SQLiteDatabase sd, boolean replaceCardHolder){
        String query[] = {"_id", "card_cate_name", "card_cate_desc", "cate_thumbnail", "card_cate_pw"};
        Cursor gcursor = sd.query(SD_CARDS_CATEGORY_TABLE_NAME, query, null, null, null, null, "_id ASC");
        HashMap<Long, Long> groupsMap = new HashMap<Long, Long>();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri uri = null;
        if(gcursor != null){
            int groupIndex = getCurMaxGroupPosIndex(context);
            while(gcursor.moveToNext()){
                long cateId = gcursor.getLong(0);
                if(cateId == 1){
                    if(replaceCardHolder){
                        String cardHolderPw = gcursor.getString(4);
                        if(cardHolderPw != null && cardHolderPw.trim().length() > 0){
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                            settings.edit().putString("cardHolder_Password", cardHolderPw).putInt("encript_cardHolder_Password", 0).commit();
                        }
                    }
                    continue;
                }
                values.put("group_name",gcursor.getString(1));
                values.put("group_desc",gcursor.getString(2));
                groupIndex++;
                values.put("group_index", groupIndex);
                String thumbPath = Const.BCR_CATEGORY_THUMBNAIL_FOLDER + gcursor.getString(gcursor.getColumnIndex("cate_thumbnail"));
                File file = new File(thumbPath);
                if(file.exists()){
                    values.put("group_icon", thumbPath);
                }

                values.put("group_pwd", gcursor.getString(4));
                uri = resolver.insert(CardContacts.Groups.CONTENT_URI, values);
                if(uri != null){
                    long gid = ContentUris.parseId(uri);
                    if(gid>0){
                        groupsMap.put(cateId, gid);
                    }
                }
                values.clear();
            }
            gcursor.close();
        }
        return groupsMap;
    }

    /**
     * Imports the cards of an old database into the current one.
     * @param isRepleaseCardHolder true to take over the card holder password of the imported database.
     */
    public static void import2CamCardDb(Context context, SQLiteDatabase sd, Handler handler, int msg, boolean isRepleaseCardHolder){
        // Unlike importCardTable, this merges into the existing data. Groups are appended first
        // through import2CamCardGroupTable. Each card row is inserted on its own to get a new id,
        // and that id is then used for the card's content, pictures and category links. Content
        // rows are written per card by importCardContentTable, while picture and link rows are
        // queued and applied in one batch at the end. Progress runs from 5 to 85.
        logger.debug("import2CamCardDb");
        Cursor cursor = null;
        try{
            if(sd != null){
                // The returned map is the only route from old category ids to new group ids for
                // the links queued below.
                HashMap<Long, Long> groupIdMap = import2CamCardGroupTable(context, sd, isRepleaseCardHolder);
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues values = new ContentValues();

                // Templates are loaded before the loop because cards without a usable original
                // picture are drawn from their text. The finally block clears them again.
                initCardTemplates(context);
                cursor = sd.query(SD_CARDS_TABLE_NAME, null, null, null, null, null, null);
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_turn_chinese_to_korean", false);

                if (cursor != null) {
                    long aid = ((BcrApplication) context
                            .getApplicationContext()).getCurrentAccountId();
                    ((BcrApplication) context.getApplicationContext()).getCurrentAccount();
                    String folderPath = Const.BCR_IMG_SYNC_DIR;
                    SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(context);
                    
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    int index = 0;
                    int sizeCursor = cursor.getCount();
                    float step = 0;
                    if (sizeCursor > 0)
                        step = 80 / (float) sizeCursor;
                    float tmpVal = 0;
                    ContentValues tmpValues = null;
                    ContentValues dataValues = null;
                    int j = 0;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    while (cursor.moveToNext()) {
                        // values is reused and cleared for each card, and no _id is put, so the
                        // provider assigns a new id.
                        values.clear();
                        dataValues = new ContentValues();
                        long oldCardId = cursor.getLong(cursor.getColumnIndex("_id"));
                        values.put("sync_account_id", aid);
                        values.put("sys_contact_id", cursor.getLong(cursor.getColumnIndex("contact_id")));
                        values.put("created_date", cursor.getLong(cursor.getColumnIndex("created_date")));
                        String path = Const.BCR_IMG_STORAGE_DIR + cursor.getString(cursor.getColumnIndex("text_section_bitmap_path"));
                        File file = new File(path);
                        ArrayList<ItemBitmapData> itemBmpList = null;
                        HashMap<Integer, Integer> itemPosMap = null;
                        // Text items are parsed exactly as in importCardTable and written by
                        // saveItemBitmapData under the old id.
                        if(file.exists() && file.isFile()){
                            byte rectList[] = cursor.getBlob(cursor.getColumnIndex("text_rectlist"));
                            if(rectList != null){
                                ByteArrayInputStream byteS = new ByteArrayInputStream(rectList);
                                ObjectInputStream Inputs;
                                try {
                                    Inputs = newIntArrayInputStream(byteS);
                                    int[] textInfo = (int[])Inputs.readObject();
                                    Inputs.close();
                                    byteS.close();
                                    int length = textInfo[0];

                                    byte[] mBitData = new byte[length];
                                    FileInputStream fis = new FileInputStream(file);
                                    fis.read(mBitData);
                                    fis.close();

                                    itemBmpList = new ArrayList<ItemBitmapData>();
                                    itemPosMap = new HashMap<Integer, Integer>();
                                    int count = (textInfo.length - 1) / 5;
                                    int imageWidth, imageHeight;
                                    for (int indx = 0; indx < count; indx++) {
                                        j = indx * 5 + 1;
                                        int id = textInfo[j];
                                        int beginIndex = textInfo[j+1];
                                        int size = textInfo[j+2];
                                        imageWidth = textInfo[j+3];
                                        imageHeight = textInfo[j+4];
                                        ItemBitmapData itemData = new ItemBitmapData(indx,imageWidth, imageHeight, size);
                                        System.arraycopy(mBitData, beginIndex, itemData.buffer, 0, size);
                                        itemBmpList.add(itemData);
                                        itemPosMap.put(id, indx);
                                    }
                                } catch (StreamCorruptedException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            saveItemBitmapData(itemBmpList,oldCardId);
                        }
                        if(cursor.getColumnCount() >= 13){
                            String namePinyin = cursor.getString(cursor.getColumnIndex("contact_title_name_pinyin"));
                            String cmpnyPinyin = cursor.getString(cursor.getColumnIndex("contact_company_pinyin"));
                            if(namePinyin != null){
                                values.put("sort_name_pinyin", CardUtils.convertJapanPian2Ping(namePinyin.toLowerCase()));
                            }
                            if(cmpnyPinyin != null){
                                values.put("sort_comapny_pinyin", CardUtils.convertJapanPing2Pian(cmpnyPinyin.toLowerCase()));
                            }
                            if(cursor.getColumnCount() >= 16){
                                String fileName = cursor.getString(cursor.getColumnIndex("card_backside_img"));
                                // The back picture is only prepared here. After a successful copy
                                // it is scaled, synced, registered and described in dataValues
                                // with type 13. When the copy fails, nothing is prepared for the
                                // back side.
                                if(fileName != null && fileName.trim().length()>0){
                                    dataValues.clear();
                                    String newFullPath = Const.BCR_IMG_STORAGE_DIR + fileName;
                                    path = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + oldCardId + "b.jpg";
                                    boolean success = CardUtils.copyFile(newFullPath, path);
                                    if(success){
                                        newFullPath = path;
                                        String bigPhotoPath = newFullPath;
                                        if(CardUtils.isNeedScaleBitmap1024(bigPhotoPath)){
                                            CardUtils.scaleBitmap1024(bigPhotoPath, 0, bigPhotoPath, false);
                                        }
                                        String name = CardUtils.syncFile(bigPhotoPath, null, folderPath);
                                        String mOrgCardImg = folderPath + name;
                                        String mTrimedCardImg = Const.BCR_IMG_STORAGE_DIR + name;
                                        imgSync.addFileLocal(null, name);
                                        // inserted once the new card id is known
                                        dataValues.put("content_mimetype", 13);
                                        dataValues.put("data1", mTrimedCardImg);
                                        dataValues.put("data2", mOrgCardImg);
                                    }
                                    logger.error("BackImage oldcardId=" + oldCardId + " file=" + newFullPath);
                                }
                                if(itemBmpList != null && itemBmpList.size() > 0){
                                    values.put("recognize_state", 3);
                                }else{
                                    // Without text items, patch_mode_not_recognize 1 gives
                                    // recognize_state 2, and any other value gives 4.
                                    int state = cursor.getInt(cursor.getColumnIndex("patch_mode_not_recognize"));
                                    if(state == 1){
                                        state = 2;
                                    }else {
                                        state = 4;
                                    }
                                    values.put("recognize_state", state);
                                }
                                logger.error("importCardTable() RECOGNIZE_STATE="+ values.getAsInteger("recognize_state"));
                            }
                        } else {
                            String cardTitle = cursor.getString(cursor.getColumnIndex("card_title"));
                            String cardCmp = cursor.getString(cursor.getColumnIndex("company"));
                            if (cardTitle != null) {
                                cardTitle = CardUtils.getStringPinyin(cardTitle, false);
                                values.put("sort_name_pinyin",cardTitle);
                            }
                            if (cardCmp != null) {
                                cardCmp = CardUtils.getCompanyPinyin(cardCmp);
                                values.put("sort_comapny_pinyin",cardCmp);
                            }
                         }
                        // The card is inserted at once, outside the batch, because the new id is
                        // needed for every row that follows. If the insert returns null, the
                        // card's content, pictures and links are all skipped, but progress still
                        // advances.
                        Uri uri = contentResolver.insert(CardContacts.CardTable.CONTENT_URI, values);
                        if (uri != null) {
                            long newCardId = ContentUris.parseId(uri);

                            // dataValues holds a content_mimetype only when the back picture was
                            // prepared. The row is then queued with the new card id and cleared
                            // for the front picture.
                            if (dataValues != null
                                    && dataValues
                                            .containsKey("content_mimetype")){
                                dataValues.put("contact_id", newCardId);
                                ops.add(ContentProviderOperation.newInsert(
                                        CardContacts.CardContent.CONTENT_URI).withValues(
                                                dataValues).build());
                                dataValues.clear();
                            }

                            String path1 = Const.BCR_IMG_THUMBNAIL_FOLDER + cursor.getString(cursor.getColumnIndex("card_thumb_img"));
                            String hiResImgPath = Const.BCR_IMG_STORAGE_DIR + cursor.getString(cursor.getColumnIndex("card_org_img"));
                            String trimPath = path1;
                            String thumbPath = path1;
                            // The front picture handling repeats importCardTable with the new card
                            // id. The thumbnail is copied to a name built from the date, the old
                            // id and h. The original is copied, or a picture is drawn from the
                            // content, and a type 14 template row is added only when the original
                            // file is missing.
                            path1 = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + oldCardId + "h";
                            CardUtils.copyFile(trimPath, path1);
                            thumbPath = path1;
                            
                            File hiFile = new File(hiResImgPath);
                            if(hiFile.exists()){
                                path1 = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + oldCardId + ".jpg";
                                boolean success = CardUtils.copyFile(hiResImgPath, path1);
                                if(success){
                                    logger.error("trimPath=" + hiResImgPath + " tmpImageName=" + path1);
                                    hiResImgPath = path1;
                                    // importCardContentTable receives a null contentUri, so it
                                    // reads the content rows from sd by the old id and writes them
                                    // under the new one.
                                    importCardContentTable(context, sd, null, oldCardId, itemBmpList, itemPosMap, false, newCardId);
                                }else{
                                    String hiResName = importCardContentTable(context, sd, null, oldCardId, itemBmpList, itemPosMap, true, newCardId);
                                    hiResImgPath = Const.BCR_IMG_STORAGE_DIR + hiResName;
                                }
                            }else{
                                String hiResName = importCardContentTable(context, sd, null, oldCardId, itemBmpList, itemPosMap, true, newCardId);
                                hiResImgPath = Const.BCR_IMG_STORAGE_DIR + hiResName;
                                if(thumbPath != null){
                                    if(new File(thumbPath).exists()){
                                        File thumbFile = new File(Const.BCR_IMG_THUMBNAIL_FOLDER + hiResName);
                                        if(thumbFile.exists()){
                                            thumbFile.delete();
                                        }
                                    }else{//old thumbnail file does not exist
                                        thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER + hiResName;
                                    }
                                }else{
                                    thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER + hiResName;
                                }
                                tmpValues = new ContentValues();
                                tmpValues.put("content_mimetype", 14);
                                tmpValues.put("data1", templates.get(0).getId());
                                tmpValues.put("contact_id", newCardId);
                                ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(tmpValues).build());
                            }
                            // The square-thumbnail check and the type 12 row follow
                            // importCardTable, with newCardId as contact_id.
                            BF.decodeFile(thumbPath, options);
                            if(options.outHeight == options.outWidth){
                                // a square thumbnail is stored as a squared card image
                                dataValues.put("content_mimetype", 15);
                                dataValues.put("data1", thumbPath);
                                dataValues.put("contact_id", newCardId);
                                ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(dataValues).build());
                                dataValues.clear();
                            }else{
                                dataValues.put("data5", thumbPath);
                            }

                            dataValues.put("contact_id", newCardId);
                            dataValues.put("content_mimetype", 12);
                            
                            String mOrgCardImg;
                            String mTrimedCardImg;
                            String name;
                            String bigPhotoPath = hiResImgPath;
                            if(CardUtils.isNeedScaleBitmap1024(bigPhotoPath)){
                                CardUtils.scaleBitmap1024(bigPhotoPath, 0, bigPhotoPath, false);
                            }
                            logger.error("trimPath=" + bigPhotoPath);
                            name = CardUtils.syncFile(bigPhotoPath, null, folderPath);
                            
                            mOrgCardImg = folderPath + name;
                            mTrimedCardImg = Const.BCR_IMG_STORAGE_DIR + name;
                            imgSync.addFileLocal(null, name);
                            logger.error("mOrgCardImg=" + mOrgCardImg + " mTrimedCardImg=" + mTrimedCardImg);
                            dataValues.put("data1", mTrimedCardImg);
                            dataValues.put("data2", mOrgCardImg);
                            ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(dataValues).build());
                            // Category links are read per old card and remapped through
                            // groupIdMap. Links whose category was not inserted, and any that map
                            // to group 1, are left out.
                            Cursor cursorGC = sd.query(SD_CARDS_RELATION_TABLE_NAME, null,
                                    "card_contact_id = " + oldCardId, null, null, null, null);
                            if(cursorGC != null){
                                ContentValues gcValues = new ContentValues();
                                while(cursorGC.moveToNext()){
                                    Long newGroupId = groupIdMap.get(cursorGC.getLong(cursorGC.getColumnIndex("card_cate_id")));
                                    if(newGroupId != null && newGroupId.longValue() != 1){
                                        gcValues.put("contact_id", newCardId);
                                        gcValues.put("group_id", newGroupId);
                                        ops.add(ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI).withValues(gcValues).build());
                                        gcValues.clear();
                                    }
                                }
                                cursorGC.close();
                            }
                        }
                        index++;
                        tmpVal = step * index;
                        // Progress is offset by 5, so this phase spans 5 to 85. With 160 cards the
                        // step is 0.5, and card 80 reports 45.
                        handler.sendMessage(handler.obtainMessage(msg, (int)(tmpVal + 5), 0));
                        logger.error("importCardTable() index=" + index);
                    }
                    cursor.close();
                    // The queued picture and link rows are applied only after all cards are
                    // inserted. An exception here leaves the cards and their content rows in place
                    // without these rows.
                    contentResolver.applyBatch(CardContacts.AUTHORITY, ops);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("import2CamCardDb",e);
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            if(templates != null){
                templates.clear();
                templates = null;
            }
        }
    }

    /**
     * Copies card rows from a newer-layout provider at cardUri. Each _id is kept, the listed
     * columns are copied by name with DatabaseUtils, and the sort pinyin is converted. Each card's
     * content rows are imported first through importCardContentTableNew, which applies them at
     * once; the card rows are applied in one batch at the end. Progress runs from 0 to 80.
     */
    public static void importCardTableNew(Context context, Uri cardUri, Uri contentUri,Handler mHandler, int msg){
        logger.debug("importCardTableNew");
        Cursor cursor = null;
        ContentValues values;
        ContentResolver resolver;
        int sizeCursor;
        float step;
        ArrayList<ContentProviderOperation> ops = null;
        try{
            ops = new ArrayList<ContentProviderOperation>();
            resolver = context.getContentResolver();
            if(cardUri != null){
                cursor = resolver.query(cardUri, null, null, null, null);
            }
            if(cursor != null){
                sizeCursor = cursor.getCount();
                if(sizeCursor > 0){
                    step = 80 / (float)sizeCursor;
                }else{
                    step = 0;
                }
                float tmpVal = 0;
                int index = 0;
                while(cursor.moveToNext()){
                    values = new ContentValues();
                    long tmpId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Content rows of this card are copied and applied before the card row itself
                    // is queued.
                    importCardContentTableNew(context, contentUri, tmpId);
                    DatabaseUtils.cursorLongToContentValues(cursor, "_id", values);
                        try{
                            String namePinyin = cursor.getString(cursor.getColumnIndex("sort_name_pinyin"));
                            String cmpnyPinyin = cursor.getString(cursor.getColumnIndex("sort_comapny_pinyin"));
                            if(namePinyin != null){
                                values.put("sort_name_pinyin", CardUtils.convertJapanPian2Ping(namePinyin.toLowerCase()));
                            }
                            if(cmpnyPinyin != null){
                                values.put("sort_comapny_pinyin", CardUtils.convertJapanPing2Pian(cmpnyPinyin.toLowerCase()));
                            }
                        }catch (Exception e) {
                          DatabaseUtils.cursorStringToContentValues(cursor, "sort_name_pinyin", values);
                          DatabaseUtils.cursorStringToContentValues(cursor, "sort_comapny_pinyin", values);
                          e.printStackTrace();
                        }
                        DatabaseUtils.cursorStringToContentValues(cursor, "sys_contact_id", values);
                        DatabaseUtils.cursorLongToContentValues(cursor, "created_date", values);
                        DatabaseUtils.cursorLongToContentValues(cursor, "last_modified_time", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "recognize_state", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "card_source", values);

                        // Optional columns are copied only when present. getColumnIndex gives -1
                        // for a missing column, and the test here is greater than zero.
                        if(cursor.getColumnIndex("sync_source_id")>0){
                            DatabaseUtils.cursorStringToContentValues(cursor, "sync_source_id", values);
                        }
                        DatabaseUtils.cursorLongToContentValues(cursor, "sync_account_id", values);
                        DatabaseUtils.cursorStringToContentValues(cursor, "sync_cid", values);
                        DatabaseUtils.cursorLongToContentValues(cursor, "sync_timestamp", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "sync_state", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "sync_extra_state", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "sync_revision", values);
                        if(cursor.getColumnIndex("hypercard_id") > 0){
                            DatabaseUtils.cursorStringToContentValues(cursor, "hypercard_id", values);
                        }
                        if(cursor.getColumnIndex("hypercard_timestamp") > 0){
                            DatabaseUtils.cursorLongToContentValues(cursor, "hypercard_timestamp", values);
                        }
                        if(cursor.getColumnIndex("hypercard__update_msgid") > 0){
                            DatabaseUtils.cursorStringToContentValues(cursor, "hypercard__update_msgid", values);
                        }
                        if(cursor.getColumnIndex("hypercard_updated") > 0){
                            DatabaseUtils.cursorIntToContentValues(cursor, "hypercard_updated", values);
                        }

                    ops.add(ContentProviderOperation.newInsert(CardContacts.CardTable.CONTENT_URI).withValues(values).build());
                    index++;
                    tmpVal = step * index;
                    mHandler.sendMessage(mHandler.obtainMessage(msg, (int)(tmpVal), 0));
                    logger.debug("importCardTableNew() index=" + index);
                }
                cursor.close();
                // This update is placed after all inserts in the same batch. It turns
                // recognize_state 0 into 4 across the whole card table, including cards that
                // existed before the import.
                ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CardContacts.CardTable.CONTENT_URI)
                .withSelection("recognize_state=0", null)
                .withValue("recognize_state", 4);
                ops.add(b.build());
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardTableNew", e);
        }
    }
    
    /**
     * Copies every column of every content row whose contact_id equals cardIds, _id included, into
     * CardContent, and applies them as one batch for this card. Nothing happens for a non-positive
     * id or a null contentUri.
     */
    public static void importCardContentTableNew(Context context, Uri contentUri,long cardIds){
        logger.debug("importCardContentTableNew cardIds="+cardIds);
        Cursor cursor = null;
        ContentResolver resolver;
        try{
            if(cardIds > 0){
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ContentValues dataValues;
                resolver = context.getContentResolver();
                if(contentUri != null){
                    cursor = resolver.query(contentUri,
                            null, "contact_id = " + cardIds, null, null);
                }
                if(cursor != null){
                    while(cursor.moveToNext()){
                        logger.debug("importCardContentTableNew pos ="+cursor.getPosition());
                        dataValues = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, dataValues);
                        ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(dataValues).build());
                    }
                    cursor.close();
                    resolver.applyBatch(CardContacts.AUTHORITY, ops);
                    return;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardContentTableNew",e);
        }
    }
    
    /**
     * Copies group rows from a newer-layout provider with their _id and the listed columns. None
     * of the copied columns is group_index, so every row gets the next position from pos; the
     * third group gets 3. Progress runs from 80 to 85, as in importCardCategoryTable.
     */
    public static void importCardCategoryTableNew(Context context, Uri contentUri, Handler mHandler, int msg){
        logger.debug("importCardCategoryTableNew");
        Cursor cursor = null;
        try{
            PreferenceManager.getDefaultSharedPreferences(context);
            ContentResolver resolver = context.getContentResolver();
            if(contentUri != null){
                cursor = resolver.query(contentUri,null, null, null, null);
            }
            if(cursor != null){
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                int index = 0;
                int sizeCursor = cursor.getCount();
                float step = 0;
                if(sizeCursor > 0){
                    step = 5 / (float)sizeCursor;
                }
                logger.debug("importCardCategoryTable sizeCursor is " + sizeCursor);
                float tmpVal = 0;
                boolean containsGroupIndex = false;
                int pos = 0;
                while(cursor.moveToNext()){
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorLongToContentValues(cursor, "_id", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "group_icon",values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "group_name", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "group_desc",values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "group_pwd", values);
                    DatabaseUtils.cursorLongToContentValues(cursor, "group_create_date", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "is_visible", values);
                    DatabaseUtils.cursorLongToContentValues(cursor, "last_modified_time", values);
                    DatabaseUtils.cursorLongToContentValues(cursor, "sync_timestamp", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "sync_state", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "sync_extra_state", values);
                    DatabaseUtils.cursorLongToContentValues(cursor, "sync_account_id", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "sync_gid", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "sync_version", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "should_sync", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "cate_extra_data1", values);
                    
                    if(!containsGroupIndex){
                        if(values.containsKey("group_index")){
                            containsGroupIndex = true;
                        }else{
                            pos++;
                            values.put("group_index", pos);
                        }
                    }
                    ops.add(ContentProviderOperation.newInsert(CardContacts.Groups.CONTENT_URI).withValues(values).build());
                    logger.debug("importCardCategoryTable() index=" + index);
                    index++;
                    tmpVal = step * index;
                    mHandler.sendMessage(mHandler.obtainMessage(msg, (int)(tmpVal) + 80, 0));
                }
                cursor.close();
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
                return;
            }
            logger.error("importCardCategoryTable cursor is null");
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardCategoryTable",e);
        }
    }
    
    /**
     * Copies contact_id and group_id of each link unchanged; no group is skipped. Progress runs
     * from 85 to 90 because the step uses 5. With 10 links the step is 0.5, and the last link
     * reports 90.
     */
    public static void importCardRelationTableNew(Context context, Uri contentUri, Handler mHandler, int msg){
        logger.debug("importCardRelationTableNew");
        try{
            ArrayList<ContentProviderOperation> ops;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            if(contentUri != null){
                cursor = resolver.query(contentUri,null, null, null, null);
            }
            if(cursor != null){
                ops = new ArrayList<ContentProviderOperation>();
                int index = 0;
                int sizeCursor = cursor.getCount();
                float step = 0;
                float tmpVal = 0;
                if(sizeCursor > 0){
                    step = 5 / (float)sizeCursor;
                }
                ContentValues cateValues = new ContentValues();
                while(cursor.moveToNext()){
                    cateValues.clear();

                    DatabaseUtils.cursorLongToContentValues(cursor, "contact_id", cateValues);
                    DatabaseUtils.cursorLongToContentValues(cursor, "group_id", cateValues);
                    
                    ops.add(ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI).withValues(cateValues).build());
                    logger.debug("importCardRelationTable() index =" + index);
                    index++;
                    tmpVal = step * index;
                    mHandler.sendMessage(mHandler.obtainMessage(msg, (int)(tmpVal) + PRG_IMPORT_CARD_CATE,0));
                }
                cursor.close();
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardRelationTable ",e);
        }
    }
    
    /**
     * Copies account rows from accountUri with their _id. Columns that may be absent, such as arid
     * and the revision counters, are copied only when getColumnIndex finds them.
     */
    public static void importAccountTable(Context context, Uri accountUri, Handler mHandler, int msg){
        logger.debug("importCardRelationTableNew");
        try{
            ArrayList<ContentProviderOperation> ops;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            if(accountUri != null){
                cursor = resolver.query(accountUri,null, null, null, null);
            }
            if(cursor != null){
                ops = new ArrayList<ContentProviderOperation>();
                PreferenceManager.getDefaultSharedPreferences(context);
                ContentValues cateValues = new ContentValues();
                while(cursor.moveToNext()){
                    cateValues.clear();
                    
                    cursor.getInt(cursor.getColumnIndex("account_state"));
                    // index is reused. After the next assignment it holds the position of
                    // account_sns_token, and the copy step near the end tests it again.
                    int index = cursor.getColumnIndex("account_type");
                    if(index > 0){
                        cursor.getString(index);
                    }
                    index = cursor.getColumnIndex("account_sns_token");
                    if(index > 0){
                        cursor.getString(index);
                    }
                    if(cursor.getColumnIndex("arid") != -1){
                        DatabaseUtils.cursorStringToContentValues(cursor, "arid", cateValues);
                    }
                    if(cursor.getColumnIndex("arstatus") != -1){
                        DatabaseUtils.cursorIntToContentValues(cursor, "arstatus", cateValues);
                    }
                    if(cursor.getColumnIndex("my_card_revision") != -1){
                        DatabaseUtils.cursorIntToContentValues(cursor, "my_card_revision", cateValues);
                    }
                    if(cursor.getColumnIndex("note_revision") != -1){
                        DatabaseUtils.cursorIntToContentValues(cursor, "note_revision", cateValues);
                    }
                    if(cursor.getColumnIndex("note_res_revision") != -1){
                        DatabaseUtils.cursorIntToContentValues(cursor, "note_res_revision", cateValues);
                    }
                    
                    DatabaseUtils.cursorLongToContentValues(cursor, "_id", cateValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "account_name", cateValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "account_pwd", cateValues);
                    DatabaseUtils.cursorIntToContentValues(cursor, "account_state", cateValues);
                    DatabaseUtils.cursorIntToContentValues(cursor, "data_revision", cateValues);
                    DatabaseUtils.cursorLongToContentValues(cursor, "data_revision2", cateValues);
                    DatabaseUtils.cursorLongToContentValues(cursor, "group_revision", cateValues);
                    DatabaseUtils.cursorLongToContentValues(cursor, "def_mycard", cateValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "def_mycard_sid", cateValues);
                    DatabaseUtils.cursorLongToContentValues(cursor, "def_mcard_time", cateValues);
                    DatabaseUtils.cursorLongToContentValues(cursor, "sync_time", cateValues);
                    DatabaseUtils.cursorIntToContentValues(cursor, "msg_num", cateValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "account_uid", cateValues);
                    // the sns columns are only copied when the sns token column exists
                    if(index > 0){
                        DatabaseUtils.cursorStringToContentValues(cursor, "account_sns_token", cateValues);
                        DatabaseUtils.cursorStringToContentValues(cursor, "account_sns_uid", cateValues);
                        DatabaseUtils.cursorStringToContentValues(cursor, "account_type", cateValues);
                    }
                    ops.add(ContentProviderOperation.newInsert(CardContacts.Accounts.CONTENT_URI).withValues(cateValues).build());
                    logger.debug("importAccountTable()");
                }
                cursor.close();
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("importCardRelationTable ",e);
        }
    }
    
    /**
     * Copies file-sync state rows, with their _id, from fileSyncUri into FileSyncStateTable,
     * leaving out rows whose folder is CamCard_Profile. A query that throws ends the method
     * quietly, and the log message treats that as a source without this table. A failed batch is
     * only logged, and a null fileSyncUri does nothing.
     */
    public static void importFileSyncTable(Context context, Uri fileSyncUri, Handler mHandler, int msg){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        if(fileSyncUri != null){
            try {
                cursor = resolver.query(fileSyncUri, null, "folder!='CamCard_Profile'", null, null);
            } catch (Exception e) {
                e.printStackTrace();
                CardUtils.error(TAG, "version < 4.1 , no need import filesyncstate!");
                return;
            }
        }
        if(cursor != null){
            ContentValues values = new ContentValues();
            while(cursor.moveToNext()){
                values.clear();
                DatabaseUtils.cursorLongToContentValues(cursor, "_id", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "file_name", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "folder", values);
                DatabaseUtils.cursorLongToContentValues(cursor, "sync_account_id", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "file_uid", values);
                DatabaseUtils.cursorIntToContentValues(cursor, "sync_extra_state", values);
                DatabaseUtils.cursorIntToContentValues(cursor, "sync_state", values);
                DatabaseUtils.cursorLongToContentValues(cursor, "sync_timestamp", values);
                DatabaseUtils.cursorIntToContentValues(cursor, "sync_revision", values);
                ops.add(ContentProviderOperation.newInsert(CardContacts.FileSyncStateTable.CONTENT_URI).withValues(values).build());
            }
            cursor.close();
            try{
                resolver.applyBatch(CardContacts.AUTHORITY, ops);
            }catch (Exception e){
                e.printStackTrace();
                CardUtils.error(TAG, "import filesyncstate failed!");
            }
        }
    }

    /**
     * Makes sure an account row with uid noaccount@default exists. When it is missing, one is
     * inserted with account_state -1 and its new id is returned. When it already exists, or when
     * the insert gives a non-positive id, -1 is returned rather than the existing row's id.
     */
    public static long updateAccounts4x(Context context){
        boolean hasData = false;
        Cursor aCursor = context.getContentResolver().query(CardContacts.Accounts.CONTENT_URI,
                new String[]{"_id"}, "account_uid='noaccount@default'", null, null);
        long accountId = -1;
        if(aCursor != null){
            if(aCursor.moveToFirst()){
                hasData = true;
            }
            aCursor.close();
        }
        CardUtils.debug(TAG, "hasData=" + hasData);
        if(!hasData){
            Uri uri = CardContacts.Accounts.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("account_uid", "noaccount@default");
            values.put("account_state", -1);
            Uri u = context.getContentResolver().insert(uri, values);
            long id = ContentUris.parseId(u);
            if(id > 0){
                accountId = id;
            }
        }
        return accountId;
    }

    /**
     * Moves cards and groups whose sync_account_id is -1 to the given account id. The same values
     * object serves both updates.
     */
    public static void updateCardAccounts(Context context, long id){
        Uri uri = CardContacts.CardTable.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("sync_account_id", id);
        context.getContentResolver().update(uri, values, "sync_account_id=-1", null);
        uri = CardContacts.Groups.CONTENT_URI;
        values.put("sync_account_id", id);
        context.getContentResolver().update(uri, values, "sync_account_id=-1", null);
    }

    /**
     * Imports a newer-layout database file into the current account in three steps. The source
     * account's groups are appended and mapped. Its cards are inserted in one batch and mapped
     * from old id to new id by result order. Then content rows and category links are copied
     * through those mapped ids. The source account comes from the description file at
     * preferenceFile, or else from the database. imgFileMap is reset first and filled with renamed
     * picture names during the content step.
     */
    public static void importCamCardDb30(Context context, SQLiteDatabase sd,Handler handler, int msg, String preferenceFile){
        logger.debug(TAG, "importCamCardDb30 ");
        
        long accountId = -1;
        long dbMyCardId = -1;
        if(sd != null) {
            accountId = getImportDbAccountId(context, sd, preferenceFile);
            
            // Any negative account id is turned into -1 before it is used in the queries below.
            if(accountId<0){
                accountId = -1;
            }
            
            if(imgFileMap == null){
                imgFileMap = new HashMap<String, String>();
            }else{
                imgFileMap.clear();
            }
            
            // the default my card of the imported account is not imported as a normal card
            Cursor aCursor = sd.query("accounts", new String[]{"def_mycard"}, "_id=" + accountId, null, null, null, null);
            if(aCursor != null){
                if(aCursor.moveToFirst()){
                    dbMyCardId = aCursor.getLong(0);
                }
                aCursor.close();
            }

            ((BcrApplication) context.getApplicationContext()).getCurrentAccount();
            String folderPath = Const.BCR_IMG_SYNC_DIR;
            SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(context);
            // Groups are created before cards, so their new ids are ready for the relation step at
            // the end.
            HashMap<Long, Long> groupMap = importCamCardDb30GroupTable(context, sd, accountId);

            ContentValues values = new ContentValues();
            values.put("recognize_state", 4);
            // This writes to the source database sd itself, not to the provider, before its cards
            // are read. The rows read below already carry 4 where they had 0.
            sd.update("contacts", values, "recognize_state=0", null);
            values.clear();
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = sd.query("contacts", null, "sync_state!=2 AND sync_account_id=" + accountId, null, null, null, null);
            boolean hasMy5DCard = false;
            if(cursor != null){
                logger.debug(TAG, "importCamCardDb30 card count=" + cursor.getCount());
                int size = cursor.getCount();
                long aid = ((BcrApplication) context
                        .getApplicationContext()).getCurrentAccountId();
                HashMap<Long,Long> old2New = new HashMap<Long, Long>();
                ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
                // oldCardIds is sized for every row but filled only for imported cards, in the
                // same order as the inserts in opts. Position j of the batch results therefore
                // belongs to oldCardIds[j].
                long[] oldCardIds = new long[size];
                int i=0;
                values.clear();
                while(cursor.moveToNext()){
                    long oldCardId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // When the hypercard_id column is present, the row whose id equals the
                    // account's default my card is skipped and flagged in hasMy5DCard. Without
                    // that column every card is kept; getColumnIndex returns -1 for a missing
                    // column.
                    if((cursor.getColumnIndex("hypercard_id")>0 && oldCardId!=dbMyCardId)
                            || cursor.getColumnIndex("hypercard_id")<0){
                        i++;
                        oldCardIds[i-1] = oldCardId;
                    }else{
                        if(cursor.getColumnIndex("hypercard_id")>0 && oldCardId==dbMyCardId){
                            hasMy5DCard = true;
                        }
                        continue;
                    }
                    
                        String namePinyin = null,cmpnyPinyin = null;
                        try{
                            namePinyin = cursor.getString(cursor.getColumnIndex("sort_name_pinyin"));
                            cmpnyPinyin = cursor.getString(cursor.getColumnIndex("sort_comapny_pinyin"));
                            if(namePinyin != null){
                                values.put("sort_name_pinyin", CardUtils.convertJapanPian2Ping(namePinyin.toLowerCase()));
                            }
                            if(cmpnyPinyin != null){
                                values.put("sort_comapny_pinyin", CardUtils.convertJapanPing2Pian(cmpnyPinyin.toLowerCase()));
                            }
                        }catch (Exception e) {
                          DatabaseUtils.cursorStringToContentValues(cursor, "sort_name_pinyin", values);
                          DatabaseUtils.cursorStringToContentValues(cursor, "sort_comapny_pinyin", values);
                          e.printStackTrace();
                        }
                        DatabaseUtils.cursorStringToContentValues(cursor, "sys_contact_id", values);
                        DatabaseUtils.cursorLongToContentValues(cursor, "created_date", values);
                        DatabaseUtils.cursorLongToContentValues(cursor, "last_modified_time", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "recognize_state", values);
                        DatabaseUtils.cursorIntToContentValues(cursor, "card_source", values);
                        // Cards are reassigned to the current account id instead of keeping the
                        // source account.
                        values.put("sync_account_id", aid);

                        if(cursor.getColumnIndex("hypercard_id") > 0){
                            DatabaseUtils.cursorStringToContentValues(cursor, "hypercard_id", values);
                        }
                        if(cursor.getColumnIndex("hypercard_timestamp")>0){
                            DatabaseUtils.cursorLongToContentValues(cursor, "hypercard_timestamp", values);
                        }
                        if(cursor.getColumnIndex("hypercard__update_msgid") > 0){
                            DatabaseUtils.cursorStringToContentValues(cursor, "hypercard__update_msgid", values);
                        }
                        if(cursor.getColumnIndex("hypercard_updated") > 0){
                            DatabaseUtils.cursorIntToContentValues(cursor, "hypercard_updated", values);
                        }
                    opts.add(ContentProviderOperation.newInsert(CardContacts.CardTable.CONTENT_URI).withValues(values).build());
                    // values is cleared after each card, so optional columns of one card do not
                    // carry into the next.
                    values.clear();
                }
                cursor.close();
                try {
                    ContentProviderResult[] newUris = resolver.applyBatch(CardContacts.AUTHORITY, opts);
                    // The loop covers one result per inserted card. With 10 rows, one of them the
                    // default my card, 9 operations were queued and j runs from 0 to 8. Results
                    // with a negative id are not mapped, and cards without a mapping get no
                    // content or links later.
                    for(int j=0;j<(hasMy5DCard?size-1:size);j++){
                        long newcardId = ContentUris.parseId(newUris[j].uri);
                        if(newcardId>=0 && oldCardIds[j]>=0){
                            old2New.put(oldCardIds[j], newcardId);
                        }
                    }
                    // This message is sent once the card rows exist. The content step then moves
                    // progress from 5 to 70.
                    handler.sendMessage(handler.obtainMessage(msg, PRG_DELETE_CAMCARD_TABLE, 0));
                    importCamCardDbContentTable(context, sd, old2New, imgSync, folderPath, resolver, handler, msg);
                    // Links are copied after content, using both the card map and the group map
                    // built at the start.
                    importCamCardDbRelationTable(context, sd, old2New, groupMap, resolver);
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Copies every content row of sd whose contact_id is a key of oldAndNewIds into CardContent
     * under the new card id, dropping _id. Picture rows get fresh ShortUuid names. For type 15,
     * data1 moves under the thumbnail folder. Types 12 and 13 use one new name for data1 under the
     * storage folder and for data2 under folderPath, which is registered with fes, and type 12
     * also uses it for data5 under the thumbnail folder. Each old file name is recorded in
     * imgFileMap against its new name.
     */
    public static void importCamCardDbContentTable(Context context, SQLiteDatabase sd,
            HashMap<Long,Long> oldAndNewIds, SyncUtil.ImageSyncOperation fes, String folderPath, ContentResolver cr, Handler handler, int msg){
        logger.debug(TAG, "importCamCardDb30ContentTable ");
        if(sd == null || cr==null){
            return;
        }
        Cursor cursor = sd.query("contacts_data", null, null, null, null, null, null);
        if(cursor != null){
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentValues values = new ContentValues();
            int index=0;
            // Batches hold at least 100 rows, or a tenth of all rows when that is larger. 5000
            // rows give batches of 500, and 300 rows give batches of 100.
            int cursorSize = cursor.getCount();
            // rows are applied in batches
            int checkPeriod=Math.max(100, cursorSize/10);
            // RefreshUI is set to go from 5 to 70 with refresh period 240 and 60 per record, so
            // each tick advances 4 records. It travels as the message object with arg1 0, so
            // whatever handles this msg code receives it to drive.
            RefreshUI refreshUIer=new RefreshUI(5, 70, 240, 60,cursorSize, handler, msg);
            handler.sendMessage(handler.obtainMessage(msg, 0, 0,refreshUIer));
            while(cursor.moveToNext()){
                int mimeType=cursor.getInt(cursor.getColumnIndex("content_mimetype"));
                index++;
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                
                long newCardId;
                try {
                    // A row whose contact_id cannot be read as a long is skipped entirely.
                    newCardId = values.getAsLong("contact_id");
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // The lookup uses the old id held in values. Rows of cards that were not imported,
                // such as the skipped default my card, find no entry and are dropped.
                Long div = oldAndNewIds.get(newCardId);
                if(div!=null){
                    newCardId=div;
                    // image files get new names
                    if(mimeType==15
                            || mimeType==12
                            || mimeType==13)
                    {
                        if (mimeType == 15) {
                            String header = cursor.getString(cursor.getColumnIndex("data1"));
                            if(header!=null){
                                String name = CardUtils.parseFileName(header);
                                // Each picture row gets its own new name, and the old file name
                                // taken from the stored path is mapped to it. Example: a data1
                                // ending in x.jpg becomes the thumbnail folder plus the new name,
                                // and imgFileMap gets x.jpg mapped to the new name.
                                final String newName = ShortUuid.gen() + ".jpg";
                                header = Const.BCR_IMG_THUMBNAIL_FOLDER + newName;
                                values.put("data1", header);
                                
                                if(imgFileMap!=null)imgFileMap.put(name, newName);
                            }
                        }else{
                            String oldPic = cursor.getString(cursor.getColumnIndex("data1"));
                            final String newName = ShortUuid.gen() + ".jpg";
                            if (oldPic != null) {
                                String srcImgName = CardUtils.parseFileName(oldPic);
                                oldPic = Const.BCR_IMG_STORAGE_DIR + newName;
                                values.put("data1", oldPic);
                                
                                if(imgFileMap!=null)imgFileMap.put(srcImgName, newName);
                            }
                            // data2 is reduced to its last path segment by getFileName. That old
                            // name is also mapped to the new one, and data2 is rewritten to
                            // folderPath plus the new name.
                            String path = cursor.getString(cursor.getColumnIndex("data2"));
                            path = getFileName(path);
                            if(path != null){
                                if(imgFileMap!=null)imgFileMap.put(path, newName);
                                path = newName;
                                if(fes!=null){
                                    fes.addFileLocal(null, path);
                                }
                                path = folderPath + path;
                                values.put("data2", path);
                            }
                            if(mimeType == 12) {
                                String thumb = cursor.getString(cursor.getColumnIndex("data5"));
                                if (thumb != null) {
                                    String picName = CardUtils.parseFileName(thumb);
                                    thumb = Const.BCR_IMG_THUMBNAIL_FOLDER + newName;
                                    values.put("data5", thumb);
                                    // The thumbnail's old name is mapped only when it is not
                                    // already a key, so an earlier mapping for the same file wins.
                                    if(imgFileMap!=null && !imgFileMap.containsKey(picName)){
                                        imgFileMap.put(picName, newName);
                                    }
                                }

                            }
                        }
                    }
                    values.remove("_id");
                    values.put("contact_id", newCardId);
                    ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(values).build());
                }
                // A batch is flushed when it reaches checkPeriod operations or at the last row.
                // After a successful batch, RefreshUI is given the real row count so its estimate
                // catches up. A failing batch is logged, and its operations are dropped by the
                // clear that follows.
                if(ops!= null && (ops.size()>=checkPeriod || index >= cursorSize)){
                    try {
                        cr.applyBatch(CardContacts.AUTHORITY, ops);
                        refreshUIer.refactorCurrentProgress(index);
                        System.gc();
                    } catch (Exception e) {
                        logger.error("importCamCardDb30ContentTable ", e);
                        e.printStackTrace();
                    }
                    ops.clear();
                }
            }
            // After the loop, 70 is sent directly and the RefreshUI is stopped, which also removes
            // pending messages with this msg code from the handler.
            handler.sendMessage(handler.obtainMessage(msg, 70, 0));
            refreshUIer.stop();
            cursor.close();
        }
    }
    
    /**
     * Per-card form of the content copy. It reads the content rows of oldCardId from sd, copies
     * the listed columns by name, and inserts them under newCardId in one batch. Picture names
     * change by replacing the old file name inside the stored path, so the folder part is kept,
     * and the new data2 name is registered through fes.addFileLocal with folderPath. Both ids must
     * be positive and sd and cr non-null; otherwise nothing happens.
     */
    public static void importCamCardDb30ContentTable(Context context, SQLiteDatabase sd,
            long oldCardId, long newCardId, FileSyncAdapter fes, String folderPath, ContentResolver cr){
        logger.debug(TAG, "importCamCardDb30ContentTable ");
        if(sd != null && oldCardId > 0 && newCardId>0 && cr != null){
            ArrayList<ContentProviderOperation> ops = null;
            Cursor cursor = sd.query("contacts_data", null,
                            "contact_id = " + oldCardId, null, null, null, null);
            if(cursor != null){
                ops = new ArrayList<ContentProviderOperation>();
                int mimeType;
                ContentValues values = new ContentValues();
                while(cursor.moveToNext()){
                    mimeType=cursor.getInt(cursor.getColumnIndex("content_mimetype"));
                    DatabaseUtils.cursorIntToContentValues(cursor, "content_mimetype", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "is_primary", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data1", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data2", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data3", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data4", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data5", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data6", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data7", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data8", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data9", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data10", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data11", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data12", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data13", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data14", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data15", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data16", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data17", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "data18", values);
                    DatabaseUtils.cursorLongToContentValues(cursor, "last_modified_time", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "dirty", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "sync1", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "sync2", values);
                    if(mimeType==15
                            || mimeType==12
                            || mimeType==13)
                    {
                        if (mimeType == 15) {
                            String header = cursor.getString(cursor.getColumnIndex("data1"));
                            if(header!=null){
                                String name = CardUtils.parseFileName(header);
                                final String newName = ShortUuid.gen() + ".jpg";
                                // String.replace swaps every occurrence of the old name in the
                                // path. For folder/a.jpg and new name n.jpg, the result is
                                // folder/n.jpg.
                                header = header.replace(name, newName);
                                values.put("data1", header);
                                
                                if(imgFileMap!=null)imgFileMap.put(name, newName);
                            }
                        }else{
                            String oldPic = cursor.getString(cursor.getColumnIndex("data1"));
                            final String newName = ShortUuid.gen() + ".jpg";
                            if (oldPic != null) {
                                String srcImgName = CardUtils.parseFileName(oldPic);
                                oldPic = oldPic.replace(srcImgName, newName);
                                values.put("data1", oldPic);
                                
                                if(imgFileMap!=null)imgFileMap.put(srcImgName, newName);
                            }
                            String path = cursor.getString(cursor.getColumnIndex("data2"));
                            path = getFileName(path);
                            if(path != null){
                                if(imgFileMap!=null)imgFileMap.put(path, newName);
                                path = newName;
                                if(fes!=null){
                                    fes.addFileLocal(folderPath, path);
                                }
                                path = folderPath + path;
                                values.put("data2", path);
                            }
                            if(mimeType == 12) {
                                String thumb = cursor.getString(cursor.getColumnIndex("data5"));
                                if (thumb != null) {
                                    String picName = CardUtils.parseFileName(thumb);
                                    thumb = thumb.replace(picName, newName);
                                    values.put("data5", thumb);
                                    if(imgFileMap!=null && !imgFileMap.containsKey(picName)){
                                        imgFileMap.put(picName, newName);
                                    }
                                }

                            }
                        }
                    }
                    values.remove("_id");
                    values.put("contact_id", newCardId);
                    ops.add(ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValues(values).build());
                    // values is cleared per row here, since only the listed columns are copied in.
                    values.clear();
                }
                cursor.close();
            }
            if(ops != null && ops.size() > 0){
                try {
                    cr.applyBatch(CardContacts.AUTHORITY, ops);
                } catch (Exception e) {
                    logger.error("importCamCardDb30ContentTable ", e);
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns an ObjectInputStream whose resolveClass accepts only the int[] class name and throws
     * InvalidClassException for any other. Reading the rect-list blob can therefore only produce
     * an int array.
     */
    private static ObjectInputStream newIntArrayInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!int[].class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in text rect list");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Returns the last path segment through File.getName, or null for a null path. For a/b/c.jpg
     * it returns c.jpg.
     */
    private static String getFileName(String fileFullPath){
        String fileName = null;
        if(fileFullPath != null){
            File file = new File(fileFullPath);
            fileName = file.getName();
        }
        return fileName;
    }
    
    /**
     * Appends the source account's groups whose sync_state is not 2, in their old group_index
     * order. Only the name is copied, and the groups are numbered after the current highest index.
     * Returns a map from old id to new id for inserts that give a positive id, or null when sd is
     * null. importCamCardDbRelationTable checks the map for null before use.
     */
    public static HashMap<Long,Long> importCamCardDb30GroupTable(Context context, SQLiteDatabase sd,long accountId){
        logger.debug("importCamCardDb30GroupTable");
        HashMap<Long, Long> oldNewIds = null;
        if(sd != null){
            ContentResolver resolver = context.getContentResolver();
            sd.getVersion();
            String orderBy = "group_index ASC";
            int groupIndex = getCurMaxGroupPosIndex(context);
            Cursor cursor= sd.query("groups", new String[]{"_id", "group_name", "sync_gid"}, "sync_account_id = "
                    +accountId+" AND sync_state!=2", null, null, null, orderBy);
            if(cursor != null){
                ContentValues values = new ContentValues();
                oldNewIds = new HashMap<Long,Long>();
                Uri uri;
                while(cursor.moveToNext()){
                    long groupon = cursor.getLong(0);
                    values.put("group_name", cursor.getString(1));
                    groupIndex ++;
                    values.put("group_index", groupIndex);
                    uri = resolver.insert(CardContacts.Groups.CONTENT_URI, values);
                    if(uri!=null){
                        long l = ContentUris.parseId(uri);
                        if(l>0){
                            oldNewIds.put(groupon, l);
                        }
                    }
                    values.clear();
                }
                cursor.close();
            }
        }
        return oldNewIds;
        
    }
    
    /**
     * Reads all group_index values in ascending order and returns the last one, which is the
     * highest. Returns 0 when there are no groups or the query gives no cursor.
     */
    public static int getCurMaxGroupPosIndex(Context context){
        String orderBy="group_index ASC";
        int groupIndex = 0;
        Cursor cursorGroups = context.getContentResolver().query(CardContacts.Groups.CONTENT_URI, 
                new String[] { "group_index" }, null, null, orderBy);
        if(cursorGroups != null){
            if(cursorGroups.moveToLast()){
                groupIndex = cursorGroups.getInt(0);
            }
            cursorGroups.close();
        }
        return groupIndex;
    }
    
    /**
     * Copies every link of the source relationship table whose card and group both have new ids,
     * using the new ids, in one batch. Links to unimported cards or groups, or to a group mapped
     * to a non-positive id, are dropped. Nothing runs when sd, the group map or cr is null.
     */
    public static void importCamCardDbRelationTable(Context context, SQLiteDatabase sd,HashMap<Long, Long> oldNewCardIds, HashMap<Long,Long> oldNewGroupIds, ContentResolver cr){
        logger.debug("importCamCardDb30RelationTable");
        if(sd != null && oldNewGroupIds!=null && cr!=null){
            Cursor cursor= sd.query("relationship", new String[]{"group_id", "contact_id"},  null, null, null, null, null);
            if(cursor != null){
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ContentValues cValues = new ContentValues();
                while(cursor.moveToNext()){
                    Long cardID = oldNewCardIds.get(cursor.getLong(1));
                    if(cardID!=null){
                        long oriCardId = cardID;
                        long oriGroupId = cursor.getLong(0);
                        Long l = oldNewGroupIds.get(oriGroupId);
                        if(l!=null && l>0){
                            cValues.put("contact_id", oriCardId);
                            cValues.put("group_id", l);
                            ops.add(ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI).withValues(cValues).build());
                            cValues.clear();
                        }
                    }
                }
                cursor.close();
                if(ops!=null && ops.size()>0){
                    try{
                        cr.applyBatch(CardContacts.AUTHORITY, ops);
                    }catch (Exception e) {
                        logger.error("importCamCardDb30RelationTable", e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Per-card form of the link copy. It reads the group ids linked to olderCardId and inserts
     * each mapped group with newCardId. Both ids must be positive and the map, sd and cr non-null.
     */
    public static void importCamCardDb30RelationTable(Context context, SQLiteDatabase sd,long olderCardId,long newCardId,HashMap<Long, Long> oldNewGroupIds, ContentResolver cr){
        logger.debug("importCamCardDb30RelationTable");
        if(sd != null && olderCardId >0 && newCardId>0 && oldNewGroupIds!=null && cr!=null){
            Cursor cursor= sd.query("relationship", new String[]{"group_id"},  "contact_id = "
                    + olderCardId, null, null, null, null);
            if(cursor != null){
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ContentValues cValues = new ContentValues();
                while(cursor.moveToNext()){
                    long oriGroupId = cursor.getLong(0);
                    Long l = oldNewGroupIds.get(oriGroupId);
                    if(l!=null && l>0){
                        cValues.put("contact_id", newCardId);
                        cValues.put("group_id", l);
                        ops.add(ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI).withValues(cValues).build());
                        cValues.clear();
                    }
                }
                cursor.close();
                if(ops!=null && ops.size()>0){
                    try{
                        cr.applyBatch(CardContacts.AUTHORITY, ops);
                    }catch (Exception e) {
                        logger.error("importCamCardDb30RelationTable", e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Copies the whole source account row, _id included, into Accounts as a single-operation
     * batch. No row is inserted for a non-positive id, a null sd or a missing account row.
     */
    public static void importCamCardDb30AccountTable(Context context, SQLiteDatabase sd,  long accountId){
        logger.debug("ImportDbUtils", "importCamCardDb30AccountTable accountId=" + accountId);

        if(accountId > 0){
            Cursor cursor = null;
            ContentResolver contentResolver = context.getContentResolver();
            if(sd != null){
                cursor = sd.query("accounts", null, "_id = "+ accountId,  null, null, null, null);
            }
            if(cursor != null){
                logger.debug("ImportDbUtils", "importCamCardDb30AccountTable card count=" + cursor.getCount());
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                PreferenceManager.getDefaultSharedPreferences(context);
                if(cursor.moveToFirst()){
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    ops.add(ContentProviderOperation.newInsert(CardContacts.Accounts.CONTENT_URI).withValues(values).build());
                    logger.debug("importCamCardDb30AccountTable()");
                }
                cursor.close();
                try{
                    contentResolver.applyBatch(CardContacts.AUTHORITY, ops);
                } catch (Exception e) {
                    logger.error("ImportDbUtils", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scans the text file line by line for the first line containing Account_ID and parses what
     * remains after removing the Account_ID: prefix. Returns -2 when the path is null, the file
     * cannot be read, no such line exists or the rest does not parse as an int. Example: the line
     * Account_ID:7 gives 7.
     */
    public static long getAccountIdFromFile(Context context, String path){
        long id = -2;
        if(path != null){
            try {
                FileReader fr = new FileReader(path);
                BufferedReader br = new BufferedReader(fr);
                if(br != null){
                    String buf = null;
                    boolean getId = false;
                    // The found flag is tested only after the next line has been read, so the scan
                    // stops one line after the match.
                    while((buf = br.readLine())!=null && !getId){
                        if(buf.contains("Account_ID")){
                            getId = true;
                            id = Integer.valueOf(buf.replaceFirst("Account_ID:", "")).intValue();
                        }
                    }
                }
                br.close();
                fr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Same scan for camcard_card_num. 100 is returned when the path is null, the line is missing
     * or parsing fails, the same default getImportDbCardNum uses.
     */
    public static int getImportCardsNumFromFile(Context context, String path){
        int totalNum = 100;
        if(path != null){
            try {
                FileReader fr = new FileReader(path);
                BufferedReader br = new BufferedReader(fr);
                if(br != null){
                    String buf = null;
                    boolean getId = false;
                    while((buf = br.readLine())!=null && !getId){
                        if(buf.contains("camcard_card_num")){
                            getId = true;
                            totalNum = Integer.valueOf(buf.replaceFirst("camcard_card_num:", ""));
                        }
                    }
                }
                br.close();
                fr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return totalNum;
    }

    /**
     * Same scan for cardHolder_Password. It returns the rest of that line after the prefix, passed
     * through CardUtils.getCardHolderProcessPwd with false, or null when the line or the file is
     * missing.
     */
    public static String getCardHolderPwdFromFile(Context context, String path){
        String pw = null;
        if(path != null){
            try {
                FileReader fr = new FileReader(path);
                BufferedReader br = new BufferedReader(fr);
                if(br != null){
                    String buf = null;
                    boolean isGet = false;
                    while((buf = br.readLine())!=null && !isGet){
                        if(buf.contains("cardHolder_Password")){
                            isGet = true;
                            pw = buf.replaceFirst("cardHolder_Password:", "");
                        }
                    }
                }
                br.close();
                fr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(pw!= null){
            pw = CardUtils.getCardHolderProcessPwd(pw, false);
        }
        return pw;
    }
    
    /**
     * Returns def_mycard of the given source account, or -1 for a null sd, a non-positive account
     * id or a missing row.
     */
    private static long getDefaultMyCardIdFromDb(Context context, SQLiteDatabase sd,long accountId){
        long mycardId = -1;
        if(sd != null && accountId > 0){
            Cursor cursor = sd.query("accounts", new String[]{"def_mycard"}, "_id = "+accountId, null, null, null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    mycardId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        logger.error(TAG,"getDefaultMyCardIdFromDb id ="+mycardId);
        return mycardId;
    }
    
    /**
     * Returns the first account with account_state 1, else the first with state 2, else -1.
     */
    public static long getCurrenAccountIdFromDb(Context context, SQLiteDatabase sd){
        long accountId = -1;
        if(sd != null){
            // an active account is preferred over an inactive one
            Cursor cursor = sd.query("accounts", new String[]{"_id"}, "account_state = 1", null, null, null, null);
            boolean find = false;
            if(cursor != null){
                if(cursor.moveToFirst()){
                    accountId = cursor.getLong(0);
                    find = true;
                }
                cursor.close();
            }
            if(!find){
                cursor = sd.query("accounts", new String[]{"_id"}, "account_state = 2", null, null, null, null);
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        accountId = cursor.getLong(0);
                    }
                    cursor.close();
                }
            }
        }
        return accountId;
    }

    private ArrayList<Long> getMyCardIdsFromDb(Context context, SQLiteDatabase sd){
        ArrayList<Long> list = new ArrayList<Long>();
        return list;
    }
    
    /**
     * A positive id from the file is used as it is, and -1 from the file is also returned
     * unchanged. Any other file result, such as 0 or the -2 of an unreadable file, falls back to
     * getCurrenAccountIdFromDb. Example: a missing file gives -2, so the database's account with
     * state 1 is used.
     */
    public static long getImportDbAccountId(Context context, SQLiteDatabase sd, String path){
        long accountId = getAccountIdFromFile(context, path);
        if(accountId != -1){
            if(accountId <= 0) {
                accountId = getCurrenAccountIdFromDb(context,sd);
            }
        }
        return accountId;
    }

    /**
     * Counts the cards an import would bring in. For newer layouts it counts the chosen account's
     * cards whose sync_state is not 2, and leaves out the default my card when the account row has
     * an arid column. Older layouts count every row of the old card table. 100 is returned when sd
     * is null or a query gives no cursor.
     */
    public static int getImportDbCardNum(Context context, SQLiteDatabase sd,                 
                String path, boolean isVersion30){
        int totalNumber = 100;
        if(sd != null){
            if(isVersion30){
                long accountId = getImportDbAccountId(context,sd,path);
                if(accountId < 0){
                    accountId = -1;
                }
                long dbMyCardId = -1;
                boolean is4x = false;
                Cursor cursor = sd.query("accounts", null, "_id="+accountId, null, null, null, null);
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        dbMyCardId = cursor.getLong(cursor.getColumnIndex("def_mycard"));
                        // An arid column in the accounts table sets is4x. Only then is the default
                        // my card excluded from the count.
                        if(cursor.getColumnIndex("arid")>0){
                            is4x = true;
                        }
                    }
                    cursor.close();
                }
                
                
                String selection = "sync_state!=2 AND sync_account_id=" + accountId;
                if(is4x){
                    selection += " AND _id!="+dbMyCardId;
                }
                cursor = sd.query("contacts", null, selection, null, null, null, null);
                if(cursor != null){
                    totalNumber = cursor.getCount();
                    cursor.close();
                    cursor = null;
                }
            }else{
                Cursor cursor = sd.query(SD_CARDS_TABLE_NAME, null, null, null, null, null, null);
                if(cursor != null){
                    totalNumber = cursor.getCount();
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return totalNumber;
    }

    /**
     * Reads card_cate_pw of category 1, the category the older importers keep only for its
     * card-holder password. Returns null when that row is absent.
     */
    private static String getCardHolderPwdFromDb(Context context, SQLiteDatabase sd){
        String pw = null;
        if(sd != null){
                String[] query = {"_id", "card_cate_pw"};
                Cursor cursor = sd.query(SD_CARDS_CATEGORY_TABLE_NAME, query, "_id = 1", null, null, null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    pw = cursor.getString(1);
                }
                cursor.close();
            }
        }
        return pw;
    }
    
    /**
     * For older layouts the password comes from category 1 of sd. A non-null path always replaces
     * it with the file's value, even when the file yields null.
     */
    public static String getCardHolderPwd(Context context, SQLiteDatabase sd, String path, boolean isVersion30){
        String pw = null;
        if(sd != null && !isVersion30){
            pw = getCardHolderPwdFromDb(context,sd);
        }
        if(path != null){
            pw = getCardHolderPwdFromFile(context,path);
        }
        return pw;
    }
    
    /**
     * Estimates progress between real updates. Each run advances an assumed record position by
     * JUMP records and reports a value that rises linearly from the start percentage to the end
     * percentage. refactorCurrentProgress replaces the estimate with the real position. The
     * state-changing methods are synchronized, so calls from different threads do not interleave.
     * Example: start 5, end 70, 400 records and JUMP 4 give position 100 after 25 runs, and
     * progress 5 + 65 * 100 / 400 = 21.25.
     */
    public static class RefreshUI implements Runnable{
        /**
         * Record position, estimated by run or set by refactorCurrentProgress. Once it reaches
         * mRecordCount, run stops reporting.
         */
        int mCurrentId=0;
        /**
         * Highest progress reported so far. An estimate that is not higher is reported as -1
         * instead.
         */
        float mProgress=0;
        float mStartProgress;
        float mEndProgress;
        int REFRESH_PERIOD;
        int JUMP;
        int mTime4PerRecord;
        int mRecordCount;
        
        Handler mHandler;
        int msg;
        
        @Override
        public synchronized void run() {
            // run does nothing once the position reaches the record count. That keeps it silent
            // for zero records and after stop.
            if(mCurrentId<mRecordCount){
                mCurrentId=mCurrentId+JUMP;
                // refactorCurrentProgress may move the position back. The comparison with
                // mProgress keeps reported values from ever going down.
                float currentProgress = mStartProgress+(mEndProgress-mStartProgress)*mCurrentId/mRecordCount;
                if(currentProgress>mProgress){
                    mProgress = currentProgress;
                    // The listener is called without a null check, so setOnProgressListener must
                    // run before the first run. Every call also passes the refresh period.
                    onProgressListener.onProgress(mProgress,REFRESH_PERIOD);
                }else{
                    onProgressListener.onProgress(-1,REFRESH_PERIOD);
                }
            }
        }
        
        /**
         * Parks the position at the end so later runs do nothing, and removes pending handler
         * messages with this msg code.
         */
        public synchronized void stop(){
            mCurrentId=mRecordCount;
            mHandler.removeMessages(msg);
        }
        
        public synchronized void refactorCurrentProgress(int index){
            mCurrentId=index;
        }
        
        /**
         * JUMP is the integer division of the refresh period by the time per record, 240 / 60 = 4
         * in the content import. A time per record of 0 throws ArithmeticException. A period
         * smaller than the time per record gives JUMP 0, so run never advances the position.
         */
        public RefreshUI(float start, float end, int refreshPeriod, int time4Perrecord, int recordCount, Handler handler, int msg){
            mStartProgress=start;
            mEndProgress=end;
            REFRESH_PERIOD=refreshPeriod;
            mTime4PerRecord=time4Perrecord;
            mRecordCount=recordCount;
            this.mHandler=handler;
            this.msg = msg;
            // records estimated per refresh
            JUMP=REFRESH_PERIOD/mTime4PerRecord;
        }
        
        /**
         * Receives the new progress percentage, or -1 when the estimate did not grow, together
         * with the refresh period.
         */
        public interface OnProgressListener{
            public void onProgress(float progress, int period);
        }
        
        OnProgressListener onProgressListener;
        
        public void setOnProgressListener(OnProgressListener listener){
            onProgressListener = listener;
        }
    }

}
