/*
 * Builds one vCard 2.1 text in a single StringBuilder, the only state the class keeps. The private
 * constructor writes the header, and each public append call then adds at most one property
 * (organizations and photos aside), in call order, and writes nothing when its value is empty.
 * Most append methods work out TYPE words through VCardConfig.typeWords or codeWords, add PREF and
 * ExtraData parameters in params, escape the value, and pass it to appendLine, which picks
 * quoted-printable and writes the line. toString adds the closing line without storing it, so
 * appends may follow a toString call.
 */
package com.pelrofen.vcard;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes one vCard 2.1 card, a property per append call. Text that is not plain ASCII, or that
 * holds line breaks, goes out as UTF-8 quoted-printable; photos as base64. The app's own values
 * are X-IS-* properties, and each field's ExtraData goes out as X-IS-* parameters. toString gives
 * the whole card, END:VCARD included.
 */
public class VCardBuilder {

    /**
     * Every line ends with CR LF, continuation lines and the blank line after a photo included.
     */
    private static final String CRLF = "\r\n";

    /**
     * Holds everything except END:VCARD, which only toString adds.
     */
    private final StringBuilder mBuilder = new StringBuilder();

    public VCardBuilder() {
        // A null productId means no X-IS-PRODUCT line, because appendApp skips empty values.
        this(VCardConfig.VCARD_TYPE_DEFAULT, null);
    }

    /** productId names the writing client (X-IS-PRODUCT). */
    public VCardBuilder(String productId) {
        this(VCardConfig.VCARD_TYPE_DEFAULT, productId);
    }

    /** Only VCardConfig.VCARD_TYPE_DEFAULT (vCard 2.1) is written. */
    public VCardBuilder(int vcardType) {
        this(vcardType, null);
    }

    private VCardBuilder(int vcardType, String productId) {
        // The header goes in before any property, so every later append lands after VERSION.
        mBuilder.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
        appendApp("X-IS-PRODUCT", productId);
    }

    // ---- writing

    private static boolean isEmpty(String s) {
        // Null and "" count as absent; a string of spaces counts as present and is written.
        return s == null || s.length() == 0;
    }

    /** 2.1 escaping of one text value or component. */
    private static String escape(String s) {
        // Null becomes "", so structured keeps a missing component's place, e.g. structured(null,
        // "A") gives ";A".
        if (s == null) {
            return "";
        }
        // Backslashes are doubled first so the ones added before semicolons aren't doubled again:
        // "a;b\c" becomes "a\;b\\c". Line breaks are not escaped here; they make appendLine pick
        // quoted-printable instead.
        return s.replace("\\", "\\\\").replace(";", "\\;");
    }

    private static boolean needsQuotedPrintable(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any char above 126 (non-ASCII, or DEL) or a CR or LF triggers quoted-printable; tabs
            // and other control characters don't.
            if (c > 126 || c == '\r' || c == '\n') {
                return true;
            }
        }
        return false;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on the Java platform, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** UTF-8 quoted-printable, with soft line breaks so no line passes 76 characters. */
    static String encodeQuotedPrintable(String s, int firstLineUsed) {
        StringBuilder out = new StringBuilder();
        // firstLineUsed is the width of the property head already on the line, so the first break
        // counts it.
        int lineLen = firstLineUsed;
        for (byte b : utf8(s)) {
            int c = b & 0xff;
            // Printable ASCII except '=', and the space, pass through; every other byte becomes
            // "=" and two upper-case hex digits, so "é" (UTF-8 C3 A9) becomes "=C3=A9".
            String piece = (c >= 33 && c <= 126 && c != '=') || c == ' '
                    ? String.valueOf((char) c) : String.format("=%02X", c);
            // The break comes before a piece that would push the line past 75, leaving room for
            // the trailing '=' so no line passes 76, and an "=XX" triple is never split: at 73
            // used, "=C3" would make 76, so it starts the next line.
            if (lineLen + piece.length() > 75) {
                out.append('=').append(CRLF);
                lineLen = 0;
            }
            out.append(piece);
            lineLen += piece.length();
        }
        return out.toString();
    }

    /** name;params:value, with value already escaped. */
    private void appendLine(String name, List<String> params, String value) {
        StringBuilder head = new StringBuilder(name);
        boolean qp = needsQuotedPrintable(value);
        // params is changed in place, so callers must hand in a new mutable list each time, as
        // params() and the new ArrayLists do.
        if (qp) {
            params.add("CHARSET=UTF-8");
            params.add("ENCODING=QUOTED-PRINTABLE");
        }
        for (String p : params) {
            head.append(';').append(p);
        }
        head.append(':');
        mBuilder.append(head);
        // For "NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:" the head is 45 characters, leaving
        // 30 for the first line of encoded text.
        mBuilder.append(qp ? encodeQuotedPrintable(value, head.length()) : value).append(CRLF);
    }

    private static List<String> params(String[] typeWords, boolean isPrimary, VCardEntry.BaseData extra) {
        // Order is type words, then PREF, then the X-IS-* extras in a fixed order; empty extras
        // are left out and X-IS-AUTHORISED appears only when true. Phone type 4, primary, no extra
        // gives "TEL;WORK;FAX;PREF:".
        List<String> params = new ArrayList<String>();
        if (typeWords != null) {
            for (String w : typeWords) {
                params.add(w);
            }
        }
        if (isPrimary) {
            params.add("PREF");
        }
        if (extra != null) {
            addParam(params, "X-IS-POS", extra.pos);
            addParam(params, "X-IS-EDIT", extra.edit);
            addParam(params, "X-IS-LOCATION", extra.location);
            addParam(params, "X-IS-HASH", extra.hash);
            addParam(params, "X-IS-ID", extra.id);
            if (extra.authorised) {
                params.add("X-IS-AUTHORISED=true");
            }
        }
        return params;
    }

    private static void addParam(List<String> params, String name, String value) {
        if (!isEmpty(value)) {
            params.add(name + "=" + value);
        }
    }

    /** A numeric type code and, for a custom type 0, its label. */
    private static String[] codeWords(int type, String label) {
        // Only code 0 with a label gets X-IS-LABEL; code 0 without one writes just "TYPE=0". The
        // label is not escaped.
        if (type == 0 && !isEmpty(label)) {
            return new String[]{"TYPE=0", "X-IS-LABEL=" + label};
        }
        return new String[]{"TYPE=" + type};
    }

    private void appendApp(String name, String value) {
        if (!isEmpty(value)) {
            appendLine(name, new ArrayList<String>(), escape(value));
        }
    }

    private void appendApp(String name, long value) {
        // Zero means absent here, so appendAngle(0) writes nothing while appendAngle(90) writes
        // "X-IS-ANGLE:90".
        if (value != 0) {
            appendLine(name, new ArrayList<String>(), String.valueOf(value));
        }
    }

    private static String structured(String... components) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            // Each component is escaped before joining, so a ';' inside one can't split it into
            // two.
            sb.append(escape(components[i]));
        }
        return sb.toString();
    }

    private static boolean allEmpty(String... components) {
        for (String c : components) {
            if (!isEmpty(c)) {
                return false;
            }
        }
        return true;
    }

    // ---- standard fields

    public VCardBuilder appendNameProperties(HashMap<Integer, String> names) {
        return appendNameProperties(names, null);
    }

    /** N from the parts, FN from DISPLAY_NAME; the map is keyed by Contacts.StructuredName. */
    public VCardBuilder appendNameProperties(HashMap<Integer, String> names, VCardEntry.ExtraData extra) {
        String family = names.get(Contacts.StructuredName.FAMILY_NAME);
        String given = names.get(Contacts.StructuredName.GIVEN_NAME);
        String middle = names.get(Contacts.StructuredName.MIDDLE_NAME);
        String prefix = names.get(Contacts.StructuredName.PREFIX);
        String suffix = names.get(Contacts.StructuredName.SUFFIX);
        // N goes out if any part is present, in family;given;middle;prefix;suffix order, with
        // missing parts left empty.
        if (!allEmpty(family, given, middle, prefix, suffix)) {
            appendLine("N", params(null, false, extra), structured(family, given, middle, prefix, suffix));
        }
        String display = names.get(Contacts.StructuredName.DISPLAY_NAME);
        // FN is independent of N and takes no extra parameters, so a map holding only DISPLAY_NAME
        // gives FN alone.
        if (!isEmpty(display)) {
            appendLine("FN", new ArrayList<String>(), escape(display));
        }
        return this;
    }

    public VCardBuilder appendPhone(int type, String label, String data, boolean isPrimary) {
        return appendPhone(type, label, data, isPrimary, null);
    }

    public VCardBuilder appendPhone(int type, String label, String data, boolean isPrimary, VCardEntry.ExtraData extra) {
        if (!isEmpty(data)) {
            // Custom type 0 becomes the word "X-" + label through VCardConfig; a code missing from
            // the table adds no type word.
            appendLine("TEL", params(VCardConfig.typeWords(VCardConfig.PHONE_TYPES, type, label), isPrimary, extra),
                    escape(data));
        }
        return this;
    }

    public VCardBuilder appendEmail(int type, String label, String data, boolean isPrimary) {
        return appendEmail(type, label, data, isPrimary, null);
    }

    public VCardBuilder appendEmail(int type, String label, String data, boolean isPrimary, VCardEntry.ExtraData extra) {
        if (!isEmpty(data)) {
            appendLine("EMAIL", params(VCardConfig.typeWords(VCardConfig.EMAIL_TYPES, type, label), isPrimary, extra),
                    escape(data));
        }
        return this;
    }

    public VCardBuilder appendPostal(int type, String label, HashMap<Integer, String> address, boolean isPrimary) {
        return appendPostal(type, label, address, isPrimary, null);
    }

    /** The map is keyed 1 postcode, 2 street, 3 city, 4 region, 5 country, 7 extended address. */
    public VCardBuilder appendPostal(int type, String label, HashMap<Integer, String> address, boolean isPrimary,
                                     VCardEntry.ExtraData extra) {
        String ext = address.get(Contacts.StructuredPostal.EXTENDED);
        String street = address.get(Contacts.StructuredPostal.STREET);
        String city = address.get(Contacts.StructuredPostal.CITY);
        String region = address.get(Contacts.StructuredPostal.REGION);
        String postcode = address.get(Contacts.StructuredPostal.POSTCODE);
        String country = address.get(Contacts.StructuredPostal.COUNTRY);
        // ADR has seven components and the first is always empty; the map's keys map to components
        // in the order extended, street, city, region, postcode, country. Type 2 with only city
        // "Paris" gives "ADR;WORK:;;;Paris;;;".
        if (!allEmpty(ext, street, city, region, postcode, country)) {
            appendLine("ADR", params(VCardConfig.typeWords(VCardConfig.POSTAL_TYPES, type, label), isPrimary, extra),
                    structured("", ext, street, city, region, postcode, country));
        }
        return this;
    }

    public VCardBuilder appendOrganization(int type, String label, String company, String department, String title,
                                           boolean isPrimary) {
        return appendOrganization(type, label, company, department, title, isPrimary, null);
    }

    /** ORG (company;department), then its TITLE; a title alone goes out as TITLE only. */
    public VCardBuilder appendOrganization(int type, String label, String company, String department, String title,
                                           boolean isPrimary, VCardEntry.ExtraData extra) {
        String[] words = VCardConfig.typeWords(VCardConfig.ORGANIZATION_TYPES, type, label);
        if (!allEmpty(company, department)) {
            // With no department the value is the company alone; a department without a company
            // gives ";Dept".
            appendLine("ORG", params(words, isPrimary, extra), isEmpty(department)
                    ? escape(company) : structured(company, department));
            if (!isEmpty(title)) {
                // This TITLE line carries no parameters; type, PREF and extras already went on
                // ORG.
                appendLine("TITLE", new ArrayList<String>(), escape(title));
            }
        } else if (!isEmpty(title)) {
            // With no company and no department, the title takes the ORG's type, PREF and extras.
            appendLine("TITLE", params(words, isPrimary, extra), escape(title));
        }
        return this;
    }

    public VCardBuilder appendIm(int protocol, String customProtocol, String data, boolean isPrimary) {
        return appendIm(protocol, customProtocol, data, isPrimary, null);
    }

    /** X-IS-IM with the app's protocol code as TYPE. */
    public VCardBuilder appendIm(int protocol, String customProtocol, String data, boolean isPrimary,
                                 VCardEntry.ExtraData extra) {
        if (!isEmpty(data)) {
            // Unlike TEL or EMAIL, the type is the raw protocol code, so nothing here depends on
            // VCardConfig's tables.
            appendLine("X-IS-IM", params(codeWords(protocol, customProtocol), isPrimary, extra), escape(data));
        }
        return this;
    }

    public VCardBuilder appendWebsite(int type, String label, String data) {
        return appendWebsite(type, label, data, null);
    }

    public VCardBuilder appendWebsite(int type, String label, String data, VCardEntry.ExtraData extra) {
        if (!isEmpty(data)) {
            // A URL is never marked PREF.
            appendLine("URL", params(VCardConfig.typeWords(VCardConfig.WEBSITE_TYPES, type, label), false, extra),
                    escape(data));
        }
        return this;
    }

    public VCardBuilder appendSNS(int type, String label, String data) {
        return appendSNS(type, label, data, null);
    }

    /** X-IS-SNS with the app's network code as TYPE. */
    public VCardBuilder appendSNS(int type, String label, String data, VCardEntry.ExtraData extra) {
        if (!isEmpty(data)) {
            appendLine("X-IS-SNS", params(codeWords(type, label), false, extra), escape(data));
        }
        return this;
    }

    public VCardBuilder appendNickName(String nickName) {
        return appendNickName(nickName, null);
    }

    public VCardBuilder appendNickName(String nickName, VCardEntry.ExtraData extra) {
        if (!isEmpty(nickName)) {
            appendLine("NICKNAME", params(null, false, extra), escape(nickName));
        }
        return this;
    }

    public VCardBuilder appendNote(String note) {
        return appendNote(note, null);
    }

    public VCardBuilder appendNote(String note, VCardEntry.ExtraData extra) {
        if (!isEmpty(note)) {
            appendLine("NOTE", params(null, false, extra), escape(note));
        }
        return this;
    }

    public VCardBuilder appendBirthday(String date, VCardEntry.ExtraData extra) {
        if (!isEmpty(date)) {
            appendLine("BDAY", params(null, false, extra), escape(date));
        }
        return this;
    }

    public VCardBuilder appendAnniversary(int type, String label, String date) {
        return appendAnniversary(type, label, date, null);
    }

    public VCardBuilder appendAnniversary(int type, String label, String date, VCardEntry.ExtraData extra) {
        if (!isEmpty(date)) {
            // EVENT_TYPES maps 2 to OTHER; the default code 1 adds no type word.
            appendLine("ANNIVERSARY", params(VCardConfig.typeWords(VCardConfig.EVENT_TYPES, type, label), false, extra),
                    escape(date));
        }
        return this;
    }

    /** The avatar image, base64 in 2.1's form: folded lines, then an empty line. */
    public VCardBuilder appendPhoto(byte[] photo) {
        if (photo == null || photo.length == 0) {
            return this;
        }
        // Folding is done here, so the encoder must not add its own breaks.
        String b64 = Base64.encodeToString(photo, Base64.NO_WRAP);
        mBuilder.append("PHOTO;ENCODING=BASE64;").append(photoFormat(photo)).append(':');
        // Chunks of 72 characters, each continuation line starting with a space: 100 bytes give
        // 136 characters, a first chunk of 72 and a second of 64.
        for (int i = 0; i < b64.length(); i += 72) {
            if (i > 0) {
                mBuilder.append(CRLF).append(' ');
            }
            mBuilder.append(b64, i, Math.min(b64.length(), i + 72));
        }
        // The extra CRLF leaves the empty line that ends a 2.1 base64 value. The photo skips
        // appendLine, so it never gets PREF, extras or quoted-printable.
        mBuilder.append(CRLF).append(CRLF);
        return this;
    }

    static String photoFormat(byte[] b) {
        // Chosen from the first bytes: 0x89 'P' 'N' 'G' means PNG, "GIF" means GIF, and anything
        // else is labelled JPEG without a check.
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "PNG";
        }
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "GIF";
        }
        return "JPEG";
    }

    // ---- the app's own values

    public VCardBuilder appendCid(String cid) { appendApp("X-IS-CID", cid); return this; }
    public VCardBuilder appendUID(String uid) { appendApp("X-IS-UID", uid); return this; }
    public VCardBuilder appendPid(String pid) { appendApp("X-IS-PID", pid); return this; }
    public VCardBuilder appendGid(String gids) { appendApp("X-IS-GID", gids); return this; }
    public VCardBuilder appendProfileKey(String key) { appendApp("X-IS-PROFILE-KEY", key); return this; }
    public VCardBuilder appendHyperCardID(String id) { appendApp("X-IS-HYPERCARD-ID", id); return this; }
    public VCardBuilder appendCardTemplate(String id) { appendApp("X-IS-CARD-TEMPLATE", id); return this; }
    public VCardBuilder appendFrongCardPhoto(String name) { appendApp("X-IS-CARD-PHOTO", name); return this; }
    public VCardBuilder appendBackCardPhoto(String name) { appendApp("X-IS-BACK-PHOTO", name); return this; }
    /**
     * Goes through the long overload, so an angle of 0 is not written.
     */
    public VCardBuilder appendAngle(int angle) { appendApp("X-IS-ANGLE", angle); return this; }
    public VCardBuilder appendBackAngle(int angle) { appendApp("X-IS-BACK-ANGLE", angle); return this; }
    public VCardBuilder appendCloudState(int state) { appendApp("X-IS-CLOUD-STATE", state); return this; }
    public VCardBuilder appendCardState(String state) { appendApp("X-IS-CARD-STATE", state); return this; }
    public VCardBuilder appendCloudCheckOwner(String owner) { appendApp("X-IS-CLOUD-CHECK-OWNER", owner); return this; }
    public VCardBuilder appendCardTime(long time) { appendApp("X-IS-CREATE-TIME", time); return this; }
    public VCardBuilder appendCardSource(int source) { appendApp("X-IS-CARD-SOURCE", source); return this; }
    public VCardBuilder appendPyCorp(String py) { appendApp("X-IS-PY-CORP", py); return this; }
    public VCardBuilder appendCropSort(String company) { appendApp("X-IS-CORP-SORT", company); return this; }
    public VCardBuilder appendExchangeDate(String date) { appendApp("X-IS-EXCHANGE-DATE", date); return this; }
    public VCardBuilder appendMyCardBindState(String state) { appendApp("X-IS-BIND-STATE", state); return this; }
    public VCardBuilder appendNote2(String note) { appendApp("X-IS-NOTE2", note); return this; }

    public VCardBuilder appendCardPhoto(String front, String back) {
        // Front is written before back; either is skipped when empty.
        appendFrongCardPhoto(front);
        return appendBackCardPhoto(back);
    }

    /** "uid;cid" of the card this one was copied from, or the cid alone. */
    public VCardBuilder appendCardSourceID(String sourceId) {
        if (!isEmpty(sourceId)) {
            // Not escaped, so a ';' in sourceId stays a component separator between uid and cid.
            appendLine("X-IS-CARD-SOURCE-ID", new ArrayList<String>(), sourceId);
        }
        return this;
    }

    public VCardBuilder appendPyName(String pyFamilyName, String pyGivenName) {
        if (!allEmpty(pyFamilyName, pyGivenName)) {
            // Written as family;given, either part may be empty.
            appendLine("X-IS-PY-NAME", new ArrayList<String>(), structured(pyFamilyName, pyGivenName));
        }
        return this;
    }

    public VCardBuilder appendGps(double latitude, double longitude, float accuracy) {
        // Always written, even for 0,0, in Java's default number text, e.g. 31.2, 121.5, 20f give
        // "31.2;121.5;20.0".
        appendLine("X-IS-GPS", new ArrayList<String>(), latitude + ";" + longitude + ";" + accuracy);
        return this;
    }

    public VCardBuilder appendTakeAddr(VCardEntry.TakeAddrData data) {
        // A null data writes nothing; otherwise the coordinates are written whatever their values.
        if (data != null) {
            appendTakeAddr(data.latitude, data.longtitude, data.addressName);
        }
        return this;
    }

    /** Where the card was taken. */
    public VCardBuilder appendTakeAddr(double latitude, double longitude, String addressName) {
        // Only the address name is escaped; a null name leaves the third component empty.
        appendLine("X-IS-TAKE-ADDR", new ArrayList<String>(), latitude + ";" + longitude + ";" + escape(addressName));
        return this;
    }

    /** Lines a parse kept uninterpreted (VCardEntry.getUnknownData), written back as they were. */
    public VCardBuilder appendUnknownData(String lines) {
        if (!isEmpty(lines)) {
            // Lines go in raw, with no escaping or quoted-printable.
            mBuilder.append(lines);
            // The added CRLF makes sure the next property starts on its own line.
            if (!lines.endsWith(CRLF)) {
                mBuilder.append(CRLF);
            }
        }
        return this;
    }

    /** Bytes (UTF-8) written so far, END:VCARD not counted. */
    public int getCurrentSize() {
        // Encodes the whole buffer on each call; the 11 bytes of "END:VCARD" and CRLF that
        // toString adds are not counted.
        return utf8(mBuilder.toString()).length;
    }

    @Override
    public String toString() {
        // The buffer is left as it is, so repeated calls give the same text and later appends
        // still go before END:VCARD.
        return mBuilder.toString() + "END:VCARD" + CRLF;
    }
}
