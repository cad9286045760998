/*
 * Moves card contacts out of a local SQLCipher database into the app's contact store, then drops
 * the source tables. run reads the current account id and, if there is none, only drops the
 * tables. Otherwise it loads the card renderer from the bundled "card.zip" asset and selects that
 * account's contacts rows whose sync_state is 5 or 6. For each row, buildContactFields walks its
 * contacts_data rows into a VCardBuilder and returns the vCard text with template, photo, name,
 * company and job strings. run passes these and the parsed tags to ContactSaver.saveContactInfo,
 * requests a CorpSyncService start, and finally drops both tables.
 */
package app.sync.local;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import app.sync.ContactSaver;
import app.template.CardRenderer;

public class LocalContactSyncTask implements Runnable {

    /**
     * Used for the application's current account id, the asset that holds the card templates, and
     * starting the sync service.
     */
    private Context context;
    /**
     * Both the source of the contacts and contacts_data rows and the database whose two tables are
     * dropped once the task finishes.
     */
    private SQLiteDatabase database;

    public LocalContactSyncTask(Context context, SQLiteDatabase database){
        this.context = context;
        this.database = database;
    }

    /**
     * Drops contacts_data first and contacts second. Any exception is printed and swallowed, so
     * run returns normally even if the drop fails.
     */
    private void dropContactTables(){
        try {
            database.execSQL("DROP TABLE IF EXISTS contacts_data");
            database.execSQL("DROP TABLE IF EXISTS contacts");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one contact's vCard and side values and returns a fixed nine-slot array: vCard text,
     * template name, front and back temporary photo paths, front and back photo paths, display
     * name, comma-joined companies and comma-joined job titles. Slots whose data type never
     * appears stay null, but the company and job slots are empty strings instead.
     */
    private String[] buildContactFields(long contactId, String cid, int recognizeState, int cardSource, String syncSourceId,
                                        String hyperCardId, String pyCorp, long created_date){

        String cardTitle = null;
        String templateName = null;
        String cardFrontPhotoTmp = null;
        String cardFrontPhoto = null;
        String cardBackPhotoTmp = null;
        String cardBackPhoto = null;
        StringBuilder companyBuilder = new StringBuilder();
        StringBuilder jobBuilder = new StringBuilder();

        VCardBuilder builder = new VCardBuilder("IS_Andr_CCE");
        builder.appendCid(cid);
        // recognize_state holds the cloud state in the tens and the card state in the ones
        int cardCloudFlag = recognizeState % 10;
        // For example, a recognize_state of 23 gives 2 to appendCloudState and "3" to
        // appendCardState.
        int cardCloudState = recognizeState / 10;
        builder.appendCloudState(cardCloudState);
        builder.appendCardState(String.valueOf(cardCloudFlag));
        builder.appendCardSource(cardSource);
        builder.appendCardSourceID(syncSourceId);
        builder.appendHyperCardID(hyperCardId);
        builder.appendPyCorp(pyCorp);
        builder.appendCardTime(created_date);
        // The device IMEI held by BcrApplication is written into every card as its cloud check
        // owner.
        builder.appendCloudCheckOwner(BcrApplication.IMEI);
        // contactId is a long, so it is concatenated directly into the selection without quoting.
        String selection = "contact_id=" + contactId;
        Cursor c = database.query("contacts_data", null, selection, null, null, null, null);
        // With a null cursor the vCard keeps only the header values added above, no pid is
        // appended, and the array is still returned.
        if (c != null){
            // Indexes are looked up once per cursor. Several branches below still look up extra
            // columns by name on each row.
            final int MIMETYPE_COLUMN_INDEX = c.getColumnIndex("content_mimetype");
            final int DATA1_COLUMN_INDEX = c.getColumnIndex("data1");
            final int DATA2_COLUMN_INDEX = c.getColumnIndex("data2");
            final int DATA3_COLUMN_INDEX = c.getColumnIndex("data3");
            final int DATA10_COLUMN_INDEX = c.getColumnIndex("data10");
            final int DATA12_COLUMN_INDEX = c.getColumnIndex("data12");
            final int IS_PRIMARY_COLUMN_INDEX = c.getColumnIndex("is_primary");

            // One ExtraData object is shared by every row. Pos and edit are overwritten on each
            // row, but once an SNS row sets authorised it stays set for the rows after it.
            final VCardEntry.ExtraData extend_data = new VCardEntry.ExtraData();
            // Collects comma-separated ids from type 16 and type 17 rows and is written to the
            // vCard only after the loop.
            StringBuilder pidBuilder = new StringBuilder();
            // not reset per row: a failed read keeps the last value
            int infoType = 0;
            while (c.moveToNext()) {
                // content_mimetype holds an integer type code that picks the branch below. Codes
                // with no case add nothing to the vCard.
                int datatype = c.getInt(MIMETYPE_COLUMN_INDEX);
                String data1 = null, data3 = null, data12 = null;
                boolean isPrimary = false;
                try {
                    infoType = c.getInt(DATA2_COLUMN_INDEX);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data3 = c.getString(DATA3_COLUMN_INDEX);
                data12 = c.getString(DATA12_COLUMN_INDEX);
                data1 = c.getString(DATA1_COLUMN_INDEX);
                // Any nonzero is_primary marks the row as primary.
                isPrimary = c.getInt(IS_PRIMARY_COLUMN_INDEX)==0?false:true;
                extend_data.setPos(c.getString(DATA10_COLUMN_INDEX));
                extend_data.setEdit(data12);

                switch (datatype) {
                    case 1: {// name
                        String givenName = c.getString(c.getColumnIndex("data2"));
                        String familyName = c.getString(c.getColumnIndex("data3"));
                        String middleName = c.getString(c.getColumnIndex("data5"));
                        String suffix = c.getString(c.getColumnIndex("data6"));
                        String prefix = c.getString(c.getColumnIndex("data4"));
                        String displayName = c.getString(c.getColumnIndex("data1"));
                        String phoneticGivenName = c.getString(c.getColumnIndex("data8"));
                        String phoneticFamilyName = c.getString(c.getColumnIndex("data7"));

                        // If several name rows exist, the display name of the last one becomes the
                        // card title in slot 6.
                        cardTitle = displayName;
                        HashMap<Integer, String> nameMap = new HashMap<Integer, String>(5);
                        nameMap.put(Contacts.StructuredName.GIVEN_NAME, givenName);
                        nameMap.put(Contacts.StructuredName.FAMILY_NAME, familyName);
                        nameMap.put(Contacts.StructuredName.MIDDLE_NAME, middleName);
                        nameMap.put(8, suffix);
                        nameMap.put(7, prefix);
                        nameMap.put(Contacts.StructuredName.DISPLAY_NAME, displayName);
                        builder.appendNameProperties(nameMap, extend_data);
                        builder.appendPyName(phoneticGivenName, phoneticFamilyName);
                    }
                    break;
                    case 2: {// phone
                        builder.appendPhone(infoType, data3, data1, isPrimary, extend_data);
                    }
                    break;
                    case 5: {// email
                        builder.appendEmail(infoType, data3, data1, isPrimary, extend_data);
                    }
                    break;
                    case 3: {// postal address
                        String street = c.getString(c.getColumnIndex("data4"));
                        String city = c.getString(c.getColumnIndex("data6"));
                        String region = c.getString(c.getColumnIndex("data7"));
                        String postalCode = c.getString(c.getColumnIndex("data9"));
                        String country = c.getString(c.getColumnIndex("data8"));
                        String pobox = c.getString(c.getColumnIndex("data5"));
                        HashMap<Integer, String> map = new HashMap<Integer, String>(5);
                        map.put(3, city);
                        map.put(4, region);
                        map.put(5, postalCode);
                        map.put(2, street);
                        map.put(1, country);
                        map.put(7, pobox);
                        builder.appendPostal(infoType, data3, map, isPrimary, extend_data);
                    }
                    break;
                    case 6: {// instant messaging
                        builder.appendIm(infoType, data3, data1, isPrimary, extend_data);
                    }
                    break;
                    case 4: {// organization
                        String data6 = c.getString(c.getColumnIndex("data6"));
                        String DATA5 = c.getString(c.getColumnIndex("data5"));
                        String DATA4 = c.getString(c.getColumnIndex("data4"));
                        // Empty values are skipped so no stray commas appear. For example, org
                        // rows with data4 "A" and then "B" give the company string "A,B". Job
                        // titles from data6 are joined the same way.
                        if (!TextUtils.isEmpty(DATA4)){
                            if (companyBuilder.length() > 0){
                                companyBuilder.append(",");
                            }
                            companyBuilder.append(DATA4);
                        }
                        if (!TextUtils.isEmpty(data6)){
                            if (jobBuilder.length() > 0){
                                jobBuilder.append(",");
                            }
                            jobBuilder.append(data6);
                        }

                        builder.appendOrganization(infoType, data3, data6, DATA5, DATA4, isPrimary, extend_data);
                        // Only a primary organization row supplies its data6 value to
                        // appendCropSort.
                        if (isPrimary){
                            builder.appendCropSort(data6);
                        }
                    }
                    break;
                    case 7: {// website
                        builder.appendWebsite(infoType, data3, data1, extend_data);
                    }
                    break;
                    case 9: {// nickname
                        builder.appendNickName(data1, extend_data);
                    }
                    break;
                    case 11: {// dates: 3 birthday, 4 exchange date, others anniversaries
                        if (infoType == 3) {
                            builder.appendBirthday(data1, extend_data);
                        } else if (infoType == 4) {
                            builder.appendExchangeDate(data1);
                        } else {
                            builder.appendAnniversary(infoType, data3, data1, extend_data);
                        }
                    }
                    break;
                    case 8: {// note
                        builder.appendNote(data1, extend_data);
                    }
                    break;
                    case 10: {// SNS
                        String IS_AUTH = c.getString(c.getColumnIndex("data4"));
                        // Boolean.valueOf gives true only for the text "true" in any letter case.
                        // A null or any other text leaves the authorised flag untouched.
                        boolean b = Boolean.valueOf(IS_AUTH);
                        if (b) {
                            extend_data.setAuthorised(true);
                        }
                        builder.appendSNS(infoType, data3, data1, extend_data);
                    }
                    break;
                    case 12: {// 正面图片
                        // data2 holds the temporary front image path. When it is non-empty, the
                        // vCard names the image from the cid, for example cid "abc" gives
                        // "abc_front.jpg". The angle from data4 is added only when nonzero. data1
                        // becomes the front photo path whether or not data2 was set.
                        cardFrontPhotoTmp = c.getString(DATA2_COLUMN_INDEX);
                        if (!TextUtils.isEmpty(cardFrontPhotoTmp)) {
                            String fileNameFront = cid + "_front.jpg";
                            builder.appendFrongCardPhoto(fileNameFront);
                            int card_corner = c.getInt(c
                                    .getColumnIndex("data4"));
                            if (card_corner != 0)
                                builder.appendAngle(card_corner);
                        }
                        cardFrontPhoto = data1;
                    }
                    break;
                    case 13: { // 反面图片
                        // Mirrors the front photo branch with the "_back.jpg" suffix and
                        // appendBackAngle.
                        cardBackPhotoTmp = c.getString(DATA2_COLUMN_INDEX);
                        if (!TextUtils.isEmpty(cardBackPhotoTmp)) {
                            String fileNameBack = cid + "_back.jpg";
                            builder.appendBackCardPhoto(fileNameBack);
                            int card_corner = c.getInt(c
                                    .getColumnIndex("data4"));
                            if (card_corner != 0)
                                builder.appendBackAngle(card_corner);
                        }
                        cardBackPhoto = data1;
                    }
                    break;
                    case 14: {// 名片模板
                        // When several template rows exist, the last one sets templateName.
                        builder.appendCardTemplate(data1);
                        templateName = data1;

                    }
                    break;
                    case 16: {// 名片其他数据
                        // The raw data2 text goes into the vCard, and a non-empty data1 joins the
                        // pid list.
                        builder.appendUnknownData(c.getString(DATA2_COLUMN_INDEX));
                        if (!TextUtils.isEmpty(data1)){
                            if (pidBuilder.length() > 0){
                                pidBuilder.append(",");
                            }
                            pidBuilder.append(data1);
                        }
                    }
                    break;
                    case 15: {// 头像图片
                        // data1 is the avatar file path. The file is opened through FileCryptUtil,
                        // and the buffer is sized from getSizeOfFile.
                        if(data1 != null) {
                            File f = new File(data1);
                            try {
                                InputStream is = FileCryptUtil.getCorrectInputStream(f);
                                long fsize = FileCryptUtil.getSizeOfFile(f);
                                byte mBuffer[] = new byte[(int) fsize];
                                int off = 0, n;
                                // A single read may return fewer bytes than asked, so reading
                                // repeats until the buffer is full or read returns zero or less.
                                // Any unfilled tail stays zero.
                                while (off < mBuffer.length && (n = is.read(mBuffer, off, mBuffer.length - off)) > 0) {
                                    off += n;
                                }
                                is.close();
                                builder.appendPhoto(mBuffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                    case 17: {// pid prefixed with the device IMEI
                        // For example, with "q" already collected and data1 "p1", the list becomes
                        // "q," then the IMEI, "/" and "p1".
                        if (!TextUtils.isEmpty(data1)){
                            if (pidBuilder.length() > 0){
                                pidBuilder.append(",");
                            }
                            pidBuilder.append(BcrApplication.IMEI);
                            pidBuilder.append("/");
                            pidBuilder.append(data1);
                        }
                    }
                    break;
                    case 18: {// GPS as "latitude;longitude;accuracy"
                        // For example, "31.2;121.5;10" gives latitude 31.2, longitude 121.5 and
                        // accuracy 10. Text with fewer than three parts adds no GPS entry.
                        String gps[] = data1.split(";");
                        if (gps != null && gps.length >= 3){
                            builder.appendGps(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]), Float.parseFloat(gps[2]));
                        }
                    }
                    break;
                    case 19: {// unique id and profile key
                        if (data1 != null){
                            builder.appendUID(data1);
                        }
                        // The profile key comes from data4 and is appended only when non-empty.
                        String profileKey = c.getString(c.getColumnIndex("data4"));
                        if (!TextUtils.isEmpty(profileKey)){
                            builder.appendProfileKey(profileKey);
                        }
                    }
                    break;
                    case 20: {// second note
                        builder.appendNote2(data1);
                    }
                    break;
                    case 21:{// address where the card was taken
                        // Latitude and longitude are stored as text in data1 and data2 and parsed
                        // as doubles together with the formatted address in data3.
                        String lat_s = c.getString( c.getColumnIndex( "data1" ));
                        String lon_s = c.getString( c.getColumnIndex( "data2") );
                        String formattedAddr = c.getString( c.getColumnIndex( "data3") );
                        builder.appendTakeAddr(Double.parseDouble(lat_s), Double.parseDouble(lon_s), formattedAddr);
                    }
                    break;
                }
            }
            c.close();
            // Appended after all rows so it holds the whole comma-joined list. It is appended even
            // when the list is an empty string.
            builder.appendPid(pidBuilder.toString());
        }
        // Logs the full vCard text under the "SyncLocalDBContacts" tag.
        CardUtils.debug("SyncLocalDBContacts", "vCardStream " + builder.toString());

        // The slot order here must match the indexes that run reads back from the array.
        String[] fields = new String[9];
        String vCardStream = builder.toString();
        String cardCompany1 = companyBuilder.toString();
        String cardTitle1 = jobBuilder.toString();
        fields[0] = vCardStream;
        fields[1] = templateName;
        fields[2] = cardFrontPhotoTmp;
        fields[3] = cardBackPhotoTmp;
        fields[4] = cardFrontPhoto;
        fields[5] = cardBackPhoto;
        fields[6] = cardTitle;
        fields[7] = cardCompany1;
        fields[8] = cardTitle1;
        return fields;
    }

    @Override
    public void run() {
        // An id of zero or below means there is no current account. In that case the tables are
        // dropped without migrating anything.
        long accountId = ((MainApplication)context.getApplicationContext()).getCurrentAccountId();
        if(accountId <= 0){
            dropContactTables();
            return;
        }
        try {
            // Prepares the card renderer from the bundled "card.zip" asset before any card is
            // built. If the asset fails to open, the error is printed and migration continues.
            CardRenderer.init(null, context.getAssets().open("card.zip"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only rows of the current account with sync_state 5 or 6 are migrated. Rows in other
        // states are lost when the tables are dropped.
        String selection = "sync_account_id=" + accountId + " AND (sync_state=6 OR sync_state=5)";
        Cursor cursor = database.query("contacts", null, selection, null, null, null, null);
        if(cursor != null){
            int INDEX_CONTACT_ID = cursor.getColumnIndex("_id");
            int INDEX_CID = cursor.getColumnIndex("sync_cid");
            int INDEX_RECOGNIZE_STATE = cursor.getColumnIndex("recognize_state");
            int INDEX_CREATE_TIME = cursor.getColumnIndex("created_date");
            int INDEX_COMPANY_PY = cursor.getColumnIndex("sort_comapny_pinyin");
            int INDEX_CARD_SOURCE = cursor.getColumnIndex("card_source");
            int INDEX_CARD_SOURCE_ID = cursor.getColumnIndex("sync_source_id");
            int INDEX_HYPER_CARD_ID = cursor.getColumnIndex("hypercard_id");
            int INDEX_TAGS = cursor.getColumnIndex("cce_tags");
            int INDEX_SYS_CONTACT_ID = cursor.getColumnIndex("sys_contact_id");
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(INDEX_CONTACT_ID);
                String cid = cursor.getString(INDEX_CID);
                int recognizeState = cursor.getInt(INDEX_RECOGNIZE_STATE);
                long created_date = cursor.getLong(INDEX_CREATE_TIME);
                String pyCorp = cursor.getString(INDEX_COMPANY_PY);
                int cardSource = cursor.getInt(INDEX_CARD_SOURCE);
                String syncSourceId = cursor.getString(INDEX_CARD_SOURCE_ID);
                String hyperCardId = cursor.getString(INDEX_HYPER_CARD_ID);
                String tagString = cursor.getString(INDEX_TAGS);
                String sysContactId = cursor.getString(INDEX_SYS_CONTACT_ID);
                TagInfo[] tagInfos = null;
                // cce_tags is a semicolon-separated list of tag ids. For example, "t1;t2" gives
                // two TagInfo objects, each built with null and given tag_id t1 or t2. Null or
                // empty text leaves tagInfos null.
                if (!TextUtils.isEmpty(tagString)){
                    String[] tagArr = tagString.split(";");
                    if (tagArr != null){
                        tagInfos = new TagInfo[tagArr.length];
                        for (int i = 0; i < tagInfos.length; i++){
                            TagInfo tagInfo = new TagInfo(null);
                            tagInfo.tag_id = tagArr[i];
                            tagInfos[i] = tagInfo;
                        }
                    }
                }

                // Each contact triggers its own contacts_data query inside buildContactFields,
                // which runs while this outer cursor is still open.
                String[] fields = buildContactFields(contactId, cid, recognizeState, cardSource, syncSourceId, hyperCardId, pyCorp, created_date);
                String vCardStream = fields[0];
                String templateName = fields[1];
                String cardTitle = fields[6];
                String cardCompany = fields[7];
                String cardTitle1 = fields[8];
                String cardFrontPhotoTmp = fields[2];
                String cardBackPhotoTmp = fields[3];
                String cardFrontPhoto = fields[4];
                String cardBackPhoto = fields[5];
                // cardTitle is the display name from the name row, and cardTitle1 is the
                // comma-joined job titles.
                ContactSaver.saveContactInfo(cid, created_date, vCardStream, templateName, cardTitle, cardCompany, cardTitle1, tagInfos, sysContactId,
                        cardFrontPhotoTmp, cardFrontPhoto, cardBackPhotoTmp, cardBackPhoto);
            }
            // Requested once, after every selected row has been saved, and only when the query
            // returned a cursor.
            ServiceStarter.safeStartService(context, new Intent(context, CorpSyncService.class));
            cursor.close();
        }
        // Runs whether or not the query returned a cursor, so a later run finds no tables and
        // migrates nothing.
        dropContactTables();
    }
}
