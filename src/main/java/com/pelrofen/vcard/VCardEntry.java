/*
 * Keeps one contact card in memory: name parts, one list per kind of repeatable item, and a set of
 * single app values. Every list starts null, and the private add helper creates it on the first
 * append, so a getter returns null for any kind that was never added. All item classes except
 * TakeAddrData extend BaseData. BaseData gives each item its six per-field extra values and an
 * isSimilarTo test that compares a normalized key each subclass may define. The display name is
 * derived on demand: the FN text wins, otherwise getFullName picks Western or Asian order from the
 * characters of the name parts.
 */
package com.pelrofen.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact card: the standard vCard fields as lists of data items, plus the app's own X-IS-*
 * values (card ids, states, card images, pinyin, locations ...). Filled by VCardEntryConstructor
 * while parsing, or by the add* methods; written back with VCardBuilder.
 */
public class VCardEntry {

    /** When true, the parser reads X-IS-TAKE-ADDR (where the card was taken); else it is skipped. */
    public static boolean NEED_PARSE_TAKE_ADDR = false;

    /** The app's per-field values, written as X-IS-* parameters of the field's property. */
    public static class BaseData {
        /**
         * VCardEntryConstructor.extra fills these six from the X-IS-POS, X-IS-EDIT, X-IS-LOCATION,
         * X-IS-HASH, X-IS-AUTHORISED and X-IS-ID parameters, and copyExtra moves all six together.
         */
        public String pos;
        public String edit;
        public String location;
        public String hash;
        public boolean authorised;
        public String id;

        /** The value two items of one kind are compared by; null when they can't be compared. */
        String similarKey() {
            // The base key is null, so BaseData, NameData, ExtraData and PhotoData items are never
            // similar to anything, not even to themselves.
            return null;
        }

        public boolean isSimilarTo(BaseData other) {
            // The runtime classes must match exactly, so a PhoneData is never similar to an
            // EmailData even when their texts are equal.
            if (other == null || other.getClass() != getClass()) {
                return false;
            }
            String key = similarKey();
            // Both keys must be non-null and equal. For example, the phones "12 34-56" and
            // "123456" both key to "123456" and so count as similar.
            return key != null && key.equals(other.similarKey());
        }

        /**
         * Overwrites all six per-field values with those of from. Subclass data such as the number
         * or address is left alone, and a null source leaves this item unchanged.
         */
        void copyExtra(BaseData from) {
            if (from == null) {
                return;
            }
            pos = from.pos;
            edit = from.edit;
            location = from.location;
            hash = from.hash;
            authorised = from.authorised;
            id = from.id;
        }
    }

    /** Carries BaseData's per-field values into the VCardBuilder's append methods. */
    public static class ExtraData extends BaseData {
        /**
         * These are plain setters over the inherited fields. ExtraData keeps the null base key, so
         * it is only a carrier and never compares as similar.
         */
        public void setPos(String pos) { this.pos = pos; }
        public void setEdit(String edit) { this.edit = edit; }
        public void setLocation(String location) { this.location = location; }
        public void setHash(String hash) { this.hash = hash; }
        public void setAuthorised(boolean authorised) { this.authorised = authorised; }
        public void setId(String id) { this.id = id; }
    }

    public static class NameData extends BaseData {
    }

    public static class PhoneData extends BaseData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;

        public PhoneData(int type, String data, String label, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.isPrimary = isPrimary;
        }

        @Override
        String similarKey() {
            // Keeps only digits, '+', '*' and '#', so formatting does not matter: "+49 (30)
            // 1234-56" keys to "+4930123456".
            return data == null ? null : data.replaceAll("[^0-9+*#]", "");
        }
    }

    public static class EmailData extends BaseData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;

        public EmailData(int type, String data, String label, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.isPrimary = isPrimary;
        }

        @Override
        String similarKey() {
            return data == null ? null : data.trim().toLowerCase();
        }
    }

    public static class PostalData extends BaseData {
        public int type;
        public String pobox;
        public String extendedAddress;
        public String street;
        public String localty;
        public String region;
        public String postalCode;
        public String country;
        public String label;
        public boolean isPrimary;

        /** values in ADR order: pobox, extended address, street, locality, region, postcode, country. */
        public PostalData(int type, List<String> values, String label, boolean isPrimary) {
            // The type and label come from VCardConfig.typeOf in the constructor. isPrimary is
            // true when the property carried PREF.
            this.type = type;
            this.label = label;
            this.isPrimary = isPrimary;
            // Takes at most seven entries. Entries that are missing, or a null list, leave the
            // matching fields null, and entries past the seventh are ignored.
            String[] v = new String[7];
            for (int i = 0; values != null && i < 7 && i < values.size(); i++) {
                v[i] = values.get(i);
            }
            pobox = v[0];
            extendedAddress = v[1];
            street = v[2];
            localty = v[3];
            region = v[4];
            postalCode = v[5];
            country = v[6];
        }

        /** Western order: street first, country last. */
        public String getFormattedAddress(int vcardType) {
            // join drops null and empty parts. With only street "Hill Rd 5", locality "Oslo" and
            // postcode "0150" set, this gives "Hill Rd 5 Oslo 0150".
            return join(" ", pobox, extendedAddress, street, localty, region, postalCode, country);
        }

        /** Asian order: country first, street last. */
        public String getFormattedAddressAsianOrder(int vcardType) {
            // The postcode comes last, after the PO box. The same parts as above give "Oslo Hill
            // Rd 5 0150".
            return join(" ", country, region, localty, street, extendedAddress, pobox, postalCode);
        }

        @Override
        String similarKey() {
            // Addresses are compared by the joined Western string. Case and the spacing inside
            // each part matter, but empty parts do not.
            return getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT);
        }
    }

    public static class OrganizationData extends BaseData {
        public int type;
        public String companyName;
        public String departmentName;
        public String titleName;
        public String label;
        public boolean isPrimary;

        public OrganizationData(int type, String companyName, String departmentName, String titleName,
                                String label, boolean isPrimary) {
            this.type = type;
            this.companyName = companyName;
            this.departmentName = departmentName;
            this.titleName = titleName;
            this.label = label;
            this.isPrimary = isPrimary;
        }

        public String getFormattedString() {
            // Company "Acme", department null and title "CEO" give "Acme CEO".
            return join(" ", companyName, departmentName, titleName);
        }

        @Override
        String similarKey() {
            // This key is never null, because join returns "" when all three parts are empty. Two
            // organizations with no company, department or title therefore count as similar.
            return getFormattedString();
        }
    }

    public static class ImData extends BaseData {
        public int protocol;
        public String customProtocol;
        public int type;
        public String data;
        public boolean isPrimary;

        public ImData(int protocol, String customProtocol, int type, String data, boolean isPrimary) {
            this.protocol = protocol;
            this.customProtocol = customProtocol;
            this.type = type;
            this.data = data;
            this.isPrimary = isPrimary;
        }

        @Override
        String similarKey() {
            // The key is the protocol number plus the trimmed handle, so protocol 5 with " bob "
            // keys to "5:bob". The same handle on another protocol is not similar, and
            // customProtocol is not part of the key.
            return data == null ? null : protocol + ":" + data.trim();
        }
    }

    public static class WebSiteData extends BaseData {
        public int type;
        public String label;
        public String data;

        public WebSiteData(int type, String label, String data) {
            this.type = type;
            this.label = label;
            this.data = data;
        }

        @Override
        String similarKey() {
            // Only surrounding whitespace is ignored, so URLs that differ in case are not similar.
            return data == null ? null : data.trim();
        }
    }

    public static class SnsData extends BaseData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;

        public SnsData(int type, String data, String label, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.isPrimary = isPrimary;
        }

        @Override
        String similarKey() {
            // The type is part of the key, so the same handle stored under two types gives two
            // different keys.
            return data == null ? null : type + ":" + data.trim();
        }
    }

    public static class EventData extends BaseData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;

        public EventData(int type, String data, String label, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.isPrimary = isPrimary;
        }

        @Override
        String similarKey() {
            // A birthday and an anniversary on the same date differ by type and are not similar.
            return data == null ? null : type + ":" + data.trim();
        }
    }

    public static class NickNameData extends BaseData {
        public String nickName;

        public NickNameData(String nickName) {
            this.nickName = nickName;
        }

        @Override
        String similarKey() {
            // The text is compared exactly, without trimming. A null nickname is never similar.
            return nickName;
        }
    }

    public static class NoteData extends BaseData {
        public String note;

        public NoteData(String note) {
            this.note = note;
        }

        @Override
        String similarKey() {
            // The note is compared exactly, so notes that differ only in whitespace are not
            // similar.
            return note;
        }
    }

    public static class PhotoData extends BaseData {
        /**
         * photoBytes holds the decoded image. The constructor passes the format as the upper-cased
         * first TYPE word or a format detected from the bytes.
         */
        public int type;
        public String formatName;
        public byte[] photoBytes;
        public boolean isPrimary;

        public PhotoData(int type, String formatName, byte[] photoBytes, boolean isPrimary) {
            this.type = type;
            this.formatName = formatName;
            this.photoBytes = photoBytes;
            this.isPrimary = isPrimary;
        }
    }

    /** Where the card was taken: coordinates and the looked-up address name. */
    public static class TakeAddrData {
        /**
         * This class does not extend BaseData, so it has no per-field values and no similarity
         * test. The constructor fills it from components 0, 1 and 2 of X-IS-TAKE-ADDR, only when
         * NEED_PARSE_TAKE_ADDR is true.
         */
        public double latitude;
        public double longtitude;
        public String addressName;

        public TakeAddrData(double latitude, double longtitude, String addressName) {
            this.latitude = latitude;
            this.longtitude = longtitude;
            this.addressName = addressName;
        }
    }

    static String join(String sep, String... parts) {
        // A separator goes only between two kept parts, so there is never a leading, trailing or
        // doubled separator. join(" ", null, "A", "", "B") gives "A B", and all-empty parts give
        // "".
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && p.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }

    // Name
    String familyName;
    /**
     * The name fields are package-private because VCardEntryConstructor writes them directly from
     * the N and FN properties. Name components missing from N stay null.
     */
    String givenName;
    String middleName;
    String prefix;
    String suffix;
    String formatName;
    NameData nameData;
    /**
     * These come from components 0 and 1 of X-IS-PY-NAME.
     */
    String pyFamilyName;
    String pyGivenName;

    /**
     * Each list stays null until its first item. The constructor assigns these fields directly
     * through its own add helper, in the order the properties appear.
     */
    List<PhoneData> phoneList;
    List<EmailData> emailList;
    List<PostalData> postalList;
    List<OrganizationData> organizationList;
    List<ImData> imList;
    List<WebSiteData> websiteList;
    List<SnsData> snsList;
    List<EventData> anniversaryList;
    List<NickNameData> nickNames;
    List<NoteData> notes;
    List<PhotoData> photoList;

    // The app's own values
    String note2;
    /**
     * The constructor sets each of these app values from the X-IS-* property of the matching name.
     * A later property of the same name overwrites the earlier value.
     */
    String cid;
    String uid;
    String exid;
    String pid;
    /**
     * Holds the raw X-IS-GID text as a single string. It is not split into a list.
     */
    String gidList;
    String profileKey;
    String hyperCardId;
    String cardTemplate;
    String cardPhoto;
    String backPhoto;
    /**
     * The two angles and cloudState are parsed with toInt, so missing or non-numeric text gives 0.
     */
    int angle;
    int backAngle;
    int cloudState;
    String cardState;
    String cloudCheckOwner;
    /**
     * Non-numeric X-IS-CREATE-TIME text gives 0.
     */
    long timeCreate;
    int cardSource;
    /**
     * X-IS-CARD-SOURCE-ID with two or more components fills both fields. Otherwise only
     * cardSourceCid is set, to the whole text.
     */
    String cardSourceUid;
    String cardSourceCid;
    String pyCorp;
    String corpSort;
    String exchangeDate;
    String myCardBindState;
    /**
     * These come from components 0 to 2 of X-IS-GPS. A missing or unparsable component gives 0.
     */
    double latitude;
    double longitude;
    float accuracy;
    /**
     * Stays null unless NEED_PARSE_TAKE_ADDR was true while the card was parsed.
     */
    TakeAddrData takeAddrData;
    /** Properties the parser did not interpret, kept as vCard lines so a rebuild writes them back. */
    String unknownData;

    private static <T> List<T> add(List<T> list, T item) {
        // The caller must store the returned list, as in phoneList = add(phoneList, ...). Without
        // that assignment, the list created for the first item would be lost.
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    public void addNames(String familyName, String givenName, String middleName, String suffix, String prefix) {
        // Overwrites all five parts, nulls included, rather than appending. FN and nameData are
        // not touched. The parameter order puts suffix before prefix.
        this.familyName = familyName;
        this.givenName = givenName;
        this.middleName = middleName;
        this.suffix = suffix;
        this.prefix = prefix;
    }

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        phoneList = add(phoneList, new PhoneData(type, data, label, isPrimary));
    }

    public void addEmail(int type, String data, String label, boolean isPrimary) {
        emailList = add(emailList, new EmailData(type, data, label, isPrimary));
    }

    public void addPostal(int type, String street, String extendedAddress, String localty, String region,
                          String country, String postalCode, String label, boolean isPrimary) {
        // The parameter order differs from ADR order, so the values are rebuilt here into the
        // seven ADR slots, with the PO box slot left null.
        List<String> v = new ArrayList<String>();
        v.add(null);
        v.add(extendedAddress);
        v.add(street);
        v.add(localty);
        v.add(region);
        v.add(postalCode);
        v.add(country);
        postalList = add(postalList, new PostalData(type, v, label, isPrimary));
    }

    /** phoneticName is accepted for the callers' form and not kept. */
    public void addNewOrganization(int type, String label, String companyName, String departmentName,
                                   String titleName, String phoneticName, boolean isPrimary) {
        organizationList = add(organizationList,
                new OrganizationData(type, companyName, departmentName, titleName, label, isPrimary));
    }

    public void addIm(int protocol, String customProtocol, int type, String data, boolean isPrimary) {
        imList = add(imList, new ImData(protocol, customProtocol, type, data, isPrimary));
    }

    public void addWebSite(int type, String label, String data) {
        websiteList = add(websiteList, new WebSiteData(type, label, data));
    }

    public void addSns(int type, String data, String label, boolean isPrimary) {
        snsList = add(snsList, new SnsData(type, data, label, isPrimary));
    }

    public void addEvent(int type, String data, String label, boolean isPrimary) {
        anniversaryList = add(anniversaryList, new EventData(type, data, label, isPrimary));
    }

    public void addNickName(String nickName) {
        nickNames = add(nickNames, new NickNameData(nickName));
    }

    public void addNote(String note) {
        notes = add(notes, new NoteData(note));
    }

    public void addPhotoBytes(String formatName, byte[] photoBytes, boolean isPrimary) {
        // The type is always 0, as it is for photos the constructor reads.
        photoList = add(photoList, new PhotoData(0, formatName, photoBytes, isPrimary));
    }

    /** The front card image's file name. */
    public void addPhoto(String cardPhoto) {
        // Only records the image file name. It replaces any earlier name and does not touch
        // photoList.
        this.cardPhoto = cardPhoto;
    }

    /** The back card image's file name. */
    public void addBackPhoto(String backPhoto) {
        this.backPhoto = backPhoto;
    }

    public void addCardTemplate(String cardTemplate) {
        this.cardTemplate = cardTemplate;
    }

    public String getFamilyName() { return familyName; }
    public String getGivenName() { return givenName; }
    public String getMiddleName() { return middleName; }
    public String getPrefix() { return prefix; }
    public String getSuffix() { return suffix; }
    /** The FN property as written. */
    public String getFormatName() { return formatName; }
    public NameData getNameData() { return nameData; }
    public String getPyFamilyName() { return pyFamilyName; }
    public String getPyGivenName() { return pyGivenName; }

    /** The name made from its parts: family name first without spaces for non-Western names. */
    public String getFullName() {
        // A null part counts as Western, and prefix and suffix are not checked. Given "Anna" and
        // family "Berg" give "Anna Berg", while family "王" and given "小明" give "王小明" with no
        // spaces.
        if (isWest(familyName) && isWest(givenName) && isWest(middleName)) {
            return join(" ", prefix, givenName, middleName, familyName, suffix);
        }
        return join("", prefix, familyName, middleName, givenName, suffix);
    }

    /** FN when present, else the name from its parts, else null. */
    public String getDisplayName() {
        // An empty FN is treated as absent.
        if (formatName != null && formatName.length() > 0) {
            return formatName;
        }
        String full = getFullName();
        // An empty joined name is turned into null, so callers get null rather than "" when no
        // name parts are set.
        return full.length() > 0 ? full : null;
    }

    private static boolean isWest(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            // 0x2E80 is the first code point of the CJK Radicals Supplement block. Any character
            // at or above it, including CJK ideographs, kana, Hangul and the later blocks, marks
            // the name as non-Western.
            if (s.charAt(i) >= 0x2E80) {
                return false;
            }
        }
        return true;
    }

    /**
     * The getters return the stored lists themselves and the setters store the caller's list, so
     * changes made through either side show up in the entry.
     */
    public List<PhoneData> getPhoneList() { return phoneList; }
    public void setPhoneList(List<PhoneData> list) { phoneList = list; }
    public List<EmailData> getEmailList() { return emailList; }
    public void setEmailList(List<EmailData> list) { emailList = list; }
    public List<PostalData> getPostalList() { return postalList; }
    public void setPostalList(List<PostalData> list) { postalList = list; }
    public List<OrganizationData> getOrganizationList() { return organizationList; }
    public void setOrganizationList(List<OrganizationData> list) { organizationList = list; }
    public List<ImData> getImList() { return imList; }
    public void setImList(List<ImData> list) { imList = list; }
    public List<WebSiteData> getWebsiteList() { return websiteList; }
    public void setWebsiteList(List<WebSiteData> list) { websiteList = list; }
    public List<SnsData> getSnsList() { return snsList; }
    public List<EventData> getAnniversaryList() { return anniversaryList; }
    public void setAnniversaryList(List<EventData> list) { anniversaryList = list; }
    public List<PhotoData> getPhotoList() { return photoList; }
    public void setPhotoList(List<PhotoData> list) { photoList = list; }
    public List<NickNameData> getNickNames() { return nickNames; }
    public List<NoteData> getNotesList() { return notes; }

    public List<String> getNickNameList() {
        // Builds a new list of plain strings on each call, with null staying null. Changes to the
        // returned list do not reach the entry.
        if (nickNames == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        for (NickNameData n : nickNames) {
            l.add(n.nickName);
        }
        return l;
    }

    /**
     * Like getNickNameList, this copies the note texts into a fresh list and keeps null entries.
     */
    public List<String> getNotes() {
        if (notes == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        for (NoteData n : notes) {
            l.add(n.note);
        }
        return l;
    }

    public String getNote2() { return note2; }
    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getEXid() { return exid; }
    public String getPid() { return pid; }
    public String getGidList() { return gidList; }
    public String getProfileKey() { return profileKey; }
    public void setProfileKey(String profileKey) { this.profileKey = profileKey; }
    public String getHyperCardId() { return hyperCardId; }
    public void setHyperCardId(String hyperCardId) { this.hyperCardId = hyperCardId; }
    public String getCardTemplate() { return cardTemplate; }
    public void setCardTemplate(String cardTemplate) { this.cardTemplate = cardTemplate; }
    public String getCardPhoto() { return cardPhoto; }
    public String getBackPhoto() { return backPhoto; }
    public int getAngle() { return angle; }
    public void setAngle(int angle) { this.angle = angle; }
    public int getBackAngle() { return backAngle; }
    public void setBackAngle(int backAngle) { this.backAngle = backAngle; }
    public int getCloudState() { return cloudState; }
    public String getCardState() { return cardState; }
    public String getCloudCheckOwner() { return cloudCheckOwner; }
    public long getTimeCreate() { return timeCreate; }
    public void setTimeCreate(long timeCreate) { this.timeCreate = timeCreate; }
    public int getCardSource() { return cardSource; }
    public void setCardSource(int cardSource) { this.cardSource = cardSource; }
    public String getCardSourceUid() { return cardSourceUid; }
    public String getCardSourceCid() { return cardSourceCid; }
    public String getPyCorp() { return pyCorp; }
    public String getCorpSort() { return corpSort; }
    public String getExchangeDate() { return exchangeDate; }
    public String getMyCardBindState() { return myCardBindState; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getAccuracy() { return accuracy; }
    public TakeAddrData getTakeAddrData() { return takeAddrData; }
    public String getUnknownData() { return unknownData; }
}
