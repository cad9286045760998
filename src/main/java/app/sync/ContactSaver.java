/*
 * Saves one business card locally and queues it for upload to the corporate server. The VCardEntry
 * overload flattens an entry into vCard text plus comma-joined titles and companies. The save
 * overload has CardEntryLoader build that text, and fill the name, title and company builders,
 * from the edit screen's data. Both forms end in the long overload. It writes a thumbnail, the
 * front and back trimmed images, the originals, the .vcf file and an optional JSON extra file with
 * tags. Last, it records a SyncVcfInfo and PeopleInfo pair in VcfSyncManager and commits it, and
 * CorpSyncManager later reads that pair.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.enterprise.util.CardOtherInfo;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import app.address.ContactEntry;
import app.template.CardRenderer;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.CardEntryLoader;

public class ContactSaver {

    public static boolean saveContactInfo(VCardEntry entry, TagInfo[] tags, String originImageUrl, String processedImageU, String originBackImageUrl, String processedImageB) {

        String vcfContent = CardEntryLoader.getVCardContentFromVCardEntry(entry);
        String cardTemplate = entry.getCardTemplate();

        String vcfId = entry.getCid();
        long create_time = entry.getTimeCreate();
        String name = entry.getDisplayName();
        // Titles and companies are joined with commas, and empty values are skipped. For example,
        // organizations ("CEO", "A") and ("", "B") give title "CEO" and company "A,B".
        StringBuilder titlesSb = new StringBuilder();
        StringBuilder companySb = new StringBuilder();
        List<VCardEntry.OrganizationData> orgList = entry.getOrganizationList();
        if (orgList != null) {
            for (VCardEntry.OrganizationData organizationData : orgList) {
                if (!TextUtils.isEmpty(organizationData.titleName)) {
                    if (titlesSb.length() > 0) {
                        titlesSb.append(",");
                    }
                    titlesSb.append(organizationData.titleName);
                }
                if (!TextUtils.isEmpty(organizationData.companyName)) {
                    if (companySb.length() > 0) {
                        companySb.append(",");
                    }
                    companySb.append(organizationData.companyName);
                }
            }
        }

        // savedSysId is passed as null, so the extra file from this path never marks the card as
        // saved to the system.
        return saveContactInfo(vcfId, create_time, vcfContent, cardTemplate,
                name, titlesSb.toString(), companySb.toString(), tags, null, originImageUrl, processedImageU, originBackImageUrl, processedImageB);
    }

    public static boolean saveContactInfo(String vcfId, long create_time,
                                          String vcfContent, String templateid, String name,
                                          String title, String company, TagInfo[] tags, String savedSysId, String originImageUrl, String processedImageU, String originBackImageUrl, String processedImageB) {
        // Action flag 1 is always added. CorpSyncManager.syncCard reads it back as hasExtra, and
        // reads flags 2 and 4 as the front and back images.
        SyncVcfInfo info = new SyncVcfInfo(vcfId, create_time);
        info.addSyncAction(1);

        // Without a template, the thumbnail comes from the processed front image, or from the
        // original if there is no processed one.
        if (TextUtils.isEmpty(templateid)) {
            if (!TextUtils.isEmpty(processedImageU)) {
                genThumb(processedImageU, vcfId);
            } else if (!TextUtils.isEmpty(originImageUrl)) {
                genThumb(originImageUrl, vcfId);
            }
        } else {
            // With a template, the saved vCard text is parsed back and rendered through
            // CardRenderer, so the thumbnail shows the template and not a photo. The first parsed
            // entry is used.
            List vcards = VCard.parse(vcfContent);
            VCardEntry vEntry = (VCardEntry) vcards.get(0);
            try {
                Bitmap bitmap = CardRenderer.drawCard(vEntry, templateid);
                if (bitmap != null) {
                    String tempThumbPath = Const.DIR_IMG_THUMB + vcfId + ".jpg";
                    Bitmap smallBitmap = CardUtils.getCardThumbFromBitmap(null, bitmap);
                    CardUtils.storeBitmap(tempThumbPath, smallBitmap, 100);
                    bitmap.recycle();
                    smallBitmap.recycle();
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        // The processed front image is moved into the trim directory under a fixed per-card name.
        // If the trimmed file still does not exist, the original is copied there rather than
        // moved, because the original may be moved into the original-image directory further down.
        String targetImgPath = Const.DIR_IMG_TRIM + vcfId + "_front.jpg";
        if (!TextUtils.isEmpty(processedImageU) && !TextUtils.equals(processedImageU, targetImgPath)) {
            new File(processedImageU).renameTo(new File(targetImgPath));
        }

        if (!(new File(targetImgPath).exists())) {
            if (!TextUtils.isEmpty(originImageUrl) && new File(originImageUrl).exists())
                CardUtils.copyFile(originImageUrl, targetImgPath);
        }

        // The back image follows the same steps as the front, under the "_back" name.
        String targetBackImgPath = Const.DIR_IMG_TRIM + vcfId + "_back.jpg";
        if (!TextUtils.isEmpty(processedImageB) && !TextUtils.equals(processedImageB, targetBackImgPath)) {
            new File(processedImageB).renameTo(new File(targetBackImgPath));
        }

        if (!(new File(targetBackImgPath).exists())) {
            if (!TextUtils.isEmpty(originBackImageUrl) && new File(originBackImageUrl).exists())
                CardUtils.copyFile(originBackImageUrl, targetBackImgPath);
        }


        // Only cards without a template move their originals into the original-image directory and
        // add flags 2 and 4. The flags depend only on the path string being non-empty, not on the
        // file existing.
        if (TextUtils.isEmpty(templateid)) {
            String landMarkPath = Const.DIR_IMG_ORI + vcfId + "_front.jpg";
            if (!TextUtils.isEmpty(originImageUrl)) {
                info.addSyncAction(2);
                if (!TextUtils.equals(originImageUrl, landMarkPath)) {
                    new File(originImageUrl).renameTo(new File(landMarkPath));
                }
            }

            String landBackMarkPath = Const.DIR_IMG_ORI + vcfId + "_back.jpg";
            if (!TextUtils.isEmpty(originBackImageUrl)) {
                info.addSyncAction(4);
                if (!TextUtils.equals(originBackImageUrl, landBackMarkPath)) {
                    new File(originBackImageUrl).renameTo(new File(landBackMarkPath));
                }
            }
        }

        // The vCard text is stored as <vcfId>.vcf. The sync cache entry below refers to it through
        // PeopleInfo.file_name.
        FileUtil.saveFile(vcfContent, Const.DIR_VCF + vcfId + ".vcf", false);

        // The extra file is written only when tags is non-null, so an empty array still produces
        // one. After a successful upload, CorpSyncManager reads this file to queue the tag sync.
        if (tags != null) {
            try {
                CardOtherInfo cardOtherInfo = new CardOtherInfo();
                if (!TextUtils.isEmpty(savedSysId)) {
                    cardOtherInfo.savedsysid = savedSysId;
                    cardOtherInfo.hassavedtosys = true;
                }
                cardOtherInfo.tags = tags;
                String extraFileName = Const.DIR_VCF_EXTRA + vcfId + ".vcf";
                FileUtil.saveFile(cardOtherInfo.toJSONObject().toString(), extraFileName, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Committing right after put writes the pending entry to storage at once, so it can be
        // found by the next sync run.
        VcfSyncManager cache = VcfSyncManager.getInstance();
        PeopleInfo peopleInfo = new PeopleInfo();
        peopleInfo.templateid = templateid;
        peopleInfo.create_time = create_time;
        peopleInfo.name = name;
        peopleInfo.title = title;
        peopleInfo.company = company;
        peopleInfo.file_name = vcfId + ".vcf";
        cache.put(info, peopleInfo);
        cache.commit();
        // Returns true whenever execution reaches this point. The results of the file moves and
        // copies are not checked here.
        return true;
    }


    /**
     * Decodes the image at half resolution (inSampleSize 2, so 2000×1200 becomes 1000×600),
     * shrinks it to a thumbnail and stores it at JPEG quality 70. It returns the thumbnail path,
     * or null if decoding or storing fails.
     */
    public static String genThumb(String originUrl, String vcfId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = CardUtils.loadBitmap(originUrl, options);
        if (bitmap != null) {
            Bitmap smallBitmap = CardUtils.getCardThumbFromBitmap(null, bitmap);
            String tempThumbPath = Const.DIR_IMG_THUMB + vcfId + ".jpg";
            boolean sucess = CardUtils.storeBitmap(tempThumbPath, smallBitmap, 70);
            bitmap.recycle();
            if (sucess)
                return tempThumbPath;
        }
        return null;
    }


    public static boolean save(String vcfId, Context context,
                               List<ContactEntry> mObjectViewHolder, String takeAddressData,
                               String mCurrentPath, VCardEntry.TakeAddrData mTakeAddrData,
                               String processedImageU, String originImageUrl, String processedImageB, String OriginImageURLB, TagInfo[] mTagInfos,
                               int imageRotation0, int imageRotation180, String templateid) {

        // The three builders start empty. getVCardBuilderVcfContent fills them while building the
        // vCard text. Java evaluates arguments left to right, so they are filled before their
        // toString calls in the same argument list.
        long timeCreate = System.currentTimeMillis();
        StringBuilder name = new StringBuilder();
        StringBuilder title = new StringBuilder();
        StringBuilder company = new StringBuilder();

        return ContactSaver.saveContactInfo(vcfId, timeCreate, CardEntryLoader.getVCardBuilderVcfContent(vcfId, timeCreate, mObjectViewHolder, takeAddressData, mCurrentPath, mTakeAddrData, processedImageU, originImageUrl, processedImageB, OriginImageURLB, imageRotation0, imageRotation180, templateid, name, title, company), templateid, name.toString(), title.toString(), company.toString(), mTagInfos,
                null, originImageUrl, processedImageU, OriginImageURLB, processedImageB);

    }


}
