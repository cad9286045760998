/*
 * Parses a MECARD string by cutting it at unescaped semicolons and taking each field's key up to
 * its first unescaped colon. Known keys map onto VCardEntry calls; unknown keys, and fields with
 * no key or an empty value, are skipped. Escapes are kept through splitting and removed only when
 * a value is read, so split and indexOfUnescaped must see raw text. ORG and TITLE are gathered and
 * added as one organization at the end.
 */
package mecard;

import android.provider.ContactsContract.CommonDataKinds;

import com.pelrofen.vcard.VCardEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the MECARD text of a QR code ("MECARD:N:Family,Given;TEL:...;EMAIL:...;;") into a
 * VCardEntry. Fields are split at unescaped ';', and '\' escapes ';', ':', ',' and '\'.
 */
public class MeCardParser {

    private static final String PREFIX = "MECARD:";

    /** Returns null when the text is not a MECARD. */
    public static VCardEntry parse(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return null;
        }
        VCardEntry entry = new VCardEntry();
        String org = null;
        String title = null;
        for (String field : split(text.substring(PREFIX.length()), ';')) {
            int colon = indexOfUnescaped(field, ':');
            // A colon at 0 means an empty key and -1 means no colon, as in the empty field left by
            // the closing ';;'.
            if (colon <= 0) {
                continue;
            }
            String key = field.substring(0, colon).trim().toUpperCase();
            String raw = field.substring(colon + 1);
            String value = unescape(raw).trim();
            if (value.length() == 0) {
                continue;
            }
            if ("N".equals(key)) {
                // N and ADR are split from raw, not value, so an escaped comma stays inside a
                // part; e.g. 'Doe,John' gives family Doe and given John.
                List<String> parts = split(raw, ',');
                String family = unescape(parts.get(0)).trim();
                String given = parts.size() > 1 ? unescape(parts.get(1)).trim() : null;
                entry.addNames(family, given, null, null, null);
            } else if ("TEL".equals(key) || "TEL-AV".equals(key)) {
                entry.addPhone(CommonDataKinds.Phone.TYPE_MOBILE, value, null, false);
            } else if ("EMAIL".equals(key)) {
                entry.addEmail(CommonDataKinds.Email.TYPE_WORK, value, null, false);
            } else if ("ADR".equals(key)) {
                // The ADR of a MECARD is one line in vCard order: po box, extended, street,
                // locality, region, postal code, country.
                List<String> parts = split(raw, ',');
                // With at least seven parts, the parts at indexes 2, 1, 3, 4, 6 and 5 are passed
                // in that order; otherwise the whole unescaped line goes in the first text
                // argument.
                if (parts.size() >= 7) {
                    entry.addPostal(CommonDataKinds.StructuredPostal.TYPE_WORK, unescape(parts.get(2)).trim(),
                            unescape(parts.get(1)).trim(), unescape(parts.get(3)).trim(),
                            unescape(parts.get(4)).trim(), unescape(parts.get(6)).trim(),
                            unescape(parts.get(5)).trim(), null, false);
                } else {
                    entry.addPostal(CommonDataKinds.StructuredPostal.TYPE_WORK, value, null, null, null, null,
                            null, null, false);
                }
            } else if ("URL".equals(key)) {
                entry.addWebSite(CommonDataKinds.Website.TYPE_WORK, null, value);
            } else if ("NOTE".equals(key) || "MEMO".equals(key)) {
                entry.addNote(value);
            } else if ("NICKNAME".equals(key)) {
                entry.addNickName(value);
            } else if ("BDAY".equals(key)) {
                entry.addEvent(CommonDataKinds.Event.TYPE_BIRTHDAY, value, null, false);
            } else if ("ORG".equals(key)) {
                // A later ORG or TITLE overwrites an earlier one, so only the last of each is
                // kept.
                org = value;
            } else if ("TITLE".equals(key)) {
                title = value;
            }
        }
        if (org != null || title != null) {
            entry.addNewOrganization(CommonDataKinds.Organization.TYPE_WORK, null, org, null, title, null, false);
        }
        return entry;
    }

    private static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash and the character after it are copied together, so an escaped separator
            // never splits; a lone trailing backslash is kept as text.
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last piece is always added, so split never returns an empty list: '' gives one empty
        // piece and 'a;' gives 'a' and ''.
        out.add(cur.toString());
        return out;
    }

    private static int indexOfUnescaped(String s, char c) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                // Skipping the escaped character means '\:' is never taken as the key's colon.
                i++;
            } else if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // E.g. 'a\;b' becomes 'a;b'; a trailing backslash stays as it is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
            }
            out.append(c);
        }
        return out.toString();
    }
}
