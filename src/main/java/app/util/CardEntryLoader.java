/*
 * Builds vCard text for business cards and reads vCard files back into VCardEntry objects. There
 * are three ways to build the text: rebuild a parsed VCardEntry, assemble a card from editable
 * ContactEntry rows, or build the user's own card from both. Every builder path creates a
 * VCardBuilder, appends card metadata first, then appends contact fields, and returns toString().
 * getVCardBuilderFromVCardEntryExceptOrganization copies everything except organizations, so the
 * title and company editors append their own organization lines afterwards. generateVCardBuilder
 * is the shared step that turns ContactEntry rows into vCard properties. chineseConvert separately
 * rewrites recognised OCR result text in place before it is turned into contacts.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.FileUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.address.NameEntry;
import app.address.OrgEntry;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardEntryLoader {

	/**
	 * Values of the setting read through CorpSettings.getChineseConvertType(); ORIGIN leaves text
	 * untouched, while the other two choose the target script in chineseConvert.
	 */
	public static final int CHINESE_CONVERT_ORIGIN_TYPE = 0;
    public static final int CHINESE_CONVERT_SIMPLE_TYPE = 1;
    public static final int CHINESE_CONVERT_TRADITION_TYPE = 2;

    /**
     * Returns null for a null entry. Otherwise it rebuilds the card and places newposition in the
     * first organization whose title is empty. If no organization has an empty title, or the list
     * is null, it appends a fresh organization built from newcompany and newposition. Example:
     * orgs [A/"CEO", B/""] give B the new title and add no extra org, so newcompany is ignored in
     * that case.
     */
    public static final String addNewPositionAndCompanyToVcard(Context context, VCardEntry vCardEntry, String newposition, String newcompany) {
        if (vCardEntry == null) {
            return null;
        }

        // Organizations are left out here on purpose, because the loop below writes them all again
        // with their possibly edited titles.
        VCardBuilder vcardBuilder = getVCardBuilderFromVCardEntryExceptOrganization(vCardEntry);

        // One ExtraData instance is shared by every organization. All six fields are overwritten
        // before each append, so each line carries only its own organization's metadata.
        VCardEntry.ExtraData extraData = new VCardEntry.ExtraData();
        boolean appended_new_title = false;
        List<VCardEntry.OrganizationData> organizationList = vCardEntry.getOrganizationList();
        if (organizationList != null){
            for ( VCardEntry.OrganizationData organizationData : organizationList ) {
                extraData.setPos(organizationData.pos);
                extraData.setEdit(organizationData.edit);
                extraData.setLocation(organizationData.location);
                extraData.setHash(organizationData.hash);
                extraData.setAuthorised(organizationData.authorised);
                extraData.setId(organizationData.id);

                String title = organizationData.titleName;
                // Only the first empty title is filled. The flag keeps a second empty title empty
                // and also stops the fallback organization below from being added.
                if (TextUtils.isEmpty(title) && !appended_new_title) {
                    appended_new_title = true;
                    title = newposition;
                }
                vcardBuilder.appendOrganization(organizationData.type, organizationData.label, organizationData.companyName, organizationData.departmentName, title,
                        organizationData.isPrimary, extraData);
            }
        }

        if (!appended_new_title) {
            // The fallback organization gets no ExtraData and is marked non-primary. Its label
            // comes from CardUtils.getLabel with fixed arguments.
            vcardBuilder.appendOrganization(1, CardUtils.getLabel(context.getResources(), 4, 1),
                    newcompany, null, newposition, false, null);
        }

        return vcardBuilder.toString();
    }

    /**
     * Rewrites every organization so that each non-empty title ends with titleSuffix. Empty titles
     * are left as they are. A null or empty suffix changes nothing, which is why
     * getVCardContentFromVCardEntry calls this with null to get a plain rebuild. Example:
     * "Manager" with suffix "-A" becomes "Manager-A". Returns null for a null entry.
     */
    public static final String addTitleSuffixToVCard(VCardEntry vCardEntry, String titleSuffix) {
        if (vCardEntry == null) {
            return null;
        }

        VCardBuilder vcardBuilder = getVCardBuilderFromVCardEntryExceptOrganization(vCardEntry);

        VCardEntry.ExtraData extraData = new VCardEntry.ExtraData();
        List<VCardEntry.OrganizationData> organizationList = vCardEntry.getOrganizationList();
        if (organizationList != null){
            for ( VCardEntry.OrganizationData organizationData : organizationList ) {
                extraData.setPos(organizationData.pos);
                extraData.setEdit(organizationData.edit);
                extraData.setLocation(organizationData.location);
                extraData.setHash(organizationData.hash);
                extraData.setAuthorised(organizationData.authorised);
                extraData.setId(organizationData.id);

                String title = organizationData.titleName;
                // The check skips empty titles, so an organization without a title does not end up
                // with a title made only of the suffix.
                if (!TextUtils.isEmpty(title)) {
                    title = title + (TextUtils.isEmpty(titleSuffix) ? "" : titleSuffix);
                }
                vcardBuilder.appendOrganization(organizationData.type, organizationData.label, organizationData.companyName, organizationData.departmentName, title,
                        organizationData.isPrimary, extraData);
            }
        }

        return vcardBuilder.toString();
    }

    /**
     * Converts in place the content of OCR result items whose type is one of the listed codes, to
     * Traditional or Simplified Chinese depending on the corp setting. It returns early on a null
     * result or item list. Any other setting, including ORIGIN, leaves the items unchanged.
     */
    public static void chineseConvert(BCREngine.ResultCard result) {
        if(result == null || result.getItems() == null) {
            return;
        }
        int mConvertType = CorpSettings.getChineseConvertType();
        if((mConvertType == CHINESE_CONVERT_SIMPLE_TYPE || mConvertType == CHINESE_CONVERT_TRADITION_TYPE) && result.getItems() != null){
            for(BCREngine.ResultItem item : result.getItems()){
                int type = item.getType();
                // Only these item types are converted; all other item types keep their recognised
                // text as it is.
                if(type == 0
                        || type == 11
                        || type == 10
                        || type == 16
                        || type == 1
                        || type == 9
                        || type == 2
                        || type == 17){
                    String content = item.getContent();
                    // The boolean picks the direction: true when the setting is TRADITION, false
                    // when it is SIMPLE.
                    content = BCREngine.chineseConverChsCht(content, mConvertType == CHINESE_CONVERT_TRADITION_TYPE);
                    item.setContent(content);
                }
            }
        }
    }

    /**
     * Appends one vCard property group for each ContactEntry, chosen by entry.type, to the given
     * builder and returns that same builder. The three StringBuilders are optional accumulators
     * that collect display names, titles and companies for the caller; pass null to skip any of
     * them. Types 1, 3 and 4 are cast to NameEntry, AddressEntry and OrgEntry, so entries with
     * those types must be those subclasses. Types not listed in the switch are ignored.
     */
    public static VCardBuilder generateVCardBuilder(List<ContactEntry> contactsList, VCardBuilder vcardBuilder,
												  StringBuilder sbName, StringBuilder sbTitle, StringBuilder sbCompany) {

        // Shared across all entries; only edit is set per entry, from mXEdit.
        VCardEntry.ExtraData extraData = new VCardEntry.ExtraData();

        String firstName = null;
        String middleName = null;
        String lastName = null;
        String chagne = null;
        String prefix = null;
        String display = null;
        for(ContactEntry entry : contactsList) {
            // A failure in fresh() is only printed, and the entry is still written using whatever
            // field values it holds.
            try {
                entry.fresh();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int fieldIndex = entry.type;
            int fieldType = entry.subtype;
            String fieldLabel = entry.label;
            String fieldValue = entry.data;
            String edit = "" + entry.mXEdit;
            boolean isPrimary = entry.isPrimary();

            extraData.setEdit(edit);

            switch (fieldIndex) {
                case 5:
                    vcardBuilder.appendEmail(fieldType, fieldLabel, fieldValue, isPrimary, extraData);
                    break;
                case 2:
                    // Empty phone numbers are dropped, as are empty IM values below. Email,
                    // website and SNS values are appended even when empty.
                    if (!TextUtils.isEmpty(fieldValue)) {
                        vcardBuilder.appendPhone(fieldType, fieldLabel, fieldValue, isPrimary, extraData);
                    }
                    break;
                case 3:
                    final AddressEntry addrEntry = (AddressEntry) entry;
                    final String street = addrEntry.street;
                    final String city = addrEntry.city;
                    final String state = addrEntry.region;
                    final String country = addrEntry.country;
                    final String zipcode = addrEntry.postcode;
                    final String extAddress = addrEntry.extended_address;


                    // These integer keys are the postal component slots expected by appendPostal.
                    // getVCardBuilderFromVCardEntryExceptOrganization uses the same key-to-field
                    // mapping, so both paths produce identical postal lines.
                    final HashMap<Integer, String> map = new HashMap<Integer, String>(5);
                    map.put(3, city);
                    map.put(4, state);
                    map.put(5, country);
                    map.put(2, street);
                    map.put(1, zipcode);
                    map.put(7, extAddress);

                    CardUtils.error("VcfUtil", "address extraData.edit=" + extraData.edit);

                    vcardBuilder.appendPostal(fieldType, fieldLabel, map, isPrimary, extraData);
                    break;
                case 4:
                    {
                        final OrgEntry orgEntry = (OrgEntry) entry;
                        final String company = orgEntry.company;
                        final String department = orgEntry.department;
                        final String position = orgEntry.title;

                        // An organization line is written only when the entry has content. The
                        // sort key, pinyin and accumulators below are handled independently of
                        // that check.
                        if (!orgEntry.isEmptyInternal()) {
                            vcardBuilder.appendOrganization(fieldType, fieldLabel,
                                    company, department, position, isPrimary, extraData);
                        }

                        // Only a primary organization with a company sets the company sort value.
                        // Each non-empty company also contributes a pinyin value below.
                        if (isPrimary && !TextUtils.isEmpty(company)) {
                            vcardBuilder.appendCropSort(company);
                        }

                        if (!TextUtils.isEmpty(company)) {
                            final String pycorp = CardUtils.getCompanyPinyin(company);
                            vcardBuilder.appendPyCorp(pycorp);
                        }

                        // Titles and companies are joined with commas without spaces. Example:
                        // titles "CEO" then "CTO" produce "CEO,CTO".
                        if(sbTitle != null && !TextUtils.isEmpty(position)) {
                            int len = sbTitle.length();
                            if(len > 0) {
                                sbTitle.append(",");
                            }
                            sbTitle.append(position);
                        }

                        if(sbCompany != null && !TextUtils.isEmpty(company)) {
                            int len = sbCompany.length();
                            if(len > 0) {
                                sbCompany.append(",");
                            }
                            sbCompany.append(company);
                        }
                    }
                    break;
                case 1:
                    final NameEntry nameEntry = (NameEntry) entry;
                    firstName = nameEntry.givenname;
                    lastName = nameEntry.famillyname;
                    middleName = nameEntry.middlename;
                    chagne = nameEntry.suffix;
                    prefix = nameEntry.prefix;
                    display = nameEntry.format();

                    // The family-name pinyin goes first into appendPyName. This matches the
                    // rebuild path, which passes getPyFamilyName before getPyGivenName.
                    String pyFirst = CardUtils.getStringPinyin(lastName, true);
                    String pyLast = CardUtils.getStringPinyin(firstName, false);

                    final HashMap<Integer, String> names = new HashMap<Integer, String>(5);
                    names.put(Contacts.StructuredName.GIVEN_NAME, firstName);
                    names.put(Contacts.StructuredName.FAMILY_NAME, lastName);
                    names.put(Contacts.StructuredName.MIDDLE_NAME, middleName);
                    names.put(8, chagne);
                    names.put(7, prefix);
                    names.put(Contacts.StructuredName.DISPLAY_NAME, display);

                    vcardBuilder.appendNameProperties(names, extraData);
                    vcardBuilder.appendPyName(pyFirst, pyLast);
                    // The display name is appended with no separator, so several name entries
                    // would run together in sbName.
                    if(sbName != null && !TextUtils.isEmpty(display)) {
                        sbName.append(display);
                    }

                    break;
                case 9:
                    vcardBuilder.appendNickName(fieldValue, extraData);
                    break;
                case 6:
                    if (!TextUtils.isEmpty(fieldValue)) {
                        vcardBuilder.appendIm(fieldType, fieldLabel, fieldValue, isPrimary, extraData);
                    }
                    break;
                case 10:
                    vcardBuilder.appendSNS(fieldType, fieldLabel, fieldValue, extraData);
                    break;
                case 7:
                    vcardBuilder.appendWebsite(fieldType, fieldLabel, fieldValue, extraData);
                    break;
                case 11: //met event
                    // Subtype 3 is written as a birthday and subtype 4 as an exchange date, which
                    // drops its label and ExtraData. Every other subtype is written as an
                    // anniversary.
                    if (fieldType == 3)
                        vcardBuilder.appendBirthday(fieldValue, extraData);
                    else if (fieldType == 4){
                    	vcardBuilder.appendExchangeDate(fieldValue);
                    } else
                        vcardBuilder.appendAnniversary(fieldType, fieldLabel, fieldValue, extraData);
                    break;
                default:
                	break;
            }
        } // end for
        return vcardBuilder;
    }

	/**
	 * Builds the vCard text for the user's own card. Card id and photo file names come from
	 * CorpSettings, other metadata comes from vcarEntry, which must not be null, and the contact
	 * fields come from contactsList. bitmap, when present, is embedded as a JPEG at quality 100.
	 * When changeCardConent is non-empty, only a front photo name is written; template, back photo
	 * and angles are skipped.
	 */
	public static String getMyCardVcfConent(List<ContactEntry> contactsList,
			Bitmap bitmap, VCardEntry vcarEntry, String changeCardConent){
		VCardBuilder vcardBuilder = new VCardBuilder("IS_Andr_CCE");
        final String myCardId = CorpSettings.getMyCardVcfId();
        vcardBuilder.appendCid(myCardId);
        int cloudState = vcarEntry.getCloudState();
        // Example: cloud state 150 becomes 300, while 204 or 50 become 0.
        int state = cloudState >= 100
                && cloudState != 204 ? 300 : 0;
        vcardBuilder.appendCloudState(state);
        vcardBuilder.appendCardState("4");
        // The owner check value is the device IMEI held by BcrApplication, not a value taken from
        // the entry.
        vcardBuilder.appendCloudCheckOwner(BcrApplication.IMEI);
        vcardBuilder.appendPyCorp(vcarEntry.getPyCorp());
        vcardBuilder.appendCardSource(vcarEntry.getCardSource());
        vcardBuilder.appendCardSourceID(vcarEntry.getCardSourceCid());
        vcardBuilder.appendTakeAddr(vcarEntry.getTakeAddrData());
        vcardBuilder.appendPid(vcarEntry.getPid());
        if (!TextUtils.isEmpty(vcarEntry.getUnknownData())) {
        	vcardBuilder.appendUnknownData(vcarEntry.getUnknownData());
		}
        if (!TextUtils.isEmpty(vcarEntry.getUid())) {
        	vcardBuilder.appendUID(vcarEntry.getUid());
		}
        if(bitmap != null){
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        	vcardBuilder.appendPhoto(bos.toByteArray());
        }
        vcardBuilder.appendCardTime(vcarEntry.getTimeCreate());
		// With no changed content, the existing template and photos are kept. Photo names are
		// replaced by "<myCardId>_front.jpg" and "<myCardId>_back.jpg" when the id is non-empty;
		// otherwise the stored names are used. Each angle is written only alongside its photo.
		if (TextUtils.isEmpty(changeCardConent)) {
			final String cardName = CorpSettings.getMyCardVcfId();
			
			String cardTemplate = vcarEntry.getCardTemplate();
			String cardPhoto = vcarEntry.getCardPhoto();
			String backPhoto = vcarEntry.getBackPhoto();
			if (!TextUtils.isEmpty(cardTemplate)) {
				vcardBuilder.appendCardTemplate(cardTemplate);
			}
			
			if (!TextUtils.isEmpty(cardPhoto)) {
				if (!TextUtils.isEmpty(cardName)) {
					cardPhoto = cardName + "_front" + ".jpg";
				}
				vcardBuilder.appendFrongCardPhoto(cardPhoto);
				vcardBuilder.appendAngle(vcarEntry.getAngle());
			}
			
			if (!TextUtils.isEmpty(backPhoto)) {
				if (!TextUtils.isEmpty(cardName)) {
					backPhoto = cardName + "_back" + ".jpg";
				}
				vcardBuilder.appendBackCardPhoto(backPhoto);
				vcardBuilder.appendBackAngle(vcarEntry.getBackAngle());
			}
		}else{
			vcardBuilder.appendFrongCardPhoto(CorpSettings.getMyCardVcfId() + "_front" + ".jpg");
		}
		
		// No accumulators are needed for the own-card path, so all three are passed as null.
		vcardBuilder = CardEntryLoader.generateVCardBuilder(contactsList, vcardBuilder,
                null, null, null);
		return vcardBuilder.toString();
    }
    
    /**
     * Creates a new builder and copies from vCardEntry all metadata and every field group except
     * organizations, keeping each item's pos, edit, location, hash, authorised and id through
     * ExtraData. Callers append organization lines themselves and then call toString(). Returns
     * null for a null entry.
     */
    public static final VCardBuilder getVCardBuilderFromVCardEntryExceptOrganization(final VCardEntry vCardEntry ) {
        if (vCardEntry == null) {
            return null;
        }

        VCardBuilder vcardBuilder = new VCardBuilder("IS_Andr_CCE");
        vcardBuilder.appendCid(vCardEntry.getCid());
        vcardBuilder.appendCardSource(vCardEntry.getCardSource());
        vcardBuilder.appendCardSourceID(vCardEntry.getCardSourceCid());

        List photoData = vCardEntry.getPhotoList();
        // Only the first photo in the list is embedded.
        if (photoData != null && photoData.size() > 0) {
            vcardBuilder.appendPhoto(((VCardEntry.PhotoData) photoData.get(0)).photoBytes);
        }
        vcardBuilder.appendCardState(vCardEntry.getCardState());
        vcardBuilder.appendCardTime(vCardEntry.getTimeCreate());
        vcardBuilder.appendCloudState(vCardEntry.getCloudState());
        vcardBuilder.appendCloudCheckOwner(vCardEntry.getCloudCheckOwner());
        vcardBuilder.appendPyCorp(vCardEntry.getPyCorp());
        vcardBuilder.appendCropSort(vCardEntry.getCorpSort());
        vcardBuilder.appendCardPhoto(vCardEntry.getCardPhoto(), vCardEntry.getBackPhoto());
        vcardBuilder.appendAngle(vCardEntry.getAngle());
        vcardBuilder.appendBackAngle(vCardEntry.getBackAngle());
        vcardBuilder.appendPyName(vCardEntry.getPyFamilyName(), vCardEntry.getPyGivenName());
        vcardBuilder.appendProfileKey(vCardEntry.getProfileKey());
        vcardBuilder.appendUID(vCardEntry.getUid());
        vcardBuilder.appendCardTemplate(vCardEntry.getCardTemplate());
        vcardBuilder.appendTakeAddr(vCardEntry.getTakeAddrData());
        vcardBuilder.appendUnknownData(vCardEntry.getUnknownData());
        VCardEntry.ExtraData extraData = new VCardEntry.ExtraData();
        //name
        final HashMap<Integer, String> names = new HashMap<Integer, String>(5);
        names.put(Contacts.StructuredName.GIVEN_NAME, vCardEntry.getGivenName());
        names.put(Contacts.StructuredName.FAMILY_NAME, vCardEntry.getFamilyName());
        names.put(Contacts.StructuredName.MIDDLE_NAME, vCardEntry.getMiddleName());
        names.put(8, vCardEntry.getSuffix());
        names.put(7, vCardEntry.getPrefix());
        names.put(Contacts.StructuredName.DISPLAY_NAME, vCardEntry.getDisplayName());

        // The name gets metadata only when name data exists. Otherwise it uses the values of a
        // newly constructed ExtraData.
        VCardEntry.BaseData nameData = vCardEntry.getNameData();
        if (nameData != null) {
            extraData.setPos(nameData.pos);
            extraData.setEdit(nameData.edit);
            extraData.setLocation(nameData.location);
            extraData.setHash(nameData.hash);
            extraData.setAuthorised(nameData.authorised);
            extraData.setId(nameData.id);
        }

        vcardBuilder.appendNameProperties(names, extraData);
        //phone
        List<VCardEntry.PhoneData> phoneList = vCardEntry.getPhoneList();
        if (phoneList != null){
            for (VCardEntry.PhoneData phoneData : phoneList) {
                // Phones, emails and IM entries with empty data are skipped. Websites, addresses,
                // SNS, events, nicknames and notes are copied even when empty.
                if (!TextUtils.isEmpty(phoneData.data)) {
                    extraData.setPos(phoneData.pos);
                    extraData.setEdit(phoneData.edit);
                    extraData.setLocation(phoneData.location);
                    extraData.setHash(phoneData.hash);
                    extraData.setAuthorised(phoneData.authorised);
                    extraData.setId(phoneData.id);
                    vcardBuilder.appendPhone(phoneData.type, phoneData.label, phoneData.data, phoneData.isPrimary, extraData);
                }
            }
        }

        //email
        List<VCardEntry.EmailData> emailList = vCardEntry.getEmailList();
        if (emailList != null) {
            for (VCardEntry.EmailData emailData : emailList) {
                if (!TextUtils.isEmpty(emailData.data)) {
                    extraData.setPos(emailData.pos);
                    extraData.setEdit(emailData.edit);
                    extraData.setLocation(emailData.location);
                    extraData.setHash(emailData.hash);
                    extraData.setAuthorised(emailData.authorised);
                    extraData.setId(emailData.id);
                    vcardBuilder.appendEmail(emailData.type, emailData.label, emailData.data, emailData.isPrimary, extraData);
                }
            }
        }


        //website
        List<VCardEntry.WebSiteData> websiteList = vCardEntry.getWebsiteList();
        if (websiteList != null) {
            for (VCardEntry.WebSiteData websiteData : websiteList) {
                extraData.setPos(websiteData.pos);
                extraData.setEdit(websiteData.edit);
                extraData.setLocation(websiteData.location);
                extraData.setHash(websiteData.hash);
                extraData.setAuthorised(websiteData.authorised);
                extraData.setId(websiteData.id);
                vcardBuilder.appendWebsite(websiteData.type, websiteData.label, websiteData.data, extraData);
            }

        }


        //Addr
        List<VCardEntry.PostalData> postalDataList = vCardEntry.getPostalList();
        if (postalDataList != null) {
            for (VCardEntry.PostalData postalData : postalDataList) {
                extraData.setPos(postalData.pos);
                extraData.setEdit(postalData.edit);
                extraData.setLocation(postalData.location);
                extraData.setHash(postalData.hash);
                extraData.setAuthorised(postalData.authorised);
                extraData.setId(postalData.id);
                final HashMap<Integer, String> map = new HashMap<Integer, String>(5);
                map.put(3, postalData.localty);
                map.put(4, postalData.region);
                map.put(5, postalData.country);
                map.put(2, postalData.street);
                map.put(1, postalData.postalCode);
                map.put(7, postalData.extendedAddress);
                vcardBuilder.appendPostal(postalData.type, postalData.label, map, postalData.isPrimary, extraData);
            }
        }

        //IM
        List<VCardEntry.ImData> imDataList = vCardEntry.getImList();
        if (imDataList != null) {
            for (VCardEntry.ImData imData : imDataList) {
                if (!TextUtils.isEmpty(imData.data)) {
                    extraData.setPos(imData.pos);
                    extraData.setEdit(imData.edit);
                    extraData.setLocation(imData.location);
                    extraData.setHash(imData.hash);
                    extraData.setAuthorised(imData.authorised);
                    extraData.setId(imData.id);

                    vcardBuilder.appendIm(imData.protocol, imData.customProtocol, imData.data, imData.isPrimary, extraData);
                }

            }
        }

        //sns
        List<VCardEntry.SnsData> snsDataList = vCardEntry.getSnsList();
        if (snsDataList != null) {
            for (VCardEntry.SnsData snsData : snsDataList) {
                extraData.setPos(snsData.pos);
                extraData.setEdit(snsData.edit);
                extraData.setLocation(snsData.location);
                extraData.setHash(snsData.hash);
                extraData.setAuthorised(snsData.authorised);
                extraData.setId(snsData.id);

                vcardBuilder.appendSNS(snsData.type, snsData.label, snsData.data, extraData);
            }
        }
        //event
        List<VCardEntry.EventData> eventDataList = vCardEntry.getAnniversaryList();
        if (eventDataList != null) {
            for (VCardEntry.EventData eventData : eventDataList) {
                extraData.setPos(eventData.pos);
                extraData.setEdit(eventData.edit);
                extraData.setLocation(eventData.location);
                extraData.setHash(eventData.hash);
                extraData.setAuthorised(eventData.authorised);
                extraData.setId(eventData.id);


                // Events are split by the Android contacts birthday type constant: birthdays go to
                // appendBirthday and all other types to appendAnniversary with their type and
                // label.
                if (eventData.type == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    vcardBuilder.appendBirthday(eventData.data, extraData);
                } else
                    vcardBuilder.appendAnniversary(eventData.type, eventData.label, eventData.data, extraData);
            }
        }
        
        //met time
        vcardBuilder.appendExchangeDate(vCardEntry.getExchangeDate());
        

        List<VCardEntry.NickNameData> nickNameDataList = vCardEntry.getNickNames();
        if (nickNameDataList != null) {
            for (VCardEntry.NickNameData nickNameData : nickNameDataList) {
                extraData.setPos(nickNameData.pos);
                extraData.setEdit(nickNameData.edit);
                extraData.setLocation(nickNameData.location);
                extraData.setHash(nickNameData.hash);
                extraData.setAuthorised(nickNameData.authorised);
                extraData.setId(nickNameData.id);
                vcardBuilder.appendNickName(nickNameData.nickName, extraData);
            }
        }

		List<VCardEntry.NoteData> noteList = vCardEntry.getNotesList();
		if (noteList != null) {
			for (VCardEntry.NoteData note : noteList) {
                extraData.setPos(note.pos);
                extraData.setEdit(note.edit);
                extraData.setLocation(note.location);
                extraData.setHash(note.hash);
                extraData.setAuthorised(note.authorised);
                extraData.setId(note.id);
				vcardBuilder.appendNote(note.note, extraData);
			}
		}

		// Note2 is a single value on the entry, unlike the note list above, and is written without
		// ExtraData.
		vcardBuilder.appendNote2(vCardEntry.getNote2());
        return vcardBuilder;
    }

    /**
     * Builds vCard text for a card from its id, creation time, notes, photos and ContactEntry
     * rows. The packed state argument is split into card state and cloud state. sbName, sbTitle
     * and sbCompany are passed to generateVCardBuilder, which fills them.
     */
    public static String getVCardBuilderVcfContent(String cardId, long creatTime,
                                                   List<ContactEntry> contactsList,
                                                   String note1,
                                                   String note2,
                                                   VCardEntry.TakeAddrData takeAddrData,
                                                   String cardPhoto, String cardOriPhoto, String backCardPhoto, String backCardOriPhoto,
                                                   int state, int mCardSource,
												   String templateData,
												   StringBuilder sbName, StringBuilder sbTitle, StringBuilder sbCompany){

		VCardBuilder vcardBuilder = new VCardBuilder("IS_Andr_CCE");
        vcardBuilder.appendCid(cardId);
        vcardBuilder.appendCardTime(creatTime);
        vcardBuilder.appendNote(note1);
        vcardBuilder.appendNote2(note2);
        vcardBuilder.appendTakeAddr(takeAddrData);
        // The last decimal digit is the card state and the remaining digits are the cloud state.
        // Example: 31 gives card state 1 and cloud state 3.
        final int cardState = state % 10;
        final int cloudState = state / 10;
        vcardBuilder.appendCardState("" + cardState);
        vcardBuilder.appendCloudState(cloudState);
        vcardBuilder.appendCardSource(mCardSource);
		// A template takes priority: when one is given, no photo file names are written. Without a
		// template, the photo paths are only tested for null, and the written names come from
		// cardId, so "abc" gives "abc_front.jpg".
		if (!TextUtils.isEmpty(templateData)) {
			vcardBuilder.appendCardTemplate(templateData);
		}else{
			if (cardPhoto != null || cardOriPhoto != null) {
				vcardBuilder.appendFrongCardPhoto(cardId + "_front" + ".jpg");
			}
			
			if (backCardPhoto != null || backCardOriPhoto != null) {
				vcardBuilder.appendBackCardPhoto(cardId + "_back" + ".jpg");
			}
		}

		vcardBuilder = CardEntryLoader.generateVCardBuilder(contactsList, vcardBuilder,
				sbName, sbTitle, sbCompany);
		return vcardBuilder.toString();
	}
    
	/**
	 * Rebuilds the full vCard text of an entry unchanged, since a null suffix leaves every title
	 * as it is.
	 */
	public static final String getVCardContentFromVCardEntry(VCardEntry vCardEntry) {
		return addTitleSuffixToVCard(vCardEntry, null);
	}

	/**
	 * Reads the file at path and returns the first card parsed from it. Any further cards in the
	 * file are ignored. Returns null when the file content is empty or nothing parses.
	 */
	public static final VCardEntry loadCardEntry(String path) {
		String content = FileUtil.readFileString(path);
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		ArrayList<VCardEntry> vcardList = VCard.parse(content);
        if (vcardList == null || vcardList.size() <= 0) {
            return null;
        }
        VCardEntry vCardEntry = vcardList.get(0);
        
        return vCardEntry;
    }

	/**
	 * Same as loadCardEntry but parses text already in memory. Returns null for empty input or
	 * when no card is parsed.
	 */
	public static final VCardEntry loadCardEntryFromVcfContent(String vcfContent) {
		if (TextUtils.isEmpty(vcfContent)) {
			return null;
		}
		ArrayList<VCardEntry> vcardList = VCard.parse(vcfContent);
		if (vcardList == null || vcardList.size() <= 0) {
			return null;
		}
		VCardEntry vCardEntry = vcardList.get(0);

		return vCardEntry;
	}

    /**
     * Replaces the job title on the card. With no organizations it delegates to
     * addNewPositionAndCompanyToVcard, which adds newcompany. Otherwise newcompany is not used.
     * Organizations with an empty company are dropped, departments are dropped from all of them,
     * the first kept one gets newposition and later ones get no title. Example: [(""), (A,"Eng"),
     * (B,"Ops")] gives A with newposition and B with no title.
     */
    public static final String replacePositionToVCard(Context context, VCardEntry vCardEntry, String newposition, String newcompany) {
        if (vCardEntry == null) {
            return null;
        }

        List<VCardEntry.OrganizationData> organizationList = vCardEntry.getOrganizationList();
        if (organizationList == null || organizationList.size() == 0) {
            return addNewPositionAndCompanyToVcard(context, vCardEntry, newposition, newcompany);
        }


        VCardBuilder vcardBuilder = getVCardBuilderFromVCardEntryExceptOrganization(vCardEntry);



        VCardEntry.ExtraData extraData = new VCardEntry.ExtraData();
        boolean appended_new_title = false;
        for ( VCardEntry.OrganizationData organizationData : organizationList ) {
            extraData.setPos(organizationData.pos);
            extraData.setEdit(organizationData.edit);
            extraData.setLocation(organizationData.location);
            extraData.setHash(organizationData.hash);
            extraData.setAuthorised(organizationData.authorised);
            extraData.setId(organizationData.id);

            // If every company is empty, the card is written with no organization line at all and
            // newposition is lost.
            if (TextUtils.isEmpty(organizationData.companyName)) {
                continue;
            }

            if (!appended_new_title) {
                appended_new_title = true;
                vcardBuilder.appendOrganization(organizationData.type, organizationData.label, organizationData.companyName, null, newposition,
                        organizationData.isPrimary, extraData);
            } else {
                vcardBuilder.appendOrganization(organizationData.type, organizationData.label, organizationData.companyName, null, null,
                        organizationData.isPrimary, extraData);
            }

        }

        return vcardBuilder.toString();
    }

}
