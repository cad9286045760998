/*
 * Turns business-card recognition results into rows of the card provider. The first save walks a
 * BCREngine.ResultCard's items: it turns some item types straight into content rows and holds name
 * parts and company parts back. After the loop it adds one name row, up to three organization
 * rows, image rows, group relations and the card row. The card row goes at index 0 and every other
 * insert back-references its id, all in one applyBatch. The second save inserts the card row alone
 * first, uses the returned id for image, entity, note and group rows, deletes the card if the
 * batch throws, and then updates the display-name and sort columns. Both save paths pass saved
 * image file names to SyncUtil.ImageSyncOperation and call CardContacts.requestSync.
 */
package com.pelrofen.camcard.enterprise;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.entity.ContactEntity;
import com.pelrofen.camcard.entity.OrganizationEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.nativelib.BCREngine;
import app.net.ShortUuid;
import com.pelrofen.tsapp.sync.SyncUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and a log tag, so no state is shared between calls.
 */
public class ResultCardSaver {
    private static final String TAG = "ResultCardSaver";
    
    /**
     * Returns without writing anything, and without requesting a sync, when card or its item array
     * is null. Batch failures are printed and swallowed, and a sync is still requested afterwards.
     */
    public static void save(Context context, BCREngine.ResultCard card, String bcr_pic, String oriImagePath, String bcr_pic_back, String oriImagePathBack, long[] groupIds, String[] tags) {
        final ContentResolver resolver = context.getContentResolver(); 
        
        if (card != null) {
            String name = null;
            String bname = null;
            // sort[0] gets the chosen display name and sort[1] the first non-empty company; they
            // feed the card row's two sort pinyin columns.
            String[] sort = new String[2];
            // Slots 0, 1 and 2 are filled by item types 0, 1 and 2; a later item of the same type
            // overwrites the earlier value.
            String[] dword_name = new String [3];
            String name_coord = null;
            String companyCoord = null;
            String nick_name = null;
            // company, department and title for up to three affiliations
            String[] company = new String[9];  
            // Parallel to company: each slot keeps the value companyCoord had when that company
            // part was stored.
            String[] companyPos = new String[9];  
            
            int type;
            
            // Checked before any operation is built, so a card with no items leaves the provider
            // and the image directories untouched.
            BCREngine.ResultItem[] items = card.getItems();
            if (items == null) {
                return;
            }
            
            ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
            
            for (BCREngine.ResultItem ri : items) {
                String data = ri.getContent();
                type = ri.getType();
                // Each item starts a builder that back-references result 0, the card row added at
                // the front of opList later. Cases that write their own row, or no row, set the
                // builder to null.
                ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                optionBuilder.withValueBackReference("contact_id", 0);
                switch (type) {
                // Name parts are only collected here; the single name row is built after the loop.
                case 0:
                    dword_name[0] = data;
                    if (name_coord == null && companyCoord != null) {
                        name_coord = companyCoord;
                    }
                    break;

                case 1:
                    dword_name[1] = data;
                    if (name_coord == null && companyCoord != null) {
                        name_coord = companyCoord;
                    }
                    break;
                    
                case 2:
                    dword_name[2] = data;
                    if (name_coord == null && companyCoord != null) {
                        name_coord = companyCoord;
                    }
                    break;
                    
                // phone numbers
                case 3:
                case 4:
                case 5:
                case 6:
                    optionBuilder.withValue("content_mimetype", 2);
                    optionBuilder.withValue("data2", getContactType(type));
                    optionBuilder.withValue("data1", data);
                    
                    // bname keeps the first phone or type 7 value and is the last fallback for the
                    // display name.
                    if (bname == null) {
                        bname = data;
                    }
                    break;

                case 7:
                    optionBuilder.withValue("content_mimetype", 5);
                    optionBuilder.withValue("data2", getContactType(type));
                    optionBuilder.withValue("data1", data);
                    
                    if (bname == null) {
                        bname = data;
                    }
                    break;
                    
                case 8:
                    optionBuilder.withValue("content_mimetype", 7);
                    optionBuilder.withValue("data2", 1);
                    optionBuilder.withValue("data1", data);
                    
                    if (companyCoord != null) {
                        optionBuilder.withValue("data10", companyCoord);
                    }
                    break;
                    
                case 9:
                    // Title goes into slot 2 of the first free triple. For example, items 10, 10,
                    // 9 fill company[0], company[3] and company[2], so the title joins the first
                    // affiliation whatever the item order. A fourth value of the same type
                    // overwrites slot 8.
                    if (company[2] == null) {
                        company[2] = data;
                        companyPos[2] = companyCoord;
                        optionBuilder = null;
                    } else if (company[5] == null) {
                        company[5] = data;
                        companyPos[5] = companyCoord;
                        optionBuilder = null;
                    } else {
                        company[8] = data;
                        companyPos[8] = companyCoord;
                        optionBuilder = null;
                    }
         
                    break;
                    
                case 10:
                    // Company names take slot 0 of each triple (0, 3, 6); the third and later
                    // names all land in company[6].
                    if (company[0] == null) {
                        company[0] = data;
                        companyPos[0] = companyCoord;
                        optionBuilder = null;
                    } else if (company[3] == null) {
                        company[3] = data;
                        companyPos[3] = companyCoord;
                        optionBuilder = null;
                    } else {
                        company[6] = data;
                        companyPos[6] = companyCoord;
                        optionBuilder = null;
                    }
                    
                    break;
                
                case 16:
                    // Departments take slot 1 of each triple (1, 4, 7), in the same first-free
                    // order.
                    if (company[1] == null) {
                        company[1] = data;
                        companyPos[1] = companyCoord;
                        optionBuilder = null;
                    } else if (company[4] == null) {
                        company[4] = data;
                        companyPos[4] = companyCoord;
                        optionBuilder = null;
                    } else {
                        company[7] = data;
                        companyPos[7] = companyCoord;
                        optionBuilder = null;
                    }
                    
                    break;
                    
                // The post code is read from the item's attached postCodeItem when the item is an
                // AddressItem. addAddressRow appends its own row to opList, so the builder is
                // cleared to keep a second row from being added.
                case 11:
                    String post = null;
                    if (ri instanceof BCREngine.AddressItem) {
                        BCREngine.ResultItem pitem = ((BCREngine.AddressItem)ri).postCodeItem;
                        if (pitem != null) {
                            post = pitem.getContent();
                        }
                    }
                    
                    String pos = null;
                    if ((companyCoord != null) || (pos != null)) {
                        if (companyCoord == null)
                            companyCoord = "-1,-1,-1,-1";
                        if (pos == null)
                            pos = "-1,-1,-1,-1";
                        companyCoord = companyCoord + "," + pos;
                    }
                    
                    addAddressRow(data, post, opList, 0, companyCoord);
                    optionBuilder = null;
                    break;
                    
                // The item text is passed as the post code with no address text, so addAddressRow
                // parses nothing and data1 becomes " " plus the code.
                case 12:
                    if (companyCoord != null) {
                        companyCoord = "-1,-1,-1,-1,"+ companyCoord;
                    }
                    addAddressRow(null, data, opList, 0, companyCoord);
                    optionBuilder = null;
                    break;
                    
                // CardUtils.checkIm picks the IM kind. A result of 0 also gets the label "IM" in
                // data3, and data1 stores CardUtils.imValue of the text, not the raw text.
                case 14:
                    optionBuilder.withValue("content_mimetype", 6);
                    int im_type = CardUtils.checkIm(data);
                    optionBuilder.withValue("data2", im_type);
                    if (im_type == 0) {
                        optionBuilder.withValue("data3", "IM");
                    }
                    optionBuilder.withValue("data1", CardUtils.imValue(data));
                    
                    if (companyCoord != null) {
                        optionBuilder.withValue("data10", companyCoord);
                    }
                    break;
                    
                case 15:
                    optionBuilder.withValue("content_mimetype", 10);
                    optionBuilder.withValue("data2", CardUtils.checkSns(data));
                    optionBuilder.withValue("data1", CardUtils.snsValue(data));
                    if (companyCoord != null) {
                        optionBuilder.withValue("data10", companyCoord);
                    }
                    break;
                    
                // The nickname text is stored as a row and is also kept as the first display-name
                // fallback; the last type 17 or 100 item wins.
                case 17: 
                    optionBuilder.withValue("content_mimetype", 9);
                    optionBuilder.withValue("data1", data);
                    if (companyCoord != null) {
                        optionBuilder.withValue("data10", companyCoord);
                    }
                    
                    nick_name = data;
                    break;
                    
                case 100:
                    // Values that pass CardUtils.checkWeb are stored like a type 8 row; all others
                    // become mimetype 8 rows.
                    if (CardUtils.checkWeb(data)) {
                        optionBuilder.withValue("content_mimetype", 7);
                        optionBuilder.withValue("data2", 1);
                        optionBuilder.withValue("data1", data);
                    } else {
                        optionBuilder.withValue("content_mimetype", 8);
                        optionBuilder.withValue("data1", data);
                    }
                    nick_name = data;
                    break;
                    
                default:
                    break;
                }
                // Any case that left its builder set, including unlisted types, adds its row here
                // in item order.
                if (optionBuilder != null) {
                    opList.add(optionBuilder.build());
                }
            }
            
            // When no type 1 item came, the type 0 text is used for data2. For example, only type
            // 0 "Lee" gives data2 "Lee".
            if (dword_name[1] == null) {
                dword_name[1] = dword_name[0];
            }
            
            
            // With conversion on and both parts present, both are replaced only if conversion
            // changes each of them. With data2 alone, data2 is always replaced by its converted
            // form.
            if (CardUtils.enableCn2Ko(false)) {
                if (dword_name[1] != null) {
                    String gb2 = CardUtils.convertCn2Ko(dword_name[1]);
                    if (dword_name[2] != null) {
                        if (!dword_name[1].equals(gb2)) {
                            String enName = CardUtils.convertCn2Ko(dword_name[2]);
                            if (!dword_name[2].equals(enName)) {
                                dword_name[1] = gb2;
                                dword_name[2] = enName;
                            }
                        }
                    } else {
                        dword_name[1] = gb2;
                    }
                    
                } else {
                    dword_name[2] = CardUtils.convertCn2Ko(dword_name[2]);
                }
            }
            
            // One name row: data2 and data3 take the two parts, and data7 and data8 take their
            // pinyin, with different flags for each part.
            ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
            optionBuilder.withValueBackReference("contact_id", 0);
            optionBuilder.withValue("content_mimetype", 1);
            optionBuilder.withValue("data3", dword_name[2]);
            optionBuilder.withValue("data2", dword_name[1]);
            optionBuilder.withValue("data8", CardUtils.getStringPinyin(dword_name[2], true));
            optionBuilder.withValue("data7", CardUtils.getStringPinyin(dword_name[1], false));
            if (name_coord != null) {
                optionBuilder.withValue("data10", name_coord);
            }
            // Fallback order for the displayed name: formatted parts, then nickname, then the
            // first phone or type 7 value. It may still end up null or empty.
            name = CardUtils.formatName(null, dword_name[1], null, dword_name[2], null);
            if (TextUtils.isEmpty(name))
                name = nick_name;
            if (TextUtils.isEmpty(name))
                name = bname;
            optionBuilder.withValue("data1", name);
            
            opList.add(optionBuilder.build());
            sort[0] = name;
            
            // Triple i covers slots 3i, 3i+1 and 3i+2. A row is written if any of the three is
            // set, so a lone department in company[4] gives a row for i=1 with null data6.
            for (int i = 0; i< 3; i++) {
                int start = i*3;
                if(company[start] !=null || company[start+1] !=null || company[start+2] !=null){
                    optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                    
                    optionBuilder.withValueBackReference("contact_id", 0);
                    optionBuilder.withValue("content_mimetype", 4);
                    optionBuilder.withValue("data2", 1);
    
                    optionBuilder.withValue("data6", company[start]);
                    optionBuilder.withValue("data5", company[start+1]);
                    optionBuilder.withValue("data4", company[start+2]);
                    optionBuilder.withValue("data7", CardUtils.getCompanyPinyin(company[start]));
                    // Only the first triple with a non-empty company name is marked primary and
                    // sets the company sort key; later triples are not.
                    if (sort[1] == null && !TextUtils.isEmpty(company[start])) {
                        sort[1] = company[start];
                        optionBuilder.withValue("is_primary", true);

                    }
                    // Non-null parts are joined, each followed by a space. For example, "Acme",
                    // null, "Manager" gives "Acme Manager ".
                    StringBuilder fsb = new StringBuilder();
                    for (int j = 0; j < 3; j++) {
                        if (company[start+j] !=null) {
                            fsb.append(company[start+j]).append(" ");
                        }
                    }
                    optionBuilder.withValue("data1", fsb.toString());
    
                    // When any part has coordinates, the missing ones are padded with
                    // "-1,-1,-1,-1", so data10 always holds three groups of four numbers.
                    if (companyPos[start] != null || companyPos[start+1] != null
                            || companyPos[start+2] != null) {
                        companyPos[start] = companyPos[start] == null ? "-1,-1,-1,-1" : companyPos[start];
                        companyPos[start+1] = companyPos[start+1] == null ? "-1,-1,-1,-1" : companyPos[start+1];
                        companyPos[start+2] = companyPos[start+2] == null ? "-1,-1,-1,-1" : companyPos[start+2];
                        optionBuilder.withValue("data10", companyPos[start]
                                + "," + companyPos[start+1] + "," + companyPos[start+2]);
                    }
                    
                    opList.add(optionBuilder.build());
                }
              
            }
            
            String fileName=null, org_file, processed;
            
            // syncFile returns the file name, which is prefixed with both the sync directory
            // (data2) and the storage directory (data1). The thumbnail is made from the
            // storage-directory path.
            if (bcr_pic != null || oriImagePath != null) {
                
                // fileName is also what the image sync registers after a successful batch.
                fileName = CardUtils.syncFile(oriImagePath, bcr_pic, Const.BCR_IMG_SYNC_DIR);
                
                org_file = Const.BCR_IMG_SYNC_DIR + fileName;
                processed = Const.BCR_IMG_STORAGE_DIR + fileName;
                optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                optionBuilder.withValueBackReference("contact_id", 0);
                optionBuilder.withValue("content_mimetype", 12);
                optionBuilder.withValue("data1", processed);
                optionBuilder.withValue("data2", org_file);
                
                String thumbFile = genThumb(processed);
                if (thumbFile != null) {
                    optionBuilder.withValue("data5", thumbFile);
                }
                
                opList.add(optionBuilder.build());
            }
            
            String fileNameBak = null;
            // The second image pair follows the same steps with mimetype 13 but gets no thumbnail.
            if (bcr_pic_back != null || oriImagePathBack != null) {
                
                fileNameBak = CardUtils.syncFile(oriImagePathBack, bcr_pic_back, Const.BCR_IMG_SYNC_DIR);
                
                org_file = Const.BCR_IMG_SYNC_DIR + fileNameBak;
                processed = Const.BCR_IMG_STORAGE_DIR + fileNameBak;
                optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                optionBuilder.withValueBackReference("contact_id", 0);
                optionBuilder.withValue("content_mimetype", 13);
                optionBuilder.withValue("data1", processed);
                optionBuilder.withValue("data2", org_file);
                
                opList.add(optionBuilder.build());
            }
            
            // One relation row per group id, in array order; repeated ids are not filtered.
            if (groupIds != null) {
                for (long group_id: groupIds) {
                    optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI);
                    optionBuilder.withValueBackReference("contact_id", 0);
                    optionBuilder.withValue("group_id", group_id);
                    
                    opList.add(optionBuilder.build());
                }
            }
            
            // A fresh short id becomes sync_cid. sync_state is 6 only when tags has at least one
            // entry. A non-null empty array gives 5 but still writes an empty cce_tags.
            String vcfid = ShortUuid.gen();
            optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardTable.CONTENT_URI);
            optionBuilder.withValue("recognize_state", 1003);
            optionBuilder.withValue("sync_cid", vcfid);
            if (tags != null && tags.length > 0) {
                optionBuilder.withValue("sync_state", 6);
            } else {
                optionBuilder.withValue("sync_state", 5);
            }
            optionBuilder.withValue("card_source", 3);
            optionBuilder.withValue("sort_name_pinyin", CardUtils.getStringPinyin(sort[0], true));
            optionBuilder.withValue("sort_comapny_pinyin", CardUtils.getCompanyPinyin(sort[1]));
            if (tags != null) {
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (String tag: tags) {
                    // The separator goes before every tag except the first. For example, {"a","b"}
                    // gives "a;b".
                    if (!first) sb.append(";");
                    sb.append(tag);
                    first = false;
                }
                optionBuilder.withValue("cce_tags", sb.toString());
            }
            
            // the card row goes first so the other rows can back-reference its id
            opList.add(0, optionBuilder.build());
            // Images are registered for sync only when the batch returns, so nothing is queued
            // after a RemoteException or OperationApplicationException.
            try {
                ContentProviderResult[] results = resolver.applyBatch(CardContacts.AUTHORITY, opList);
                CardUtils.debug(TAG, "insert "+results.length);
                if (fileName != null || fileNameBak != null) {
                    SyncUtil.ImageSyncOperation imageSync = new SyncUtil.ImageSyncOperation(context.getApplicationContext());
                    if (fileName != null) {
                        imageSync.addFileLocal(null, fileName);
                    }
                    if (fileNameBak != null) {
                        imageSync.addFileLocal(null, fileNameBak);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }   
            
            CardContacts.requestSync(context.getApplicationContext());
        }
    }
    
    /**
     * Decodes the stored image at half width and height (inSampleSize 2) and builds a card
     * thumbnail from it. The source bitmap is recycled once the thumbnail exists. The thumbnail is
     * written as a JPEG at quality 70, named by CardUtils.getDateAsName. Returns that path, or
     * null when loading or storing fails.
     */
    static String genThumb(String processed) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 2;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = CardUtils.loadBitmap(processed, opt);
        if (bitmap != null) {
            Bitmap temp = CardUtils.getCardThumbFromBitmap(null, bitmap);
            String imgFile = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + ".jpg";
            bitmap.recycle();
            if (CardUtils.storeBitmap(imgFile, temp, 70)) {
                return imgFile;
            }
        }
        return null;
    }
    
    /**
     * id_ref is the index of the batch result whose id fills contact_id; the first save passes 0,
     * the card row. pos, when non-null, is written unchanged to data10.
     */
    private static void addAddressRow(String add, String postCode, ArrayList<ContentProviderOperation> opList, int id_ref, String pos) {
        ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
        optionBuilder.withValueBackReference("contact_id", id_ref);
        optionBuilder.withValue("content_mimetype", 3);
        optionBuilder.withValue("data2", 2);
        
        // Fields from ParseAddress go to data4, data6, data7 and data9 by index, and index 3 fills
        // the post code only when the caller gave none.
        String[] parse = BCREngine.ParseAddress(add);
        if (parse != null) {
            optionBuilder.withValue("data4", parse[4]);
            optionBuilder.withValue("data6", parse[2]);
            optionBuilder.withValue("data7", parse[1]);
            optionBuilder.withValue("data9", parse[0]);
            if (postCode == null)
                postCode = parse[3];
        }
        
        // Null parts become empty strings around the single space. For example, add "1 Main St"
        // and post code null with no parse result give "1 Main St ".
        optionBuilder.withValue("data1", (add == null ? "" : add) + " " + (postCode == null? "" : postCode));
        optionBuilder.withValue("data8", postCode);
        
        if (pos != null)
            optionBuilder.withValue("data10", pos);
        
        opList.add(optionBuilder.build());
    }
    
    /**
     * Maps phone item types to stored phone kinds: 3→3, 4→1, 5→4, 6→2, and any other type, such as
     * 7, to 0.
     */
    static int getContactType(int type) {
        int ret = 0;
        
        switch (type) {
        case 3:
            ret = 3;
            break;
        case 4:
            ret = 1;
            break;
        case 5:
            ret = 4;
            break;
        case 6:
            ret = 2;
            break;
        }
        return ret;
    }
    
    /**
     * Inserts the card row alone first to learn its id, so later rows set contact_id directly
     * instead of using back references. Returns false when that insert gives no uri or when the
     * batch fails, in which case the card row is removed again.
     */
    public static boolean save(Context context, List<ContactEntity> contactdata, String note_extra, String bcr_pic, String oriImagePath, String bcr_pic_back, String oriImagePathBack, long[] groupIds, String[] tags, int recognize_state) {
        ContentValues values = new ContentValues();  
        ContentResolver resolver = context.getContentResolver();
        
        // The cast requires the application object to be a BcrApplication. The current account's
        // id is stored as sync_account_id.
        BcrApplication.AccountState account = ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
        
        final long aid = account.getId();
        
        String vcfId = ShortUuid.gen();
        if (tags != null && tags.length > 0) {
            values.put("sync_state", 6);
            StringBuilder sb = new StringBuilder();
            // Joined with ";" only after non-empty text has been added, so {"", "b"} gives "b"
            // with no separator.
            for (String tag: tags) {
                if (sb.length() > 0) sb.append(";");
                sb.append(tag);
            }
            values.put("cce_tags", sb.toString());
        } else {
            values.put("sync_state", 5);
        }
        values.put("card_source", 3);
        values.put("sync_cid", vcfId);
        values.put("sync_account_id", aid);
        values.put("recognize_state", recognize_state);
        
        // The card row is inserted alone to obtain its id. A null uri returns false before any
        // image file is copied.
        Uri cardUri = resolver.insert(CardContacts.CardTable.CONTENT_URI, values);
        if (cardUri == null) 
            return false;
        long card_id = ContentUris.parseId(cardUri);
        
        // Used after the batch to update only this card's name row, through the
        // "content_mimetype=1" selection.
        Uri personUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, card_id);
            
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        String fileName=null, org_file, processed;
        
        // Same image handling as the first save, except that contact_id is set directly to
        // card_id.
        if (bcr_pic != null || oriImagePath != null) {
            fileName = CardUtils.syncFile(oriImagePath, bcr_pic, Const.BCR_IMG_SYNC_DIR);
            
            org_file = Const.BCR_IMG_SYNC_DIR + fileName;
            processed = Const.BCR_IMG_STORAGE_DIR + fileName;
            
            ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
            optionBuilder.withValue("contact_id", card_id);
            optionBuilder.withValue("content_mimetype", 12);
            optionBuilder.withValue("data1", processed);
            optionBuilder.withValue("data2", org_file);
            
            String thumbFile = genThumb(processed);
            if (thumbFile != null) {
                optionBuilder.withValue("data5", thumbFile);
            }
            
            opList.add(optionBuilder.build());
        }
        
        String fileNameBak = null;
        if (bcr_pic_back != null || oriImagePathBack != null) {
            
            fileNameBak = CardUtils.syncFile(oriImagePathBack, bcr_pic_back, Const.BCR_IMG_SYNC_DIR);
            
            org_file = Const.BCR_IMG_SYNC_DIR + fileNameBak;
            processed = Const.BCR_IMG_STORAGE_DIR + fileNameBak;
            ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
            optionBuilder.withValue("contact_id", card_id);
            optionBuilder.withValue("content_mimetype", 13);
            optionBuilder.withValue("data1", processed);
            optionBuilder.withValue("data2", org_file);
            
            opList.add(optionBuilder.build());
        }
        
        // Runs before the batch, so the registered files stay queued even if the batch later fails
        // and the card is deleted.
        if (fileName != null || fileNameBak != null) {
            SyncUtil.ImageSyncOperation imageSync = new SyncUtil.ImageSyncOperation(context.getApplicationContext());
            if (fileName != null) {
                imageSync.addFileLocal(null, fileName);
            }
            if (fileNameBak != null) {
                imageSync.addFileLocal(null, fileNameBak);
            }
        }
        
        String displayName = null;
        String nickName = null;
        String formatName = null;
        String company = null;
        boolean has_dname = false;
        OrganizationEntity aff = null;
        // check if there is a primary affiliation
        for (ContactEntity ce: contactdata) {
            ce.fresh();
            if (ce.type == 4 
                    && !ce.isDeleted() && !ce.isEmpty()) {    
                if (ce.isPrimary()) {
                    aff = null;
                    break;
                }
                if (aff == null) {
                    aff = (OrganizationEntity) ce;
                } else {
                    OrganizationEntity tmp = (OrganizationEntity) ce;
                    if (tmp.moreThan(aff)) {
                        aff = tmp;
                    }
                }
            }
        }
        // A state of 0 is raised to 2 before the chosen organization is marked primary.
        if (aff != null) {
            if (aff.getState() == 0)
                aff.setState(2);
            aff.setPrimary(true);
        }
        
        // Every entity, deleted ones included, contributes the operation buildOperation gives, if
        // any. Deleted entities are then skipped for name and sort bookkeeping.
        for (ContactEntity ce: contactdata) {
            ce.fresh();
            ContentProviderOperation cpo = ce.buildOperation(card_id);
            if (cpo != null) {
                opList.add(cpo);
            }
            
            if (ce.isDeleted()) {
                continue;
            }
            int t = ce.type;
            switch(t) {
            // The last type 1 entity's formatted text is kept, and a non-empty result means the
            // stored name row is left as is after the batch.
            case 1:
                formatName = ce.format();
                if (!TextUtils.isEmpty(formatName))
                    has_dname = true;
                break;
            // The first non-empty type 2 or type 5 value becomes the display-name fallback.
            case 2: 
                if (TextUtils.isEmpty(displayName))
                    displayName = ce.data;
                break;
                
            case 5:
                if (TextUtils.isEmpty(displayName))
                    displayName = ce.data;
                break;
                
            case 4:
                // The company sort key comes from a primary organization; if several are primary,
                // the last one seen wins.
                if (ce.isPrimary()) {
                    OrganizationEntity oe = (OrganizationEntity) ce;
                    company = oe.getCompany();
                }
                break;
            case 9:
                nickName = ce.data;
                break;
            }
        }
        
        // values still holds the card columns, so it is cleared before it is reused for the note
        // row, which also gets the current time.
        if (!TextUtils.isEmpty(note_extra)) {
            
            ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
            values.clear();
            values.put("contact_id", card_id);
            values.put("content_mimetype", 8);
            values.put("data1", note_extra);
            values.put("last_modified_time", System.currentTimeMillis());
            optionBuilder.withValues(values);
            
            opList.add(optionBuilder.build());
            
        }
        
        if (groupIds != null) {
            for (long group_id: groupIds) {
                ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI);
                optionBuilder.withValue("contact_id", card_id);
                optionBuilder.withValue("group_id", group_id);
                
                opList.add(optionBuilder.build());
            }
        }
        
        try {
            // On error the card row is removed and false is returned.
            resolver.applyBatch(CardContacts.AUTHORITY, opList);
        } catch (Exception e) {
            e.printStackTrace();
            resolver.delete(cardUri, null, null);
            return false;
        }
        
        // Without a formatted name, the name row's data1 becomes the nickname if there is one,
        // else the first type 2 or type 5 value. The result may be null.
        if (!has_dname) {
            if (!TextUtils.isEmpty(nickName))
                displayName = nickName;
            values.clear();
            values.put("data1", displayName);
            resolver.update(personUri, values, "content_mimetype=1", null);
        }
        
        // Sort columns are written after the batch. The name pinyin falls back to displayName, and
        // the company pinyin may be built from null when no organization is primary.
        values.clear();
        if (TextUtils.isEmpty(formatName))
            formatName = displayName;
        values.put("sort_name_pinyin", CardUtils.getStringPinyin(formatName, false));
        values.put("sort_comapny_pinyin", CardUtils.getCompanyPinyin(company));
        resolver.update(cardUri, values, null, null);
        
        // Reached only after a successful batch; the failure path returned false before requesting
        // a sync.
        CardContacts.requestSync(context.getApplicationContext());
        return true;
    }
}
