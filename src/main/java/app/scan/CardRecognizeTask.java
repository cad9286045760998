/*
 * Runs card recognition in the background over a list of image paths and appends one vCard per
 * image to a single file in the app's external files directory. doInBackground calls
 * recognizeAndSave. For each image, recognizeAndSave gets a BCREngine result, rebuilds
 * mContactData through addCardItems (which calls addAddressItem for address items), and turns that
 * list into vCard text through save. The shared mContactData field is replaced for every image, so
 * addCardItems and addAddressItem only work after recognizeAndSave has created it. onPreExecute
 * shows a progress dialog that the loop updates and onPostExecute dismisses.
 */
package app.scan;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import app.util.CardEntryLoader;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.address.NameEntry;
import app.address.OrgEntry;

import app.net.ShortUuid;

import com.pelrofen.widget.ProgressDialogCompat;

public class CardRecognizeTask extends AsyncTask
        implements BCREngine.BCRProgress {

    public List<String> imgPathList;
    /**
     * Entries for the card currently being processed; null until recognizeAndSave reaches its
     * first image, then a new list for each image.
     */
    public List<ContactEntry> mContactData;

    private ProgressDialogCompat progressDialog;
    private Context context;

    public CardRecognizeTask(Context context,List<String> imgPathList) {
        this.context = context;
        this.imgPathList = imgPathList;
    }


    /**
     * Resolves a display label for a data kind and subtype through CardUtils, using the context's
     * resources.
     */
    private String getTypeLabel(int dataKind, int type) {
        return CardUtils.getLabel(context.getResources(), dataKind, type);
    }
    /**
     * Parses an address into parts and appends one AddressEntry to mContactData; requires
     * mContactData to be non-null.
     */
    void addAddressItem(String addressFull, String simpleAddress, int[][] bounds,
                        boolean isForeign) {
        // Stays null when addressFull is null, so the field mapping below is skipped and only
        // simpleAddress is stored.
        String[] fields = null;
        if (isForeign) {
            if (addressFull != null) {
                fields = addressFull.split("%#");
            }
        } else {
            if(addressFull != null){
                fields = BCREngine.ParseAddress(addressFull);
            }
        }

        String countryRegion = null;
        String cityTown = null;
        String area = null;
        String street = null;
        // Only a result of exactly five fields is mapped, with indexes 4, 2, 1 and 0 as country,
        // city, area and street; e.g. a foreign "Main St%#North%#Springfield%#12345%#US" gives
        // street "Main St", area "North", city "Springfield" and country "US". Any other count
        // leaves all four null.
        if (fields != null && fields.length == 5) {
            countryRegion = fields[4] != null ? fields[4].trim() : null;
            cityTown = fields[2] != null ? fields[2].trim() : null;
            area = fields[1] != null ? fields[1].trim() : null;
            street = fields[0] != null ?  fields[0].trim() : null;
            // Field 3 fills simpleAddress only when the caller passed none, so text from the
            // item's own sub-item takes precedence.
            if (simpleAddress == null) {
                simpleAddress = fields[3] != null ? fields[3].trim() : null;
            }
        }
        // The subtype and label are fixed here, whatever the parse produced.
        ContactEntry contact = new AddressEntry(2,
                getTypeLabel(3, 2),
                countryRegion, null, cityTown, area, street,
                simpleAddress, bounds);
        // Marks the entry as coming from recognition, as addCardItems does for every entry it
        // adds.
        contact.setIsFromLib(true);
        mContactData.add(contact);
    }

    /**
     * Builds vCard text for the given entries by delegating to CardEntryLoader, stamping the
     * current time and passing three fresh StringBuilders.
     */
    public static String save(String uuid, Context mContext,
                              List<ContactEntry> mContactData,
                              String jobtitleValue, String phoneticName,
                              VCardEntry.TakeAddrData takeAddrData,
                              String sort_key,
                              String lookup, String bankAccount,
                              String lastUpdateTime, TagInfo[] tags,
                              int friend_source, int group_permission,
                              String platformBizkey) {
        return CardEntryLoader.getVCardBuilderVcfContent(uuid,
                System.currentTimeMillis(),
                mContactData,
                jobtitleValue, phoneticName,takeAddrData,
                sort_key,
                lookup,bankAccount,lastUpdateTime,
                friend_source,group_permission,
                platformBizkey,
                new StringBuilder(), new StringBuilder(), new StringBuilder());
    }

    /**
     * Engine progress callback; ignores the percent and always returns 1.
     */
    @Override
    public int onBCRProgress(int percent) {
        return 1;
    }

    /**
     * Runs on the worker thread; the task's arguments are not passed on.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return recognizeAndSave();
    }

    /**
     * Returns -1 without touching the file when imgPathList is null, otherwise 1 after every image
     * has been processed.
     */
    protected Integer recognizeAndSave(String... params) {
        if(imgPathList == null) return -1;

        // The output path is fixed, so every run writes to the same file.
        String sTmpFile = context.getExternalFilesDir("testvcf").getAbsolutePath()+"/testVcf400.vcf";
        File file = new File(sTmpFile);
        // Opening a FileWriter without append truncates earlier content, so the file starts empty
        // before the loop appends to it; an IOException here is only printed and the loop still
        // runs.
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file);
            String createTag = "";
            fileWriter.write(createTag);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < imgPathList.size(); i++) {
            // The callback is registered only for the duration of the RecognizeCard call and
            // cleared right after it.
            BCREngine.setBCRProgressCallback(this);
            byte[] sByte = CardUtils.image2Bytes(imgPathList.get(i));
            BCREngine.ResultCard resultCard = BCREngine.RecognizeCard(sByte, 2);
            BCREngine.setBCRProgressCallback(null);

            // A fresh list per image keeps one card's entries out of the next card's vCard.
            mContactData = new ArrayList<>();
            addCardItems(resultCard,false);

            // Each card gets a new id from ShortUuid.gen; the other fields are passed as empty
            // strings, null or -1.
            String vcardCreate = save(ShortUuid.gen(),context,mContactData,"","",null,"","","","",null,-1,-1,"");
            FileWriter appendWriter = null;
            try {
                // Append mode adds this card's vCard plus the platform line separator; a write
                // failure loses only this card's text.
                appendWriter = new FileWriter(file,true);
                appendWriter.write(vcardCreate+System.getProperty("line.separator"));
                appendWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                CardUtils.safeClose(appendWriter);
            }

            if (progressDialog!=null) {
                // Reports the share of images finished before this one: with 4 images it sends 0,
                // 25, 50 and 75, so the loop itself never reports 100.
                progressDialog.setProgress(i * 100 / imgPathList.size());
            }
        }
        return 1;
    }


    /**
     * Converts one recognition result into ContactEntry objects appended to mContactData.
     * Single-value items are added as they are met. Name parts and organization parts are gathered
     * first and become one NameEntry and up to three OrgEntry objects after the loop. A null
     * result or null item array returns with nothing added.
     */
    void addCardItems(BCREngine.ResultCard resultCard,boolean isForeign) {
        BCREngine.ResultItem[] items = null;
        ArrayList<int[]> outterBoundList = new ArrayList<int[]>();
        // Nine organization slots form three groups of three: type 10 fills index 0, 3, then 6;
        // type 16 fills 1, 4, 7; type 9 fills 2, 5, 8. The n-th item of each type therefore lands
        // in group n.
        String[] orgInfo = new String[9];
        String[] nameInfo = new String[3];
        int[][] orgBounds = new int[9][];
        if (null == resultCard) {
            return;
        }
        items = resultCard.getItems();
        if (null == items)
            return;
        boolean hasAddress = false;
        // Holds the most recent single-value entry and is not reset per item, so after a name or
        // organization item the previous entry is just marked again.
        ContactEntry lastItem = null;
        int[] nameInfoBounds = null;

        for (BCREngine.ResultItem resultItem : items) {
            String content = resultItem.getContent();
            int[] bound = CardUtils.convertBcrBound2TrimedBound(
                    resultItem.getBounds(), null, null);
            if (bound != null) {
                outterBoundList.add(bound);
            }
            int type = resultItem.getType();
            switch (type) {
                // Slots 0 to 2 of nameInfo are filled by types 0, 1 and 2; a repeat of a type
                // overwrites the earlier text.
                case 0:
                    nameInfo[0] = content;
                    nameInfoBounds = bound;
                    break;
                case 1:
                    nameInfo[1] = content;
                    break;
                case 2:
                    nameInfo[2] = content;
                    break;
                case 3:
                    // Cases 3 to 6 all pass the text through CardUtils.extNumToEXT and differ only
                    // in the kind 2 subtype: 3, 1, 4 and 2.
                    String mobileWithExt = CardUtils.extNumToEXT(content);
                    lastItem = new ContactEntry(
                            2,
                            3,
                            getTypeLabel(
                                    2,
                                    3),
                            mobileWithExt, bound);
                    mContactData.add(lastItem);
                    break;
                case 4:
                    String officeWithExt = CardUtils.extNumToEXT(content);
                    lastItem = new ContactEntry(
                            2,
                            1,
                            getTypeLabel(
                                    2,
                                    1),
                            officeWithExt, bound);
                    mContactData.add(lastItem);
                    break;
                case 5:
                    String faxWithExt = CardUtils.extNumToEXT(content);
                    lastItem = new ContactEntry(
                            2,
                            4,
                            getTypeLabel(
                                    2,
                                    4),
                            faxWithExt, bound);
                    mContactData.add(lastItem);
                    break;
                case 6:
                    String otherWithExt = CardUtils.extNumToEXT(content);
                    lastItem = new ContactEntry(
                            2,
                            2,
                            getTypeLabel(
                                    2,
                                    2),
                            otherWithExt, bound);
                    mContactData.add(lastItem);
                    break;
                case 7:
                    lastItem = new ContactEntry(
                            5,
                            2,
                            getTypeLabel(
                                    5,
                                    2),
                            content, bound);
                    mContactData.add(lastItem);
                    break;
                case 8:
                    lastItem = new ContactEntry(
                            7, 5,
                            getTypeLabel(
                                    7,
                                    5),
                            content, bound);
                    mContactData.add(lastItem);
                    break;
                // Type 100 is kept only when CardUtils.checkWeb accepts it, and is then stored the
                // same way as type 8.
                case 100:
                    if (CardUtils.checkWeb(content)) {
                        lastItem = new ContactEntry(
                                7, 5,
                                getTypeLabel(
                                        7,
                                        5),
                                content, bound);
                        mContactData.add(lastItem);
                    }
                    break;
                case 10:
                    // A fourth item of this type overwrites slot 6, since the last branch has no
                    // null check; slots 7 and 8 below behave the same way.
                    if (orgInfo[0] == null) {
                        orgInfo[0] = content;
                        orgBounds[0] = bound;
                    } else if (orgInfo[3] == null) {
                        orgInfo[3] = content;
                        orgBounds[3] = bound;

                    } else {
                        orgInfo[6] = content;
                        orgBounds[6] = bound;
                    }
                    break;
                case 16:
                    if (orgInfo[1] == null) {
                        orgInfo[1] = content;
                        orgBounds[1] = bound;
                    } else if (orgInfo[4] == null) {
                        orgInfo[4] = content;
                        orgBounds[4] = bound;
                    } else {
                        orgInfo[7] = content;
                        orgBounds[7] = bound;
                    }
                    break;
                case 9:
                    if (orgInfo[2] == null) {
                        orgInfo[2] = content;
                        orgBounds[2] = bound;
                    } else if (orgInfo[5] == null) {
                        orgInfo[5] = content;
                        orgBounds[5] = bound;
                    } else {
                        orgInfo[8] = content;
                        orgBounds[8] = bound;
                    }
                    break;
                case 11:
                    // A null type 11 text adds no address at all.
                    if (content == null)  {
                        break;
                    }

                    // Slot 0 holds the item's own bounds and slot 1 the sub-item's bounds, falling
                    // back to slot 0 when the sub-item has none.
                    int[][] addressBounds = new int[2][];
                    String addressFull = null;
                    addressBounds[0] = bound;
                    if (resultItem instanceof BCREngine.AddressItem) {
                        BCREngine.AddressItem addressItem = (BCREngine.AddressItem) resultItem;
                        if (addressItem.postCodeItem != null) {
                            // The sub-item text goes to addAddressItem as simpleAddress, so it
                            // takes precedence over field 3 of the parsed address.
                            addressFull = addressItem.postCodeItem.getContent();
                            addressBounds[1] = CardUtils.convertBcrBound2TrimedBound(
                                    addressItem.postCodeItem.getBounds(), null, null);
                            if (addressBounds[1] == null) {
                                addressBounds[1] = addressBounds[0];
                            } else if (addressBounds[0] != null) {
                                // Adds slot 1 to outterBoundList once, at the first coordinate
                                // that differs from slot 0, so an identical box is not added a
                                // second time.
                                for (int i = 0; i < addressBounds[1].length;) {
                                    if (addressBounds[0][i] != addressBounds[1][i]) {
                                        outterBoundList.add(addressBounds[1]);
                                        break;
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                    addAddressItem(content, addressFull, addressBounds, isForeign);
                    break;
                case 12:
                    // Type 12 carries only simple text, so no parsing happens and its bounds go in
                    // slot 1.
                    addAddressItem(null, content, new int[][]{null, bound}, isForeign);
                    break;
                case 14:
                    // CardUtils derives both the subtype and the stored id from the raw text; type
                    // 15 does the same with the SNS helpers.
                    int imType = CardUtils.checkIm(content);
                    String imId = CardUtils.imValue(content);
                    lastItem = new ContactEntry(6, imType,
                            getTypeLabel(6, imType), imId, bound);
                    mContactData.add(lastItem);
                    break;
                case 15:
                    int snsType = CardUtils.checkSns(content);
                    String snsId = CardUtils.snsValue(content);
                    lastItem = new ContactEntry(10, snsType,
                            getTypeLabel(10, snsType), snsId, bound);
                    mContactData.add(lastItem);
                    break;
                case 17:
                    lastItem = new ContactEntry(9,
                            0, null, content, bound);
                    mContactData.add(lastItem);
                    // Only type 17 sets hasAddress, which stops the empty kind 9 entry from being
                    // added at the end.
                    hasAddress = true;
                    break;
            }

            if (null != lastItem) {
                lastItem.setIsFromLib(true);
            }
        }

        // When no type 1 item was seen, the type 0 text fills slot 1, which NameEntry reads below.
        if (nameInfo[1] == null) {
            nameInfo[1] = nameInfo[0];
        }

        // With conversion enabled and both name parts present, both are replaced only if each
        // conversion changes its text. A lone slot 1 is replaced unconditionally, and when slot 1
        // is null only slot 2 is converted.
        if (CardUtils.enableCn2Ko(false)) {
            String value = nameInfo[1];
            if (value != null) {
                String nameInfoKo = CardUtils.convertCn2Ko(value);
                if (nameInfo[2] != null) {
                    if (!nameInfo[1].equals(nameInfoKo)) {
                        String lastNameKo = CardUtils.convertCn2Ko(nameInfo[2]);
                        if (!nameInfo[2].equals(lastNameKo)) {
                            nameInfo[1] = nameInfoKo;
                            nameInfo[2] = lastNameKo;
                        }
                    }
                } else {
                    nameInfo[1] = nameInfoKo;
                }
            } else {
                String lastNameKo = CardUtils.convertCn2Ko(nameInfo[2]);
                nameInfo[2] = lastNameKo;
            }
        }

        CardUtils.isAsiaLocale();
        if ((!TextUtils.isEmpty(nameInfo[2]) || !TextUtils.isEmpty(nameInfo[1]))
                && com.pelrofen.camcard.CardUtils.isWestChars(nameInfo[2])) {
            com.pelrofen.camcard.CardUtils.isWestChars(nameInfo[1]);
        }

        // One NameEntry is added per card even when every name part is null; it carries the bounds
        // of the type 0 item.
        ContactEntry item = new NameEntry(null, nameInfo[1], null,
                nameInfo[2], null,
                nameInfoBounds);
        item.setIsFromLib(true);
        mContactData.add(item);

        // For each group i, any non-null slot among indexes 3i to 3i+2 yields an OrgEntry; e.g.
        // two type 10 items and one type 16 give group 0 = [first 10, the 16, null] and group 1 =
        // [second 10, null, null].
        for (int i = 0; i < 3; ++i) {
            if (orgInfo[i * 3] != null || orgInfo[i * 3 + 1] != null || orgInfo[i * 3 + 2] != null) {
                ContactEntry entry = new OrgEntry(1,
                        getTypeLabel(4, 1),
                        orgInfo[i * 3],
                        orgInfo[i * 3 + 1],
                        orgInfo[i * 3 + 2],
                        new int[][]{orgBounds[i * 3], orgBounds[i * 3 + 1],
                                orgBounds[i * 3 + 2]});
                entry.setIsFromLib(true);
                mContactData.add(entry);
            }
        }

        // Without a type 17 item, a kind 9 entry with a null value is added instead, so each card
        // ends up with a kind 9 entry either way.
        if (!hasAddress) {
            ContactEntry entry = new ContactEntry(
                    9,
                    0,
                    null, null);
            entry.setIsFromLib(true);
            mContactData.add(entry);
        }
    }

    protected void updateProgress(Integer... values) {

    }

    @Override
    protected void onPreExecute() {
        try {
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.setProgress(0);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Object integer) {
        dismissProgress((Integer) integer);
    }

    protected void dismissProgress(Integer result) {
        // A failing dismiss, including the NullPointerException when the dialog was never created,
        // is caught and printed.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
