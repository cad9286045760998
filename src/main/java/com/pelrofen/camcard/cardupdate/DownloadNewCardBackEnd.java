/*
 * Downloads pending card updates on one background thread at a time and, for each one, checks
 * whether the downloaded vCard matches the stored contact. startDownload fetches the pending list
 * from MessageUtil and starts a DownloadThread. A call that arrives while a thread is running only
 * sets isNeedAgain; when the thread finishes, it clears isDownloading and starts over once, under
 * the instance lock. For each entry the thread downloads the card and compares it with the
 * contact's provider rows in is5dUpdate. It then either applies the update and confirms the
 * message, or marks the entry as downloaded. Both flags are read and written only while holding
 * the singleton's monitor.
 */
package com.pelrofen.camcard.cardupdate;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads updated cards in a background thread
 */
public class DownloadNewCardBackEnd {
    /**
     * The single shared instance, created lazily in getInstance; volatile so that other threads
     * see the fully built object.
     */
    private static volatile DownloadNewCardBackEnd downloadNewCardBackEnd = null;

    /**
     * True from just before a DownloadThread starts until that thread has finished its whole list;
     * it is guarded by this instance's monitor.
     */
    private boolean isDownloading = false;

    /**
     * Records that startDownload was called during a running download. Any number of such calls
     * collapse into one rerun when the thread ends.
     */
    private boolean isNeedAgain = false;

    /**
     * The context from the first getInstance call; later calls pass a context that is ignored. It
     * is used for provider queries and MessageUtil lookups on the worker thread.
     */
    private Context context = null;

    private DownloadNewCardBackEnd(Context context) {
        this.context = context;
    }

    /**
     * Creation is serialized on the class lock, so concurrent first calls build exactly one
     * instance. Only the first caller's context is stored.
     */
    public static DownloadNewCardBackEnd getInstance(Context context) {
        synchronized (DownloadNewCardBackEnd.class) {
            if (downloadNewCardBackEnd == null) {
                downloadNewCardBackEnd = new DownloadNewCardBackEnd(context);
            }
        }
        return downloadNewCardBackEnd;
    }

    /**
     * Synchronized on the instance, the same monitor the worker takes when it finishes. This keeps
     * the check of isDownloading and the setting of isNeedAgain atomic with respect to that
     * thread's reset.
     */
    public synchronized void startDownload() {
        if (!isDownloading) {
            startThread();
        } else {
            isNeedAgain = true;
        }
    }

    /**
     * Called only from startDownload, so it runs while the instance lock is held. The pending list
     * is read afresh on every start, which lets a rerun pick up entries added during the previous
     * download.
     */
    private void startThread() {
        ArrayList<CardUpdateEntity> cardUpdateUnDownloadList = MessageUtil.getCardUpdateUnDownloadList(context);
        // With an empty list, isDownloading stays false, so the next startDownload queries again
        // instead of setting isNeedAgain.
        if (cardUpdateUnDownloadList.size() > 0) {
            DownloadThread downloadThread = new DownloadThread(cardUpdateUnDownloadList);
            // The flag is set before start() so that a startDownload call made right after this
            // one sees the download as running.
            isDownloading = true;
            downloadThread.start();
        } else {
            CardUtils.debug("MessageUtil", "DownloadNewCardBackEnd no new card need download");
        }
    }

    /**
     * Compares the downloaded vcf with the stored card; true when they hold the same data.
     */
    private boolean is5dUpdate(Context context, String vcfId) {
        // The file is expected at folder + id + "/" + id + ".vcf"; for an id of abc that is the
        // abc subfolder holding abc.vcf. A missing file makes the method return false.
        File vcfFile = new File(CardUpdateUtil.CARD_UPDATE_TEMPF_FOLDER + vcfId + "/" + vcfId + ".vcf");
        VCardEntry mVCardEntry = null;
        FileInputStream vcfStream = null;
        try {
            vcfStream = new FileInputStream(vcfFile);
            List<?> vcfEntryList = VCard.parse(vcfStream);
            // Only the first parsed entry is compared; any further entries in the file are
            // ignored.
            mVCardEntry = (VCardEntry) vcfEntryList.get(0);

            if (mVCardEntry == null) {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            CardUtils.safeClose(vcfStream);
        }

        // Each list below is consumed as database rows match it. Every matched item is removed, so
        // each row pairs with exactly one vCard item, and anything left over afterwards means the
        // vCard holds extra data.
        List<VCardEntry.PostalData> postalList = mVCardEntry.getPostalList();
        List<VCardEntry.EmailData> emailList = mVCardEntry.getEmailList();
        List<VCardEntry.EventData> anniversaryList = mVCardEntry.getAnniversaryList();
        List<VCardEntry.ImData> imList = mVCardEntry.getImList();
        List<String> nickNameList = mVCardEntry.getNickNameList();
        List<String> noteList = mVCardEntry.getNotes();
        List<VCardEntry.OrganizationData> organizationList = mVCardEntry.getOrganizationList();
        List<VCardEntry.PhoneData> phoneList = mVCardEntry.getPhoneList();
        List<VCardEntry.SnsData> snsList = mVCardEntry.getSnsList();
        List<VCardEntry.WebSiteData> websiteList = mVCardEntry.getWebsiteList();

        // Set on the first provider row that has no counterpart in the vCard; it also stops the
        // cursor loop through isContinue.
        boolean isOtherDifferent = false;
        // Rows are read from the person URI for the contact that the vcf id maps to.
        long contactId = CardUpdateUtil.getContactIdByVCFId(context, vcfId);
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, contactId);
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);

        String crmBackName = null;
        String crmAvatarName = null;
        int crmBackAngle = 0;
        int crmFrontAngle = 0;
        // With a null cursor no rows are compared, so the result depends only on whether the vCard
        // lists are empty and on its photo fields.
        if (c != null) {
            boolean isContinue = true;
            while (isContinue && c.moveToNext()) {
                int type = 0;
                type = c.getInt(c.getColumnIndex("content_mimetype"));
                String data1 = c.getString(c.getColumnIndex("data1"));
                int data2 = c.getInt(c.getColumnIndex("data2"));
                String data3 = c.getString(c.getColumnIndex("data3"));
                // A row with no type and no custom label is treated as type 1. For example, a
                // phone row with data2 0 and data3 null is then matched only against vCard phones
                // whose type is 1, not by label.
                if (data2 == 0 && data3 == null) {
                    data2 = 1;
                }
                // Most cases apply the same rule: a nonzero type must equal the item's type, while
                // type 0 means a custom type and is matched by comparing data3 with the item's
                // label. Rows with an empty data1 are skipped in these cases.
                switch (type) {
                    case 1: // name
                        if (!TextUtils.isEmpty(data1)) {
                            // The stored name counts as equal if it matches either the vCard's
                            // display name or its formatted name.
                            if (TextUtils.equals(data1, mVCardEntry.getDisplayName())
                                    || TextUtils.equals(data1, mVCardEntry.getFormatName())) {
                            } else {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        } else {
                            // A contact with no name still differs when the vCard carries a
                            // display name.
                            if (!TextUtils.isEmpty(mVCardEntry.getDisplayName())) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                        break;
                    case 15: // avatar
                        crmAvatarName = data1;
                        break;
                    case 9: { // nickname
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            // Nicknames are matched by value alone, and one occurrence is removed
                            // per row. Two identical nickname rows therefore need two identical
                            // vCard entries.
                            if (nickNameList != null) {
                                if (nickNameList.contains(data1)) {
                                    nickNameList.remove(data1);
                                    issame = true;
                                }
                            }
                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 11: { // event
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            int size;
                            if (anniversaryList != null) {
                                size = anniversaryList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.EventData eventDay = anniversaryList.get(i);
                                    // For example, a row with data2 3 matches an event of type 3
                                    // whose date text equals data1. A row with data2 0 needs an
                                    // event of type 0 whose label equals data3.
                                    if ((data2 == eventDay.type && data2 != 0)
                                            || (data2 == 0 && eventDay.type == 0 && TextUtils.equals(data3,
                                            eventDay.label))) {
                                        if (data1.equals(eventDay.data)) {
                                            // The loop breaks right after removing, so the shifted
                                            // indices are never read.
                                            anniversaryList.remove(i);
                                            issame = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 2: { // phone
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            int size;
                            if (phoneList != null) {
                                size = phoneList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.PhoneData phone = phoneList.get(i);
                                    if ((data2 == phone.type && data2 != 0)
                                            || (data2 == 0 && phone.type == 0 && TextUtils.equals(data3,
                                            phone.label))) {
                                        if (data1.equals(phone.data)) {
                                            phoneList.remove(i);
                                            issame = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 5: { // email
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            int size;
                            if (emailList != null) {
                                size = emailList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.EmailData email = emailList.get(i);
                                    if ((data2 == email.type && data2 != 0)
                                            || (data2 == 0 && email.type == 0 && TextUtils.equals(data3,
                                            email.label))) {
                                        if (data1.equals(email.data)) {
                                            emailList.remove(i);
                                            issame = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 6: // IM
                        // IM rows match on protocol (data4) in place of type, and custom protocols
                        // (data5) take the place of labels for protocol 0.
                        int protocol = c.getInt(c.getColumnIndex("data4"));
                        String customProtocol = c.getString(c.getColumnIndex("data5"));
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            int size;
                            if (imList != null) {
                                size = imList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.ImData im = imList.get(i);
                                    if ((protocol == im.protocol && protocol != 0)
                                            || (protocol == 0 && im.protocol == 0 && TextUtils.equals(
                                            customProtocol, im.customProtocol))) {
                                        if (data1.equals(im.data)) {
                                            imList.remove(i);
                                            issame = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }

                        break;
                    case 3: { // address
                        if (!TextUtils.isEmpty(data1)) { // 对地址进行判断
                            boolean issame = false;
                            int size;
                            if (postalList != null) {
                                size = postalList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.PostalData postal = postalList.get(i);
                                    if (((data2 == postal.type) && postal.type != 0)
                                            || (data2 == 0 && postal.type == 0 && TextUtils.equals(data3,
                                            postal.label))) {

                                        String dbAdress = data1;
                                        // The stored address is a single string, so the vCard's
                                        // structured address is formatted with the default vCard
                                        // type before comparing it with data1.
                                        String vcfAdress = postal.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT);
                                        if (dbAdress.equals(vcfAdress)) {
                                            postalList.remove(i);
                                            issame = true;
                                            break;
                                        }

                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 7: { // website
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            int size;
                            if (websiteList != null) {
                                size = websiteList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.WebSiteData website = websiteList.get(i);
                                    if ((data2 == website.type && data2 != 0)
                                            || (data2 == 0 && website.type == 0 && TextUtils.equals(data3,
                                            website.label))) {
                                        if (data1.equals(website.data)) {
                                            websiteList.remove(i);
                                            issame = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 4: { // organization
                        // Organization rows are compared whether or not data1 is empty, and title,
                        // department and company (data4 to data6) must all match one vCard
                        // organization.
                        String jobTitle = c.getString(c.getColumnIndex("data4"));
                        String department = c.getString(c.getColumnIndex("data5"));
                        String company = c.getString(c.getColumnIndex("data6"));
                        boolean isorgsame = false;
                        int size;
                        if (organizationList != null) {
                            size = organizationList.size();
                            for (int i = 0; i < size; i++) {
                                VCardEntry.OrganizationData org = organizationList.get(i);
                                // Because data2 must equal org.type, this test reduces to: same
                                // type and either a nonzero type or equal labels, the same rule
                                // the other cases use.
                                if (data2 == org.type && ((data2 != org.type || data2 != 0) || TextUtils.equals(data3,
                                        org.label))) {
                                    if (TextUtils.equals(company, org.companyName) && TextUtils.equals(department,
                                            org.departmentName) && TextUtils.equals(jobTitle, org.titleName)) {
                                        isorgsame = true;
                                        organizationList.remove(i);
                                        break;
                                    }
                                }
                            }
                        }

                        if (!isorgsame) {
                            isOtherDifferent = true;
                            isContinue = false;
                        }
                    }
                        break;
                    case 8: { // note
                        // Notes, like nicknames, match by exact text and consume one vCard note
                        // per row.
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            if (noteList != null) {
                                if (noteList.contains(data1)) {
                                    noteList.remove(data1);
                                    issame = true;
                                }
                            }
                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    case 10: { // sns
                        if (!TextUtils.isEmpty(data1)) {
                            boolean issame = false;
                            int size;
                            if (snsList != null) {
                                size = snsList.size();
                                for (int i = 0; i < size; i++) {
                                    VCardEntry.SnsData sns = snsList.get(i);
                                    if ((data2 == sns.type && data2 != 0)
                                            || (data2 == 0 && sns.type == 0 && TextUtils.equals(data3, sns.label))) {
                                        if (data1.equals(sns.data)) {
                                            snsList.remove(i);
                                            issame = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!issame) {
                                isOtherDifferent = true;
                                isContinue = false;
                            }
                        }
                    }
                        break;
                    // Only the front image's angle is kept; it is compared with the vCard's angle
                    // after the loop.
                    case 12: // front image
                        crmFrontAngle = c.getInt(c.getColumnIndex("data4"));
                        break;
                    case 13: // back image
                        // data1 of the back-image row is taken as a file path. After the loop it
                        // is reduced to the file name for comparison.
                        crmBackName = data1;
                        crmBackAngle = c.getInt(c.getColumnIndex("data4"));
                        break;
                }

            }
            c.close();
        }

        // Any mismatched row ends the comparison immediately; the later checks run only when every
        // row found a counterpart.
        if (isOtherDifferent) {
            return false;
        } else {

            // A vCard item left in any list had no matching provider row, so the vCard holds data
            // the contact lacks.
            if ((postalList != null && postalList.size() > 0) || (emailList != null && emailList.size() > 0)
                    || (anniversaryList != null && anniversaryList.size() > 0)
                    || (imList != null && imList.size() > 0) || (nickNameList != null && nickNameList.size() > 0)
                    || (noteList != null && noteList.size() > 0)
                    || (organizationList != null && organizationList.size() > 0)
                    || (phoneList != null && phoneList.size() > 0) || (snsList != null && snsList.size() > 0)
                    || (websiteList != null && websiteList.size() > 0)) {
                return false;
            }

            // 正面
            if (crmFrontAngle != mVCardEntry.getAngle()) {
                // The front angle must match even when every field row matched.
                return false;
            }

            // 背面
            if (!TextUtils.isEmpty(crmBackName)) {
                // If the stored back image file no longer exists, the name becomes null. The check
                // then passes only if the vCard has no back photo at all.
                File file = new File(crmBackName);
                if (file.exists())
                    crmBackName = file.getName();
                else
                    crmBackName = null;
                // The vCard stores a bare file name, so it is compared with the stored file's name
                // and not its full path. Both the name and the rotation angle must agree.
                if (!TextUtils.equals(mVCardEntry.getBackPhoto(), crmBackName)
                        || crmBackAngle != mVCardEntry.getBackAngle()) {
                    return false;
                }
            } else {
                // The contact has no back image, so any back photo in the vCard counts as a
                // difference.
                if (!TextUtils.isEmpty(mVCardEntry.getBackPhoto())) {
                    return false;
                }
            }

            // 头像
            List<VCardEntry.PhotoData> photoList = mVCardEntry.getPhotoList();
            // A stored avatar path needs a vCard photo, and only the first vCard photo is
            // compared.
            if (!TextUtils.isEmpty(crmAvatarName)) {
                if (photoList != null && photoList.size() > 0) {
                    byte[] vcfPhotoByte = photoList.get(0).photoBytes;
                    File avatarFile = new File(crmAvatarName);
                    // The buffer is sized from the file length, and a single read fills it. If the
                    // read throws, the buffer keeps its zeros and the comparison below still runs.
                    byte[] crmPhotoByte = new byte[(int) avatarFile.length()];

                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(avatarFile);
                        fis.read(crmPhotoByte);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The two images are compared through the digest strings that Util.stringMD5
                    // produces for each byte array, not byte by byte.
                    String crmAvatarMD5 = com.pelrofen.camcard.api.Util.stringMD5(crmPhotoByte);
                    String vcfAvatarMD5 = com.pelrofen.camcard.api.Util.stringMD5(vcfPhotoByte);
                    if (!TextUtils.equals(vcfAvatarMD5, crmAvatarMD5)) {
                        return false;
                    }
                } else {
                    return false;
                }

            } else {
                // A contact without an avatar differs from a vCard that carries a photo.
                if (photoList != null && photoList.size() > 0) {
                    return false;
                }
            }

            // Reached only when every row matched, no vCard items remain, and the front angle,
            // back image and avatar all agree.
            return true;
        }

    }

    /**
     * An inner class, so it reads the outer context, calls is5dUpdate and clears the outer
     * instance's flags when done.
     */
    class DownloadThread extends Thread {
        private ArrayList<CardUpdateEntity> cardUpdateUnDownloadList;

        public DownloadThread(ArrayList<CardUpdateEntity> cardUpdateUnDownloadList) {
            this.cardUpdateUnDownloadList = cardUpdateUnDownloadList;
        }

        public void run() {
            // The flag is raised before the thread starts, and cleared after the loop. Requests
            // arriving in between are queued through isNeedAgain.
            for (int i = 0; i < cardUpdateUnDownloadList.size(); i++) {
                CardUpdateEntity cardUpdateEntity = cardUpdateUnDownloadList.get(i);
                try {
                    // The download must finish before is5dUpdate, which reads the vcf file from
                    // the temporary folder.
                    CardUpdateUtil.downloadNewCard(cardUpdateEntity.mToken, cardUpdateEntity.mVCF_ID);
                    CardUtils.debug("MessageUtil", "DownloadNewCardBackEnd Download OK");
                    // On a match the card is updated through CardUpdateUtil and the message is
                    // confirmed with the application instance. Otherwise only the entry's download
                    // status is updated.
                    if (is5dUpdate(context, cardUpdateEntity.mVCF_ID)) {
                        CardUpdateUtil.updateNewCard(context, cardUpdateEntity);

                        CardUpdateUtil.confirmMessage(((BcrApplication) context.getApplicationContext()),
                                cardUpdateEntity.mMessageId);
                        CardUtils.debug("MessageUtil", "DownloadNewCardBackEnd is5dUpdate true");

                    } else {
                        MessageUtil.updateCardUpdateDownloadStatus(context, cardUpdateEntity.mVCF_ID);
                        CardUtils.debug("MessageUtil", "DownloadNewCardBackEnd updateCardUpdateDownload OK");
                    }

                } catch (TianShuException e2) {
                    int errorCode = e2.getErrorCode();
                    // Error codes -1 and -2 cancel the pending update for this vcf id. Any other
                    // code is only logged, and the loop moves on to the next entry.
                    if (errorCode == -2 || errorCode == -1) {
                        CardUpdateUtil.cancelCardUpdate(context, cardUpdateEntity.mVCF_ID);
                    }

                    CardUtils.debug("MessageUtil", "DownloadNewCardBackEnd Download TianShuException errorCode:"
                            + errorCode + ",errorMsg" + e2.getErrorMsg());
                } catch (Exception e) {
                    // Other failures are logged per entry, so one bad card does not stop the rest
                    // of the list.
                    e.printStackTrace();
                    CardUtils.debug("MessageUtil", "DownloadNewCardBackEnd Download Failed");
                }
            }

            // Taken on the same monitor as startDownload, so a concurrent call either sees
            // isDownloading still true and sets isNeedAgain, or sees false and starts a new thread
            // itself.
            synchronized (DownloadNewCardBackEnd.this) {
                isDownloading = false;

                // check need retry again or not
                if (isNeedAgain) {
                    isNeedAgain = false;
                    // Re-entrant call under the held lock. It fetches a fresh pending list and may
                    // start a new thread, setting isDownloading again before this one exits.
                    startDownload();
                }
            }
        }

    }

}
