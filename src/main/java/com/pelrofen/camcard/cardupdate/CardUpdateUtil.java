/*
 * Applies a server-side update to a saved business card. A downloaded vCard and its front and back
 * images are stored in a temporary folder for that card, then parsed into the app's card table and
 * card content rows. DownloadNewCardTask runs downloadNewCard and marks the card-update message as
 * downloaded. updateNewCard then uses those files, and cancelCardUpdate discards them. The
 * per-card temporary folder, named by the card's sync id, is the state these steps share:
 * downloadNewCard fills it, updateNewCard moves its images into permanent storage, and both
 * updateNewCard and cancelCardUpdate delete it along with the message.
 */
package com.pelrofen.camcard.cardupdate;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import app.cytatia.CytaTiaUtil;
import com.pelrofen.camcard.cardholder.IntroCards;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.tianshu.TianShuAPI;
import app.net.ShortUuid;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.MessageAPI;
import com.pelrofen.tianshu.message.MsgId;
import com.pelrofen.tianshu.message.MsgUserReadMsgReq;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.ContactManager;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardUpdateUtil {

    public static String TAG = "CardUpdateUtil";

    public static final String CHANNEL = "CamCard";
    public static final String CONTACT_ID = "contact_id";

    public static final String FRONTIMAGE = "frontImage.jpg";
    public static final String BACKIMAGE = "backImage.jpg";
    public static final String HEADTEMP = "headTemp";
    public static final String CARDUPDATEENTITY = "cardUpdateEntity";
    /**
     * Each pending update has its own subfolder named by the card's sync id, holding <id>.vcf,
     * frontImage.jpg and backImage.jpg. downloadNewCard writes these files, updateNewCard reads
     * and moves them, and deleteNewCardTempFiles removes the subfolder.
     */
    public static final String CARD_UPDATE_TEMPF_FOLDER = Const.CARD_TMP_FOLDER + "cardUpdate/";

    /**
     * Returns true only when the default own-card id is above zero, so zero or a negative id
     * counts as having no card.
     */
    public static boolean isHaveMyCard(Context context) {
        if (CardUtils.getDefaultMyCardId(context) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the content rows of the local card whose sync id is mVCF_ID with the contents of
     * the downloaded vCard. Nothing happens when no local card has that sync id. Only the first
     * entry parsed from the .vcf is used, and IO errors from opening or reading it propagate to
     * the caller.
     */
    public static void updateNewCard(Context mContext,
            CardUpdateEntity mCardUpdateEntity) throws Exception {
        long contactId = getContactIdByVCFId(mContext, mCardUpdateEntity.mVCF_ID);
        if (contactId != -1) {
            ContactManager contactManager = new ContactManager(mContext);
            // The system contact link is read before any rows change, so the later decision to
            // push to the system contact depends on the card's state before this update.
            String dSystemContactId = contactManager.getSystemContactIds(contactId);
            File mCardVCF = new File(CARD_UPDATE_TEMPF_FOLDER + mCardUpdateEntity.mVCF_ID + "/"
                    + mCardUpdateEntity.mVCF_ID + ".vcf");
            InputStream in = new FileInputStream(mCardVCF);
            VCardEntry vCardEntry;
            try {
                vCardEntry = VCard.parse(in).get(0);
            } finally {
                in.close();
            }
            String templateId = null;
            File mTemplateImage = new File(CARD_UPDATE_TEMPF_FOLDER + mCardUpdateEntity.mVCF_ID
                    + "/"
                    + FRONTIMAGE);
            // When no front image was downloaded, one is drawn from the template named in the
            // vCard and written, encrypted, to the same temp path, so the front-image step in
            // saveIntroCards2CardContent finds a file. templateId stays null whenever a downloaded
            // front image exists, which later selects the sync path instead of the template path.
            if (!mTemplateImage.exists()) {
                templateId = vCardEntry.getCardTemplate();
                // An unknown or null template id yields index 0, so the first bundled template is
                // the fallback.
                int indexOfTemplateId = getIndexOfCardTemplate(vCardEntry.getCardTemplate(),
                        mContext);
                List<CardTemplate> cardTemplates = getCardTemplates(mContext);
                // If the bundled template archive cannot be read, no image is drawn, but
                // templateId is already set and the update continues.
                if (cardTemplates != null) {
                    Bitmap bitmap = CardDraw.drawCard(vCardEntry, cardTemplates.get(indexOfTemplateId));
                    String templateImagePath = ShortUuid.gen() + ".jpg";
                    vCardEntry.addPhoto(templateImagePath);
                    mTemplateImage = new File(CARD_UPDATE_TEMPF_FOLDER + mCardUpdateEntity.mVCF_ID
                            + "/" + FRONTIMAGE);
                    ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(
                            mTemplateImage.getAbsolutePath());
                    try {
                        // The image is saved as JPEG at quality 80, and the finally block closes
                        // the stream even if compression throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            }

            // Only templateId is carried into saveIntroCards2CardContent; a null value means no
            // template row is written there.
            IntroCards mIntroCards = new IntroCards();
            mIntroCards.templateId = templateId;
            // The card table row is updated before the old content rows are deleted. Passing
            // source -1 leaves card_source unchanged.
            updateIntroCards2CardTable(mContext, vCardEntry, dSystemContactId, -1, contactId);
            String where = null;
            List<VCardEntry.PhotoData> photoLis = vCardEntry.getPhotoList();
            // If the new vCard brings no photo but the card already has an avatar row (type 15),
            // the delete below skips that type so the old avatar survives. Otherwise where stays
            // null and every content row of the card is deleted.
            if (photoLis == null || photoLis.size() <= 0) {
                if (hasAvatarLocal(mContext, contactId)) {
                    // 保留本地头像
                    where = "content_mimetype!=15";
                }
            }
            if (!TextUtils.isEmpty(CytaTiaUtil.getUserIdByCardId(mContext, contactId))) {
                vCardEntry.setUid(CytaTiaUtil.getUserIdByCardId(mContext, contactId));
            }
            // This delete must come before saveIntroCards2CardContent, which only inserts and
            // would otherwise duplicate every field.
            mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                            contactId), where, null);
            saveIntroCards2CardContent(mContext, vCardEntry, contactId, mIntroCards, mCardUpdateEntity.mVCF_ID);
            CardContacts.updateContactSyncStat(mContext, contactId, 3, true);
            // Only cards already linked to a system contact are pushed to it.
            if (!TextUtils.isEmpty(dSystemContactId)) {
                CardUtils.debug(TAG, "updateNewCard replaceCamCardContact2SystemContact contact_id:" + contactId);
                contactManager.replaceCamCardContact2SystemContact(contactId);
            }
            // Cleanup runs last, so if an earlier step throws, the update message and the temp
            // folder are left in place.
            MessageUtil.deleteCardUpdateMessage(mContext, mCardUpdateEntity.mVCF_ID);
            deleteNewCardTempFiles(mCardUpdateEntity.mVCF_ID);
            CardUtils.debug(TAG, "updateNewCard ok");
        }

    }

    /**
     * Returns true as soon as the card has at least one content row of type 15, the avatar type
     * that updateNewCard preserves; a null cursor counts as no avatar.
     */
    public static boolean hasAvatarLocal(Context context, long contactId) {
        boolean hasAvatarLocal = false;
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                contactId);
        Cursor c = context.getContentResolver().query(uri, new String[] {
                "_id"
        }, "content_mimetype=15", null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                hasAvatarLocal = true;
            }
            c.close();
        }
        return hasAvatarLocal;
    }

    /**
     * Builds one insert per field of the parsed card under the card's content URI and applies them
     * all in one batch. It never deletes, so callers clear the old rows first, as updateNewCard
     * does. Front and back images are moved out of the temp folder named by
     * mCardUpdateEntityVCFID. A null ic.templateId queues the front image for sync; a non-null one
     * keeps it in local storage and adds a template row.
     */
    public static void saveIntroCards2CardContent(Context context, VCardEntry cardDraw,
            long contactId, IntroCards ic, String mCardUpdateEntityVCFID) {
        String templateId = ic.templateId;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                contactId);

        String bcrImgDir = Const.BCR_IMG_SYNC_DIR;
        SyncUtil.ImageSyncOperation ims = new SyncUtil.ImageSyncOperation(
                context.getApplicationContext());
        File dirFile = new File(bcrImgDir);
        // Makes sure the sync folder exists before syncFile copies images into it.
        if (!dirFile.exists()) {

            dirFile.mkdirs();
        }

        // 名片基础信息
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
        // Type 1 holds the name parts. data1 is the display name that getDisplayNameByVCFId reads
        // back, and data8 and data7 hold the pinyin of the family and given names.
        builder.withValue("content_mimetype", 1);
        builder.withValue("data3", cardDraw.getFamilyName());
        builder.withValue("data2", cardDraw.getGivenName());
        builder.withValue("data5", cardDraw.getMiddleName());
        builder.withValue("data6", cardDraw.getSuffix());
        builder.withValue("data4", cardDraw.getPrefix());
        builder.withValue("data1", cardDraw.getDisplayName());
        builder.withValue("data8",
                CardUtils.getStringPinyin(cardDraw.getFamilyName(), true));
        builder.withValue("data7",
                CardUtils.getStringPinyin(cardDraw.getGivenName(), false));
        ops.add(builder.build());
        // 名片头像
        List<VCardEntry.PhotoData> photoList = cardDraw.getPhotoList();
        // Only the first photo is used: it is decoded and saved again as a thumbnail file named by
        // the current date, and a type-15 row points at that path. A decode or save failure,
        // including running out of memory, only drops the avatar row.
        if (photoList != null && photoList.size() > 0) {
            byte[] headTemp = photoList.get(0).photoBytes;
            if (headTemp != null) {
                try {
                    Bitmap photo = BitmapFactory.decodeByteArray(
                            headTemp, 0, headTemp.length);
                    String thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER
                            + CardUtils.getDateAsName();
                    CardUtils.storeBitmap(thumbPath, photo);
                    builder = ContentProviderOperation.newInsert(uri);
                    builder.withValue("content_mimetype", 15);
                    builder.withValue("data1", thumbPath);
                    ops.add(builder.build());
                } catch (Exception e1) {
                    e1.printStackTrace();
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                    System.gc();
                }
            }
        }
        String cardFrontImage = cardDraw.getCardPhoto();
        int cardFrontAngle = cardDraw.getAngle();
        String cardImg = null;
        String trimedCardImg = null;
        // 名片正面
        if (cardFrontImage != null) {
            File camcardImageFile = new File(CARD_UPDATE_TEMPF_FOLDER + mCardUpdateEntityVCFID + "/"
                    + FRONTIMAGE);
            // The permanent file gets a fresh short id as its name instead of the temp name.
            File bussinessCardImageFile = new File(Const.BCR_IMG_STORAGE_DIR + ShortUuid.gen()+ ".jpg");
            if (camcardImageFile.exists()) {
                camcardImageFile.renameTo(bussinessCardImageFile);
            }
            // Without a template, syncFile puts a copy in the sync folder and returns its final
            // name. data1 then points to that name under local storage and data2 to the sync copy,
            // which is queued for upload. With a template, data1 is the renamed file itself and
            // data2 stays null.
            if (TextUtils.isEmpty(templateId)) {// 没有模版

                String finalNamePic = CardUtils.syncFile(
                        bussinessCardImageFile.getAbsolutePath(), null,
                        bcrImgDir);
                cardImg = bcrImgDir + finalNamePic;

                trimedCardImg = Const.BCR_IMG_STORAGE_DIR + finalNamePic;

                // 增加到同步队列中去
                ims.addFileLocal(null, finalNamePic);
            } else {// 有模版
                trimedCardImg = bussinessCardImageFile.getAbsolutePath();
            }
            builder = ContentProviderOperation.newInsert(uri);
            builder.withValue("content_mimetype", 12);
            // Only angles from 1 to 359 are stored: 90 is written to data4, while 0, 360 or a
            // negative angle leaves data4 unset.
            if (cardFrontAngle > 0 && cardFrontAngle < 360) {
                builder.withValue("data4", cardFrontAngle);
            }

            builder.withValue("data1", trimedCardImg);
            builder.withValue("data2", cardImg);
            try {
                // inSampleSize 2 asks BitmapFactory for half the width and height, so a 2000x1200
                // image is decoded as 1000x600 before the thumbnail is made, which cuts memory
                // use.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 2;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap photo = CardUtils.loadBitmap(trimedCardImg, opt, cardFrontAngle);
                if (photo != null) {
                    photo = CardUtils.getCardThumbFromBitmap(context, photo);
                }

                String thumbPath = Const.BCR_IMG_THUMBNAIL_FOLDER
                        + CardUtils.getDateAsName() + "thumb.jpg";
                // data5 is set only when the thumbnail was stored, so a null bitmap or a failed
                // save leaves the row without a thumbnail path.
                if (CardUtils.storeBitmap(thumbPath, photo)) {
                    // 保存名片缩略图成功
                    builder.withValue("data5", thumbPath);
                }
                if (photo != null) {
                    photo.recycle();
                }
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
            }
            ops.add(builder.build());
        }

        // 名片背面
        cardImg = null;
        String mCardBackImageName = cardDraw.getBackPhoto();
        String trimedCardImgBack = null;
        int cardBackAngle = cardDraw.getBackAngle();
        if (mCardBackImageName != null) {
            File camcardImageFile = new File(CARD_UPDATE_TEMPF_FOLDER + mCardUpdateEntityVCFID + "/"
                    + BACKIMAGE);
            // Unlike the front, the back image keeps the file name given by the vCard. It is
            // always passed through syncFile and queued for upload, whether or not a template is
            // used.
            File bussinessCardImageFile = new File(Const.BCR_IMG_STORAGE_DIR + mCardBackImageName);
            if (camcardImageFile.exists()) {
                camcardImageFile.renameTo(bussinessCardImageFile);
            }
            String finalNamePic = CardUtils.syncFile(
                    bussinessCardImageFile.getAbsolutePath(), null,
                    bcrImgDir);
            cardImg = bcrImgDir + finalNamePic;
            trimedCardImgBack = Const.BCR_IMG_STORAGE_DIR
                    + finalNamePic;
            // 增加到同步队列中去
            ims.addFileLocal(null, finalNamePic);

            builder = ContentProviderOperation.newInsert(uri);
            builder.withValue("content_mimetype", 13);
            if (cardBackAngle > 0 && cardBackAngle < 360) {
                builder.withValue("data4", cardBackAngle);
            }
            builder.withValue("data1", trimedCardImgBack); // 背面压缩后的名片
            builder.withValue("data2", cardImg); // 用于上传的名片原始尺寸
            ops.add(builder.build());
        }

        List<VCardEntry.PhoneData> phones = cardDraw.getPhoneList();
        if (phones != null) {
            for (VCardEntry.PhoneData phone : phones) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 2);
                builder.withValue("data2", phone.type);
                builder.withValue("data3", phone.label);
                builder.withValue("data1", phone.data);
                ops.add(builder.build());
            }
        }
        List<VCardEntry.EmailData> emails = cardDraw.getEmailList();
        if (emails != null) {
            for (VCardEntry.EmailData email : emails) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 5);
                builder.withValue("data2", email.type);
                builder.withValue("data3", email.label);
                builder.withValue("data1", email.data);
                ops.add(builder.build());
            }
        }
        List<VCardEntry.PostalData> addr = cardDraw.getPostalList();
        if (addr != null) {
            for (VCardEntry.PostalData a : addr) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 3);
                builder.withValue("data2", a.type);
                builder.withValue("data3", a.label);
                builder.withValue("data9", a.country);
                builder.withValue("data6", a.localty);
                builder.withValue("data7", a.region);
                builder.withValue("data4", a.street);
                builder.withValue("data8", a.postalCode);
                builder.withValue("data5", a.extendedAddress);
                builder.withValue("data1",
                        a.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
                ops.add(builder.build());
            }
        }

        // Only the first organization whose company name equals getCorpSort is marked is_primary.
        // hasPrimary blocks later matches, so if two entries both carry that company name, only
        // the first gets the flag.
        boolean hasPrimary = false;
        String corpSort = cardDraw.getCorpSort();
        List<VCardEntry.OrganizationData> corps = cardDraw.getOrganizationList();
        if (corps != null) {
            for (VCardEntry.OrganizationData corp : corps) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 4);
                builder.withValue("data2", corp.type);
                builder.withValue("data3", corp.label);
                builder.withValue("data6", corp.companyName);
                builder.withValue("data5", corp.departmentName);
                builder.withValue("data1", corp.getFormattedString());
                builder.withValue("data4", corp.titleName);
                if (corpSort != null && corpSort.equals(corp.companyName) && !hasPrimary) {
                    hasPrimary = true;
                    builder.withValue("is_primary", true);
                }

                ops.add(builder.build());
            }
        }
        List<VCardEntry.ImData> ims1 = cardDraw.getImList();
        if (ims1 != null) {
            // The protocol is written to both data4 and data2, and the custom protocol to both
            // data3 and data5.
            for (VCardEntry.ImData im1 : ims1) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 6);
                builder.withValue("data4", im1.protocol);
                builder.withValue("data2", im1.protocol);
                builder.withValue("data3", im1.customProtocol);
                builder.withValue("data5", im1.customProtocol);
                builder.withValue("data1", im1.data);
                ops.add(builder.build());
            }
        }
        List<VCardEntry.WebSiteData> webs = cardDraw.getWebsiteList();
        if (webs != null) {
            for (VCardEntry.WebSiteData web : webs) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 7);
                builder.withValue("data2", web.type);
                builder.withValue("data3", web.label);
                builder.withValue("data1", web.data);
                ops.add(builder.build());
            }
        }
        List<VCardEntry.SnsData> snss = cardDraw.getSnsList();
        if (snss != null) {
            for (VCardEntry.SnsData sns : snss) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 10);
                builder.withValue("data2", sns.type);
                builder.withValue("data3", sns.label);
                builder.withValue("data1", sns.data);
                ops.add(builder.build());
            }
        }
        List<String> nick = cardDraw.getNickNameList();
        if (nick != null) {
            // The break keeps only the first nickname; the notes loop below does the same.
            for (String name : nick) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 9);
                builder.withValue("data1", name);
                ops.add(builder.build());
                break;
            }
        }

        List<String> notes = cardDraw.getNotes();
        if (notes != null) {
            for (String n : notes) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 8);
                builder.withValue("data1", n);
                ops.add(builder.build());
                break;
            }
        }
        List<VCardEntry.EventData> an = cardDraw.getAnniversaryList();
        if (an != null) {
            for (VCardEntry.EventData anniversary1 : an) {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("content_mimetype", 11);
                builder.withValue("data1", anniversary1.data);
                builder.withValue("data3", anniversary1.label);
                builder.withValue("data2", anniversary1.type);
                ops.add(builder.build());
            }
        }
        // A template row is written only when updateNewCard found no downloaded front image and
        // the vCard names a template.
        if (templateId != null) {
            builder = ContentProviderOperation.newInsert(uri);
            builder.withValue("content_mimetype", 14);
            builder.withValue("data1", templateId);
            ops.add(builder.build());
        }
        // Batch failures are printed and not rethrown, so updateNewCard goes on to its sync-state
        // and cleanup steps either way.
        try {
            context.getContentResolver().applyBatch(CardContacts.AUTHORITY, ops);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        } catch (OperationApplicationException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Updates the card's own table row: recognition state, system contact link, hypercard fields
     * when the vCard carries a hypercard id, and the name and company sort keys. card_source is
     * written only when source is positive.
     */
    private static void updateIntroCards2CardTable(Context context, VCardEntry v,
            String systemContactId, int source, long contactId) {

        ContentValues values = new ContentValues();
        values.put("recognize_state", 4);
        values.put("sys_contact_id", systemContactId);
        if (source > 0) {
            values.put("card_source", source);
        }
        String hyperCardId = v.getHyperCardId();
        if (!TextUtils.isEmpty(hyperCardId)) {
            values.put("hypercard_id", hyperCardId);
            values.put("hypercard_updated", 2);
        }

        String tmp = v.getDisplayName();
        String pyFamilyName = v.getPyFamilyName();
        String pyGivenName = v.getPyGivenName();
        String familyname = v.getFamilyName();
        String givenname = v.getGivenName();
        String pyname;
        // When both the family and given names are in Western script, the given name comes first;
        // otherwise the family name does. For example, family "smith" and given "john" give
        // "johnsmith" for a Western name. If both pinyin parts are empty, the pinyin of the
        // display name is used instead.
        if (CardUtils.isWestChars(familyname) && CardUtils.isWestChars(givenname)) {
            pyname = (TextUtils.isEmpty(pyGivenName) ? "" : pyGivenName)
                    + (TextUtils.isEmpty(pyFamilyName) ? "" : pyFamilyName);
        } else {
            pyname = (TextUtils.isEmpty(pyFamilyName) ? "" : pyFamilyName)
                    + (TextUtils.isEmpty(pyGivenName) ? "" : pyGivenName);
        }
        if (TextUtils.isEmpty(pyname)) {
            pyname = CardUtils.getStringPinyin(tmp, false);
        }

        values.put("sort_name_pinyin", pyname);

        // The company sort key is chosen in this order: the vCard's company pinyin, then the
        // pinyin of getCorpSort, then the first organization flagged primary, then the first
        // organization. With no organizations, getCompanyPinyin receives null.
        String py = v.getPyCorp();
        if (!TextUtils.isEmpty(py)) {
            values.put("sort_comapny_pinyin", py);
        } else {
            String cmp = v.getCorpSort();
            if (!TextUtils.isEmpty(cmp)) {
                values.put("sort_comapny_pinyin",
                        CardUtils.getCompanyPinyin(cmp));
            } else {
                List<VCardEntry.OrganizationData> corps = v.getOrganizationList();
                String company = null;
                if (corps != null) {
                    for (VCardEntry.OrganizationData corp : corps) {
                        if (corp.isPrimary) {
                            company = corp.companyName;
                            break;
                        }
                    }
                    if (company == null && corps != null && corps.size() > 0) {
                        company = corps.get(0).companyName;
                    }
                }
                values.put("sort_comapny_pinyin",
                        CardUtils.getCompanyPinyin(company));
            }

        }
        context.getContentResolver().update(
                ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, contactId), values,
                null, null);

    }

    /**
     * Searches the list in order with TextUtils.equals, so a null id matches only a template whose
     * id is also null. With ids [a, b, c], "b" gives 1. A miss, or a template list that could not
     * be read, gives 0. Each call reloads the templates through getCardTemplates.
     */
    public static int getIndexOfCardTemplate(String templateId, Context context) {
        int i = 0;
        List<CardTemplate> cardTemplates = CardUpdateUtil.getCardTemplates(context);
        if (cardTemplates != null) {
            for (CardTemplate ct : cardTemplates) {
                if (TextUtils.equals(templateId, ct.getId())) {
                    return i;
                }
                i++;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Initialises the card drawer again from the asset card.zip on every call and returns its
     * template list. A read failure is printed and returns null, which both callers in this class
     * check for.
     */
    public static List<CardTemplate> getCardTemplates(Context context) {
        List<CardTemplate> cardTemplates = null;
        try {
            InputStream is = context.getAssets().open("card.zip");
            CardDraw.init(null, is);
            cardTemplates = CardDraw.getCardTemplates();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cardTemplates;

    }

    /**
     * 判断新名片是否存在
     */
    public static boolean isNewCardExist(String vcfIdParam) {
        // Only the .vcf file is checked, so a folder holding just images counts as no new card.
        File mCardVCF = new File(CARD_UPDATE_TEMPF_FOLDER + vcfIdParam + "/"
                + vcfIdParam + ".vcf");
        if (mCardVCF.exists()) {
            CardUtils.debug(TAG, "NewCard Is Exist");
            return true;
        } else {
            CardUtils.debug(TAG, "NewCard Is Not Exist");
            return false;
        }
    }

    /**
     * 判断是否是Wifi环境
     */
    public static boolean isWifi(Context mContext) {
        // Only the active network is checked; having no active network returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * 根据当前名片的VCF_ID，获取当前名片的contactId<br>
     * 未找到时返回 -1
     */
    public static long getContactIdByVCFId(Context mContext, String vcfIdParam) {
        // Takes the _id of the first card whose sync_cid equals the given sync id. With no match
        // or a null cursor it stays -1, which updateNewCard treats as nothing to update.
        Cursor c = mContext.getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                new String[] {
                        "_id"
                }, "sync_cid=?", new String[] {
                    vcfIdParam
                }, null);
        long contactId = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
            }
            c.close();
        }
        return contactId;
    }

    /**
     * 忽略有更新的名片<br>
     * 1.删除Message<br>
     * 2.删除临时文件<br>
     */
    public static void cancelCardUpdate(Context mContext, String vcfIdParam) {
        // Performs the same cleanup as the end of updateNewCard, without changing any card rows.
        MessageUtil.deleteCardUpdateMessage(mContext, vcfIdParam);
        deleteNewCardTempFiles(vcfIdParam);
        CardUtils.debug(TAG, "cancelCardUpdate ok");
    }

    public static interface OnDownloadNewCardOver {
        void onDownloadNewCardOver(long contactId, CardUpdateEntity cardUpdateEntity);
    }

    // 下载新名片
    // 返回数据: 逗号分隔的 vcf、正面图、背面图长度，后接两字节分隔符，再依次是 vcf、正面图、背面图的二进制数据
    public static void downloadNewCard(String mToken, String vcfIdParam) throws Exception {
        // Reads the whole response into memory, then splits it using the length header described
        // above.
        CardUtils.debug(TAG, "downloadNewCard Start token:" + mToken + ",vcfId:" + vcfIdParam);
        ByteArrayOutputStream respons = new ByteArrayOutputStream();
        String url = WebURLManager.getDownloadCardUrl();
        TianShuAPI.downloadUserCard(url, mToken, respons);
        byte[] result = respons.toByteArray();
        // Scans for the first byte 13, which ends the length header. For example, the header
        // "10,20,0" followed by byte 13 and one more byte gives i = 7. The vCard is then bytes 9
        // to 18, the front image bytes 19 to 38, and no back image is written because its length
        // is 0.
        int i = 0;
        while (i < result.length && result[i] != 13) { // 查找长度信息结尾的回车符
            i++;
        }
        if (i >= result.length) {
            throw new IOException("Invalid card data");
        }
        String info = new String(result, 0, i);// file长度信息 逗号隔开
        String[] file = info.split(",");
        if (file.length < 3) {
            throw new IOException("Invalid card data");
        }
        // A non-numeric length throws NumberFormatException, which DownloadNewCardTask reports as
        // a failed download.
        int vcfLength = Integer.valueOf(file[0]);
        int img1Length = Integer.valueOf(file[1]);
        int img2Length = Integer.valueOf(file[2]);
        // Rejects negative lengths and any total that runs past the end of the buffer. The sum is
        // computed as a long so three large int lengths cannot wrap to a small value. With i = 7
        // and lengths 10, 20 and 0, at least 39 bytes are required.
        if (vcfLength < 0 || img1Length < 0 || img2Length < 0
                || (long) i + 2 + vcfLength + img1Length + img2Length > result.length) {
            throw new IOException("Invalid card data");
        }
        String newCardDic = CARD_UPDATE_TEMPF_FOLDER + vcfIdParam;

        File dir = new File(newCardDic);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A zero length skips writing that file; a missing front image later makes updateNewCard
        // draw one from the template.
        if (0 != vcfLength) {
            String mCardVCFPath = newCardDic + "/" + vcfIdParam + ".vcf";
            ISEncryptFile.FileOutputStream mCardVCFFos = new ISEncryptFile.FileOutputStream(
                    mCardVCFPath);
            mCardVCFFos.write(result, i + 2, vcfLength);
            mCardVCFFos.flush();
            mCardVCFFos.close();
        }
        if (0 != img1Length) {
            String mCardFrontPath = newCardDic + "/"
                    + FRONTIMAGE;
            ISEncryptFile.FileOutputStream mCardFontFos = new ISEncryptFile.FileOutputStream(
                    mCardFrontPath);
            mCardFontFos.write(result, i + 2 + vcfLength, img1Length);
            mCardFontFos.flush();
            mCardFontFos.close();
        }
        if (0 != img2Length) {
            String mCardBackPath = newCardDic + "/"
                    + BACKIMAGE;
            ISEncryptFile.FileOutputStream mCardBackFos = new ISEncryptFile.FileOutputStream(
                    mCardBackPath);
            mCardBackFos.write(result, i + 2 + vcfLength + img1Length, img2Length);
            mCardBackFos.flush();
            mCardBackFos.close();
        }
    }

    /**
     * time is in seconds; multiplying by 1000 gives the milliseconds Date expects, and the result
     * is formatted in the default time zone.
     */
    public static String dateFormat(long time) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(time * 1000);
        return df.format(date);
    }

    /**
     * 一个message回执
     */
    public static boolean confirmMessage(BcrApplication mApplication, String messageId) {
        // Marks one message as read on the user's message endpoint with the current login token.
        // An error code of -1 triggers exactly one retry, and the result is true only when the
        // final code is 0.
        CardUtils.info(TAG, "confirmMessage messageId");
        String mapiProfile = TianShuAPI.getUserInfo().getMAPI();
        String msgUrl = mapiProfile + "/jmsg";
        String token = TianShuAPI.getToken();
        MessageAPI messapi = new MessageAPI(msgUrl);
        MsgId[] messge = {
                new MsgId(
                        messageId)
        };
        MsgUserReadMsgReq mumr = new MsgUserReadMsgReq(CHANNEL, token, messge);
        MsgUserReadMsgReq.MsgUserReadMsgAck ack = messapi.userReadMsg(mumr);
        boolean isDownLoadSucess = false;
        if (ack.getError__code() == -1) {
            // 返回码 -1 时重试一次
            ack = messapi.userReadMsg(mumr);
        }
        if (ack.getError__code() == 0) {
            isDownLoadSucess = true;
            CardUtils.debug(TAG, "confirmMessage OK");
        } else {
            isDownLoadSucess = false;
            CardUtils.debug(TAG, "confirmMessage error," + messageId + "," + ack.getError__code() + ","
                    + ack.getError__msg());
        }
        return isDownLoadSucess;
    }

    /**
     * 批量回执message
     */
    public static boolean confirmMessage(BcrApplication mApplication,
            List<String> messageIdArray) {
        // Sends the same acknowledgement as the single-message version, but as one request
        // carrying every id in the list, with the same single retry on -1.
        CardUtils.info(TAG, "confirmMessage messageId");
        String mapiProfile = TianShuAPI.getUserInfo().getMAPI();
        String msgUrl = mapiProfile + "/jmsg";
        String token = TianShuAPI.getToken();
        MessageAPI messapi = new MessageAPI(msgUrl);
        MsgId[] messge = new MsgId[messageIdArray.size()];
        for (int i = 0; i < messageIdArray.size(); i++) {
            messge[i] = new MsgId(messageIdArray.get(i));
        }
        MsgUserReadMsgReq mumr = new MsgUserReadMsgReq(CHANNEL, token, messge);
        MsgUserReadMsgReq.MsgUserReadMsgAck ack = messapi.userReadMsg(mumr);
        boolean isDownLoadSucess = false;
        if (ack.getError__code() == -1) {
            // 返回码 -1 时重试一次
            ack = messapi.userReadMsg(mumr);
        }
        if (ack.getError__code() == 0) {
            isDownLoadSucess = true;
            CardUtils.debug(TAG, "confirmMessage OK");
        } else {
            isDownLoadSucess = false;
            CardUtils.debug(TAG, "confirmMessage error," + messge + "," + ack.getError__code() + ","
                    + ack.getError__msg());
        }
        return isDownLoadSucess;
    }

    /**
     * Resolves the card's sync id and removes its pending update message and temp folder; the card
     * rows themselves are left unchanged.
     */
    public static void deleteCardById(Context mContext, long contactId) {
        String vcfIdParam = getVCFIdByContactId(mContext, contactId);
        MessageUtil.deleteCardUpdateMessage(mContext, vcfIdParam);
        deleteNewCardTempFiles(vcfIdParam);
    }

    /**
     * 删除存在临时文件夹下的名片
     */
    public static void deleteNewCardTempFiles(String vcfIdParam) {
        // Removes the whole per-card subfolder, vCard and images alike.
        String mCardVCFPath = CARD_UPDATE_TEMPF_FOLDER + vcfIdParam;
        deleteFile(mCardVCFPath);
        CardUtils.debug(TAG, "deleteNewCardTempFiles ok");
    }

    /**
     * Shows a non-cancelable progress dialog while downloadNewCard runs off the UI thread, then
     * reports the outcome on the UI thread. mContext must implement OnDownloadNewCardOver, because
     * a successful result is delivered by casting it to that interface.
     */
    public static class DownloadNewCardTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialogCompat progressDialog;
        private Context mContext;
        private long contactId;
        private CardUpdateEntity cardUpdateEntity;
        /**
         * These are the result codes passed from doInBackground to onPostExecute; they are
         * separate from the server error codes checked in doInBackground.
         */
        private final int RESULT_NO_INTERNET = -2;
        private final int RESULT_DOWNLOAD_FAILED = -1;
        private final int RESULT_OK = 0;

        public DownloadNewCardTask(Context mContext, long contactId,
                CardUpdateEntity cardUpdateEntity) {
            this.mContext = mContext;
            this.contactId = contactId;
            this.cardUpdateEntity = cardUpdateEntity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(mContext);
            progressDialog.setMessage(mContext.getString(R.string.cardUpdate_downloading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (CardUtils.isConnectOk(mContext)) {
                try {
                    CardUpdateUtil.downloadNewCard(cardUpdateEntity.mToken, cardUpdateEntity.mVCF_ID);
                    // The message is marked downloaded only after all files have been written; any
                    // exception before this point leaves its status unchanged.
                    MessageUtil.updateCardUpdateDownloadStatus(mContext, cardUpdateEntity.mVCF_ID);
                    return RESULT_OK;
                } catch (TianShuException tse) {
                    final int errorCode = tse.getErrorCode();
                    // Server error codes -1 and -2 discard the pending update, removing its
                    // message and temp folder; any other code leaves both in place.
                    if (errorCode == -2 || errorCode == -1) {
                        CardUpdateUtil.cancelCardUpdate(mContext, cardUpdateEntity.mVCF_ID);
                    }
                    CardUtils.debug(TAG, "DownloadNewCardTask TianShuException errorCode:" + errorCode
                            + ",errorMsg" + tse.getErrorMsg());
                    return RESULT_DOWNLOAD_FAILED;
                } catch (Exception e) {
                    e.printStackTrace();
                    return RESULT_DOWNLOAD_FAILED;
                }
            } else {
                return RESULT_NO_INTERNET;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is dismissed before the result is handled, whatever the outcome.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result == RESULT_OK) {
                ((OnDownloadNewCardOver) mContext).onDownloadNewCardOver(contactId,
                        cardUpdateEntity);
            } else if (result == RESULT_DOWNLOAD_FAILED) {
                Toast.makeText(mContext, mContext.getString(R.string.cardUpdate_download_failed),
                        Toast.LENGTH_LONG).show();
            } else if (result == RESULT_NO_INTERNET) {
                Toast.makeText(mContext, mContext.getString(R.string.c_global_toast_network_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Renames the target by appending the current time in milliseconds to its path before
     * deleting, so the original path is freed at once. If the rename fails, the new path does not
     * exist and nothing is deleted. Folders are emptied recursively, each subfolder going through
     * the same rename, before the folder itself is deleted.
     */
    public static void deleteFile(String mCardVCFPath) {// 先重命名再删除
        File oldFile = new File(mCardVCFPath);
        File newFile = new File(oldFile.getAbsolutePath() + System.currentTimeMillis());
        oldFile.renameTo(newFile);
        if (newFile.exists()) {
            if (!newFile.isFile()) {
                File files[] = newFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.exists()) {
                        if (f.isFile()) {
                            f.delete();
                        } else {
                            deleteFile(f.getAbsolutePath());
                        }
                    }

                }
                newFile.delete();
            } else {
                newFile.delete();
            }
        }
    }

    /**
     * Does the reverse of getContactIdByVCFId: returns the sync_cid of the card with this _id, or
     * null when no card has it.
     */
    public static String getVCFIdByContactId(Context mContext, long mContactId) {
        Cursor c = mContext.getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                new String[] {
                    "sync_cid"
                }, "_id=?", new String[] {
                    String.valueOf(mContactId)
                }, null);
        String vcfId = null;
        if (c != null) {
            if (c.moveToFirst()) {
                vcfId = c.getString(0);
            }
            c.close();
        }
        return vcfId;
    }

    /**
     * 根据vcfId 查找联系人姓名
     */
    public static String getDisplayNameByVCFId(Context mContext, String vcfIdParam) {
        // Works in two steps: it finds the card _id by sync id, then reads data1 of the card's
        // type-1 content row, which saveIntroCards2CardContent fills with the display name. A miss
        // at either step returns the localized no-name label.
        Cursor c = mContext.getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                new String[] {
                    "_id"
                }, "sync_cid=?", new String[] {
                    vcfIdParam
                }, null);
        String contactId = "";
        if (c != null) {
            if (c.moveToFirst()) {
                contactId = c.getString(0);
            }
            c.close();
        }

        String displayname = mContext.getString(R.string.no_name_label);
        if (!TextUtils.isEmpty(contactId)) {
            Cursor cursor = mContext.getContentResolver().query(CardContacts.CardContent.CONTENT_URI,
                    new String[] {
                        "data1"
                    },
                    "contact_id=? and content_mimetype=1",
                    new String[]{contactId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    displayname = cursor.getString(0);
                }
                cursor.close();
            }
        }

        return displayname;
    }

}
