package com.pelrofen.vcard;

/**
 * vCard flavour flags, and the TYPE words each field's type code is written as (read back by the
 * same tables).
 */
public class VCardConfig {

    /** vCard 2.1, generic flavour, UTF-8. */
    public static final int VCARD_TYPE_DEFAULT = 0xC0000000;

    /** Row i: the type code, then the TYPE words it is written as. An empty row is the default. */
    static final String[][] PHONE_TYPES = {
            {"1", "HOME"}, {"2", "CELL"}, {"3", "WORK"}, {"4", "WORK", "FAX"}, {"5", "HOME", "FAX"},
            {"6", "PAGER"}, {"7", "VOICE"}, {"8", "X-CALLBACK"}, {"9", "CAR"}, {"10", "X-COMPANY-MAIN"},
            {"11", "ISDN"}, {"12", "MAIN"}, {"13", "FAX"}, {"14", "X-RADIO"}, {"15", "X-TELEX"},
            {"16", "X-TTY-TDD"}, {"17", "WORK", "CELL"}, {"18", "WORK", "PAGER"}, {"19", "X-ASSISTANT"},
            {"20", "MSG"}, {"7"}};
    static final String[][] EMAIL_TYPES = {{"1", "HOME"}, {"2", "WORK"}, {"4", "CELL"}, {"3"}};
    static final String[][] POSTAL_TYPES = {{"1", "HOME"}, {"2", "WORK"}, {"3"}};
    static final String[][] WEBSITE_TYPES = {{"1", "HOMEPAGE"}, {"2", "BLOG"}, {"3", "PROFILE"}, {"4", "HOME"},
            {"5", "WORK"}, {"6", "FTP"}, {"7"}};
    static final String[][] ORGANIZATION_TYPES = {{"2", "OTHER"}, {"1"}};
    static final String[][] EVENT_TYPES = {{"2", "OTHER"}, {"1"}};

    /** The TYPE words of a type code; a custom type (0) is written as "X-" + label. */
    static String[] typeWords(String[][] table, int type, String label) {
        if (type == 0) {
            return label == null || label.length() == 0 ? new String[0] : new String[]{"X-" + label};
        }
        String code = String.valueOf(type);
        for (String[] row : table) {
            if (row[0].equals(code)) {
                String[] words = new String[row.length - 1];
                System.arraycopy(row, 1, words, 0, words.length);
                return words;
            }
        }
        return new String[0];
    }

    /**
     * The type code whose words are all among the given ones, the row with the most words first.
     * Else a word "X-label" not in the table makes a custom type 0 (label in label[0]); else the
     * table's default.
     */
    static int typeOf(String[][] table, java.util.List<String> words, String[] label) {
        int best = -1;
        int bestSize = -1;
        for (String[] row : table) {
            boolean all = true;
            for (int i = 1; i < row.length && all; i++) {
                all = containsIgnoreCase(words, row[i]);
            }
            if (all && row.length - 1 > bestSize) {
                best = Integer.parseInt(row[0]);
                bestSize = row.length - 1;
            }
        }
        if (bestSize <= 0) {
            for (String w : words) {
                if (w.length() > 2 && w.regionMatches(true, 0, "X-", 0, 2) && !inTable(table, w)) {
                    label[0] = w.substring(2);
                    return 0;
                }
            }
        }
        return best;
    }

    private static boolean inTable(String[][] table, String word) {
        for (String[] row : table) {
            for (int i = 1; i < row.length; i++) {
                if (row[i].equalsIgnoreCase(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(java.util.List<String> words, String w) {
        for (String s : words) {
            if (s.equalsIgnoreCase(w)) {
                return true;
            }
        }
        return false;
    }
}
