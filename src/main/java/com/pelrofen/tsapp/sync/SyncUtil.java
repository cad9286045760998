/*
 * Moves card data between the app's card provider, vCard text and the system contacts provider,
 * and supplies the sync adapters that exchange cards, groups, notes and files with a server.
 * vCardStream reads a card row, its typed content rows and its group links into a VCardBuilder.
 * saveContact does the reverse: it queues one ContentProviderOperation batch whose operation 0 is
 * either the card insert or the delete of its content rows, and later operations point back to
 * index 0. The nested AbstractSyncAdapter subclasses each keep a folder revision in the account
 * row and a sync_state per item, where 1 and 3 count as pending uploads, 2 as a pending delete and
 * 0 as synced, and every listing leaves out -1. Times from the server are stored multiplied by
 * 1000, so every comparison with a server time divides the stored value by 1000.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import com.pelrofen.camcard.BCRService;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.SyncAction;
import com.pelrofen.tianshu.TSFile;
import app.net.Folder;
import app.net.ShortUuid;
import com.pelrofen.tianshu.UploadAction;
import com.pelrofen.tianshu.sync.AbstractSyncAdapter;
import com.pelrofen.tianshu.sync.FileUploadAction;
import com.pelrofen.util.NoteUtil;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.AccountSelectedDialog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static helpers and nested adapter classes. The only shared state is the logger below,
 * which every nested class writes through together with TAG.
 */
public class SyncUtil {
    public static final String TAG = "SYNC_UTIL";
    /**
     * Static and package-visible, so the nested sync adapters log under the same tag as the
     * helpers.
     */
    static Logger logger = Log4A.getLogger(TAG);

    /**
     * Shorthand with contains set to false and a null context. The context is read only when
     * contains is true, so the null never reaches PreferenceManager.
     */
    public static String vCardStream(long id, ContentResolver resolver, String uid){
        return vCardStream(id, resolver, uid, false, null);
    }

    /**
     * Builds the vCard text for card id from three queries: the card table row for state, time and
     * sort fields, the content rows for each typed field, and the group table for memberships. A
     * given uid becomes the CID; otherwise the stored sync_cid is used. The method returns null
     * only when the stored recognize_state is exactly 1001. When the card row is missing, the
     * content and group parts are still added. With contains true it also appends the bind state
     * kept in the default shared preferences.
     */
    public static String vCardStream(long id, ContentResolver resolver, String uid, boolean contains, Context context){
        logger.debug("vCardStream");
        VCardBuilder builder = new VCardBuilder("IS_Andr_CCE");
        Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
        // Columns are read by position below, so their order matters: 0 state, 1 created date, 2
        // company pinyin, 4 source, 5 source id, 6 sync cid, 7 hypercard id, 8 task display.
        String[] projection = {
            "recognize_state",
            "created_date",
            "sort_comapny_pinyin",
            "sort_name_pinyin",
            "card_source",
            "sync_source_id",
            "sync_cid",
            "hypercard_id",
            "cloud_task_display",};

        if (uid != null) {
            // Only the part before the first dot is kept, so "abc.vcf" becomes "abc". A dot at
            // index 0 leaves the value unchanged, because the check needs ivcf to be greater than
            // 0.
            int ivcf = uid.indexOf(".");
            if(ivcf > 0) {
                uid = uid.substring(0, ivcf);
            }
            builder.appendCid(uid);
        }
        // A null cursor or an empty result skips every card-level property, but the content and
        // group parts below are still built.
        Cursor c = resolver.query(u, projection, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                // Worked split: 3004 gives cardState 4 and cloudState 300; 1001 gives cardState 1
                // and cloudState 100.
                int state = c.getInt(0);
                int taskDisplay = c.getInt(8);
                // recognize_state packs the cloud state in the upper digits and the card state in the last one
                int cardState = state % 10;
                int cloudState = state / 10;
                // A cloud state of 300 forces the card state to 4 whatever the last digit is, so a
                // stored 3001 is sent as cloud 300 and card 4.
                if (cloudState == 300) {
                    cardState = 4;
                } else if (state == 1001) {
                    // Only the exact value 1001 makes the whole method return null. The cursor is
                    // closed first because this exit skips the close further down.
                    c.close();
                    return null;
                }
                // Without a caller uid, the stored sync_cid from column 6 becomes the CID. It is
                // appended only here, so the CID is never written twice.
                if (uid == null) {
                    uid = c.getString(6);
                    builder.appendCid(uid);
                }
                c.getInt(4);
                // When cloud_task_display is 1, the cloud state is sent as 0. The card state has
                // already been derived from the stored value at this point, so it is not affected.
                if (taskDisplay == 1) {
                    cloudState = 0;
                }
                builder.appendCloudState(cloudState);
                builder.appendCardState(String.valueOf(cardState));
                // The owner is the static BcrApplication.IMEI, the same value that type 17 rows
                // below put in front of their pids.
                String pId = BcrApplication.IMEI;
                builder.appendCloudCheckOwner(pId);
                logger.debug("vCardStream cloudState=" + cloudState + " cardState=" + cardState);
                long time= c.getLong(1);
                builder.appendCardTime(time);
                String py = c.getString(2);
                builder.appendPyCorp(py);
                builder.appendCardSource(c.getInt(4));
                builder.appendCardSourceID(c.getString(5));
                builder.appendHyperCardID(c.getString(7));
            }
            c.close();
        }

        // Second query: every content row of the person, with all columns, so column positions are
        // looked up by name.
        u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
        c = resolver.query(u,null,null,null,null);
        if (c != null){
            // Looked up once and reused for every row; a missing column yields -1.
            int columnType = c.getColumnIndex("content_mimetype");
            int columnSubtype = c.getColumnIndex("data2");
            int columnLabel = c.getColumnIndex("data3");
            int columnXEdit = c.getColumnIndex("data12");
            int columnData = c.getColumnIndex("data1");
            int columnIsPrimary = c.getColumnIndex("is_primary");
            int columnPos = c.getColumnIndex("data10");

            // Declared outside the loop, so a row whose data2 cannot be read as an int keeps the
            // subtype of the row before it.
            int subtype = 0;
            // One extra-data object serves every row. pos and edit are reset from data10 and
            // data12 before each builder call, the columns saveContact writes them to.
            VCardEntry.ExtraData extraData = new VCardEntry.ExtraData();
            // Collects the pid entries of type 16 and 17 rows into one comma-separated string,
            // which is appended once after the loop.
            StringBuilder pids = new StringBuilder();
            while(c.moveToNext()){
                int type = c.getInt(columnType);
                try {
                    subtype = c.getInt(columnSubtype);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String label = c.getString(columnLabel);
                String xedit = c.getString(columnXEdit);
                String data = c.getString(columnData);
                boolean isPrimary;
                // Any non-zero is_primary counts as primary.
                isPrimary = c.getInt(columnIsPrimary) == 0 ? false:true;
                String pos = c.getString(columnPos);
                extraData.setPos(pos);
                extraData.setEdit(xedit);

                // content_mimetype selects the builder call. The numbers match the ones
                // saveContact writes through appendContent, so a change here needs the same change
                // there. Types without a case are skipped.
                switch (type) {
                case 1:{
                    // Name columns: data2 given, data3 family, data5 middle, data6 suffix, data4
                    // prefix, data1 display name, and data8 and data7 for the phonetic family and
                    // given names. This is the layout saveContact writes for content_mimetype 1.
                    String firstname = c.getString(c.getColumnIndex("data2"));
                    String lastname = c.getString(c.getColumnIndex("data3"));
                    String middlename = c.getString(c.getColumnIndex("data5"));
                    String suffix = c.getString(c.getColumnIndex("data6"));
                    String prefix = c.getString(c.getColumnIndex("data4"));

                    String displayname = c.getString(c.getColumnIndex("data1"));
                    String py_f = c.getString(c.getColumnIndex("data8"));
                    String py_g = c.getString(c.getColumnIndex("data7"));
                    HashMap<Integer, String> names = new HashMap<Integer, String>(5);
                    names.put(Contacts.StructuredName.GIVEN_NAME, firstname);
                    names.put(Contacts.StructuredName.FAMILY_NAME, lastname);
                    names.put(Contacts.StructuredName.MIDDLE_NAME, middlename);
                    // Suffix and prefix go in under the literal keys 8 and 7 rather than named
                    // constants.
                    names.put(8, suffix);
                    names.put(7, prefix);
                    names.put(Contacts.StructuredName.DISPLAY_NAME, displayname);

                    builder.appendNameProperties(names, extraData);
                    builder.appendPyName(py_f, py_g);
                    break;
                }
                case 2:{
                    builder.appendPhone(subtype, label, data,isPrimary, extraData);
                    break;
                }
                case 3:{
                    // Keys passed to appendPostal: 1 postcode from data8, 2 street from data4, 3
                    // city from data6, 4 region from data7, 5 country from data9 and 7 extended
                    // address from data5. Key 6 is never filled.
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
                    CardUtils.error(TAG, "address extraData.edit=" +extraData.edit );
                    builder.appendPostal(subtype, label, addr,isPrimary, extraData);
                    break;
                }
                case 4:{
                    String company = c.getString(c.getColumnIndex("data6"));
                    String department = c.getString(c.getColumnIndex("data5"));
                    String title = c.getString(c.getColumnIndex("data4"));

                    builder.appendOrganization(subtype, label, company, department, title,isPrimary, extraData);

                    // Only a primary organization sets the company sort value. saveContact marks
                    // as primary the first organization whose company equals the card's corp sort,
                    // so the value survives a save and reload.
                    if(isPrimary){
                        builder.appendCropSort(company);
                    }

                    break;
                }
                case 5:{
                    builder.appendEmail(subtype, label, data,isPrimary, extraData);
                    break;
                }
                case 6:{
                    builder.appendIm(subtype, label, data,isPrimary, extraData);
                    break;
                }
                case 7:{
                    builder.appendWebsite(subtype, label, data, extraData);
                    break;
                }
                case 8:{
                    builder.appendNote(data, extraData);
                    break;
                }
                case 9:{
                    builder.appendNickName(data, extraData);
                    break;
                }
                case 10:{
                    // saveContact stores String.valueOf(authorised) in data4, so the text "true"
                    // turns the flag on. Null or any other text leaves the flag as it was.
                    boolean authorised = Boolean.valueOf(c.getString(c.getColumnIndex("data4"))) ;
                    if(authorised){
                        extraData.setAuthorised(true);
                    }
                    builder.appendSNS(subtype, label, data, extraData);
                    break;
                }
                case 11:{
                    // Subtype 3 is sent as the birthday. Any other subtype of an event row goes
                    // out as an anniversary, with its label.
                    if(subtype == 3){
                        builder.appendBirthday(data, extraData);
                    } else {
                        builder.appendAnniversary(subtype, label, data, extraData);
                    }
                    break;
                }
                case 12:{
                    // Front photo: data2 holds the original image path written by saveCardImage
                    // and is reduced here to a file name. data4 holds the rotation, which is sent
                    // only when it is non-zero.
                    builder.appendFrongCardPhoto(CardUtils.parseFileName(c.getString(columnSubtype)));
                    int fr = c.getInt(c.getColumnIndex("data4"));
                    if(fr!=0){
                        builder.appendAngle(fr);
                    }
                    break;
                }
                case 13:{
                    // Back photo: same layout as the front, read from the row that
                    // saveBackCardImage writes.
                    builder.appendBackCardPhoto(CardUtils.parseFileName(c.getString(columnSubtype)));
                    int br = c.getInt(c.getColumnIndex("data4"));
                    if(br!=0){
                        builder.appendBackAngle(br);
                    }
                    break;
                }
                case 14:{
                    builder.appendCardTemplate(data);
                    break;
                }
                case 15:{
                    // data1 of a thumbnail row is a file path. The whole file is read into one
                    // array sized by File.length and added as the photo. A missing or unreadable
                    // file is printed and the row is skipped; a null path adds nothing.
                    if(data!=null){
                        File f = new File(data);
                        FileInputStream fis;
                        try {
                            fis = new FileInputStream(f);
                            int len = (int)f.length();
                            byte[] b = new byte[len];

                            fis.read(b);
                            fis.close();
                            logger.debug("read thumb"+b.length);
                            builder.appendPhoto(b);
                            logger.debug("build photo over");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 16:{
                    // data2 holds unknown data that is passed through unchanged, and data1 holds
                    // the pid list saveContact kept. Both come from the single content_mimetype 16
                    // row.
                    String ed = c.getString(columnSubtype);
                    builder.appendUnknownData(ed);

                    if(!TextUtils.isEmpty(data)){
                        if(pids.length()>0){
                            pids.append(",");
                        }
                        pids.append(data);
                    }

                    break;
                }
                case 17:{
                    if(!TextUtils.isEmpty(data)){
                        if(pids.length()>0){
                            pids.append(",");
                        }
                        // A pid owned by this device is prefixed with BcrApplication.IMEI and a
                        // slash, so data "42" becomes "<IMEI>/42". saveContact drops any incoming
                        // pid that contains this value, so these entries are not stored back as
                        // type 16 data.
                        pids.append(BcrApplication.IMEI).append("/").append(data);
                    }

                    break;
                }
                case 18:{
                    // data1 holds "latitude;longitude;accuracy" as written by saveContact. Fewer
                    // than three parts adds no GPS.
                    String[] location = data.split(";");
                    if(location!=null && location.length>=3){
                        builder.appendGps(Double.parseDouble(location[0]),
                                Double.parseDouble(location[1]),
                                Float.parseFloat(location[2]));
                    }
                    break;
                }
                case 19:{
                    if (data != null) {
                        builder.appendUID(data);
                    }
                    break;
                }
                }

            }
            c.close();
            // All pids go out in one property, which is an empty string when no pids were found.
            builder.appendPid(pids.toString());

            StringBuilder gids = new StringBuilder();
            // Finds the sync_gid of every group linked to this card through the relationship
            // table. id is a long, so only digits enter the SQL text.
            String where = "_id IN (SELECT group_id FROM relationship WHERE contact_id="+id+")";
            c = resolver.query(CardContacts.Groups.CONTENT_URI,
                    new String[]{
                    "sync_gid"}, where, null, null);
            // The first gid is written bare and each later one after a comma, giving "g1,g2". No
            // groups gives an empty string. saveContact splits this list on commas.
            if(c.moveToNext()){
                gids.append(c.getString(0));
            }
            while(c.moveToNext()){
                gids.append(",");
                gids.append(c.getString(0));
            }
            c.close();
            builder.appendGid(gids.toString());
        }

        // Only the user's own card carries a bind state, and context must be non-null on this
        // path.
        if(contains){

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Progress 5 is sent as 5 and progress 3 as 4. For any other progress, the last
            // failure code is sent when the show flag is set (default true) and the code is
            // non-zero; otherwise nothing is added. saveContact maps 5 and 4 back to progress 5
            // and 3.
            int progress = sp.getInt("key_pre_bind_progress", 1);
            CardUtils.debug(TAG, "sync mycard progress="+progress );
            if(progress == 5){
                builder.appendMyCardBindState(String.valueOf(5));
            } else if (progress == 3){
                builder.appendMyCardBindState(String.valueOf(4));
            } else {
                boolean isShowARValidationFailed = sp.getBoolean("KEY_SHOW_AR_VALIDATION_FAIL", true);
                if(isShowARValidationFailed){
                    int lastFailedCode = sp.getInt("last_failed_code", 0);
                    if(lastFailedCode != 0){
                        builder.appendMyCardBindState(String.valueOf(lastFailedCode));
                    }
                }
            }
        }

        logger.debug("vCardStream  send="+builder.toString());
        return builder.toString();
    }

    /**
     * Saves as a local recognition with no system contact ids.
     */
    public static long saveContact(VCardEntry card, long id, ContentResolver resolver, Context context) {
        return saveContact(card, id, resolver, context, CardUtils.RecognizieType.LOCAL, null);
    }

    public static long saveContact(VCardEntry card, long id, ContentResolver resolver, Context context, String sysIds) {
        return saveContact(card, id, resolver, context, CardUtils.RecognizieType.LOCAL, sysIds);
    }

    /**
     * A cloud recognition sets ignoreImage. That keeps an existing card's image rows and skips
     * image rows for a new card. Every other type rewrites the images.
     */
    public static long saveContact(VCardEntry card, long id, ContentResolver resolver, Context context, CardUtils.RecognizieType type, String sysIds) {
        if (type == CardUtils.RecognizieType.CLOUD) {
            return saveContact(card, id, resolver, context, type, sysIds, true, false);
        }
        return saveContact(card, id, resolver, context, type, sysIds, false, false);
    }

    /**
     * Writes a parsed card into the card provider and returns its row id. A negative id inserts a
     * new card; otherwise the card's content rows are deleted and written again. Every change is
     * queued into one batch whose operation 0 is the insert or the delete, so back references to
     * index 0 resolve to the new card id. The batch is applied near the end, then image downloads
     * are queued, the sync state is recorded and recognition may be started. Two cloud cases
     * return before the batch is applied, which leaves the stored content untouched.
     */
    public static long saveContact(VCardEntry card, long id, ContentResolver resolver, Context context, CardUtils.RecognizieType type, String sysIds, boolean ignoreImage, boolean isMyCard) {
        logger.debug("saveContact id=" + id + "card.getCloudState()= "+ card.getCloudState() + " card.getCardState()= " + card.getCardState());
        CardUtils.debug(TAG, "ignoreImage=" +ignoreImage );
        ContentValues values = new ContentValues();
        Uri contentUri = null;
        boolean newContact = false;
        String front_image = null;
        // Cleared by ignoreImage or by the cloud path below. When false, no front or back image
        // rows are queued and no downloads are requested.
        boolean needSaveImage = true;
        String sysId = sysIds;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Set to 1 for a new card and 3 for an update. It is written as sync_state and passed to
        // updateContactSyncStat at the end.
        int sync;
        if(id < 0){
            // New card: operation 0 inserts the card row with its sync cid, source ids, creation
            // time and source.
            values.put("sync_cid", card.getCid());
            String suid = card.getCardSourceUid();
            String scid = card.getCardSourceCid();
            if(!TextUtils.isEmpty(suid) && !TextUtils.isEmpty(scid)){
                // Both source parts must be present; they are joined as "uid;cid".
                values.put("sync_source_id", suid+";"+scid);
            }
            try {
                long createTime = card.getTimeCreate();
                // A creation time of zero or less is replaced by the current time in milliseconds.
                if(createTime<=0){
                    createTime = System.currentTimeMillis();
                }
                values.put("created_date", createTime);
            } catch (NumberFormatException e) {
                logger.debug("ERROR\t"+e.getMessage());
            }

            int cardSource = card.getCardSource();
            // card_source is written only when it is positive, so the provider's default applies
            // otherwise.
            if(cardSource>0){
                values.put("card_source", cardSource);
            }

            // This insert must stay at index 0, because every back reference below reads its
            // result.
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CardContacts.CardTable.CONTENT_URI);
            b.withValues(values);
            ops.add(b.build());
            newContact = true;
            if(ignoreImage){
                needSaveImage = false ;
            }
            sync = 1;
        } else {
            sync = 3;
            // Existing card: operation 0 deletes all of its content rows so that they can be
            // rebuilt from the entry.
            contentUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
            ContentProviderOperation.Builder build = ContentProviderOperation.newDelete(contentUri);
            if(ignoreImage){
                // keep the front/back photos and the thumbnail
                build.withSelection("content_mimetype NOT IN (12,15, 13)", null);
                // With ignoreImage, the old image rows stay and no new ones are queued, so the
                // images are not duplicated.
                needSaveImage = false;
                CardUtils.debug(TAG, "needSaveImage=" +needSaveImage );

            }
            ops.add(build.build());
        }

        logger.debug("saveContact newContact="+newContact+" card="+card);

        String gids = card.getGidList();
        logger.debug("saveContact gids=" + gids);
        // For an existing card, unless the type is CLOUD or DPS, the old group links are deleted
        // so that the gid list below rebuilds them. CLOUD and DPS saves only add links.
        if(!newContact){
            if(type!=CardUtils.RecognizieType.CLOUD && type!=CardUtils.RecognizieType.DPS){
                ContentProviderOperation.Builder delB = ContentProviderOperation.newDelete(CardContacts.CardRelation.CONTENT_URI)
                .withSelection("contact_id=?", new String[]{String.valueOf(id)});
                if(newContact){
                    delB.withSelectionBackReference(0,0);
                }
                ops.add(delB.build());
            }
        }

        // gids holds sync_gid values separated by commas, as vCardStream sends them. Each gid is
        // looked up with its own query, and a gid with no local group is skipped without error.
        if(!TextUtils.isEmpty(gids)){
            String[] groups = gids.split(",");
            logger.debug("groups="+groups);
            for (String group : groups) {
                Cursor c = resolver.query(
                        CardContacts.Groups.CONTENT_URI,
                        new String[]{"_id"},
                        "sync_gid=?",
                        new String[]{group}, null);
                if(c!=null){
                    if (c.moveToNext()) {
                        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI);
                        b.withValue("group_id", c.getLong(0));
                        // A new card's id is known only after operation 0 runs, so the link takes
                        // it as a back reference. An existing card uses id directly.
                        if(newContact){
                            b.withValueBackReference("contact_id", 0);
                        } else {
                            b.withValue("contact_id", id);
                        }
                        ops.add(b.build());
                    }
                    c.close();
                }
            }
        }

        // values is reused from here on for the update of the card row.
        values.clear();
        // Default recognition state. Only the UNKNOWN/DPS and CLOUD branches write it, and the
        // check against 1 near the end reads this variable.
        int state = 4;

        logger.debug("save recognizetype="+type+" card.getCloudState()=" + card.getCloudState());
        if(CardUtils.RecognizieType.UNKNOWN == type || CardUtils.RecognizieType.DPS == type ){
            logger.debug("RecognizieType.UNKNOWN==type");

            // A null card state counts as "4". Text that is not a number prints a stack trace and
            // leaves cardstate at 0.
            int cardstate = 0;
            int cloudstate = card.getCloudState();
            try {

                cardstate = Integer.valueOf(card.getCardState() == null? "4" : card.getCardState());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            logger.debug("RecognizieType.UNKNOWN card.getCloudState()= "+ card.getCloudState() + "  cardstate=" + cardstate);
            // Worked cases: cloud 300 gives 3004; cloud 100 with card 1 gives 1001; cloud 250 with
            // card 3 gives 2503; cloud 0 with card 1 gives 1; cloud 0 with card 0 gives 0, which
            // becomes 4 below. Any other cloud value keeps the default 4.
            if(cloudstate == 300){
                state = 3004;
            } else if(cloudstate == 0 || cloudstate == 100){
                state = cloudstate * 10 + cardstate;
            } else if (card.getCloudState()/100 == 2){
                state = cloudstate * 10 + cardstate;
            }

            if(state == 0){
                state = 4;
            }

            CardUtils.info(TAG, "RecognizieType.UNKNOWN state="+ state);
            values.put("recognize_state", state);
        }

        // A local save writes no recognize_state, so an existing card keeps its stored state.
        if(CardUtils.RecognizieType.LOCAL == type){
            logger.debug("RecognizieType.LOCAL==type");
        }
        else if(CardUtils.RecognizieType.CLOUD == type){
            logger.debug("RecognizieType.CLOUD==type");

            int cardstate = 0;
            int stateDB = 0;
            try {
                String cstate = card.getCardState();
                if(cstate == null) {
                    cstate = "3";
                }
                cardstate = Integer.valueOf(cstate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(id<0){
                state = card.getCloudState() * 10 + cardstate;
                if(state == 0){
                    state = 4;
                }
                values.put("recognize_state", state);
            } else {
                stateDB = CardUtils.getCardStateFromDB(id, context);
            }
            // the existing card is already finished, keep it as it is
            if((stateDB == 4 || stateDB == 3004) && id > 0) {
                // Returning here discards the whole queued batch, including the content delete, so
                // neither rows nor images change and the id comes back as passed.
                return id;
            }

            // Cloud 300 with card state 3 finishes an existing card stored as 1002 or 1003:
            // recognize_state becomes 3004 and no image rows are written. In other cloud 300 cases
            // for an existing card, recognize_state is left as stored.
            if(card.getCloudState() == 300){
                logger.debug("cardstate="+cardstate);
                if(id>0 && cardstate == 3 && (stateDB == 1002 || stateDB == 1003)){
                    needSaveImage = false;
                    values.put("recognize_state", 3004);
                }
            } else if (card.getCloudState()/100 == 2 && id > 0){
                // Example: cloud 200 with card state 3 stores 2003.
                int nextState = card.getCloudState() * 10 + cardstate;
                logger.debug("nextState=" + nextState);
                CardUtils.updateCardStateToDb(id, context, nextState);
                // Only recognize_state is written, through CardUtils.updateCardStateToDb. The queued
                // operations are discarded, so the content rows and images of the card are not
                // touched.
                return id;
            }

        }

        // A system contact id string, as saveContacts2SysDb builds it, is stored only when it is
        // non-empty.
        if(!TextUtils.isEmpty(sysId)){
            values.put("sys_contact_id", sysId);
        }
        String hcid = card.getHyperCardId();
        CardUtils.debug(TAG, "hycid="+hcid);
        // A hypercard id also sets hypercard_updated to 2. Without one, the column is set to null
        // explicitly, which clears any earlier value.
        if(!TextUtils.isEmpty(hcid)){
            values.put("hypercard_id", hcid);
            values.put("hypercard_updated", 2);
        } else {
            values.put("hypercard_id", (String)null);
        }
        // sync_state 1 or 3 marks the card as a pending upload for CardSyncOperation, with the
        // local change time in milliseconds.
        values.put("sync_state", sync);
        values.put("sync_timestamp", System.currentTimeMillis());
        String py = card.getPyCorp();
        CardUtils.debug(TAG, "py =="+py);
        // Company sort key, where the first match wins: the entry's own company pinyin, then the
        // pinyin of its corp sort value, then the pinyin of the first organization's company, and
        // otherwise an empty string.
        if(!TextUtils.isEmpty(py)){
            values.put("sort_comapny_pinyin", py);
        } else {
            String cmp = card.getCorpSort();
            CardUtils.debug(TAG, "cmp =="+cmp);
            if(!TextUtils.isEmpty(cmp)){
                values.put("sort_comapny_pinyin", CardUtils.getCompanyPinyin(cmp));
            } else {
                String sortcompany = "";
                List<VCardEntry.OrganizationData> orgs = card.getOrganizationList();
                if(orgs!=null && orgs.size()>0 && !TextUtils.isEmpty(orgs.get(0).companyName)){
                    sortcompany = CardUtils.getCompanyPinyin(orgs.get(0).companyName);
                }

                values.put("sort_comapny_pinyin", sortcompany);
            }
        }
        String pyname = "";
        String pyFamilyName = card.getPyFamilyName();
        String pyGivenName = card.getPyGivenName();
        String familyname = card.getFamilyName();
        String givenname = card.getGivenName();
        // The order of the name sort key depends on the script. When both family and given names
        // pass isWestChars, the given pinyin comes first; otherwise the family pinyin does. With
        // given "ab" and family "cd", this gives "abcd" and "cdab" respectively. Empty parts are
        // dropped.
        if(CardUtils.isWestChars(familyname) && CardUtils.isWestChars(givenname)){
            pyname = new StringBuilder(
                    TextUtils.isEmpty(pyGivenName) ? "" : pyGivenName)
                    .append(TextUtils.isEmpty(pyFamilyName) ? "" : pyFamilyName).toString();
        } else {
            pyname = new StringBuilder(
                    TextUtils.isEmpty(pyFamilyName) ? "" : pyFamilyName)
                    .append(TextUtils.isEmpty(pyGivenName) ? "" : pyGivenName).toString();
        }
        // The formatted name, or the display name when that is empty, is both the fallback source
        // for the sort key and data1 of the name row.
        String fname = card.getFormatName();
        if (TextUtils.isEmpty(fname)) {
            fname = card.getDisplayName();
        }
        // With no phonetic parts, the key is derived from the name itself. convertJapanPian2Ping
        // is applied to every key, including one built from phonetic parts.
        if(TextUtils.isEmpty(pyname)) {
            pyname = CardUtils.getStringPinyin(fname, false);
        }
        pyname = CardUtils.convertJapanPian2Ping(pyname);
        values.put("sort_name_pinyin", pyname);
        // For a new card, the selection "_id=?" has its argument 0 replaced by operation 0's
        // result id, so the "0" placeholder is never used as written.
        if(newContact){
            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CardContacts.CardTable.CONTENT_URI);
            b.withSelection("_id=?", new String[]{"0"});
            b.withSelectionBackReference(0, 0);
            b.withValues(values);
            ops.add(b.build());
        } else {
            // An existing card is updated through its own URI.
            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id));
            b.withValues(values);
            ops.add(b.build());
        }


        // Records whether an avatar thumbnail row was queued.
        boolean avatar = false;
        List<VCardEntry.PhotoData> photos = card.getPhotoList();
        // Only the first photo is used. It is decoded, stored as a thumbnail named by
        // CardUtils.getDateAsName, and referenced by a content_mimetype 15 row, which vCardStream
        // reads back as the photo. Any exception, for example from bytes that do not decode, is
        // printed and no row is added.
        if (photos != null && photos.size() > 0) {
            byte[] data = photos.get(0).photoBytes;
            if (data != null) {
                try{
                    Bitmap head =  BitmapFactory.decodeByteArray(data, 0, data.length);
                    String thumb = CardUtils.getDateAsName();
                    CardUtils.storeBitmap(Const.BCR_IMG_THUMBNAIL_FOLDER + thumb, head);

                    values.clear();
                    values.put("content_mimetype", 15);
                    values.put("data1", Const.BCR_IMG_THUMBNAIL_FOLDER+thumb);
                    appendContent(ops,values,contentUri,newContact);
                    avatar = true;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        values.clear();
        String pids = card.getPid();
        String ospid = null;
        // Incoming pids are split on commas or semicolons. Entries that contain
        // BcrApplication.IMEI are this device's own, in the form vCardStream produces, and are
        // dropped; a non-numeric part after the slash is only logged. Every other entry is kept
        // with a trailing comma, so "<IMEI>/5,abc" leaves "abc,".
        if(pids != null) {
            String[] pid = pids.split(",|;");
            StringBuilder sb = new StringBuilder();
            String imei = BcrApplication.IMEI;
            for (String p : pid) {

                if (p.contains(imei)) {
                    int i = p.indexOf('/');
                    if (i > 0) {
                        String oid = p.substring(i + 1);
                        try {
                            Long.valueOf(oid);
                        } catch (NumberFormatException e) {
                            logger.error(
                                    "ERROR\t", e);
                        }
                    }
                } else {
                    sb.append(p).append(",");
                }
            }
            if(sb.length()>0){
                ospid = sb.toString();
            }
        }
        if(ospid!=null) {
            values.put("data1", ospid);
        }
        String ud = card.getUnknownData();
        if(ud!=null) {
            values.put("data2", ud);
        }
        // A content_mimetype 16 row is added only when kept pids or unknown data exist.
        if(values.size()>0) {
            values.put("content_mimetype", 16);
            appendContent(ops,values,contentUri,newContact);
        }

        CardUtils.debug(TAG, "needSaveImage=" +needSaveImage);
        // front_image receives the image path in the sync folder, which is used below to start
        // recognition.
        if(needSaveImage){
            front_image = saveCardImage(ops, context, card,
                            resolver, contentUri, avatar, newContact, isMyCard);

            saveBackCardImage(ops, context, card,
                    resolver, contentUri, newContact, isMyCard);
        }

        // The template id gets its own row so that vCardStream can send it back.
        String templateId = card.getCardTemplate();
        if(!TextUtils.isEmpty(templateId)){
            values.clear();
            values.put("content_mimetype", 14);
            values.put("data1", templateId);
            appendContent(ops,values,contentUri,newContact);
        }

        // values is not cleared before the name row. The keys an earlier row could leave here,
        // content_mimetype, data1 and data2, are all overwritten below.
        values.put("content_mimetype", 1);

        values.put("data3", card.getFamilyName());
        values.put("data2", card.getGivenName());
        values.put("data5", card.getMiddleName());
        values.put("data6", card.getSuffix());
        values.put("data4", card.getPrefix());
        //phonetic name
        values.put("data8", pyFamilyName);
        values.put("data7", pyGivenName);
        VCardEntry.NameData nameData = card.getNameData();
        // The position and edit markers of the name go to data10 and data12, the same columns
        // every other row uses for them.
        if(nameData!=null){
            values.put("data10", nameData.pos);
            values.put("data12", nameData.edit);
        }
        values.put("data1", fname);
        appendContent(ops,values,contentUri,newContact);

        //phone
        List<VCardEntry.PhoneData> phones = card.getPhoneList();
        // Each phone becomes one row: type in data2, label in data3 and number in data1, the
        // columns vCardStream passes to appendPhone.
        if (phones != null) {
            for (VCardEntry.PhoneData d : phones) {
                logger.debug(d.data+">>>>>>>"+d.label+">>>>>"+d.type);
                values.clear();
                values.put("content_mimetype", 2);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                values.put("data12", d.edit);

                appendContent(ops,values,contentUri,newContact);
            }
        }
        //email
        List<VCardEntry.EmailData> emails = card.getEmailList();
        if(emails != null){
            for (VCardEntry.EmailData d : emails) {
                logger.debug(d.data+">>>>>>>"+d.label+">>>>>"+d.type);
                values.clear();
                values.put("content_mimetype", 5);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                appendContent(ops,values,contentUri,newContact);
            }
        }

        // Addresses are stored both as parts, in the columns vCardStream reads, and as a formatted
        // string in data1 built with the default vCard type.
        List<VCardEntry.PostalData> addr = card.getPostalList();
        if (addr != null) {
            for (VCardEntry.PostalData d : addr) {
                values.clear();
                values.put("content_mimetype", 3);
                values.put("data2", d.type);
                values.put("data3", d.label);

                values.put("data9", d.country);
                values.put("data6", d.localty);
                values.put("data7", d.region);
                values.put("data4", d.street);
                values.put("data5", d.extendedAddress);

                values.put("data8", d.postalCode);
                values.put("data1", d.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                appendContent(ops,values,contentUri,newContact);
            }
        }
        //organize
        List<VCardEntry.OrganizationData> orgs = card.getOrganizationList();
        String corp = card.getCorpSort();
        logger.debug("CorpSort "+corp);
        // Only the first organization whose company equals the corp sort value is marked primary.
        // Later matches and all other organizations stay unmarked, because values is cleared for
        // every organization.
        boolean isPrimary = false;
        if(orgs!=null){
            for (VCardEntry.OrganizationData d : orgs) {
                logger.debug("Company "+d.companyName+">>>>>"+d.type);
                values.clear();
                values.put("content_mimetype", 4);
                values.put("data2",d.type);
                values.put("data3",d.label);
                /*company+department+title*/
                values.put("data6", d.companyName);
                values.put("data5", d.departmentName);
                values.put("data4", d.titleName);
                values.put("data1", d.getFormattedString());
                values.put("data10", d.pos);
                values.put("data12", d.edit);

                if(corp!=null && corp.equals(d.companyName) && isPrimary==false){
                    isPrimary = true;
                    values.put("is_primary", isPrimary);
                }
                appendContent(ops,values,contentUri,newContact);
            }
        }

        // IM rows keep the protocol in data2 and a custom protocol in data3.
        List<VCardEntry.ImData> ims = card.getImList();
        if (ims != null) {
            for (VCardEntry.ImData d : ims) {
                values.clear();
                values.put("content_mimetype", 6);
                values.put("data2", d.protocol);
                values.put("data3", d.customProtocol);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                appendContent(ops,values,contentUri,newContact);
            }
        }

        List<VCardEntry.WebSiteData> webs = card.getWebsiteList();
        if (webs != null) {
            for (VCardEntry.WebSiteData d : webs) {
                values.clear();
                values.put("content_mimetype", 7);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                appendContent(ops,values,contentUri,newContact);
            }
        }

        // The authorised flag is stored in data4 as the text "true" or "false".
        List<VCardEntry.SnsData> sns = card.getSnsList();
        if(sns!=null){
            for (VCardEntry.SnsData d : sns) {
                values.clear();
                values.put("content_mimetype", 10);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                values.put("data4", String.valueOf(d.authorised));
                appendContent(ops,values,contentUri,newContact);
            }
        }

        // Events keep their type in data2; vCardStream turns type 3 back into the birthday.
        List<VCardEntry.EventData> anniversary = card.getAnniversaryList();
        if(anniversary!=null){
            for (VCardEntry.EventData d : anniversary) {
                values.clear();
                values.put("content_mimetype", 11);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                appendContent(ops,values,contentUri,newContact);
            }
        }
        // only the first nickname is stored
        List<VCardEntry.NickNameData> nicks = card.getNickNames();
        if(nicks!=null){
            for (VCardEntry.NickNameData d : nicks) {
                values.clear();
                values.put("content_mimetype", 9);
                values.put("data1", d.nickName);
                values.put("data10", d.pos);
                values.put("data12", d.edit);
                appendContent(ops,values,contentUri,newContact);
                break;
            }
        }

        // only the first note is stored
        List<String> notes = card.getNotes();
        if (notes != null) {
            for (String d : notes) {
                values.clear();
                values.put("content_mimetype", 8);
                values.put("data1", d);
                appendContent(ops,values,contentUri,newContact);
                break;
            }
        }

        // A location row is written only when the latitude is greater than zero, as the text
        // "latitude;longitude;accuracy", the form vCardStream splits on semicolons.
        if(card.getLatitude()>0){
            values.clear();
            values.put("content_mimetype", 18);
            values.put("data1",
                    card.getLatitude()+";"+
                    card.getLongitude()+";"+
                    card.getAccuracy());
            appendContent(ops,values,contentUri,newContact);
        }
        // The card's uid is kept in a content_mimetype 19 row, which vCardStream sends back with
        // appendUID.
        String cardMasterUid = card.getUid();
        if (!TextUtils.isEmpty(cardMasterUid)){
            values.clear();
            values.put("content_mimetype", 19);
            values.put("data1", cardMasterUid);
            appendContent(ops,values,contentUri,newContact);
        }

        // For the user's own card, the bind state is mapped back into preferences: 5 stores
        // progress 5 and 4 stores progress 3, and both also set the returned flag. Other numbers
        // change nothing, and a non-numeric value throws NumberFormatException.
        if(isMyCard){
            long aid = ((BcrApplication) context
                    .getApplicationContext()).getCurrentAccountId();
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);
            ContentProviderOperation.newUpdate(u);
            values.clear();

            String bind = card.getMyCardBindState();
            if(!TextUtils.isEmpty(bind)){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                CardUtils.debug(TAG, "bind==" + bind);
                int bindStatus = Integer.valueOf(bind);
                if(bindStatus == 5){
                    sp.edit().putInt("key_pre_bind_progress", 5).putBoolean("extra_bind_card_returned", true).commit();
                } else if (bindStatus == 4){
                    sp.edit().putInt("key_pre_bind_progress", 3).putBoolean("extra_bind_card_returned", true).commit();
                }
            }
        }

        // Applies every queued operation in one call. For a new card, results[0] is the card
        // insert, whose URI gives the new id. A failure is only printed and leaves id as passed
        // in, which is negative for a new card, so the id > 0 check below skips the download
        // requests.
        try {
            ContentProviderResult[] results = resolver.applyBatch(CardContacts.AUTHORITY, ops);
            if (newContact) {
                id = ContentUris.parseId(results[0].uri);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // Downloads are requested only for UNKNOWN saves of cards other than the user's own, when
        // images were written and the id is valid.
        if(!isMyCard && needSaveImage
                && id>0
                && CardUtils.RecognizieType.UNKNOWN==type){
            BcrApplication app = (BcrApplication) context.getApplicationContext();
            app.getCurrentAccount();
            ImageSyncOperation operation = new ImageSyncOperation(context);

            // The front image is requested only when the card has no template, because
            // saveCardImage draws templated cards locally.
            if(!TextUtils.isEmpty(card.getCardPhoto()) && TextUtils.isEmpty(card.getCardTemplate())
                    ){
                operation.addDownloadRequest2Db(card.getCardPhoto(), id);
            }

            // The back image is requested only when it is not already in the storage folder.
            if(!TextUtils.isEmpty(card.getBackPhoto())){
                File f = new File(Const.BCR_IMG_STORAGE_DIR + card.getBackPhoto());
                if (!f.exists()) {
                    operation.addDownloadRequest2Db(card.getBackPhoto(), id);
                }
            }
        }

        // Records the pending upload through CardContacts for every card except the user's own.
        if(!isMyCard){
            if(sync==3){
                CardContacts.updateContactSyncStat(context, id, 3, true);
            } else if(sync == 1){
                CardContacts.updateContactSyncStat(context, id, 1, true);
            }
        }
        // state is 1 only on the UNKNOWN/DPS path with cloud state 0 and card state 1. In that
        // case recognition of the front image is started through BCRService, with the card id and
        // file name.
        if(state == 1 && front_image != null){
            Intent intent = new Intent(context.getApplicationContext(), BCRService.class);
            intent.putExtra("BCRService.cardId", id);
            intent.putExtra("BCRService.fileName", front_image);
            context.startService(intent);
        }
        logger.debug("id="+id);
        return id;
    }

    /**
     * Queues the insert of one content row. For a new card, the row goes to the content table with
     * contact_id taken from operation 0's result, since uri is null then. For an existing card, it
     * is inserted under the card's person URI.
     */
    static void appendContent(ArrayList<ContentProviderOperation> ops,
            ContentValues values, Uri uri, boolean newContact) {

        ContentProviderOperation.Builder b ;
        if(newContact){
            b = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI).withValueBackReference("contact_id", 0);
        } else {
            b = ContentProviderOperation.newInsert(uri);
        }
        b.withValues(values);
        ops.add(b.build());
    }

    /**
     * Queues the front-image row, content_mimetype 12, and returns the image path in the sync
     * folder, or null when the entry has neither a photo nor a template. data2 holds the original
     * path, data1 the trimmed path, data4 a non-zero rotation and data5 the thumbnail of a
     * templated card. For a templated card the image is drawn here instead of downloaded.
     */
    static String saveCardImage(ArrayList<ContentProviderOperation> ops, Context context,VCardEntry card, ContentResolver resolver, Uri contentUri,
            boolean avatar, boolean newContact, boolean isMyCard){

        CardUtils.debug(TAG, "saveCardImage ....");
        ContentValues values = new ContentValues();
        ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
        String folderPath = Const.BCR_IMG_SYNC_DIR;

        String fphoto = card.getCardPhoto();
        int angle = card.getAngle();
        String orgImgPath = null;
        String trimImgPath =null;
        // The user's own card uses the account's content folder for the original image and a
        // per-uid folder under CARD_FOLDER for the trimmed copy. Any other card uses the sync
        // folder and the storage folder.
        if(isMyCard){
            orgImgPath = BcrApplication.getMyContentFolder((BcrApplication)context.getApplicationContext()) + File.separator + fphoto;
            BcrApplication.AccountState state = ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
            trimImgPath = Const.CARD_FOLDER + state.getUid()
                    + File.separator + fphoto;
        } else {
            orgImgPath = folderPath + fphoto;
            trimImgPath = Const.BCR_IMG_STORAGE_DIR + fphoto;
        }
        if(angle!=0){
            values.put("data4", angle);
        }
        // Paths are stored only when a photo name exists; otherwise they would end in the text
        // "null".
        if(!TextUtils.isEmpty(fphoto)){
            values.put("data2", orgImgPath);
            values.put("data1", trimImgPath);
        }
        String templateId = card.getCardTemplate();
        if(!TextUtils.isEmpty(templateId)){
            String path = null;
            // A templated card without a photo gets a fresh ShortUuid name with ".jpg", and that
            // name is also what the method returns.
            if(!TextUtils.isEmpty(fphoto)){
                path = Const.BCR_IMG_STORAGE_DIR + fphoto;
            } else {
                fphoto = ShortUuid.gen()+".jpg";
                path = Const.BCR_IMG_STORAGE_DIR + fphoto;
            }
            try {
                // Templates are loaded from the card.zip asset only when none are loaded yet. A
                // failure is printed and drawing is still attempted.
                List<CardTemplate> list = CardDraw.getCardTemplates();
                if(list==null || list.size()<1){
                    InputStream is = context.getAssets().open("card.zip");
                    CardDraw.init(null, is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // render the card image from its template
            Bitmap b;
            try {
                // The drawn card is stored at quality 90, and a rotated thumbnail at quality 80
                // goes into the thumbnail folder, whose path goes to data5. Both bitmaps are
                // recycled after storing. data1 points at the drawn path even when drawCard
                // returns null.
                b = CardDraw.drawCard(card, templateId);
                logger.debug("path="+path);
                if(b != null){
                    CardUtils.storeBitmap(path, b, 90);
                    Bitmap b2 = CardUtils.getCardThumbFromBitmap(context, b, card.getAngle());
                    String thumb = CardUtils.getDateAsName();
                    CardUtils.info(TAG, "store thumb!");
                    CardUtils.storeBitmap(Const.BCR_IMG_THUMBNAIL_FOLDER + thumb, b2, 80);
                    values.put("data5", Const.BCR_IMG_THUMBNAIL_FOLDER + thumb);
                    b.recycle();
                    b2.recycle();
                }
                values.put("data1", path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        values.put("content_mimetype", 12);
        // The query runs before the batch is applied, so an existing card's old front row is still
        // visible. Its data3 flag "true" is carried over only when the new photo name is part of
        // the old data1 path.
        if(!newContact){
            Cursor cursor = context.getContentResolver().query(contentUri, new String[]{"data3","data1"}, "content_mimetype=12", null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    String front = cursor.getString(1);
                    CardUtils.error(TAG,"front="+front+"  fphoto="+fphoto+"  cursor.getString(0)="+cursor.getString(0));
                    if("true".equals(cursor.getString(0)) && !TextUtils.isEmpty(fphoto) && front.contains(fphoto)){
                        values.put("data3", "true");
                    }
                }
                cursor.close();
            }
        }
        appendContent(ops,values,contentUri,newContact);
        // The returned path is in the sync folder even for the user's own card.
        return fphoto!=null?(folderPath + fphoto):null;
    }

    /**
     * Queues the back-image row, content_mimetype 13, only when there is a rotation or a photo
     * name. The paths follow the same rules as for the front image.
     */
    static void saveBackCardImage(ArrayList<ContentProviderOperation> ops, Context context,VCardEntry card, ContentResolver resolver, Uri contentUri,
            boolean newContact, boolean isMyCard) {
        int angle = 0;
        ContentValues values = new ContentValues();
        ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
        String folderPath = Const.BCR_IMG_SYNC_DIR;
        String fphoto = card.getBackPhoto();
        angle = card.getBackAngle();
        String orgImgPath = null;
        String trimImgPath =null;
        if(angle!=0){
            values.put("data4", angle);
        }

        if(isMyCard){
            orgImgPath = BcrApplication.getMyContentFolder((BcrApplication)context.getApplicationContext()) + File.separator + fphoto;
            BcrApplication.AccountState state = ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
            trimImgPath = Const.CARD_FOLDER + state.getUid()
                    + File.separator + fphoto;
        } else {
            orgImgPath = folderPath + fphoto;
            trimImgPath = Const.BCR_IMG_STORAGE_DIR + fphoto;
        }

        if(!TextUtils.isEmpty(fphoto)){
            values.put("data2", orgImgPath);
            values.put("data1", trimImgPath);
        }
        if(values.size()>0){
            values.put("content_mimetype", 13);
            appendContent(ops,values,contentUri,newContact);
        }
    }

    /**
     * Reads a card's content rows back into a VCardEntry. Only content_mimetype 1 to 11 are
     * handled, so image, template, pid, location and uid rows are ignored. The cursor must be
     * non-null, since it is used without a check.
     */
    public static VCardEntry contactToEntry(long id, ContentResolver resolver){
        VCardEntry entry = new VCardEntry();
        Uri u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
        Cursor c = resolver.query(u,null,null,null,null);

        int columnType = c.getColumnIndex("content_mimetype");
        int columnSubtype = c.getColumnIndex("data2");
        int columnLabel = c.getColumnIndex("data3");
        int columnData = c.getColumnIndex("data1");
        int columnIsPrimary = c.getColumnIndex("is_primary");
        // Declared outside the loop, so a failed read keeps the subtype of the previous row.
        int subtype = 0;
        while(c.moveToNext()){
            int type = c.getInt(columnType);
            try {
                subtype = c.getInt(columnSubtype);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String label = c.getString(columnLabel);
            String data = c.getString(columnData);
            boolean isPrimary;
            isPrimary = c.getInt(columnIsPrimary) == 0 ? false:true;

            switch (type) {
            case 1:{
                String firstname = c.getString(c.getColumnIndex("data2"));
                String lastname = c.getString(c.getColumnIndex("data3"));
                String middlename = c.getString(c.getColumnIndex("data5"));
                String suffix = c.getString(c.getColumnIndex("data6"));
                String prefix = c.getString(c.getColumnIndex("data4"));

                entry.addNames(lastname, firstname, middlename, suffix, prefix);
                break;
            }
            case 2:{
                entry.addPhone(subtype, data, label, isPrimary);
                break;
            }
            case 3:{
                String street = c.getString(c.getColumnIndex("data4"));
                String city = c.getString(c.getColumnIndex("data6"));
                String region = c.getString(c.getColumnIndex("data7"));
                String country = c.getString(c.getColumnIndex("data9"));
                String postcode = c.getString(c.getColumnIndex("data8"));
                String extended_address = c.getString(c.getColumnIndex("data5"));

                entry.addPostal(subtype, street, extended_address, city, region,
                        country, postcode, label, isPrimary);
                break;
            }
            case 4:{
                String company = c.getString(c.getColumnIndex("data6"));
                String department = c.getString(c.getColumnIndex("data5"));
                String title = c.getString(c.getColumnIndex("data4"));

                entry.addNewOrganization(subtype, label, company, department, title, "", isPrimary);
                break;
            }
            case 5:{
                entry.addEmail(subtype, data, label, isPrimary);
                break;
            }
            case 6:{
                int protocol = c.getInt(c.getColumnIndex("data4"));
                entry.addIm(protocol, label, subtype, data, isPrimary);
                break;
            }
            case 7:{
                entry.addWebSite(subtype, label, data);
                break;
            }
            case 8:{
                entry.addNote(data);
                break;
            }
            case 9:{
                entry.addNickName(data);
                break;
            }
            case 10:{
                entry.addSns(subtype, data, label, isPrimary);
                break;
            }
            case 11:{
                entry.addEvent(subtype, data, label, isPrimary);
                break;
            }

            }

        }
        c.close();
        return entry;
    }

    /**
     * Saves the card once for each system account checked in AccountSelectedDialog and returns the
     * ids as text. Example: raw contact 12 with checked groups 3 and 5, then raw contact 20 with
     * none, gives "12:3,5;20:". Accounts whose save returns 0 are left out, and no checked
     * accounts gives an empty string.
     */
    public static String saveContacts2SysDb(VCardEntry card, ContentResolver resolver, Context context){
        long id = -1;
        StringBuilder sysId = new StringBuilder();
        ArrayList<AccountData> accountList = AccountSelectedDialog
                .getCheckedSysAccountInfo(context);
        if (accountList != null) {
            boolean needComma = false;
            for (AccountData accountData : accountList) {
                id = saveContacts2SysDbAccount(card, resolver, context, accountData);
                // format: rawContactId:groupId,groupId;rawContactId:...
                if (id > 0) {
                    // needComma puts ";" before every account entry except the first.
                    if(needComma){
                        sysId.append(";");
                    } else {
                        needComma = true;
                    }
                    sysId.append(id+":");
                    // Inside an entry the checked group ids are separated by commas; an account
                    // with no checked group gives just "id:".
                    boolean first = true;
                    for(GroupData gd:accountData.getGroups()){
                        if(gd.isChecked()){
                            if(!first){
                                sysId.append(",");
                            } else {
                                first = false;
                            }
                            sysId.append(gd.getId());
                        }
                    }
                }
            }
        }
        return sysId.toString();
    }

    /**
     * Inserts one raw contact into the system contacts provider and returns its id, or 0 when the
     * batch fails. Operation 0 creates the raw contact, and every data row points back to it. The
     * account type "local" is stored with a null account type and name. Nicknames and notes keep
     * only their first entry, and the front image becomes the contact photo.
     */
    public static long saveContacts2SysDbAccount(VCardEntry card, ContentResolver resolver, Context context, AccountData accountData) {
        long id = 0;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        boolean local = accountData.getType().equals("local");
        b.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, local?null:accountData.getType());
        b.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, local?null:accountData.getName());
        ops.add(b.build());

        for(GroupData gd:accountData.getGroups()){
            if(gd.isChecked()){
                // Only checked groups with an id above -1 get a membership row.
                long group_id = gd.getId();
                if(group_id>-1){
                    b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    b.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0);
                    b.withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                    b.withValue(GroupMembership.GROUP_ROW_ID, group_id);
                    ops.add(b.build());
                }
            }
        }

        b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        b.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
        b.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        /*firstname+lastname+middlename+suffix+prefixs*/
        b.withValue(StructuredName.FAMILY_NAME, card.getFamilyName());
        b.withValue(StructuredName.MIDDLE_NAME, card.getMiddleName());
        b.withValue(StructuredName.GIVEN_NAME, card.getGivenName());
        b.withValue(StructuredName.SUFFIX, card.getSuffix());
        b.withValue(StructuredName.PREFIX, card.getPrefix());

        ops.add(b.build());

        //phone
        List<VCardEntry.PhoneData> phones = card.getPhoneList();
        if (phones != null) {
            for (VCardEntry.PhoneData d : phones) {
                logger.debug(d.data+">>>>>>>"+d.label+">>>>>"+d.type);

                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                b.withValue(Phone.NUMBER, d.data);
                b.withValue(Phone.TYPE, d.type);
                b.withValue(Phone.LABEL, d.label);

                ops.add(b.build());
            }
        }
        //email
        List<VCardEntry.EmailData> emails = card.getEmailList();
        if(emails != null){
            for (VCardEntry.EmailData d : emails) {
                logger.debug(d.data+">>>>>>>"+d.label+">>>>>"+d.type);

                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Email.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                b.withValue(Email.DATA, d.data);
                b.withValue(Email.TYPE, d.type);
                b.withValue(Email.LABEL, d.label);

                ops.add(b.build());
            }
        }

        List<VCardEntry.PostalData> addr = card.getPostalList();
        if (addr != null) {
            for (VCardEntry.PostalData d : addr) {
                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                b.withValue(StructuredPostal.STREET, d.street);
                b.withValue(StructuredPostal.COUNTRY, d.country);
                b.withValue(StructuredPostal.POSTCODE, d.postalCode);
                b.withValue(StructuredPostal.CITY, d.localty);
                b.withValue(StructuredPostal.REGION, d.region);
                b.withValue(StructuredPostal.TYPE, d.type);
                b.withValue(StructuredPostal.LABEL, d.label);

                ops.add(b.build());
            }
        }
        //organize
        List<VCardEntry.OrganizationData> orgs = card.getOrganizationList();
        String corp = card.getCorpSort();
        logger.debug("CorpSort "+corp);
        boolean isPrimary = false;
        if(orgs!=null){
            for (VCardEntry.OrganizationData d : orgs) {
                logger.debug("Company "+d.companyName+">>>>>"+d.type);

                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                b.withValue(Organization.COMPANY, d.companyName);
                // A non-blank department is joined before the title with a space, so "Sales" and
                // "Manager" give "Sales Manager". The department is not written to a column of its
                // own.
                if(d.departmentName!=null && d.departmentName.trim().length()>0){
                    b.withValue(Organization.TITLE, d.departmentName+" "+d.titleName);
                } else {
                    b.withValue(Organization.TITLE, d.titleName);
                }
                b.withValue(Organization.TYPE, d.type);
                b.withValue(Organization.LABEL, d.label);

                // Only the first organization that matches the corp sort value is marked primary,
                // as in saveContact.
                if(corp!=null && corp.equals(d.companyName) && isPrimary==false){
                    isPrimary = true;
                    b.withValue(ContactsContract.Data.IS_PRIMARY, 1);
                }

                ops.add(b.build());
            }
        }

        List<VCardEntry.ImData> ims = card.getImList();
        if (ims != null) {
            for (VCardEntry.ImData d : ims) {
                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Im.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                b.withValue(Im.DATA, d.data);
                // The app's IM type is converted with CardUtils.protocolToSystem, and the IM type
                // is always work.
                b.withValue(Im.PROTOCOL, CardUtils.protocolToSystem(d.type));
                b.withValue(Im.TYPE, Im.TYPE_WORK);

                ops.add(b.build());
            }
        }

        List<VCardEntry.WebSiteData> webs = card.getWebsiteList();
        if (webs != null) {
            for (VCardEntry.WebSiteData d : webs) {
                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Website.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                b.withValue(Website.DATA, d.data);
                b.withValue(Website.TYPE, d.type);
                b.withValue(Website.LABEL, d.label);

                ops.add(b.build());
            }
        }

        List<VCardEntry.EventData> anniversary = card.getAnniversaryList();
        if(anniversary!=null){
            for (VCardEntry.EventData d : anniversary) {
                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Event.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                b.withValue(Event.DATA, d.data);
                b.withValue(Event.TYPE, d.type);
                b.withValue(Event.LABEL, d.label);

                ops.add(b.build());
            }
        }
        List<String> nicks = card.getNickNameList();
        if (nicks  != null) {
            for (String nick : nicks) {
                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Nickname.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                b.withValue(Nickname.NAME, nick);
                b.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);

                ops.add(b.build());
                break;
            }
        }
        List<String> notes = card.getNotes();
        if (notes != null) {
            for (String d : notes) {
                b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                b.withValueBackReference(Note.RAW_CONTACT_ID, 0);
                b.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
                b.withValue(Note.NOTE, d);

                ops.add(b.build());
                break;
            }
        }

        String fphoto = card.getCardPhoto();
        int angle = card.getAngle();
        // The front image is loaded at half size (inSampleSize 2) in ARGB_8888 and rotated by the
        // card angle. It is then shrunk to a thumbnail and compressed as JPEG at quality 80 into
        // the photo row. Without a loadable image, no photo row is added.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inSampleSize = 2;
        Bitmap photo = CardUtils.loadBitmap(fphoto, opts, angle);
        if(photo!=null){
            Bitmap thumb = CardUtils.getCardThumbFromBitmap(context, photo);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            b.withValueBackReference(Photo.RAW_CONTACT_ID, 0);
            b.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            b.withValue(Photo.PHOTO, bos.toByteArray());

            ops.add(b.build());

            photo.recycle();
            thumb.recycle();
        }

        // Any exception, including a failed batch, is logged, and id stays 0.
        try {
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            id = ContentUris.parseId(results[0].uri);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveContacts2SysDbAccount",e);
        }
        return id;
    }

    /**
     * Returns the setting_choose_account_before_save preference, which is true when it was never
     * set.
     */
    public static boolean isAutoSave2DefaultAccount(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean auto = sharedPreferences.getBoolean("setting_choose_account_before_save", true);
        return auto;
    }

    /**
     * File adapter whose downloads are read and discarded and for which needDownload is false.
     * saveContact uses it only to queue download requests into the file sync table.
     */
    public static class ImageSyncOperation extends CamCardFileSyncOperation {

        public ImageSyncOperation(Context context, long mAccount, String basePath, String parent) {
            // The folder passed to the base class is always the fixed image folder name, whatever
            // parent is given.
            super(context, mAccount, basePath, "CamCard_Image");
        }

        public ImageSyncOperation(Context context) {
            super(context, -1, null, "CamCard_Image");
            BcrApplication app = (BcrApplication) context
                    .getApplicationContext();
            BcrApplication.AccountState as = app.getCurrentAccount();
            // The base fields are private, but nested classes of SyncUtil may assign them. The
            // base constructor received -1 and null, so they are set here from the current account
            // and the sync folder.
            super.mAccountId = as.getId();
            super.mBaseFilePath = Const.BCR_IMG_SYNC_DIR ;
        }

        public ImageSyncOperation(Context context, long mAccount) {
            super(context, mAccount, null, "CamCard_Image");
            BcrApplication app = (BcrApplication) context
                    .getApplicationContext();
            BcrApplication.AccountState as = app.getCurrentAccount();
            String path = Const.CARD_FOLDER+as.getUid()+File.separator;
            // Only the base path is set here; the account id stays as passed.
            super.mBaseFilePath = Const.BCR_IMG_SYNC_DIR ;
        }

        // downloaded image data is skipped
        @Override
        public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            // Consumes exactly size bytes. When skip makes no progress, one byte is read instead,
            // and an end of stream before size throws EOFException. Example with size 3: skip
            // returns 0, so one byte is read; then skip returns 2 and the total reaches 3.
            long skip = 0;
            long s;
            while (skip < size) {
                s = is.skip(size - skip);
                if (s <= 0) {
                    if (is.read() == -1)
                        throw new EOFException("Server close stream!");
                    s = 1;
                }
                skip += s;
            }
        }

        /**
         * Reports that this folder never needs a download.
         */
        @Override
        public boolean needDownload() {
            return false;
        }

    }

    /**
     * The same discarding file adapter for the note resource folder, with base path DIR_NOTE_RES
     * and its revision in note_res_revision instead of data_revision2.
     */
    public static class CamCardNoteResSyncOperation extends CamCardFileSyncOperation {
        public static final String FOLDER = "CamCard_NoteRes";
        public CamCardNoteResSyncOperation(Context context, long mAccount, String basePath, String parent) {
            super(context, mAccount, basePath, FOLDER);
        }

        public CamCardNoteResSyncOperation(Context context) {
            super(context, -1, null, FOLDER);
            BcrApplication app = (BcrApplication) context
                    .getApplicationContext();
            BcrApplication.AccountState as = app.getCurrentAccount();
            // Filled in after the base constructor from the current account, as in
            // ImageSyncOperation.
            super.mAccountId = as.getId();
            super.mBaseFilePath = Const.DIR_NOTE_RES;
        }

        public CamCardNoteResSyncOperation(Context context, long mAccount) {
            super(context, mAccount, null, FOLDER);
            BcrApplication app = (BcrApplication) context
                    .getApplicationContext();
            app.getCurrentAccount();
            super.mBaseFilePath = Const.DIR_NOTE_RES;
        }

        // downloaded data is skipped
        @Override
        public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            // Consumes size bytes the same way as ImageSyncOperation.addFile.
            long skip = 0;
            long s;
            while (skip < size) {
                s = is.skip(size - skip);
                if (s <= 0) {
                    if (is.read() == -1)
                        throw new EOFException("Server close stream!");
                    s = 1;
                }
                skip += s;
            }
        }

        /**
         * Stores the folder revision in note_res_revision of this account's row.
         */
        @Override
        public void updateFolderState(int revision) {
            CardUtils.debug(TAG, "updateFolderState");
            ContentValues values = new ContentValues();
            values.put("note_res_revision", revision);

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    getAccountId());
            int row = getContext().getContentResolver().update(u, values, null, null);
            CardUtils.debug(TAG, "update revision " + revision
                    + " row " + row);
        }

        /**
         * Reads note_res_revision, which is 0 when the account row is missing, and reports it
         * under FOLDER.
         */
        @Override
        public Folder getFolder() {
            CardUtils.debug(TAG, "getFolder");

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    getAccountId());
            Cursor c = getContext().getContentResolver()
                    .query(u, new String[] { "note_res_revision" },
                            null, null, null);
            int revision = 0;
            if(c!=null) {
                if (c.moveToNext())
                    revision = c.getInt(0);
                c.close();
            }
            CardUtils.debug(TAG, "local revision " + revision);
            return Folder.create(FOLDER, revision);
        }
    }

    /**
     * Syncs the files of one folder and one account against rows in FileSyncStateTable, keyed by
     * file_uid and sync_account_id and tagged with the folder. sync_state uses the ACTION
     * constants: 1 new, 3 changed, 2 to delete and 0 synced. Listings skip -1, and the change
     * listing also skips 0 and 4. Downloads land under mBaseFilePath, and the folder revision is
     * kept in data_revision2 of the account row.
     */
    public static class CamCardFileSyncOperation extends AbstractSyncAdapter {
        /**
         * -1 until it is set; every query filters on it.
         */
        private long mAccountId = -1;
        public static final int ACTION_ADD = 1;
        public static final int ACTION_DELETE = 2;
        public static final int ACTION_UPDATE = 3;
        public static final int ACTION_NONE = 0;
        private Context mContext;
        private String mBaseFilePath;
        private String mSyncParentFolder;
        /**
         * Optional. It is told about files added or deleted from server data and about confirmed
         * upload deletions.
         */
        OnSyncListener mOnSyncListener;

        public interface OnSyncListener{
            void onSync(String fileName, int flag);
        }

        /**
         * basePath is used as a plain prefix, so it needs a trailing separator: "/d/img/" plus
         * "a.jpg".
         */
        public CamCardFileSyncOperation(Context context, long mAccount, String basePath, String parent) {
            this.mContext = context;
            this.mAccountId = mAccount;
            this.mBaseFilePath = basePath;
            this.mSyncParentFolder = parent;
        }

        public void setOnSyncListener(OnSyncListener onSync){
            this.mOnSyncListener = onSync;
        }

        public long getAccountId(){
            return mAccountId;
        }

        public Context getContext(){
            return mContext;
        }

        public String getBasePath(){
            return mBaseFilePath;
        }

        /**
         * Canonical paths resolve ".." and links, and a separator is appended to the base. So
         * "/d/img" does not contain "/d/img2/a", and "/d/img/../x" is rejected. An IOException
         * counts as outside.
         */
        private static boolean isInsideFolder(String folder, String path) {
            try {
                String base = new File(String.valueOf(folder)).getCanonicalPath();
                if (!base.endsWith(File.separator)) {
                    base += File.separator;
                }
                return new File(path).getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Downloads one file. It skips the file when the local copy is newer; otherwise it reads
         * the file fully, writes it through a temporary file, records revision and time in the
         * file sync table and notifies the listener.
         */
        @Override
        public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+mAccountId, new String[]{file}, null);
            boolean hasData = false;
            long localModifyTime = -1;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    hasData = true;
                    localModifyTime = cursor.getLong(1);
                }
                cursor.close();
            }

            // the local copy is newer: skip the server data
            if (localModifyTime/1000 > time) {
                // Stored times are in milliseconds and server times in seconds, so a stored 5000
                // ms is 5 s and beats a server time of 4. With no row the value is -1, which
                // divides to 0, so any non-negative server time is downloaded.
                CardUtils.debug(TAG, "download image :" + file + " ,but localModifyTime>serverModifyTime");
                long skip = 0;
                long s;
                while (skip < size) {
                    s = is.skip(size - skip);
                    skip += s;
                }
                return;
            }
            // The whole file is held in memory, in an array sized by the int cast of size. The
            // loop stops at exactly size bytes; a size of 0 reads nothing and writes an empty
            // file.
            byte[] b = new byte[(int) size];
            int all = 0;
            do {
                int tmp = is.read(b, all, (int) size - all);
                if (tmp == -1)
                    throw new EOFException("Server close stream!");
                all += tmp;
            } while (all < size);
            CardUtils.debug(TAG, "read " + all + " bytes");
            // mkdir creates only the last folder level.
            File imgDir = new File(mBaseFilePath);
            if(!imgDir.exists()){
                imgDir.mkdir();
            }
            String imgPath = mBaseFilePath+file;
            File imgFile = new File(imgPath);

            // write to a temporary file first, then move it in place
            String tmppath = Const.CARD_TMP_FOLDER + file;
            // Both paths must resolve inside their folders. A name containing ".." that leaves
            // them is refused before anything is written, and no row is recorded.
            if (!isInsideFolder(mBaseFilePath, imgPath) || !isInsideFolder(Const.CARD_TMP_FOLDER, tmppath)) {
                CardUtils.error(TAG, "download file:" + file + " is not inside its folder");
                return;
            }

            // A leftover temporary file with the same name is removed first.
            File tempfile = new File(tmppath);
            if (tempfile.exists()) {
                tempfile.delete();
            }
            BufferedOutputStream bos = null;
            ISEncryptFile.FileOutputStream fos = null;
            try {
                // The bytes are written through ISEncryptFile.FileOutputStream. A write failure is
                // printed, and both streams are still closed in finally.
                fos = new ISEncryptFile.FileOutputStream(tempfile);
                bos = new BufferedOutputStream(fos);
                bos.write(b);
            } catch (Exception e) {
                CardUtils.debug(
                        TAG,
                        "download my card front/back image fail! "
                                + " \n e="
                                + e.getStackTrace());
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The old image is replaced only if a temporary file exists, and the row and listener
            // are updated only when the rename succeeds.
            if (tempfile.exists()) {
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                boolean rename =  tempfile.renameTo(imgFile);
                if(rename){
                    ContentValues values = new ContentValues();
                    values.put("file_name", file);
                    values.put("sync_revision",
                            revision);
                    values.put("sync_state", 0);
                    // Server seconds are stored as milliseconds, the unit of the local times other
                    // methods write.
                    values.put("sync_timestamp", time * 1000);
                    // An existing row is updated in place; a new row also gets folder, uid and
                    // account.
                    if (hasData) {
                        String where = "file_uid=?  AND  sync_account_id="
                                + mAccountId;
                        mContext.getContentResolver().update(CONTENT_URI, values,
                                where, new String[]{file});
                    } else {
                        values.put("folder", mSyncParentFolder);
                        values.put("file_uid", file);
                        values.put("sync_account_id", mAccountId);
                        mContext.getContentResolver().insert(CONTENT_URI, values);
                    }
                    if(mOnSyncListener!=null){
                        mOnSyncListener.onSync(file, ACTION_ADD);
                    }
                }
            }
        }

        /**
         * Text content is not handled for files.
         */
        @Override
        public void addFile(String folder, String file, int revision, String content, long time) {
        }

        /**
         * Modifications go through addFile, so the same check for a newer local copy applies.
         */
        @Override
        public void modifyFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            CardUtils.debug(TAG, "modifyFile");
            addFile(folder, file, revision, is, size, time);
        }

        /**
         * Applies a server deletion unless the local row is newer. The file is removed only when
         * it resolves inside the base folder. The row is removed either way before the listener
         * hears ACTION_DELETE.
         */
        @Override
        public void deleteFile(String folder, String file, int revision, long time) {
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+mAccountId, new String[]{file}, null);
            long localModifyTime = -1;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    localModifyTime = cursor.getLong(1);
                }
                cursor.close();
            }
            if (localModifyTime/1000 > time) {
                CardUtils.debug(TAG, "local file:" + file + "  localmodifytime>serverModifuTime!");
                return;
            }
            File img = new File(mBaseFilePath+file);
            if (isInsideFolder(mBaseFilePath, img.getPath()) && img.exists()) {
                img.delete();
            }
            mContext.getContentResolver().delete(CONTENT_URI,
                    "file_uid=? AND sync_account_id="+mAccountId,
                    new String[]{file});
            if(mOnSyncListener!=null){
                mOnSyncListener.onSync(file, ACTION_DELETE);
            }
        }

        /**
         * Called after an upload is confirmed. A confirmed deletion removes the local file and
         * row; any other action marks the row synced, with the server revision and the time in
         * milliseconds. Other UploadAction types are ignored.
         */
        @Override
        public void updateFileState(UploadAction file) {
            CardUtils.error(TAG, "updateFileState " + file.getAction());
            if (file instanceof FileUploadAction) {
                FileUploadAction action = (FileUploadAction) file;
                int revision = action.getRevision();
                long time = action.getTime();
                int sync = action.getAction();
                if(sync==ACTION_DELETE){
                    File img = new File(mBaseFilePath+action.getName());
                    if (isInsideFolder(mBaseFilePath, img.getPath()) && img.exists()) {
                        img.delete();
                    }
                    mContext.getContentResolver().delete(CardContacts.FileSyncStateTable.CONTENT_URI,
                            "file_uid=?  AND sync_account_id="+mAccountId, new String[]{action.getName()});
                    if(mOnSyncListener!=null){
                        mOnSyncListener.onSync(file.getName(), ACTION_DELETE);
                    }
                } else{
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    values.put("sync_revision", revision);
                    values.put("sync_timestamp", time * 1000);
                    mContext.getContentResolver().update(CardContacts.FileSyncStateTable.CONTENT_URI,
                            values,
                            "file_uid=?  AND sync_account_id="+mAccountId, new String[]{action.getName()});
                }
            }
        }

        @Override
        public void updateFolderState(Folder file) {
            updateFolderState(file.getReversion());
        }

        /**
         * Stores the revision in data_revision2 of this account's row.
         */
        @Override
        public void updateFolderState(int revision) {
            CardUtils.debug(TAG, "updateFolderState");
            ContentValues values = new ContentValues();
            values.put("data_revision2", revision);

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    mAccountId);
            int row = mContext.getContentResolver().update(u, values, null, null);
            CardUtils.debug(TAG, "update revision " + revision
                    + " row " + row);
        }

        /**
         * Lists this folder's rows as FileUploadAction objects, numbering revisions from the given
         * value and adding one for each listed file. ALL lists every row except -1;
         * ADD_DELETE_MODIFY leaves out -1, 0 and 4; any other filter adds no state condition.
         */
        @Override
        public Vector listFiles(String folder, int filter, int revision) {
            int rev = revision;
            Vector<FileUploadAction> v = new Vector<FileUploadAction>();
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            // The folder value comes from the constructor, not from the folder argument.
            String where = "folder='" + mSyncParentFolder + "' AND sync_account_id="+mAccountId;
            switch (filter) {
                case ALL:{
                    where+=" AND sync_state<>-1";
                    break;
                }
                case ADD_DELETE_MODIFY:{
                    where+=" AND sync_state NOT IN(-1,0,4)";
                    break;
                }
            }
            String[] project = new String[]{"file_name","file_uid","sync_state","sync_timestamp", "sync_revision"};
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    project,
                    where, null, null);
            if(cursor!=null){
                while(cursor.moveToNext()){
                    // The name comes from file_uid, column 1, and the time is converted from
                    // milliseconds to seconds.
                    String name = cursor.getString(1);
                    cursor.getInt(4);
                    final long time = cursor.getLong(3);
                    int action = cursor.getInt(2);

                    String path = mBaseFilePath+name;
                    File file = new File(path);
                    // Rows whose name leaves the base folder are skipped but stay in the table.
                    if (!isInsideFolder(mBaseFilePath, path)) {
                        CardUtils.error(TAG, "sync file:" + path + " is not inside its folder");
                        continue;
                    }
                    // full listing: drop pending deletions and upload everything else as new
                    if(filter == ALL ){
                        // After a pending deletion is removed here the file no longer exists, so
                        // the check below skips the row instead of uploading it.
                        if(action == ACTION_DELETE){
                            if (file.exists()) {
                                file.delete();
                            }
                            getContext().getContentResolver().delete(CONTENT_URI, "file_uid=? AND sync_account_id="+getAccountId(), new String[]{name});
                        }
                        action = ACTION_ADD;
                    }

                    // A row for a missing file is skipped unless it is a deletion, which needs no
                    // file.
                    if(!file.exists() && action!=ACTION_DELETE) {
                        CardUtils.error(TAG, "sync file:" + path + " but this file is not exist!");
                        continue;
                    }

                    FileUploadAction uploadaction;
                    // A FileNotFoundException from the action leaves that file out without using
                    // up a revision number.
                    try {
                        uploadaction = new FileUploadAction(name,
                                rev,
                                mSyncParentFolder,
                                time / 1000,
                                action,
                                path);
                        v.add(uploadaction);
                        rev++;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        CardUtils.debug(TAG, "sync file:"+path+" failed!\n"+e.getMessage());
                    }
                }
                cursor.close();
            }
            CardUtils.debug(TAG, "list file count="+v.size());
            return v;
        }

        /**
         * Counts the rows of this folder and account that are pending deletion (2) when del is
         * true, and otherwise those pending upload (1 or 3).
         */
        @Override
        public int uploadCount(boolean del) {
            CardUtils.debug(TAG, "uploadCount");
            int count = 0;
            String s = del ? "sync_state=2"
                        : "(sync_state=1 OR sync_state=3)";
            String where = s +" AND sync_account_id="+mAccountId+" AND folder='"+mSyncParentFolder+"'";
            Cursor c = mContext.getContentResolver().query(CardContacts.FileSyncStateTable.CONTENT_URI,
                    new String[]{"_id"},
                    where, null, null);
            if(c!=null){
                if(c.moveToFirst()){
                    count = c.getCount();
                }
                c.close();
            }
            CardUtils.debug(TAG, "uploadCount count="+count);
            return count;
        }

        /**
         * Returns the revision stored for the file's name, or 0 when no row exists.
         */
        @Override
        public int getFileRevision(TSFile file) {
            String name = file.getName();
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"sync_revision", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+mAccountId, new String[]{name}, null);
            int revision = 0;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    revision = cursor.getInt(0);
                }
                cursor.close();
            }
            return revision;
        }

        /**
         * Reads data_revision2, 0 when missing, and returns it under the fixed image folder name.
         * The note resource subclass overrides this for its own folder.
         */
        @Override
        public Folder getFolder() {
            CardUtils.debug(TAG, "getFolder");
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    mAccountId);
            Cursor c = mContext.getContentResolver()
                    .query(u, new String[] { "data_revision2" },
                            null, null, null);
            int revision = 0;
            if(c!=null) {
                if (c.moveToNext()) {
                    revision = c.getInt(0);
                }
                c.close();
            }

            CardUtils.debug(TAG, "local revision " + revision);
            return Folder.create("CamCard_Image", revision);
        }

        /**
         * Resets the folder: every row of this folder and account becomes state 3, so all of them
         * count as pending uploads, and the account revision drops to 0.
         */
        @Override
        public void onHell(int serverRevision) {
            ContentValues values = new ContentValues();
            values.put("sync_state", 3);

            int row = getContext().getContentResolver().update(CardContacts.FileSyncStateTable.CONTENT_URI,
                    values, "folder='" + mSyncParentFolder + "' AND sync_account_id="+getAccountId(),
                    null);

            logger.debug("update " + row + " contacts ");

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    getAccountId());
            values.clear();
            values.put("data_revision2", 0);
            getContext().getContentResolver().update(u, values, null, null);

        }

        public void saveSyncToLocal(String fileName, int state, long time, int revision){
            saveSyncToLocal(fileName, state, time, revision, getAccountId());
        }

        /**
         * Inserts or updates the row for fileName. time and revision are written only when
         * positive, so callers pass 0 to keep the stored values; state is always written.
         */
        public void saveSyncToLocal(String fileName, int state, long time, int revision, long accountId){
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+accountId, new String[]{fileName}, null);
            boolean hasData = false;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    hasData = true;
                    cursor.getLong(1);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            if(time > 0)
                values.put("sync_timestamp", time);
            if(revision > 0)
                values.put("sync_revision", revision);
            values.put("sync_state", state);
            if(hasData){
                CardUtils.debug(TAG, "add file:"+getBasePath()+fileName + " to db, but exist！");
                getContext().getContentResolver().update(CONTENT_URI,
                        values,
                        "file_uid=?  AND  sync_account_id="+accountId, new String[]{fileName});
            } else {
                values.put("file_name", fileName);
                values.put("folder", mSyncParentFolder);
                values.put("sync_account_id", accountId);
                values.put("file_uid", fileName);
                getContext().getContentResolver().insert(CONTENT_URI, values);
            }
        }

        /**
         * Queues a download for the current account with extra state 4.
         */
        public void addDownloadRequest2Db(String fileName, long cardId) {
            addDownloadRequest2Db( fileName, 4,
                    ((BcrApplication)mContext.getApplicationContext()).getCurrentAccount().getId(),
                    cardId);
        }

        /**
         * Records a download request: sync_extra_state gets state, sync_state becomes 0 and
         * contact_sync_id is set to the card's sync_cid. A card without a sync_cid writes nothing.
         * An existing row is updated; otherwise a full row is inserted.
         */
        public void addDownloadRequest2Db(String fileName, int state, long accountId, long cardId) {
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+accountId, new String[]{fileName}, null);
            boolean hasData = false;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    hasData = true;
                    cursor.getLong(1);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();

            values.put("sync_extra_state", state);
            values.put("sync_state", 0);
            Uri carduri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardId);
            Cursor cardcursor = mContext.getContentResolver().query(carduri, new String[]{"sync_cid"}, null, null, null);
            String cid = null;
            if(cardcursor!=null) {
                if(cardcursor.moveToFirst()) {
                    cid = cardcursor.getString(0);
                }
                cardcursor.close();
            }
            if(TextUtils.isEmpty(cid)) {
                return;
            }
            values.put("contact_sync_id", cid);

            if(hasData){
                CardUtils.debug(TAG, "add file:"+getBasePath()+fileName + " to db, but exist！");
                getContext().getContentResolver().update(CONTENT_URI,
                        values,
                        "file_uid=?  AND  sync_account_id="+accountId, new String[]{fileName});
            } else {
                values.put("file_name", fileName);
                values.put("folder", mSyncParentFolder);
                values.put("sync_account_id", accountId);
                values.put("file_uid", fileName);
                getContext().getContentResolver().insert(CONTENT_URI, values);
            }
        }

        /**
         * Marks a file as new; revision 0 means the revision is not written.
         */
        public void addFileLocal(String fileName, long time, int revision){
            saveSyncToLocal(fileName, ACTION_ADD, time, revision);
        }

        @Override
        public void addFileLocal(String folder, String file) {
            // Uses the current time in milliseconds and no revision.
            addFileLocal(file, System.currentTimeMillis(), 0);
        }

        @Override
        public void modifyFileLocal(String folder, String file) {
            modifyFileLocal(file, System.currentTimeMillis(), 0);
        }

        @Override
        public void deleteFileLocal(String folder, String file) {
            deleteFileLocal(file);
        }

        public void modifyFileLocal(String fileName, long time, int revision){
            saveSyncToLocal(fileName, ACTION_UPDATE, time, revision);
        }

        public void deleteFileLocal(String fileName){
            CardUtils.debug(TAG, "deleteFileLocal fileName="+fileName);
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = getContext().getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp", "sync_state"},
                    "file_uid=?  AND  sync_account_id="+getAccountId(), new String[]{fileName}, null);
            // A missing row reads as state 0, so the update in the else branch matches no row.
            long localState = 0;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    cursor.getLong(1);
                    localState = cursor.getLong(2);
                }
                cursor.close();
            }
            // never uploaded: remove it locally, otherwise mark it for deletion on the server
            if (localState == ACTION_ADD) {
                File file = new File(getBasePath() + fileName);
                if (isInsideFolder(getBasePath(), file.getPath()) && file.exists()) {
                    file.delete();
                }
                getContext().getContentResolver().delete(
                        CONTENT_URI,
                        "file_uid=?  AND  sync_account_id=" + getAccountId(), new String[]{fileName});
            } else {
                ContentValues values = new ContentValues();
                values.put("sync_timestamp", System.currentTimeMillis());
                values.put("sync_state", ACTION_DELETE);
                getContext().getContentResolver().update(CONTENT_URI,
                        values, "file_uid=?  AND  sync_account_id=" + getAccountId(), new String[]{fileName});
            }
        }


    }

    /**
     * Syncs card notes as files named by a card's sync id plus an extension. Downloads are saved
     * through NoteUtil under that id, and uploads take the note JSON from NoteUtil. The file sync
     * rows use the literal states 1 for add and 2 for delete, as the file adapter does. The folder
     * revision is kept in note_revision of the account row.
     */
    public static class CamCardNoteSyncOperation extends AbstractSyncAdapter {
        private long mAccountId = -1;
        private Context mContext;
        private String mSyncParentFolder;
        OnSyncListener mOnSyncListener;

        public interface OnSyncListener {
            void onSync(String fileName, int flag);
        }

        /**
         * Takes the current account and the fixed note folder.
         */
        public CamCardNoteSyncOperation(Context context) {
            this.mContext = context;
            BcrApplication app = (BcrApplication) context.getApplicationContext();
            BcrApplication.AccountState as =app.getCurrentAccount();
            mAccountId = as.getId();
            mSyncParentFolder = "CamCard_Note";
        }

        /**
         * Takes account and folder as given; nothing is read from the application.
         */
        public CamCardNoteSyncOperation(Context context, long mAccount, String parent) {
            this.mContext = context;
            this.mAccountId = mAccount;
            this.mSyncParentFolder = parent;
        }

        public void setOnSyncListener(OnSyncListener onSync){
            this.mOnSyncListener = onSync;
        }

        public long getAccountId(){
            return mAccountId;
        }

        public Context getContext(){
            return mContext;
        }

        @Override
        public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+mAccountId, new String[]{file}, null);
            boolean hasData = false;
            long localModifyTime = -1;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    hasData = true;
                    localModifyTime = cursor.getLong(1);
                }
                cursor.close();
            }

            // The same check for a newer local copy as in the file adapter, with the guarded skip
            // loop that reads one byte when skip makes no progress.
            if (localModifyTime/1000 > time) {
                CardUtils.debug(TAG, "download note :" + file + " ,but localModifyTime>serverModifyTime");
                long skip = 0;
                long s;
                while (skip < size) {
                    s = is.skip(size - skip);
                    if (s <= 0) {
                        if (is.read() == -1)
                            throw new EOFException("Server close stream!");
                        s = 1;
                    }
                    skip += s;
                }
                return;
            }
            // Reads the full note. A stream that ends early throws EOFException before anything is
            // saved.
            byte[] b = new byte[(int) size];
            int all = 0;
            do {
                int tmp = is.read(b, all, (int) size - all);
                if (tmp == -1)
                    throw new EOFException("Server close stream!");
                all += tmp;
            } while (all < size);
            // the file name is the card's sync id plus an extension
            int index = file.indexOf(".");
            // The name must contain a dot; with none, indexOf gives -1 and substring throws.
            String cid = file.substring(0, index);
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String notes = new String(b);
            CardUtils.debug(TAG, "addFile cid=" + cid+" notes=\n"+notes);
            NoteUtil.saveCardNote(mContext, notes, cid);
            ContentValues values = new ContentValues();
            values.put("file_name", file);
            values.put("sync_revision", revision);
            values.put("sync_state", 0);
            values.put("sync_timestamp", time * 1000);
            // contact_sync_id ties the row to the card, so listFiles can fetch the note again.
            values.put("contact_sync_id", cid);

            if (hasData) {
                String where = "file_uid=?  AND  sync_account_id="
                        + mAccountId;
                mContext.getContentResolver().update(CONTENT_URI, values,
                        where, new String[]{file});
            } else {
                values.put("folder", mSyncParentFolder);
                values.put("file_uid", file);
                values.put("sync_account_id", mAccountId);
                mContext.getContentResolver().insert(CONTENT_URI, values);
            }
            if(mOnSyncListener!=null){
                mOnSyncListener.onSync(file, 1);
            }
        }

        @Override
        public void addFile(String folder, String file, int revision, String content, long time) {
        }

        @Override
        public void modifyFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            CardUtils.debug(TAG, "modifyFile");
            addFile(folder, file, revision, is, size, time);
        }

        /**
         * Applies a server deletion unless the local row is newer: the card's note and the row are
         * removed, and the listener gets 2. The name must contain a dot, as in addFile.
         */
        @Override
        public void deleteFile(String folder, String file, int revision, long time) {
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+mAccountId, new String[]{file}, null);
            long localModifyTime = -1;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    localModifyTime = cursor.getLong(1);
                }
                cursor.close();
            }
            if (localModifyTime/1000 > time) {
                CardUtils.debug(TAG, "local file:" + file + "  localmodifytime>serverModifuTime!");
                return;
            }
            int index = file.indexOf(".");
            String cid = file.substring(0, index);
            NoteUtil.deleteNoteByCid(mContext, cid);
            mContext.getContentResolver().delete(CONTENT_URI,
                    "file_uid=? AND sync_account_id="+mAccountId,
                    new String[]{file});
            if(mOnSyncListener!=null){
                mOnSyncListener.onSync(file, 2);
            }
        }

        /**
         * Only NoteStringAction is handled. A confirmed deletion removes the note and the row;
         * anything else marks the row synced.
         */
        @Override
        public void updateFileState(UploadAction file) {
            CardUtils.error(TAG, "updateFileState " + file.getAction());
            if (file instanceof NoteStringAction) {
                NoteStringAction action = (NoteStringAction) file;
                int revision = action.getRevision();
                long time = action.getTime();
                int sync = action.getAction();
                if(sync==2){
                    NoteUtil.deleteNoteByCid(mContext, action.getCardSyncId());
                    mContext.getContentResolver().delete(CardContacts.FileSyncStateTable.CONTENT_URI,
                            "file_uid=?  AND sync_account_id="+mAccountId, new String[]{action.getName()});
                    if(mOnSyncListener!=null){
                        mOnSyncListener.onSync(file.getName(), 2);
                    }
                } else{
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    values.put("sync_revision", revision);
                    values.put("sync_timestamp", time * 1000);
                    mContext.getContentResolver().update(CardContacts.FileSyncStateTable.CONTENT_URI,
                            values,
                            "file_uid=?  AND sync_account_id="+mAccountId, new String[]{action.getName()});
                }
            }
        }

        @Override
        public void updateFolderState(Folder file) {
            updateFolderState(file.getReversion());
        }

        /**
         * Stores the revision in note_revision of this account's row.
         */
        @Override
        public void updateFolderState(int revision) {
            CardUtils.debug(TAG, "updateFolderState");
            ContentValues values = new ContentValues();
            values.put("note_revision", revision);

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    mAccountId);
            int row = mContext.getContentResolver().update(u, values, null, null);
            CardUtils.debug(TAG, "update note revision " + revision
                    + " row " + row);
        }

        /**
         * Lists this folder's rows as NoteStringAction objects holding the current note JSON. Rows
         * whose card has no note are left out and do not use up a revision number. The filters
         * work as in the file adapter.
         */
        @Override
        public Vector listFiles(String folder, int filter, int revision) {
            int rev = revision;
            Vector<NoteStringAction> v = new Vector<NoteStringAction>();
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            String where = "folder='" + mSyncParentFolder + "' AND sync_account_id="+mAccountId;
            switch (filter) {
                case ALL:{
                    where+=" AND sync_state<>-1";
                    break;
                }
                case ADD_DELETE_MODIFY:{
                    where+=" AND sync_state NOT IN(-1,0,4)";
                    break;
                }
            }
            String[] project = new String[]{"file_name",
                    "file_uid",
                    "sync_state",
                    "sync_timestamp",
                    "sync_revision",
                    "contact_sync_id"};
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    project,
                    where,
                    null,
                    null);
            if(cursor!=null){
                while(cursor.moveToNext()){
                    String name = cursor.getString(1);
                    cursor.getInt(4);
                    final long time = cursor.getLong(3);
                    int action = cursor.getInt(2);
                    String syncCardId = cursor.getString(5);
                    // full listing: drop pending deletions and upload everything else as new
                    if(filter == ALL ){
                        if(action == 2){
                            NoteUtil.deleteNoteByCid(mContext, syncCardId);
                            getContext().getContentResolver().delete(
                                    CONTENT_URI,
                                    "file_uid=? AND sync_account_id=" + getAccountId(), new String[]{name});
                        }
                        action = 1;
                    }

                    // The note is read by contact_sync_id, not by the file name.
                    String note = NoteUtil.getNoteJsonStringByCid(getContext(), syncCardId);
                    if (note != null) {
                        NoteStringAction noteAction = new NoteStringAction(name, rev, mSyncParentFolder, time
                                / 1000, action, syncCardId, note);
                        v.add(noteAction);
                        rev++;
                    }
                }
                cursor.close();
            }
            CardUtils.debug(TAG, "list note file count="+v.size());
            return v;
        }

        /**
         * The same counts as in the file adapter, for this folder and account.
         */
        @Override
        public int uploadCount(boolean del) {
            CardUtils.debug(TAG, "uploadCount");
            int count = 0;
            String s = del ? "sync_state=2"
                        : "(sync_state=1 OR sync_state=3)";
            String where = s +" AND sync_account_id="+mAccountId+" AND folder='"+mSyncParentFolder+"'";
            Cursor c = mContext.getContentResolver().query(CardContacts.FileSyncStateTable.CONTENT_URI,
                    new String[]{"_id"},
                    where, null, null);
            if(c!=null){
                if(c.moveToFirst()){
                    count = c.getCount();
                }
                c.close();
            }
            CardUtils.debug(TAG, "uploadCount count="+count);
            return count;
        }

        @Override
        public int getFileRevision(TSFile file) {
            String name = file.getName();
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"sync_revision", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+mAccountId, new String[]{name}, null);
            int revision = 0;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    revision = cursor.getInt(0);
                }
                cursor.close();
            }
            return revision;
        }

        /**
         * Reads note_revision, which is 0 when the account row is missing.
         */
        @Override
        public Folder getFolder() {
            CardUtils.debug(TAG, "getFolder");
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    mAccountId);
            Cursor c = mContext.getContentResolver()
                    .query(u, new String[] { "note_revision" },
                            null, null, null);
            int revision = 0;
            if(c!=null) {
                if (c.moveToNext()) {
                    revision = c.getInt(0);
                }
                c.close();
            }

            CardUtils.debug(TAG, "local note revision " + revision);
            return Folder.create("CamCard_Note", revision);
        }

        /**
         * Marks every note row of this account as changed and resets note_revision to 0.
         */
        @Override
        public void onHell(int serverRevision) {
            ContentValues values = new ContentValues();
            values.put("sync_state", 3);

            int row = getContext().getContentResolver().update(CardContacts.FileSyncStateTable.CONTENT_URI,
                    values, "folder='" + mSyncParentFolder + "' AND sync_account_id="+getAccountId(),
                    null);

            logger.debug("update " + row + " contacts ");

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    getAccountId());
            values.clear();
            values.put("note_revision", 0);
            getContext().getContentResolver().update(u, values, null, null);

        }

        /**
         * Records a state for the current account with the current time and no revision.
         */
        public void saveSyncStateToDB(String fileName, int state) {
            saveSyncStateToDB(fileName, state, System.currentTimeMillis(), 0, getAccountId());
        }

        /**
         * Inserts or updates a row, with contact_sync_id taken from the name before its first dot.
         * The name must contain a dot, otherwise substring throws.
         */
        public void saveSyncStateToDB(String fileName, int state, long time, int revision,
                long accountId) {
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                    new String[]{"_id", "sync_timestamp"},
                    "file_uid=?  AND  sync_account_id="+accountId, new String[]{fileName}, null);
            boolean hasData = false;
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    hasData = true;
                    cursor.getLong(1);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            if(time > 0) {
                CardUtils.info(TAG, "saveSyncStateToDB  time....." + time);
                values.put("sync_timestamp", time);
            }
            if(revision > 0)
                values.put("sync_revision", revision);
            int index = fileName.indexOf(".");
            String cid = fileName.substring(0, index);
            values.put("contact_sync_id", cid);
            values.put("sync_state", state);
            if(hasData){
                getContext().getContentResolver().update(CONTENT_URI,
                        values,
                        "file_uid=?  AND  sync_account_id="+accountId, new String[]{fileName});
            } else {
                values.put("file_name", fileName);
                values.put("folder", mSyncParentFolder);
                values.put("sync_account_id", accountId);
                values.put("file_uid", fileName);
                getContext().getContentResolver().insert(CONTENT_URI, values);
            }
        }

        public void deleteFileLocal(String fileName) {
            CardUtils.debug(TAG, "deleteFileLocal fileName=" + fileName);
            Uri CONTENT_URI = CardContacts.FileSyncStateTable.CONTENT_URI;
            Cursor cursor = getContext().getContentResolver().query(
                    CONTENT_URI,
                    new String[] {
                            "_id",
                            "sync_timestamp",
                            "sync_state" },
                    "file_uid=?  AND  sync_account_id=" + getAccountId(), new String[]{fileName}, null);
            long localState = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.getLong(1);
                    localState = cursor.getLong(2);
                }
                cursor.close();
            }
            // never uploaded: remove it locally, otherwise mark it for deletion on the server
            if (localState == 1) {
                int index = fileName.indexOf(".");
                // Unlike the other note methods, a name without a dot is used whole as the card
                // id.
                String cid = index > 0 ? fileName.substring(0, index) : fileName;
                NoteUtil.deleteNoteByCid(mContext, cid);
                getContext().getContentResolver().delete(
                        CONTENT_URI,
                        "file_uid=?  AND  sync_account_id=" + getAccountId(), new String[]{fileName});
            } else {
                ContentValues values = new ContentValues();
                values.put("sync_timestamp", System.currentTimeMillis());
                values.put("sync_state", 2);
                getContext().getContentResolver().update(
                        CONTENT_URI,
                        values,
                        "file_uid=?  AND  sync_account_id=" + getAccountId(), new String[]{fileName});
            }
        }
    }

    /**
     * Syncs cards as vCard files, named by their sync_cid plus ".vcf", and a settings.txt file
     * tied to the account row. Cards with sync_state 1 or 3 are uploaded and those with 2 deleted.
     * Listed cards are set to -1 until their upload is confirmed. Downloads go through saveContact
     * with type UNKNOWN, and the folder revision is kept in data_revision.
     */
    static class CardSyncOperation extends AbstractSyncAdapter {
        final String FOLDER;
        long currentCardId;
        ContentResolver resolver;
        Context context;
        long accountId;

        /**
         * currentCardId limits the change listing to cards that were waiting when the adapter was
         * built.
         */
        public CardSyncOperation(Context context, long id) {
            FOLDER = "CamCard";
            currentCardId = -1;
            resolver = context.getContentResolver();
            this.context = context;
            accountId = id;
            // highest id among the cards waiting to be uploaded
            String where = "sync_state <> 0 AND sync_state <> -1";
            Cursor c = resolver.query(CardContacts.CardTable.CONTENT_URI_SYNC, new String[]{"max(_id)"}, where, null,
                    null);
            if (c != null) {
                if (c.moveToNext()) {
                    // With no pending cards, max(_id) is NULL and reads as 0, so listFiles adds no
                    // cap.
                    currentCardId = c.getLong(0);
                }
                c.close();
            }
        }

        /**
         * Marks every card as changed and resets data_revision to 0.
         */
        @Override
        public void onHell(int serverRevision) {
            ContentValues values = new ContentValues();
            values.put("sync_state", 3);
            int row = resolver.update(CardContacts.CardTable.CONTENT_URI_SYNC, values, null, null);
            logger.debug("update " + row + " contacts ");
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
            values.clear();
            values.put("data_revision", 0);
            resolver.update(u, values, null, null);
        }

        /**
         * Applies a changed file from the server. A .vcf is matched to a card by sync_cid; any
         * other name reads the account row, whose account_state takes the place of sync_state.
         * With no match, the data is passed to addFile as text. A card with local changes is kept
         * when it is pending deletion, when its local time is newer, or when the server card is
         * unfinished while the local one is finished, unless the two conflict as tested below.
         */
        @Override
        public void modifyFile(String folder, String file, int revision, InputStream stream, long size, long time)
                throws IOException {
            byte[] b = new byte[(int) size];
            int all = 0;
            do {
                int tmp = stream.read(b, all, (int) size - all);
                if (tmp == -1)
                    throw new EOFException("Server close stream!");
                all += tmp;
            } while (all < size);
            logger.debug("read " + all + "bytes");
            // The name drops only the last extension, so "abc.vcf" gives "abc".
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            long ltime = 0;
            int cardState = 0;
            boolean flagCard = false;
            Cursor c;
            if (file.endsWith(".vcf")) {
                c = resolver.query(CardContacts.CardTable.CONTENT_URI_SYNC,
                        new String[]{"_id", "sync_timestamp", "sync_state", "recognize_state"},
                        "sync_cid=?", new String[]{name}, null);
                flagCard = true;
            } else {
                Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
                c = resolver.query(u, new String[]{"_id", "def_mcard_time", "account_state"}, null, null, null);
            }
            CardUtils.debug(TAG, "modifyFile c=" + c);
            if (c != null && c.moveToFirst()) {
                if (c.moveToFirst()) {
                    long id = c.getLong(0);
                    // Stored milliseconds become seconds for the comparison with the server time.
                    ltime = c.getLong(1) / 1000;
                    int state = c.getInt(2);
                    if (flagCard) {
                        cardState = c.getInt(3);
                    }
                    c.close();
                    boolean CCE_CONFLICT = false;
                    VCardEntry card = null;
                    // sync_state 0 means no local change, so the server version is applied without
                    // checks. .txt files also skip these checks.
                    if (state != 0 && !file.endsWith(".txt")) {
                        if (state == 2) {
                            return;
                        }
                        card = VCard.parseOneCard(b);
                        // The server state is cloud * 10 + card state; a card state that is not a
                        // number leaves it at 3004.
                        int serverState = 3004;
                        try {
                            serverState = card.getCloudState() * 10 + Integer.valueOf(card.getCardState());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // finished on the server while the local copy is still waiting and locally modified
                        if (serverState == 3004 && cardState / 10 == 100 && state == 3) {
                            // Example: server 3004 against a local recognize_state of 1003 with
                            // sync_state 3 is a conflict. The server content is saved, but the
                            // card stays pending upload.
                            CCE_CONFLICT = true;
                        }
                        if (!CCE_CONFLICT) {
                            logger.debug("time " + ltime + ">" + time + "?");
                            // Example: a local state of 3004 against a server state of 1001 keeps
                            // the local card, and so does any local time later than the server
                            // time.
                            if (ltime > time
                                    || serverState != 3004 && serverState != 4 && (cardState == 4 || cardState == 3004)) {
                                return;
                            }
                        }
                    }
                    logger.debug("modify id" + id);
                    // settings.txt is handed to updateSettings, which has an empty body in this
                    // class.
                    if (file.equals("settings.txt")) {
                        String setting = new String(b);
                        updateSettings(setting, revision, time);
                    } else if (file.endsWith(".vcf")) {
                        logger.debug("the vcf is:\n" + new String(b));
                        if (card == null) {
                            card = VCard.parseOneCard(b);
                        }
                        saveContact(card, id, resolver, context, CardUtils.RecognizieType.UNKNOWN, null);
                        ContentValues values = new ContentValues();
                        // On a conflict the card stays at sync_state 3, so the local copy is
                        // uploaded again; otherwise it is marked synced. Both cases store the
                        // server time in milliseconds.
                        if (CCE_CONFLICT) {
                            values.put("sync_state", 3);
                        } else {
                            values.put("sync_state", 0);
                        }
                        values.put("sync_timestamp", time * 1000);
                        Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                        resolver.update(u, values, null, null);
                    }
                } else {
                    c.close();
                }
            } else {
                // With no local match the file is treated as new, decoded with the default
                // charset.
                addFile(folder, file, revision, new String(b), time);
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * Applies a server deletion. For a .vcf, the matching card, its update data and its notes
         * are deleted and detail_isDelete is set in preferences, with no local time check. For
         * settings.txt, the default my-card id is reset to -1 only when the account's
         * def_mcard_time, in seconds, is older than the server time.
         */
        @Override
        public void deleteFile(String folder, String file, int revision, long time) {
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            Cursor c;
            if (file.endsWith(".vcf")) {
                c = resolver.query(CardContacts.CardTable.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                        "sync_cid=?", new String[]{name}, null);
            } else {
                Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
                c = resolver.query(u, new String[]{"_id", "def_mcard_time"}, null, null, null);
            }
            if (c != null) {
                if (c.moveToNext()) {
                    long id = c.getLong(0);
                    c.getLong(1);
                    c.close();
                    if (file.equals("settings.txt")) {
                        long aid = ((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
                        if (aid != -1) {
                            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);
                            Cursor cr = resolver.query(u, new String[]{"def_mcard_time"}, null, null, null);
                            if (cr != null && cr.moveToNext()) {
                                long utime = cr.getLong(0) / 1000;
                                if (utime < time) {
                                    CardUtils.setMyCardDefaultId(context, -1);
                                }
                            }
                        }
                    } else {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("detail_isDelete", true);
                        editor.commit();
                        CardUpdateUtil.deleteCardById(context, id);
                        NoteUtil.deleteNote(context, id);
                        Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                        resolver.delete(u, null, null);
                    }
                } else {
                    c.close();
                }
            }
        }

        /**
         * Adds or replaces a card from vCard text. An existing card with the same sync_cid is
         * rewritten in place; otherwise saveContact inserts a new one. A vCard that does not parse
         * is logged and nothing changes.
         */
        @Override
        public void addFile(String folder, String file, int revision, String content, long time) {
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            long _id = -1;
            if (file.endsWith(".vcf")) {
                Cursor c = resolver.query(CardContacts.CardTable.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                        "sync_cid=?", new String[]{name}, null);
                if (c.moveToFirst()) {
                    c.getLong(1);
                    _id = c.getLong(0);
                }
                c.close();
            }
            if (file.equals("settings.txt")) {
                String setting = content;
                updateSettings(setting, revision, time);
            } else if (file.endsWith(".vcf")) {
                logger.debug("the vcf is2:\n" + content);
                VCardEntry card = VCard.parseOneCard(content.getBytes());
                if (card == null) {
                    logger.error("ERROR:  vcf parse failed !!! we miss a file");
                } else {
                    // saveContact returns the new or the existing id, which is then marked synced
                    // with the server time and revision.
                    long id = saveContact(card, _id, resolver, context, CardUtils.RecognizieType.UNKNOWN, null);
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    values.put("sync_timestamp", time * 1000);
                    values.put("sync_revision", revision);
                    Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                    resolver.update(u, values, null, null);
                }
            }
        }

        /**
         * Stream form of the text addFile: it reads size bytes, then follows the same steps.
         */
        @Override
        public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            byte[] b = new byte[(int) size];
            int all = 0;
            do {
                int tmp = is.read(b, all, (int) size - all);
                if (tmp == -1)
                    throw new EOFException("Server close stream!");
                all += tmp;
            } while (all < size);
            logger.debug("read " + all + " bytes");
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            long _id = -1;
            if (file.endsWith(".vcf")) {
                Cursor c = resolver.query(CardContacts.CardTable.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                        "sync_cid=?", new String[]{name}, null);
                if (c.moveToFirst()) {
                    c.getLong(1);
                    _id = c.getLong(0);
                }
                c.close();
            }
            if (file.equals("settings.txt")) {
                String setting = new String(b);
                updateSettings(setting, revision, time);
            } else if (file.endsWith(".vcf")) {
                logger.debug("the vcf is:\n" + new String(b));
                VCardEntry card = VCard.parseOneCard(b);
                if (card == null) {
                    logger.error("ERROR:  vcf parse failed !!! we miss a file");
                } else {
                    long id = saveContact(card, _id, resolver, context, CardUtils.RecognizieType.UNKNOWN, null);
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    values.put("sync_timestamp", time * 1000);
                    values.put("sync_revision", revision);
                    Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                    resolver.update(u, values, null, null);
                }
            }
        }

        void updateSettings(String setting, int rev, long time) {
        }

        @Override
        public void updateFolderState(int revision) {
            ContentValues values = new ContentValues();
            values.put("data_revision", revision);
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
            int row = resolver.update(u, values, null, null);
            logger.debug("update revision " + revision + " row " + row);
        }

        @Override
        public void updateFolderState(Folder folder) {
            updateFolderState(folder.getReversion());
        }

        /**
         * Reads data_revision of the account; the cursor must be non-null, since it is used
         * without a check.
         */
        @Override
        public Folder getFolder() {
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
            Cursor c = resolver.query(u, new String[]{"data_revision"}, null, null, null);
            int revision = 0;
            if (c.moveToNext()) {
                revision = c.getInt(0);
            }
            c.close();
            logger.debug("local revision " + revision);
            return Folder.create("CamCard", revision);
        }

        /**
         * Returns the revision of the card whose sync_cid is the file name without its extension,
         * or -1 when there is no such card.
         */
        @Override
        public int getFileRevision(TSFile file) {
            String fname = file.getName();
            int i = fname.lastIndexOf(".");
            String name = fname;
            if (i != -1) {
                name = fname.substring(0, i);
            }
            Cursor c = resolver.query(CardContacts.CardTable.CONTENT_URI, new String[]{"sync_revision"},
                    "sync_cid=?", new String[]{name}, null);
            int rev = -1;
            if (c.moveToNext()) {
                rev = c.getInt(0);
            }
            c.close();
            return rev;
        }

        @Override
        public void updateFileState(UploadAction file) {
            // SettingAction results are ignored, and any other action's mContactId names the card
            // row.
            if (!(file instanceof SettingAction)) {
                ContatsAction action = (ContatsAction) file;
                String fname = file.getName();
                Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, action.mContactId);
                // A confirmed deletion removes the row. Any other action records
                // the uploaded name as sync_cid and marks the card synced.
                if (action.action == SyncAction.ACTION_DELETE) {
                    resolver.delete(u, null, null);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("sync_cid", fname);
                    values.put("sync_timestamp", System.currentTimeMillis());
                    CardContacts.updateContactSyncStat(context, action.mContactId, 0, false);
                    values.put("sync_revision", action.revision);
                    int row = resolver.update(u, values, null, null);
                    logger.debug("update contact sync stat " + u + "\t" + row);
                }
            }
        }

        /**
         * Counts pending deletions (2) or pending uploads (1 or 3) over all cards in the sync URI.
         */
        @Override
        public int uploadCount(boolean del) {
            int count = 0;
            String s = del ? "sync_state==2" : "sync_state==1 OR sync_state==3";
            Cursor c = resolver.query(CardContacts.CardTable.CONTENT_URI_SYNC, new String[]{"_id"}, s, null, null);
            if (c != null) {
                count = c.getCount();
                c.close();
            }
            return count;
        }

        /**
         * Lists cards for upload, each with its vCard text from vCardStream and a revision counted
         * up from baseVersion. ALL deletes cards pending deletion and sends every other card as
         * state 1, except states 5 and 6. ADD_DELETE_MODIFY lists changed cards up to
         * currentCardId. Each listed card is set to sync state -1, which both filters exclude.
         */
        @Override
        public Vector listFiles(String folder, int filter, int baseVersion) {
            Vector<ContatsAction> v = new Vector<ContatsAction>();
            String where = null;
            switch (filter) {
                case ALL:
                    where = "sync_state <> -1";
                    break;
                case ADD_DELETE_MODIFY:
                    where = "sync_state <> 0 AND sync_state <> -1"
                            + (currentCardId > 0 ? " AND _id<=" + currentCardId : "");
                    break;
                default:
                    break;
            }
            // the user's own card is not synced here
            long mycardId = CardUtils.getDefaultMyCardId(context, true);
            // Example: my card 7, the change filter and a cap of 50 give "(_ID <>7) AND
            // (sync_state <> 0 AND sync_state <> -1 AND _id<=50)".
            if (mycardId > 0) {
                if (where != null) {
                    where = "(_ID <>" + mycardId + ") AND (" + where + ")";
                } else {
                    where = "_ID <>" + mycardId;
                }
            }
            Cursor c = resolver.query(CardContacts.CardTable.CONTENT_URI_SYNC,
                    new String[]{"_id", "sync_cid", "sync_state", "last_modified_time", "cce_tags"}, where, null, null);
            int rev = baseVersion;
            while (c.moveToNext()) {
                long id = c.getLong(0);
                long time = c.getLong(3) / 1000;
                String name = c.getString(1);
                String cce_tags = c.getString(4);
                // vCard is null for a card whose recognize_state is 1001, since vCardStream
                // returns null for it.
                String vCard = vCardStream(id, resolver, name);
                int stat = c.getInt(2);
                if (filter == ALL) {
                    if (stat == 2) {
                        Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                        resolver.delete(uri, null, null);
                        continue;
                    }
                    if (stat != 5 && stat != 6) {
                        stat = 1;
                    }
                }
                ContatsAction action;
                // State 6 also carries the card's cce_tags.
                if (stat == 6) {
                    action = new ContatsAction(vCard, name, stat, rev, time, id, cce_tags);
                } else {
                    action = new ContatsAction(vCard, name, stat, rev, time, id);
                }
                rev++;
                v.add(action);
                CardContacts.updateContactSyncStat(context, id, -1, false);
            }
            c.close();
            // getSettings returns null in this class, so no settings entry is added.
            ContatsAction action = getSettings(resolver, accountId, rev);
            if (action != null) {
                v.add(action);
            }
            return v;
        }

        ContatsAction getSettings(ContentResolver resolver, long aid, int revision) {
            return null;
        }
    }

    /**
     * Syncs groups as files named by sync_gid. A group's name and description come from
     * Group.parse on download and go up through GroupAction, and the folder revision is kept in
     * group_revision. Adding and deleting keep group_index contiguous.
     */
    static class GroupSyncOperation extends AbstractSyncAdapter {
        final String FOLDER;
        ContentResolver resolver;
        Context context;
        long accountId;

        public GroupSyncOperation(Context context, long id) {
            FOLDER = "CamCard_Group";
            resolver = context.getContentResolver();
            this.context = context;
            accountId = id;
        }

        @Override
        public void onHell(int serverRevision) {
            ContentValues values = new ContentValues();
            values.put("sync_state", 3);
            int row = resolver.update(CardContacts.Groups.CONTENT_URI_SYNC, values, null, null);
            logger.debug("update " + row + " groups ");
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
            values.clear();
            values.put("group_revision", 0);
            resolver.update(u, values, null, null);
        }

        /**
         * Applies a changed group. An unknown sync_gid is ignored, and so is a group that is
         * pending deletion or was changed locally more recently. Otherwise the name and
         * description are replaced and the group is marked synced.
         */
        @Override
        public void modifyFile(String folder, String file, int revision, InputStream stream, long size, long time)
                throws IOException {
            byte[] b = new byte[(int) size];
            int all = 0;
            do {
                int tmp = stream.read(b, all, (int) size - all);
                if (tmp == -1)
                    throw new EOFException("Server close stream!");
                all += tmp;
            } while (all < size);
            logger.debug("read " + all + "bytes");
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI,
                    new String[]{"_id", "sync_timestamp", "sync_state"}, "sync_gid=?", new String[]{name}, null);
            if (c.moveToNext()) {
                long id = c.getLong(0);
                long ltime = c.getLong(1) / 1000;
                int state = c.getInt(2);
                c.close();
                if (state != 0) {
                    if (state == 2) {
                        return;
                    }
                    logger.debug("time " + ltime + ">" + time + "?");
                    if (ltime > time) {
                        return;
                    }
                }
                logger.debug("modify id" + id);
                Group g = Group.parse(new String(b));
                ContentValues values = new ContentValues();
                values.put("group_desc", g.description);
                values.put("group_name", g.name);
                values.put("sync_state", 0);
                values.put("sync_timestamp", time * 1000);
                Uri u = ContentUris.withAppendedId(CardContacts.Groups.CONTENT_URI, id);
                resolver.update(u, values, null, null);
            } else {
                c.close();
            }
        }

        /**
         * Deletes the group with this sync_gid without a time check; an unknown gid does nothing.
         */
        @Override
        public void deleteFile(String folder, String file, int revision, long time) {
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                    "sync_gid=?", new String[]{name}, null);
            if (c.moveToNext()) {
                long id = c.getLong(0);
                c.close();
                deleteGroup(id);
            } else {
                c.close();
            }
        }

        /**
         * Adds or updates a group when the local time is not newer. With no local row the time is
         * 0, so the server version is always applied. The row gets the server time in milliseconds
         * and the revision as sync_version.
         */
        @Override
        public void addFile(String folder, String file, int revision, String content, long time) {
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                    "sync_gid=?", new String[]{name}, null);
            long ltime = 0;
            long id = -1;
            if (c.moveToNext()) {
                ltime = c.getLong(1) / 1000;
                id = c.getLong(0);
            }
            c.close();
            if (ltime <= time) {
                Group g = Group.parse(content);
                ContentValues cardValues = new ContentValues();
                cardValues.put("group_name", g.name);
                cardValues.put("group_desc", g.description);
                cardValues.put("sync_gid", name);
                cardValues.put("sync_state", 0);
                cardValues.put("sync_timestamp", time * 1000);
                cardValues.put("sync_version", revision);
                if (id > 0) {
                    resolver.update(CardContacts.Groups.CONTENT_URI, cardValues, "_id=" + id, null);
                } else {
                    addGroup(cardValues);
                }
            }
        }

        /**
         * Stream form: it reads size bytes, then follows the text addFile.
         */
        @Override
        public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
                throws IOException {
            byte[] b = new byte[(int) size];
            int all = 0;
            do {
                int tmp = is.read(b, all, (int) size - all);
                if (tmp == -1)
                    throw new EOFException("Server close stream!");
                all += tmp;
            } while (all < size);
            logger.debug("read " + all + " bytes");
            int i = file.lastIndexOf(".");
            String name = file;
            if (i != -1) {
                name = file.substring(0, i);
            }
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                    "sync_gid=?", new String[]{name}, null);
            long ltime = 0;
            long id = -1;
            if (c.moveToNext()) {
                ltime = c.getLong(1) / 1000;
                id = c.getLong(0);
            }
            c.close();
            if (ltime <= time) {
                Group g = Group.parse(new String(b));
                ContentValues cardValues = new ContentValues();
                cardValues.put("group_name", g.name);
                cardValues.put("group_desc", g.description);
                cardValues.put("sync_gid", name);
                cardValues.put("sync_state", 0);
                cardValues.put("sync_timestamp", time * 1000);
                cardValues.put("sync_version", revision);
                if (id > 0) {
                    resolver.update(CardContacts.Groups.CONTENT_URI, cardValues, "_id=" + id, null);
                } else {
                    addGroup(cardValues);
                }
            }
        }

        @Override
        public void updateFolderState(int revision) {
            ContentValues values = new ContentValues();
            values.put("group_revision", revision);
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
            int row = resolver.update(u, values, null, null);
            logger.debug("update revision " + revision + " row " + row);
        }

        @Override
        public void updateFolderState(Folder folder) {
            updateFolderState(folder.getReversion());
        }

        /**
         * A non-positive account id reports revision 0 without a query.
         */
        @Override
        public Folder getFolder() {
            int revision = 0;
            if (accountId > 0) {
                Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, accountId);
                Cursor c = resolver.query(u, new String[]{"group_revision"}, null, null, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        revision = c.getInt(0);
                    }
                    c.close();
                }
            }
            logger.debug("local revision " + revision);
            return Folder.create("CamCard_Group", revision);
        }

        /**
         * Returns the group's sync_version, or -1 when no group matches.
         */
        @Override
        public int getFileRevision(TSFile file) {
            String fname = file.getName();
            int i = fname.lastIndexOf(".");
            String name = fname;
            if (i != -1) {
                name = fname.substring(0, i);
            }
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"sync_version"},
                    "sync_gid=?", new String[]{name}, null);
            int rev = -1;
            if (c != null) {
                if (c.moveToNext()) {
                    rev = c.getInt(0);
                }
                c.close();
            }
            return rev;
        }

        /**
         * A confirmed action of 0, 1 or 3 records the uploaded name as sync_gid and marks the
         * group synced; any other action deletes the group row. mContactId holds the group's row
         * id.
         */
        @Override
        public void updateFileState(UploadAction file) {
            GroupAction action = (GroupAction) file;
            String fname = file.getName();
            Uri u = ContentUris.withAppendedId(CardContacts.Groups.CONTENT_URI, action.mContactId);
            if (action.action != 1 && action.action != 3 && action.action != 0) {
                resolver.delete(u, null, null);
            } else {
                ContentValues values = new ContentValues();
                values.put("sync_gid", fname);
                values.put("sync_timestamp", System.currentTimeMillis());
                CardContacts.updateGroupSyncStat(context, action.mContactId, 0, false);
                values.put("sync_version", action.revision);
                int row = resolver.update(u, values, null, null);
                logger.debug("update group sync stat " + u + "\t" + row);
            }
        }

        /**
         * Counts over all groups in the sync URI.
         */
        @Override
        public int uploadCount(boolean del) {
            int count = 0;
            String s = del ? "sync_state==2" : "sync_state==1 OR sync_state==3";
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI_SYNC, new String[]{"_id"}, s, null, null);
            if (c != null) {
                count = c.getCount();
                c.close();
            }
            return count;
        }

        /**
         * Lists groups for upload, with revisions counted from baseVersion. ALL deletes groups
         * pending deletion and sends all other groups as state 1. The icon path is the thumbnail
         * folder plus group_icon. Each listed group is set to -1.
         */
        @Override
        public Vector listFiles(String folder, int filter, int baseVersion) {
            Vector<ContatsAction> v = new Vector<ContatsAction>();
            String where = null;
            switch (filter) {
                case ALL:
                    where = "sync_state <> -1";
                    break;
                case ADD_DELETE_MODIFY:
                    where = "sync_state <> 0 AND sync_state <> -1";
                    break;
                default:
                    break;
            }
            Cursor c = resolver.query(CardContacts.Groups.CONTENT_URI_SYNC,
                    new String[]{"_id", "group_name", "group_desc", "sync_gid", "group_icon", "group_create_date",
                    "sync_state", "last_modified_time"}, where, null, null);
            int rev = baseVersion;
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(3);
                String gname = c.getString(1);
                String gdesc = c.getString(2);
                String icon = c.getString(4);
                long time = c.getLong(7) / 1000;
                int stat = c.getInt(6);
                if (filter == ALL) {
                    if (stat == 2) {
                        Uri uri = ContentUris.withAppendedId(CardContacts.Groups.CONTENT_URI, id);
                        resolver.delete(uri, null, null);
                        continue;
                    }
                    stat = 1;
                }
                GroupAction action = new GroupAction(id, name, gname, gdesc,
                        Const.BCR_CATEGORY_THUMBNAIL_FOLDER + icon,
                        stat, rev, time);
                v.add(action);
                CardContacts.updateGroupSyncStat(context, id, -1, false);
                rev++;
            }
            c.close();
            return v;
        }

        // new groups are appended after the highest group_index
        private void addGroup(ContentValues values) {
            // Example: a highest index of 4 gives 5, and no groups or a negative highest index
            // gives 1. A null cursor inserts the group without a group_index.
            Cursor cursor = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"group_index"}, null, null,
                    "group_index ASC");
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int num = cursor.getInt(0);
                    if (num >= 0) {
                        values.put("group_index", num + 1);
                    } else {
                        values.put("group_index", 1);
                    }
                } else {
                    values.put("group_index", 1);
                }
                cursor.close();
            }
            resolver.insert(CardContacts.Groups.CONTENT_URI, values);
        }

        // shifts the index of every following group down by one before deleting
        private void deleteGroup(long groupId) {
            // Example: with indexes 1, 2 and 3, deleting the group at 2 leaves 1 and 2. Groups are
            // walked in index order, only the ones after the deleted group shift, and an index of
            // 0 is never lowered. The group's links to cards are deleted with it.
            Cursor cursor = resolver.query(CardContacts.Groups.CONTENT_URI, new String[]{"_id", "group_index"}, null,
                    null, "group_index ASC");
            if (cursor != null) {
                boolean updateGroupNum = false;
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    if (updateGroupNum) {
                        int num = cursor.getInt(1);
                        if (num > 0) {
                            values.put("group_index", num - 1);
                            resolver.update(CardContacts.Groups.CONTENT_URI, values, "_id = " + cursor.getLong(0), null);
                            values.clear();
                        }
                    }
                    if (groupId == cursor.getLong(0)) {
                        updateGroupNum = true;
                    }
                }
                cursor.close();
            }
            Uri u = ContentUris.withAppendedId(CardContacts.Groups.CONTENT_URI, groupId);
            resolver.delete(u, null, null);
            resolver.delete(CardContacts.CardRelation.CONTENT_URI, "group_id=" + groupId, null);
        }
    }


}
