/*
 * Turns the stored rows of one card into several shareable forms. Each row from the card content
 * provider carries a content_mimetype number that decides which data columns hold which fields.
 * The row data becomes a VCardEntry object, vCard text built by VCardBuilder (full, or trimmed to
 * a QR-code byte budget), or a plain-text summary. shareContact combines two of these: it puts the
 * text summary into a send intent and attaches an archive from zipCardContent. That archive is
 * built by getCardContent, which writes each card's vCard to a temporary .vcf through vCardStream
 * and finds its image paths. zipOneFile packs those files, and the zip is then AES-encrypted into
 * a .tar file.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import app.net.ShortUuid;
import app.util.CardShareHelper;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has only static members and keeps no state between calls, except that every zipCardContent call
 * reuses the same temporary zip path from Const.
 */
public class VCFUtil {
    
    /**
     * Passed to CardUtils.debug by the per-row logging in getVCardEntry and vCardStream.
     */
    private static String TAG = "VCFUtil";
    
    public static final int CARD_IMAGE_INDEX = 0;
    public static final int REQ_GET_OTHER_SIDE_IMAGE = 15;
    public static final int REQ_GET_IMAGE_FROM_GALLERY = 16;
    
    
 // the max length of qr_code which means the max bytes of this card 
    public static final int MAX_QRCODE_LENGTH = 400;
    
    /**
     * get the info of the card, and store to the vcard_entry.
     */
    public static VCardEntry getVCardEntry(Context context, long cardId, VCardEntry entity){
        // Fills the given entry, or a new one when entity is null, from every content row of the
        // card, read in provider order. For single-valued items such as the front and back image
        // and their angles, the last matching row wins.
        ContentResolver resolver = context.getContentResolver();
        if(entity == null){
            entity = new VCardEntry();
        }
        // Appends the card id to the person content URI; for id 42 the query targets .../42. A
        // null projection returns every column, so the per-type getColumnIndex lookups inside the
        // switch can find data4 to data9.
        Uri u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        Cursor c = resolver.query(u, null, null, null, null);

        // These indexes are resolved once, outside the loop. data2 is read as the subtype for
        // every row, even though type 1 rows store the given name there, so name rows get a
        // subtype from that column too.
        int columnType = c.getColumnIndex("content_mimetype");
        int columnSubtype = c.getColumnIndex("data2");
        int columnLabel = c.getColumnIndex("data3");
        int columnData = c.getColumnIndex("data1");
        int columnIsPrimary = c.getColumnIndex("is_primary");
        String front_img = null;
        String back_img = null;
        int frontAngle = 0;
        int backAngle = 0;
        while (c.moveToNext()) {
            int type = c.getInt(columnType);
            int subtype = c.getInt(columnSubtype);
            String label = c.getString(columnLabel);
            String data = c.getString(columnData);
            // Any non-zero is_primary value counts as primary.
            boolean isPrimary = c.getInt(columnIsPrimary) == 0 ? false : true;

            // A non-zero subtype is a predefined kind, so the stored data3 label is replaced by
            // the localized one from CardUtils.getLabel. Subtype 0 keeps data3 as a custom label.
            if (subtype != 0) {
                label = CardUtils.getLabel(context.getResources(), type, subtype);
            }
           
            CardUtils.debug(TAG, new StringBuilder().append(type).append(":")
                    .append(subtype).append("\t").append(label).append("\t:").append(data).toString());

            // content_mimetype values handled: 1 name, 2 phone, 3 postal, 4 organization, 5 email,
            // 6 IM, 7 website, 9 nickname, 10 SNS, 12 and 13 front and back card images, 14 card
            // template, 15 photo. Other values, including 11, fall to default and add nothing to
            // the entry.
            switch (type) {
            case 1:
                String firstname = c.getString(c.getColumnIndex("data2"));
                String lastname = c.getString(c.getColumnIndex("data3"));
                
                String middlename = c.getString(c.getColumnIndex("data5"));
                
                String suffix = c.getString(c.getColumnIndex("data6"));
                String prefix = c.getString(c.getColumnIndex("data4"));
                String displayName = c.getString(c.getColumnIndex("data1"));
                HashMap<Integer, String> names = new HashMap<Integer, String>(5);
                names.put(Contacts.StructuredName.GIVEN_NAME, firstname);
                names.put(Contacts.StructuredName.FAMILY_NAME, lastname);
                names.put(Contacts.StructuredName.MIDDLE_NAME, middlename);
                names.put(8, suffix);
                names.put(7, prefix);
                names.put(Contacts.StructuredName.DISPLAY_NAME, displayName);
                // addNames takes the parts in last, first, middle, suffix, prefix order, so the
                // argument order must follow its signature rather than the column order.
                entity.addNames(lastname,firstname, middlename, suffix, prefix);
                break;     
            case 2:
                entity.addPhone(subtype,  data, label, isPrimary);
                break;   
            case 3:
                String street = c.getString(c.getColumnIndex("data4"));
                String extended_street = c.getString(c.getColumnIndex("data5"));
                String city = c.getString(c.getColumnIndex("data6"));
                String region = c.getString(c.getColumnIndex("data7"));
                
                String country = c.getString(c.getColumnIndex("data9"));
                
                String postcode = c.getString(c.getColumnIndex("data8"));
                HashMap<Integer, String> addr = new HashMap<Integer, String>(5);
                
                addr.put(3, city);
                addr.put(4, region);
                addr.put(7, extended_street);
                addr.put(5, country);
                addr.put(2, street);
                addr.put(1, postcode);
                // Postal columns are data4 street, data5 extended street, data6 city, data7
                // region, data9 country and data8 postcode. They are passed to addPostal in this
                // order, with the postcode after the country.
                entity.addPostal(subtype, street, extended_street, city, region, country,postcode, label, isPrimary);
                break;  
            case 4: 
                String company = c.getString(c.getColumnIndex("data6"));
                String department = c.getString(c.getColumnIndex("data5"));
                String title = c.getString(c.getColumnIndex("data4"));
                // Organization columns are data6 company, data5 department and data4 title; null
                // fills the argument slot after the title.
                entity.addNewOrganization(subtype, label, company, department, title, null, isPrimary);
                break;    
            case 5:
                entity.addEmail(subtype, data, label, isPrimary);
                break;  
            case 6:
                entity.addIm(subtype, label, 0,data, isPrimary);
                break;  
            case 7:
                entity.addWebSite(subtype,label, data);
                break;
            case 9:
                entity.addNickName(data);
                break;
            case 10:
                entity.addSns(subtype, data, label, isPrimary);
                break;
            case 12:
                // Only the file name part of the stored path is kept, through
                // CardUtils.parseFileName. data4 of the same row holds that image's rotation
                // angle.
                front_img = CardUtils.parseFileName(data);
                frontAngle = c.getInt(c.getColumnIndex("data4"));
                break;
            case 13:
                back_img = CardUtils.parseFileName(data);
                backAngle = c.getInt(c.getColumnIndex("data4"));
                break;
                
            case 14:
                entity.addCardTemplate(data);
                break;
            case 15:
            	// Photo rows with null data are skipped here. After the loop, addPhoto is still
            	// called once more with front_img, which is null when the card has no type 12 row.
            	if (data != null) {
            		entity.addPhoto(data);
            	}
                break;
            default:
                break;
            }
        }
        // Closed before c is reassigned to the group query below.
        c.close();

        // Images and angles are set after the loop, so a card without type 12 or 13 rows ends with
        // null image names and angle 0.
        entity.addPhoto(front_img);
        entity.addBackPhoto(back_img);
        entity.setAngle(frontAngle);
        entity.setBackAngle(backAngle);
        
        StringBuilder gids = new StringBuilder();
        // Selects the groups linked to the card through the relationship table. For cardId 42 the
        // clause becomes _id IN (SELECT group_id FROM relationship WHERE contact_id=42).
        String where = "contact_id" + "=" + cardId;
        where = "_id IN (SELECT group_id FROM relationship WHERE " + where + ")";
        c = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"sync_gid"}, where, null, null);
        while(c.moveToNext()){
            gids.append(c.getString(0));
            if (!c.isAfterLast()) {    
                gids.append(",");
            }
        }
        c.close();
        return entity;
    }
    
    
    /**
     * Builds a readable text of the card with one "Label: value" line per filled field, collected
     * into one string per section. The sections are joined in a fixed order at the end, so the
     * order of rows in the cursor only matters within a section. The result is an empty string
     * when the card has no rows or no filled fields.
     */
    public static String getShareContactContent(Context context, long cardId) {
        String name = "";
        String phone = "";
        String email = "";
        String company = "";
        String address = "";
        String im = "";
        String web = "";
        String nickName = "";
        String sns = "";
        String event = "";
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        // A null projection is needed because the address and organization branches read data4 to
        // data8 by name.
        Cursor infoCursor = context.getContentResolver().query(uri, null, null, null, null);
        int mimeTypeCol = infoCursor.getColumnIndex("content_mimetype");
        int contentCol = infoCursor.getColumnIndex("data1");
        int subTypeCol = infoCursor.getColumnIndex("data2");
        int labelCol = infoCursor.getColumnIndex("data3");
        while (infoCursor.moveToNext()) {
            int mimeType = infoCursor.getInt(mimeTypeCol);
            String content = infoCursor.getString(contentCol);
            int subType = infoCursor.getInt(subTypeCol);
            String customLabel = infoCursor.getString(labelCol);
            switch (mimeType) {
            case 1:
                if (!TextUtils.isEmpty(content)) {
                    // Name rows contribute only data1, with no label in front of it.
                    name = name + content + "\n";
                }

                break;
            case 2:
                if (!TextUtils.isEmpty(content)) {
                    // This overload also receives the custom label, so it can resolve subtype 0 on
                    // its own. The IM, SNS and event branches below instead choose between
                    // customLabel and getLabel themselves.
                    String label = CardUtils.getLabel(context.getResources(),
                            mimeType, subType, customLabel);
                    phone = phone + label + ": " + content + "\n";
                }

                break;
            case 3:
                if (!TextUtils.isEmpty(content)) {
                    // The address line uses the formatted data1 text. The postcode from data8 is
                    // added on its own line only when data1 is non-empty, e.g. "Address: 1 Main
                    // St\nPostcode: 12345\n" with the localized labels.
                    address = address + context.getString(R.string.address)
                            + ": " + content + "\n";
                    content = infoCursor.getString(infoCursor.getColumnIndex("data8"));
                    if (!TextUtils.isEmpty(content)) {
                        address = address
                                + context.getString(R.string.postcode) + ": "
                                + content + "\n";
                    }
                }

                break;
            case 4:
                // Organization rows ignore data1 and test title (data4), department (data5) and
                // company (data6) one by one. A row with only a company therefore still yields one
                // line.
                content = infoCursor.getString(infoCursor.getColumnIndex("data4"));
                String content1 = infoCursor.getString(infoCursor.getColumnIndex("data5"));
                String content2 = infoCursor.getString(infoCursor.getColumnIndex("data6"));
                if (!TextUtils.isEmpty(content)) {
                    company = company + context.getString(R.string.jobtitle)
                            + ": " + content + "\n";
                }
                if (!TextUtils.isEmpty(content1)) {
                    company = company
                            + context.getString(R.string.department) + ": "
                            + content1 + "\n";
                }
                if (!TextUtils.isEmpty(content2)) {
                    company = company + context.getString(R.string.company)
                            + ": " + content2 + "\n";
                }

                break;
            case 5:
                if (!TextUtils.isEmpty(content)) {
                    email = email + context.getString(R.string.email) + ": "
                            + content + "\n";
                }

                break;
            case 6:
                if (!TextUtils.isEmpty(content)) {
                    String label = null;
                    // Subtype 0 uses the stored custom label, any other subtype the localized one.
                    // IM lines also carry the R.string.im prefix and end with a space before the
                    // newline.
                    if (subType == 0) {
                        label = customLabel;
                    } else {
                        label = CardUtils.getLabel(context.getResources(),
                                mimeType, subType);
                    }
                    im = im + context.getString(R.string.im) + " " + label + ": " + content + " \n";
                }

                break;
            case 7:
                if (!TextUtils.isEmpty(content)) {
                    web = web + context.getString(R.string.web) + ": "
                            + content + "\n";
                }

                break;
            case 9:
                if (!TextUtils.isEmpty(content)) {
                    nickName = nickName
                            + context.getString(R.string.othername) + ": "
                            + content + "\n";
                }

                break;
            case 10:
                if (!TextUtils.isEmpty(content)) {
                    String label = null;
                    // SNS lines carry only the resolved label, with no section prefix.
                    if (subType == 0) {
                        label = customLabel;
                    } else {
                        label = CardUtils.getLabel(context.getResources(),
                                mimeType, subType);
                    }
                    sns = sns + label + ": " + content + "\n";
                }

                break;
            case 11:
                if (!TextUtils.isEmpty(content)) {
                    String label = null;
                    // Type 11 rows use the same label choice and, like IM lines, end with a space
                    // before the newline.
                    if (subType == 0) {
                        label = customLabel;
                    } else {
                        label = CardUtils.getLabel(context.getResources(),
                                mimeType, subType);
                    }
                    event = event + label + ": " + content + " \n";
                }

                break;
            default:
                break;
            }
        }
        infoCursor.close();
        // Sections are joined in this order. If an email row comes before a phone row in the
        // cursor, the phone lines still print first.
        String info = name + phone + email + web + im + company + address
                + nickName + sns + event;
        return info;
    }
    
    
    /**
     * Shares a card through the system chooser, started with request code 3. The intent carries
     * the text summary as EXTRA_TEXT and as sms_body, plus the encrypted archive when one could be
     * built.
     */
    public static void shareContact(Activity c, long id) {
        String sharedContent = "";
        
        String cardContent = getShareContactContent(c, id);
        // A trailing newline is added after the summary.
        sharedContent = sharedContent + cardContent + "\n";
        if (null != sharedContent) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Lets the receiving app read the attached URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("image/*"); 
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedContent);
            // add sms body
            sendIntent.putExtra("sms_body", sharedContent);
            // Builds and encrypts the archive on the calling thread, with all provider queries and
            // file I/O, before the chooser opens.
            String filePath = zipCardContent(c, new long[]{id});
            CardUtils.debug(TAG, "share content filepath is " + filePath);
            if (filePath != null) {
                File file = new File(filePath);
                sendIntent.setType("application/x-tar");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            c.startActivityForResult(Intent.createChooser(sendIntent,  c.getString(R.string.sendcard)),3);
        }
    }
    
    /**
     * Same as the five-argument version, but sends no progress messages because the handler is
     * null.
     */
    public static String zipCardContent(Activity c, long[] cardIds){
                
        return zipCardContent(c, cardIds, null, 0, 0.0F);
    }
    
    /**
     * Adds one file as a zip entry named by its bare file name. A null path, a null stream or a
     * missing file adds nothing and raises no error. Any IOException, including the ZipException
     * that ZipOutputStream throws for a duplicate entry name, is rethrown as
     * IllegalStateException. zipCardContent's catch-all turns that into a null result.
     */
    private static void zipOneFile(String fileString, ZipOutputStream zipOutputStream){
        if(fileString == null || zipOutputStream == null){
            return;
        }
        
        File file = new File(fileString);
        if(!file.exists()){
            return;
        }
        String fileName = file.getName();
        ZipEntry mZipEntry = new ZipEntry(fileName);
        try{
            zipOutputStream.putNextEntry(mZipEntry);
            FileInputStream fis = new FileInputStream(file);
            // Copies in 2048-byte chunks until read returns -1.
            byte[] data = new byte[2048];
            
            int len = 0;
            while( -1 != (len = fis.read(data))){
                zipOutputStream.write(data, 0, len);
            }
            fis.close();
            zipOutputStream.closeEntry();
        }catch(IOException e){
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Opens the zip file for writing, creating or truncating it. Returns null when
     * FileNotFoundException is thrown, for example when the folder does not exist.
     */
    private static ZipOutputStream createZipOutputStream(String zipFileName){
        ZipOutputStream mZipOutputStream = null;
        try{
            mZipOutputStream = new ZipOutputStream(new FileOutputStream(zipFileName));
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return null;
        }
        return mZipOutputStream;
    }
    
    /**
     * Builds one encrypted archive for all cardIds and returns its path, or null on any failure.
     * If hander is non-null, one message with id msgID is sent after each card, carrying the
     * progress value as arg1.
     */
    public static String zipCardContent(Activity c, long[] cardIds, Handler hander, int msgID, float step){
        // One slot per id. A card that getCardContent cannot find keeps a null slot and is skipped
        // when zipping.
        String[][] cardContentFileArray = new String[cardIds.length][];
        int i = 0;
        for(i = 0; i < cardIds.length; i ++){
            cardContentFileArray[i] = getCardContent(c, cardIds[i]);
        }
        
        if(cardContentFileArray == null||cardContentFileArray.length <= 0){
            return null;
        }else{
            // Every call writes to the same fixed temporary zip path, overwriting the previous
            // zip.
            ZipOutputStream zipOutputStream = createZipOutputStream(Const.INTRO_CARDS_ZIP_FILE);
            if(zipOutputStream == null){
                return null;
            }else{
                try {
                    for(i = 0; i < cardContentFileArray.length; i ++){
                        if (cardContentFileArray[i] == null) {
                            continue;
                        }
                        // The .vcf is a temporary file and is deleted right after it is zipped.
                        // The front and back image files are only read and stay in place.
                        String file = cardContentFileArray[i][0];
                        zipOneFile(file, zipOutputStream);
                        if(new File(file).exists()){
                            new File(file).delete();
                        }
                        
                        file = cardContentFileArray[i][1];
                        zipOneFile(file, zipOutputStream);
                        
                        file = cardContentFileArray[i][2];
                        zipOneFile(file, zipOutputStream);
                        if (hander != null) {
                            // Progress is (int)(i*step + step). With step 12.5 the messages carry
                            // 12, 25, 37 and 50 for four cards.
                            hander.sendMessage(hander.obtainMessage(msgID, (int)(i*step + step), 0));
                        }
                    }
                    
                    // The zip must be finished and closed before it is read back below; otherwise
                    // its central directory would not yet be written to disk.
                    zipOutputStream.finish();
                    zipOutputStream.close();
                    
                    // AES in CBC mode with the key and IV from Const. NoPadding means the code
                    // must make the plaintext a multiple of 16 bytes itself, which the block below
                    // does.
                    SecretKeySpec skp = new SecretKeySpec(Const.INTRO_KEY, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, skp, new IvParameterSpec(Const.INTRO_VECTOR));
                    // The output is named from CardUtils.getDateAsName and placed in
                    // Const.CARD_FOLDER, with a .tar extension although the content is encrypted.
                    String encodeFile = Const.CARD_FOLDER + "Shared_Cards" + "_" + CardUtils.getDateAsName() + ".tar";
                    CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(encodeFile), cipher);
                    FileInputStream fis = new FileInputStream(Const.INTRO_CARDS_ZIP_FILE);
                    {//write the len of the src file, which also means the start of the src.
                        // number is the zip size as reported by available() on the freshly opened
                        // file. It is stored in an int and then written as 8 bytes.
                        int number = fis.available();
                        // The plaintext is 8 prefix bytes plus the zip plus the padding. For a
                        // 100-byte zip, (100+8)%16 is 12, so 4 zero bytes are added and the total
                        // is 112, seven blocks. When (number+8)%16 is 0 the result is 16, and the
                        // range check below skips padding because the length is already aligned.
                        int addByteNum = 16 - ((number + 8)%16);
                        // The 8-byte length goes first and is encrypted with the rest. This lets
                        // the zip length be recovered after decryption so the trailing zero
                        // padding can be dropped.
                        byte[] numData = CardShareHelper.convertLongTo8Bytes(number);
                        cos.write(numData);
                        byte[] tmpData = new byte[1024];
                        int len = 0;
                        while (-1 != (len = fis.read(tmpData))) {
                            cos.write(tmpData, 0, len);
                        }
                        
                        // pad with zeros up to the cipher block size
                        if(addByteNum > 0 && addByteNum < 16){
                            // New Java byte arrays are already zero-filled, so addBuffer holds
                            // only zeros.
                            byte[] addBuffer = new byte[addByteNum];
                            for(int index = 0;index < addByteNum;index ++){
                                addBuffer[index] = 0;
                            }
                            
                            cos.write(addBuffer);
                        }
                    }
                    
                    // Closing the CipherOutputStream finishes the cipher. With NoPadding this
                    // expects the total written length to be a multiple of 16, which the padding
                    // above provides.
                    cos.flush();
                    cos.close();
                    fis.close();
                    
                    return encodeFile;
                } catch (Exception e) {
                    e.printStackTrace();
                    CardUtils.safeClose(zipOutputStream);
                    return null;
                }
            }
        }
    }
    
    /**
     * Returns {vcf path, front image data1, back image data1} for one card. It returns null when
     * no card row matches the id or the .vcf cannot be written. Either image slot stays null when
     * the card has no row of that type.
     */
    private static String[] getCardContent(Activity c, long cardID){
        String[] result = new String[3];
        Cursor cursor = c
                .getContentResolver()
                .query(CardContacts.CardTable.CONTENT_URI,
                        new String[] { "_id",
                                "sync_cid" },
                        "_id" + " = " + cardID,
                        null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Column 1 is sync_cid, which is handed to vCardStream.
            String syncID = cursor.getString(1);
            cursor.close();
            //write the vcard to the disk.
            String filename = Const.CARD_FOLDER + ShortUuid.gen() + ".vcf";
            // vCardStream returns null when its query fails. The write in the try block then
            // throws, and the catch returns null for this card.
            String vCardContent = vCardStream(cardID, c, syncID);
            try{
                FileWriter fw = new FileWriter(filename);
                fw.write(vCardContent, 0, vCardContent.length());
                fw.close();
                result[0] = filename;
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
            
            //get the images info:
            Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardID);
            String[] projection = new String[]{
                    "_id",
                    "content_mimetype",
                    "data1",
                    "data4",
                    "data6",
                    "data5",
            };
            // Only image rows, in ascending type, so front (12) is read before back (13). If a
            // type has several rows, the last one wins. Unlike getVCardEntry, the full stored
            // data1 value is kept here, not just the file name.
            String select = "content_mimetype IN (13,12) ";
            Cursor imageCursor = c.getContentResolver().query(uri, projection, select, null, "content_mimetype ASC ");
            if(imageCursor != null){
                while(imageCursor.moveToNext()){
                    int type = imageCursor.getInt(1);
                    switch(type){
                    case 12:
                        result[1] = imageCursor.getString(2);
                        break;
                    case 13:
                        result[2] = imageCursor.getString(2);
                        break;
                    default:
                        break;
                    }
                }
                imageCursor.close();
            }
        } else {
            return null;
        }
        return result;
    }
    
    /**
     * Builds vCard text from the card's rows. When limited is true, output stops at the first row
     * that would push the estimated size past MAX_QRCODE_LENGTH, and the text built so far is
     * returned. Labels are passed as stored in data3, without the localized replacement that the
     * other builders apply.
     */
    public static String getVCardContent(Context context, long cardId, boolean limited) {
        ContentResolver resolver = context.getContentResolver();
        VCardBuilder vcardBuilder = new VCardBuilder();
        Uri u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        // Sorted by content_mimetype ascending, so names come first, then phones, and so on. In
        // limited mode, lower type numbers therefore win the byte budget, and every row after the
        // cut-off is dropped.
        Cursor c = resolver.query(u, null, null, null, "content_mimetype" + " ASC");

        int columnType = c.getColumnIndex("content_mimetype");
        int columnSubtype = c.getColumnIndex("data2");
        int columnLabel = c.getColumnIndex("data3");
        int columnData = c.getColumnIndex("data1");
        int columnIsPrimary = c.getColumnIndex("is_primary");
        // Declared outside the loop. If reading data2 throws, subtype keeps the previous row's
        // value, or 0 on the first row.
        int subtype = 0;

        while (c.moveToNext()) {
            int type = c.getInt(columnType);
            try {
                subtype = c.getInt(columnSubtype);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String label = c.getString(columnLabel);
            String data = c.getString(columnData);

            // A row with empty data1 is skipped completely. This includes a name row whose display
            // name is empty even when its other name columns are filled.
            if (TextUtils.isEmpty(data)) {
                continue;
            }
            boolean isPrimary = c.getInt(columnIsPrimary) == 0 ? false : true;

            switch (type) {
            case 1:
                String firstname = c.getString(c.getColumnIndex("data2"));
                String lastname = c.getString(c.getColumnIndex("data3"));
                
                String middlename = c.getString(c.getColumnIndex("data5"));
                
                String suffix = c.getString(c.getColumnIndex("data6"));
                String prefix = c.getString(c.getColumnIndex("data4"));
                String displayname = c.getString(c.getColumnIndex("data1"));
                HashMap<Integer, String> names = new HashMap<Integer, String>(5);
                names.put(Contacts.StructuredName.GIVEN_NAME, firstname);
                names.put(Contacts.StructuredName.FAMILY_NAME, lastname);
                names.put(Contacts.StructuredName.MIDDLE_NAME, middlename);
                names.put(8, suffix);
                names.put(7, prefix);
                names.put(Contacts.StructuredName.DISPLAY_NAME, displayname);
                if (limited) {
                    // The name size is the sum of the byte lengths, in the default charset, of all
                    // six name parts; null parts count as 0.
                    int n_len = firstname == null ? 0 : firstname.getBytes().length;
                    n_len += middlename == null ? 0 : middlename.getBytes().length;
                    n_len += lastname == null ? 0 : lastname.getBytes().length;
                    n_len += suffix == null ? 0 : suffix.getBytes().length;
                    n_len += prefix == null ? 0 : prefix.getBytes().length;
                    n_len += displayname == null ? 0 : displayname.getBytes().length;
                    // The check allows 50 bytes of overhead per property. With 300 bytes already
                    // built and names totalling 40 bytes, 390 is within 400 and the name is
                    // appended. With 320 bytes built, 410 exceeds 400, so the cursor is closed and
                    // the partial text is returned.
                    if (vcardBuilder.getCurrentSize() + 50 + n_len > MAX_QRCODE_LENGTH) {
                        c.close();
                        return vcardBuilder.toString();
                    }
                }
                vcardBuilder.appendNameProperties(names);
                break;
            case 2:
                // For single-value types only the byte length of data1 is measured. With 350 bytes
                // built, an 11-byte number gives 411 and ends the output.
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                vcardBuilder.appendPhone(subtype, label, data, isPrimary);
                break;
            case 3:
                String street = c.getString(c.getColumnIndex("data4"));
                
                String city = c.getString(c.getColumnIndex("data6"));
                String region = c.getString(c.getColumnIndex("data7"));
                
                String country = c.getString(c.getColumnIndex("data9"));
                
                String postcode = c.getString(c.getColumnIndex("data8"));
                String extended_address = c.getString(c.getColumnIndex("data5"));
                
                HashMap<Integer, String> addr = new HashMap<Integer, String>(5);
               
                addr.put(3, city);
                addr.put(4, region);
                addr.put(5, country);
                addr.put(2, street);
                addr.put(1, postcode);
                addr.put(7, extended_address);
                if (limited) {
                    int a_len = city == null ? 0 : city.getBytes().length;
                    a_len += region == null ? 0 : region.getBytes().length;
                    a_len += country == null ? 0 : country.getBytes().length;
                    a_len += street == null ? 0 : street.getBytes().length;
                    a_len += postcode == null ? 0 : postcode.getBytes().length;
                    a_len += extended_address == null ? 0 :extended_address.getBytes().length;
                    // Only the six address parts count toward the budget; data1 is not added.
                    if (vcardBuilder.getCurrentSize() + 50 + a_len > MAX_QRCODE_LENGTH) {
                        c.close();
                        return vcardBuilder.toString();
                    }
                }
                vcardBuilder.appendPostal(subtype, label, addr, isPrimary);
                break;
            case 4:
                String company = c.getString(c.getColumnIndex("data6"));
                String department = c.getString(c.getColumnIndex("data5"));
                String title = c.getString(c.getColumnIndex("data4"));
                if (limited) {
                    int o_len = company == null ? 0 : company.getBytes().length;
                    o_len += department == null ? 0 : department.getBytes().length;
                    o_len += title == null ? 0 : title.getBytes().length;
                    // Organization size counts company, department and title only.
                    if (vcardBuilder.getCurrentSize() + 50 + o_len > MAX_QRCODE_LENGTH) {
                        c.close();
                        return vcardBuilder.toString();
                    }
                }
                vcardBuilder.appendOrganization(subtype, label, company, department, title,
                        isPrimary);
                break;
            case 5:
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                vcardBuilder.appendEmail(subtype, label, data, isPrimary);
                break;
            case 6:
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                vcardBuilder.appendIm(subtype, label, data, isPrimary);
                break;
            case 7:
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                vcardBuilder.appendWebsite(subtype,label, data);
                break;
            case 9:
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                vcardBuilder.appendNickName(data);
                break;
            case 10:
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                vcardBuilder.appendSNS(subtype, label, data);
                break;
            case 11:
                if (limited && (vcardBuilder.getCurrentSize() + 50 + data.getBytes().length > MAX_QRCODE_LENGTH)) {
                    c.close();
                    return vcardBuilder.toString();
                }
                if (subtype == 3) {
                    vcardBuilder.appendAnniversary(subtype, label, data);
                } else {
                    vcardBuilder.appendAnniversary(subtype, label, data);
                }
                break;

            default:
                break;
            }
        }
        c.close();

        // Reached only when no row exceeded the budget, or limited is false, so the full text is
        // returned.
        return vcardBuilder.toString();
    }
    
    /**
     * Builds the full vCard used in the shared archive: every field type, card image file names
     * and angles, the photo read from its file, group sync ids and the hypercard id. Returns null
     * when the content query returns null.
     */
    public static String vCardStream(long cardId, Context context, String cid){
        
        // Uses VCARD_TYPE_DEFAULT, whereas getVCardContent creates its builder without a config
        // argument.
        VCardBuilder vcardBuilder = new VCardBuilder(VCardConfig.VCARD_TYPE_DEFAULT);
        Uri u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        Cursor c = context.getContentResolver().query(u, null, null, null, null);
        
        if(c != null){
            int columnType = c.getColumnIndex("content_mimetype");
            int columnSubtype = c.getColumnIndex("data2");
            int columnLabel = c.getColumnIndex("data3");
            int columnData = c.getColumnIndex("data1");
            int columnIsPrimary = c.getColumnIndex("is_primary");
            String front_img = null;
            String back_img = null;
            int frontAngle = 0;
            int backAngle = 0;
            while (c.moveToNext()) {
                int type = c.getInt(columnType);
                int subtype = c.getInt(columnSubtype);
                String label = c.getString(columnLabel);
                String data = c.getString(columnData);
                boolean isPrimary = c.getInt(columnIsPrimary) == 0 ? false : true;

               
                // A non-zero subtype gets the localized label, as in getVCardEntry.
                if (subtype != 0) {
                    label = CardUtils.getLabel(context.getResources(), type, subtype);
                }
                CardUtils.debug(TAG, new StringBuilder().append(type).append(":").append(subtype)
                        .append("\t").append(label).append("\t:").append(data).toString());

                switch (type) {
                case 1:
                    String firstname = c.getString(c.getColumnIndex("data2"));
                    String lastname = c.getString(c.getColumnIndex("data3"));
                    
                    String middlename = c.getString(c.getColumnIndex("data5"));
                    
                    String suffix = c.getString(c.getColumnIndex("data6"));
                    String prefix = c.getString(c.getColumnIndex("data4"));
                    String displayName = c.getString(c.getColumnIndex("data1"));
                    HashMap<Integer, String> names = new HashMap<Integer, String>(5);
                    names.put(Contacts.StructuredName.GIVEN_NAME, firstname);
                    names.put(Contacts.StructuredName.FAMILY_NAME, lastname);
                    names.put(Contacts.StructuredName.MIDDLE_NAME, middlename);
                    names.put(8, suffix);
                    names.put(7, prefix);
                    names.put(Contacts.StructuredName.DISPLAY_NAME, displayName);
                    vcardBuilder.appendNameProperties(names);
                    break;
                case 2:
                    vcardBuilder.appendPhone(subtype, label, data, isPrimary);
                    break;
                case 3:
                    String street = c.getString(c.getColumnIndex("data4"));
                    String extended_street = c.getString(c.getColumnIndex("data5"));
                    String city = c.getString(c.getColumnIndex("data6"));
                    String region = c.getString(c.getColumnIndex("data7"));
                    
                    String country = c.getString(c.getColumnIndex("data9"));
                    
                    String postcode = c.getString(c.getColumnIndex("data8"));
                    
                    HashMap<Integer, String> addr = new HashMap<Integer, String>(5);
                    
                    addr.put(3, city);
                    addr.put(4, region);
                    addr.put(7, extended_street);
                    addr.put(5, country);
                    addr.put(2, street);
                    addr.put(1, postcode);
                    vcardBuilder.appendPostal(subtype, label, addr,isPrimary);
                    break;
                case 4:
                    String company = c.getString(c.getColumnIndex("data6"));
                    String department = c.getString(c.getColumnIndex("data5"));
                    String title = c.getString(c.getColumnIndex("data4"));
                    vcardBuilder.appendOrganization(subtype, label, company, department, title, isPrimary);
                    break;
                case 5:
                    vcardBuilder.appendEmail(subtype, label, data, isPrimary);
                    break;
                case 6:
                    vcardBuilder.appendIm(subtype, label, data, isPrimary);
                    break;
                case 7:
                    vcardBuilder.appendWebsite(subtype,label, data);
                    break;
                case 9:
                    vcardBuilder.appendNickName(data);
                    break;
                case 10:
                    vcardBuilder.appendSNS(subtype, label, data);
                    break;
                case 11:
                    // Subtype 3 is written as a birthday; any other type 11 subtype becomes an
                    // anniversary with its label.
                    if (subtype == 3) {
                        vcardBuilder.appendBirthday(data, null);
                    } else {
                        vcardBuilder.appendAnniversary(subtype, label, data, null);
                    }
                    break;
                case 12:
                    front_img = CardUtils.parseFileName(data);
                    frontAngle = c.getInt(c.getColumnIndex("data4"));
                    break;
                case 13:
                    back_img = CardUtils.parseFileName(data);
                    backAngle = c.getInt(c.getColumnIndex("data4"));
                    break;
                    
                case 14:
                    vcardBuilder.appendCardTemplate(data);
                    break;
                // data holds a file path. The whole file is read into an array sized by its length
                // cast to int and appended as photo bytes. An IOException, such as a missing file,
                // drops only the photo and the rest of the card is still built.
                case 15:
                    if (data != null) {
                        try {
                            File f = new File(data);
                            FileInputStream fis = new FileInputStream(f);
                            int len = (int) f.length();
                            byte[] buf = new byte[len];
                            fis.read(buf);
                            fis.close();
                            CardUtils.debug(TAG, "read thumb" + buf.length);
                            vcardBuilder.appendPhoto(buf);
                            CardUtils.debug(TAG, "build photo over");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            c.close();

            // The image file names and angles are appended once, after the loop, so the card
            // images are represented by file names rather than by image bytes.
            vcardBuilder.appendCardPhoto(front_img, back_img);
            vcardBuilder.appendAngle(frontAngle);
            vcardBuilder.appendBackAngle(backAngle);
            // Joins the group sync ids with commas, adding none after the last. Three groups give
            // "a,b,c", and no groups give an empty string.
            StringBuilder gids = new StringBuilder();
            String where = "contact_id" + "=" + cardId;
            where = "_id IN (SELECT group_id FROM relationship WHERE " + where + ")";
            c = context
                    .getContentResolver()
                    .query(CardContacts.Groups.CONTENT_URI,
                            new String[] { "sync_gid" },
                            where, null, null);
            if(c != null){
                while (c.moveToNext()) {
                    gids.append(c.getString(0));
                    if (!c.isLast()) {
                        gids.append(",");
                    }
                }
                c.close();
            }
            
            // Reads hypercard_id from the card table and appends it only when a row for the id
            // exists.
            c = context.getContentResolver().query(CardContacts.CardTable.CONTENT_URI, 
                    new String[]{"_id", "hypercard_id"}, 
                    "_id" + " = " + cardId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {

                    String hyperID = c.getString(1);
                    vcardBuilder.appendHyperCardID(hyperID);
                    CardUtils.debug(TAG, "append hyper id is " + hyperID);
                }
                c.close();
            }

            
            c.close();
            // The group list is appended last, even when it is empty.
            vcardBuilder.appendGid(gids.toString());
            return vcardBuilder.toString();
        }
        return null;
    }
    
    /**
     * Returns the data1 value of the first front-image (type 12) row whose data1 is non-null. This
     * is the full stored value, not a parsed file name. Returns an empty string when there is no
     * such row.
     */
    public static String getShareContactImage(Context context, long cardId) {
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        Cursor infoCursor = context.getContentResolver().query(uri, null,
                "content_mimetype" + "="
                + 12, null, null);
        String imagePath = "";
        int contentCol = infoCursor.getColumnIndex("data1");
        // Stops at the first non-null value, so any later type 12 rows are ignored.
        while (infoCursor.moveToNext()) {
            String content = infoCursor.getString(contentCol);
            if (content != null) {
                imagePath = content;
                break;
            }

        }
        infoCursor.close();
        return imagePath;
    }

}
