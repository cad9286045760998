/*
 * Builds VCardEntry objects from parser events, which arrive in the order onStart, then
 * onEntryStarted, onProperty per property and onEntryEnded for each card, and finally onEnd.
 * mCurrent holds the card under construction and is passed to every handler when it ends.
 * onProperty switches on the property name, stores values in entry fields or appends list items
 * with their X-IS-* per-field values attached by extra, and sends everything else to keep.
 * mOpenOrg carries state across exactly one property, so a TITLE right after an ORG completes that
 * organization.
 */
package com.pelrofen.vcard;

import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the properties a VCardParser reads into VCardEntry objects and hands each finished card
 * to the handlers. Properties it does not interpret are kept as lines in the entry's unknown data.
 */
public class VCardEntryConstructor {

    /**
     * Handlers are called in the order they were added. Adding the same handler twice means it is
     * called twice.
     */
    private final List<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();
    /**
     * This is non-null only between onEntryStarted and onEntryEnded. onProperty dereferences it,
     * so properties are only expected inside a card.
     */
    private VCardEntry mCurrent;
    /**
     * onStart does not clear this, so getLastEntry returns the last card of an earlier parse until
     * a new card ends.
     */
    private VCardEntry mLast;
    /** The organization of the ORG just read, which a following TITLE completes. */
    private VCardEntry.OrganizationData mOpenOrg;

    public void addEntryHandler(VCardEntryHandler handler) {
        mHandlers.add(handler);
    }

    /** The last card completed, or null. */
    public VCardEntry getLastEntry() {
        return mLast;
    }

    void onStart() {
        mCurrent = null;
        for (VCardEntryHandler h : mHandlers) {
            h.onStart();
        }
    }

    void onEnd() {
        for (VCardEntryHandler h : mHandlers) {
            h.onEnd();
        }
    }

    void onEntryStarted() {
        // Resetting mOpenOrg here means an ORG at the end of one card cannot receive a TITLE from
        // the next card.
        mCurrent = new VCardEntry();
        mOpenOrg = null;
    }

    void onEntryEnded() {
        // Every handler receives the same instance that getLastEntry returns, so one handler's
        // changes are visible to the others.
        mLast = mCurrent;
        mCurrent = null;
        for (VCardEntryHandler h : mHandlers) {
            h.onEntryCreated(mLast);
        }
    }

    private static <T> List<T> add(List<T> list, T item) {
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    private static <T extends VCardEntry.BaseData> T extra(T data, VCardParser.Property p) {
        // Parameters that are absent leave their fields null. The item is returned so it can be
        // passed straight to add.
        data.pos = p.params.get("X-IS-POS");
        data.edit = p.params.get("X-IS-EDIT");
        data.location = p.params.get("X-IS-LOCATION");
        data.hash = p.params.get("X-IS-HASH");
        data.id = p.params.get("X-IS-ID");
        // Only the text "true", in any case, sets authorised. Any other value or no value gives
        // false.
        data.authorised = "true".equalsIgnoreCase(p.params.get("X-IS-AUTHORISED"));
        return data;
    }

    private static int toInt(String s, int def) {
        // Input is trimmed, so " 90 " gives 90. Text such as "90.5", or null (which fails at
        // trim), gives def.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static double toDouble(String s) {
        // Behaves like toInt with a default of 0, so a component missing from p.value(i) gives 0.
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The numeric TYPE of an X-IS-IM / X-IS-SNS line (0 when absent). */
    private static int code(VCardParser.Property p) {
        for (String t : p.types) {
            // -1 marks a word that is not a number, so a word like "HOME" is skipped. Types
            // ["HOME","7"] give 7.
            int c = toInt(t, -1);
            if (c >= 0) {
                return c;
            }
        }
        return 0;
    }

    void onProperty(VCardParser.Property p) {
        VCardEntry e = mCurrent;
        String text = p.text;
        // A one-slot holder that VCardConfig.typeOf may fill with a custom label, read back as
        // label[0]. A new array per property keeps an earlier label from leaking in.
        String[] label = new String[1];
        // Only the ORG case sets this. After the switch, mOpenOrg is cleared for every other
        // property.
        boolean orgOpen = false;
        switch (p.name) {
            case "FN":
                e.formatName = text;
                break;
            case "N":
                // Components missing from N come back as null through value().
                e.familyName = p.value(0);
                e.givenName = p.value(1);
                e.middleName = p.value(2);
                e.prefix = p.value(3);
                e.suffix = p.value(4);
                e.nameData = extra(new VCardEntry.NameData(), p);
                break;
            case "TEL": {
                if (text.regionMatches(true, 0, "tel:", 0, 4)) {
                    // Matches case-insensitively, so "TEL:+4930" and "tel:+4930" both become
                    // "+4930".
                    text = text.substring(4); // 4.0's VALUE=uri form
                }
                int type = VCardConfig.typeOf(VCardConfig.PHONE_TYPES, p.types, label);
                // p.pref is true when PREF appeared as a parameter or as a TYPE word.
                e.phoneList = add(e.phoneList, extra(new VCardEntry.PhoneData(type, text, label[0], p.pref), p));
                break;
            }
            case "EMAIL": {
                int type = VCardConfig.typeOf(VCardConfig.EMAIL_TYPES, p.types, label);
                e.emailList = add(e.emailList, extra(new VCardEntry.EmailData(type, text, label[0], p.pref), p));
                break;
            }
            case "ADR": {
                int type = VCardConfig.typeOf(VCardConfig.POSTAL_TYPES, p.types, label);
                e.postalList = add(e.postalList, extra(new VCardEntry.PostalData(type, p.values, label[0], p.pref), p));
                break;
            }
            case "ORG": {
                int type = VCardConfig.typeOf(VCardConfig.ORGANIZATION_TYPES, p.types, label);
                StringBuilder department = new StringBuilder();
                // Components after the first are joined into one department, with a space only
                // between two non-empty pieces. ORG:Acme;Sales;;East gives company "Acme" and
                // department "Sales East".
                for (int i = 1; i < p.values.size(); i++) {
                    if (department.length() > 0 && p.values.get(i).length() > 0) {
                        department.append(' ');
                    }
                    department.append(p.values.get(i));
                }
                mOpenOrg = extra(new VCardEntry.OrganizationData(type, p.value(0),
                        department.length() > 0 ? department.toString() : null, null, label[0], p.pref), p);
                e.organizationList = add(e.organizationList, mOpenOrg);
                orgOpen = true;
                break;
            }
            case "TITLE":
                // Only a TITLE that directly follows an ORG reaches that organization. Any other
                // TITLE becomes a separate organization item that has only a title.
                if (mOpenOrg != null) {
                    mOpenOrg.titleName = text;
                } else {
                    int type = VCardConfig.typeOf(VCardConfig.ORGANIZATION_TYPES, p.types, label);
                    e.organizationList = add(e.organizationList,
                            extra(new VCardEntry.OrganizationData(type, null, null, text, label[0], p.pref), p));
                }
                break;
            case "URL": {
                int type = VCardConfig.typeOf(VCardConfig.WEBSITE_TYPES, p.types, label);
                e.websiteList = add(e.websiteList, extra(new VCardEntry.WebSiteData(type, label[0], text), p));
                break;
            }
            case "X-IS-IM":
                // The protocol comes from the numeric TYPE word and the custom protocol from
                // X-IS-LABEL. The item type is always 0.
                e.imList = add(e.imList, extra(new VCardEntry.ImData(code(p), p.params.get("X-IS-LABEL"), 0, text, p.pref), p));
                break;
            case "X-IS-SNS":
                e.snsList = add(e.snsList, extra(new VCardEntry.SnsData(code(p), text, p.params.get("X-IS-LABEL"), p.pref), p));
                break;
            case "NICKNAME":
                e.nickNames = add(e.nickNames, extra(new VCardEntry.NickNameData(text), p));
                break;
            case "NOTE":
                e.notes = add(e.notes, extra(new VCardEntry.NoteData(text), p));
                break;
            case "BDAY":
                // BDAY always becomes a birthday event with no label, whatever its TYPE words are.
                e.anniversaryList = add(e.anniversaryList, extra(new VCardEntry.EventData(CommonDataKinds.Event.TYPE_BIRTHDAY, text, null, p.pref), p));
                break;
            case "ANNIVERSARY": {
                int type = VCardConfig.typeOf(VCardConfig.EVENT_TYPES, p.types, label);
                e.anniversaryList = add(e.anniversaryList, extra(new VCardEntry.EventData(type, text, label[0], p.pref), p));
                break;
            }
            case "PHOTO":
                // A PHOTO with no decoded bytes, such as a URL value, is kept as a raw line
                // instead.
                if (p.bytes == null) {
                    keep(e, p);
                    break;
                }
                // The first TYPE word is upper-cased, so "jpeg" gives "JPEG". For a data: URI the
                // parser has already added the media subtype as a TYPE word. With no TYPE words,
                // the format is detected from the bytes.
                String format = p.types.isEmpty() ? VCardBuilder.photoFormat(p.bytes) : p.types.get(0).toUpperCase();
                e.photoList = add(e.photoList, extra(new VCardEntry.PhotoData(0, format, p.bytes, p.pref), p));
                break;
            case "X-IS-PRODUCT":
                // X-IS-PRODUCT is dropped: it is neither stored nor passed to keep.
                break;
            case "X-IS-NOTE2": e.note2 = text; break;
            case "X-IS-CID": e.cid = text; break;
            case "X-IS-UID": e.uid = text; break;
            case "X-IS-EXID": e.exid = text; break;
            case "X-IS-PID": e.pid = text; break;
            case "X-IS-GID": e.gidList = text; break;
            case "X-IS-PROFILE-KEY": e.profileKey = text; break;
            case "X-IS-HYPERCARD-ID": e.hyperCardId = text; break;
            case "X-IS-CARD-TEMPLATE": e.cardTemplate = text; break;
            case "X-IS-CARD-PHOTO": e.cardPhoto = text; break;
            case "X-IS-BACK-PHOTO": e.backPhoto = text; break;
            case "X-IS-ANGLE": e.angle = toInt(text, 0); break;
            case "X-IS-BACK-ANGLE": e.backAngle = toInt(text, 0); break;
            case "X-IS-CLOUD-STATE": e.cloudState = toInt(text, 0); break;
            case "X-IS-CARD-STATE": e.cardState = text; break;
            case "X-IS-CLOUD-CHECK-OWNER": e.cloudCheckOwner = text; break;
            case "X-IS-CREATE-TIME":
                try {
                    e.timeCreate = Long.parseLong(text.trim());
                } catch (NumberFormatException ex) {
                    e.timeCreate = 0;
                }
                break;
            case "X-IS-CARD-SOURCE": e.cardSource = toInt(text, 0); break;
            case "X-IS-CARD-SOURCE-ID":
                // Two or more components mean a uid;cid pair. Otherwise the whole text is taken as
                // the cid.
                if (p.values.size() >= 2) {
                    e.cardSourceUid = p.value(0);
                    e.cardSourceCid = p.value(1);
                } else {
                    e.cardSourceCid = text;
                }
                break;
            case "X-IS-PY-CORP": e.pyCorp = text; break;
            case "X-IS-CORP-SORT": e.corpSort = text; break;
            case "X-IS-EXCHANGE-DATE": e.exchangeDate = text; break;
            case "X-IS-BIND-STATE": e.myCardBindState = text; break;
            case "X-IS-PY-NAME":
                e.pyFamilyName = p.value(0);
                e.pyGivenName = p.value(1);
                break;
            case "X-IS-GPS":
                e.latitude = toDouble(p.value(0));
                e.longitude = toDouble(p.value(1));
                e.accuracy = (float) toDouble(p.value(2));
                break;
            case "X-IS-TAKE-ADDR":
                // When the flag is off, the line is kept verbatim in the unknown data instead of
                // being dropped.
                if (VCardEntry.NEED_PARSE_TAKE_ADDR) {
                    e.takeAddrData = new VCardEntry.TakeAddrData(toDouble(p.value(0)), toDouble(p.value(1)),
                            p.value(2));
                } else {
                    keep(e, p);
                }
                break;
            default:
                keep(e, p);
        }
        // Any property other than ORG closes the open organization, including properties only
        // passed to keep. A TITLE after such a property becomes its own organization.
        if (!orgOpen) {
            mOpenOrg = null;
        }
    }

    private static void keep(VCardEntry e, VCardParser.Property p) {
        // Each kept property adds one line ending in CRLF. The line is the unfolded one, with
        // quoted-printable soft breaks and 2.1 base64 blocks already joined.
        e.unknownData = (e.unknownData == null ? "" : e.unknownData) + p.line + "\r\n";
    }
}
