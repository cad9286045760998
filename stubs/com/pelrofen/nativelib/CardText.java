/*
 * Stand-in for the text side of the card recognition library (libbcr): sorts the lines of a card
 * into the engine's field types by their labels and shapes, keeps only the lines in the languages
 * set, and splits an address into street, city, province, postcode and country.
 */
package com.pelrofen.nativelib;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CardText {
    private CardText() {
    }

    private static final Object[][] LABELS = {
            {Pattern.compile("^(?i)(mobile|mob|cell|handy|m)\\s*[:.：]\\s*|^(手机|携帯)\\s*[:：]?\\s*"), BCREngine.BCR_MOBILE},
            {Pattern.compile("^(?i)(fax|f)\\s*[:.：]\\s*|^传真\\s*[:：]?\\s*"), BCREngine.BCR_FAX},
            {Pattern.compile("^(?i)(home|h)\\s*[:.：]\\s*"), BCREngine.BCR_HOMETEL},
            {Pattern.compile("^(?i)(tel|phone|office|direct|t)\\s*[:.：]\\s*|^电话\\s*[:：]?\\s*"), BCREngine.BCR_WORKTEL},
            {Pattern.compile("^(?i)(e-?mail|e)\\s*[:.：]\\s*|^(邮箱|电邮)\\s*[:：]?\\s*"), BCREngine.BCR_EMAIL},
            {Pattern.compile("^(?i)(web|url|w)\\s*[:：]\\s*|^网址\\s*[:：]?\\s*"), BCREngine.BCR_WEB},
            {Pattern.compile("^(?i)(address|addr|add|a)\\s*[:.：]\\s*|^地址\\s*[:：]?\\s*"), BCREngine.BCR_ADDRESS},
            {Pattern.compile("^(?i)(zip|postcode|post code)\\s*[:.：]\\s*|^邮编\\s*[:：]?\\s*"), BCREngine.BCR_POSTCODE},
    };
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern WEB = Pattern.compile("^(?i)(https?://|www\\.)\\S+$|^[\\w-]+(\\.[\\w-]+)*\\.(com|net|org|cn|jp|kr|io|biz|info)(/\\S*)?$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[\\d\\s()./-]{7,}(\\s*(?i)(ext|x)\\.?\\s*\\d+)?$");
    private static final Pattern POSTCODE = Pattern.compile("^\\d{5,6}$");
    private static final Pattern COMPANY = Pattern.compile("(?i)\\b(inc|ltd|llc|co|corp|corporation|gmbh|company|group|limited|plc|ag|s\\.a)\\b\\.?|公司|集团|株式会社");
    private static final Pattern DEPARTMENT = Pattern.compile("(?i)\\b(department|dept|division)\\b|部门|事业部");
    private static final Pattern TITLE = Pattern.compile("(?i)\\b(manager|director|engineer|ceo|cto|cfo|coo|president|officer|founder|consultant|designer|developer|head|lead|assistant|sales|partner|architect|analyst|specialist|representative)\\b|经理|总监|主管|工程师|总裁|董事|主任");
    private static final Pattern ADDRESS = Pattern.compile("(?i)\\b(street|st|road|rd|avenue|ave|blvd|boulevard|lane|ln|drive|dr|floor|fl|suite|building|bldg|room|way|square|plaza)\\b\\.?|路|街|号|区|市|省|大厦");

    /** The lines classified in order; a label in front of a line is taken off its text. */
    static List<BCREngine.ResultItem> classify(List<String> lines) {
        List<BCREngine.ResultItem> items = new ArrayList<>();
        boolean hasName = false;
        for (String raw : lines) {
            String line = raw.trim();
            int type = -1;
            for (Object[] label : LABELS) {
                Matcher m = ((Pattern) label[0]).matcher(line);
                if (m.find()) {
                    type = (Integer) label[1];
                    line = line.substring(m.end()).trim();
                    break;
                }
            }
            if (type < 0) {
                type = shapeOf(line, hasName);
            }
            if (type == BCREngine.BCR_NAME) {
                hasName = true;
            }
            items.add(new BCREngine.ResultItem(type, line));
        }
        return items;
    }

    private static int shapeOf(String line, boolean hasName) {
        if (EMAIL.matcher(line).find()) {
            return BCREngine.BCR_EMAIL;
        }
        if (WEB.matcher(line).matches()) {
            return BCREngine.BCR_WEB;
        }
        if (POSTCODE.matcher(line).matches()) {
            return BCREngine.BCR_POSTCODE;
        }
        if (PHONE.matcher(line).matches()) {
            String digits = line.replaceAll("\\D", "");
            // An eleven-digit number beginning with 1 is a mobile number where cards print it bare.
            return digits.length() == 11 && digits.startsWith("1") ? BCREngine.BCR_MOBILE : BCREngine.BCR_WORKTEL;
        }
        if (COMPANY.matcher(line).find()) {
            return BCREngine.BCR_COMPANY;
        }
        if (DEPARTMENT.matcher(line).find()) {
            return BCREngine.BCR_DEPARTMENT;
        }
        if (TITLE.matcher(line).find()) {
            return BCREngine.BCR_JOBTITLE;
        }
        if (ADDRESS.matcher(line).find() && line.matches(".*\\d.*")) {
            return BCREngine.BCR_ADDRESS;
        }
        if (!hasName && !line.matches(".*\\d.*") && line.split("\\s+").length <= 4) {
            return BCREngine.BCR_NAME;
        }
        return BCREngine.BCR_NOTE;
    }

    /**
     * Whether the engine reads the script of line with the languages set (null: all of them):
     * Han needs Chinese or Japanese, kana Japanese, Hangul Korean, Cyrillic Russian, Greek Greek,
     * and Latin letters any language but those.
     */
    static boolean readable(String line, int[] languages) {
        if (languages == null) {
            return true;
        }
        boolean han = false, kana = false, hangul = false, cyrillic = false, greek = false, latin = false;
        for (int i = 0; i < line.length(); i++) {
            Character.UnicodeScript s = Character.UnicodeScript.of(line.charAt(i));
            han |= s == Character.UnicodeScript.HAN;
            kana |= s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA;
            hangul |= s == Character.UnicodeScript.HANGUL;
            cyrillic |= s == Character.UnicodeScript.CYRILLIC;
            greek |= s == Character.UnicodeScript.GREEK;
            latin |= s == Character.UnicodeScript.LATIN;
        }
        boolean anyLatin = false, chinese = false, japan = false, korean = false, russia = false, greece = false;
        for (int lang : languages) {
            chinese |= lang == BCREngine.LANGUAGE_ChsSimp || lang == BCREngine.LANGUAGE_ChsTrad;
            japan |= lang == BCREngine.LANGUAGE_Japan;
            korean |= lang == BCREngine.LANGUAGE_Korean;
            russia |= lang == BCREngine.LANGUAGE_Russia;
            greece |= lang == BCREngine.LANGUAGE_Greek;
            anyLatin |= lang != BCREngine.LANGUAGE_ChsSimp && lang != BCREngine.LANGUAGE_ChsTrad
                    && lang != BCREngine.LANGUAGE_Japan && lang != BCREngine.LANGUAGE_Korean
                    && lang != BCREngine.LANGUAGE_Russia && lang != BCREngine.LANGUAGE_Greek;
        }
        return (!han || chinese || japan) && (!kana || japan) && (!hangul || korean)
                && (!cyrillic || russia) && (!greek || greece) && (!latin || anyLatin || chinese || japan || korean);
    }

    private static final Pattern ZIP = Pattern.compile("\\b\\d{5,6}(-\\d{4})?\\b|\\b\\d{3}-\\d{4}\\b");

    /** {street, city, province, postcode, country} of a one-line address, parts split at commas. */
    static String[] parseAddress(String address) {
        String[] out = new String[5];
        String rest = address.replace('\n', ',');
        Matcher zip = ZIP.matcher(rest);
        if (zip.find()) {
            out[3] = zip.group();
            rest = rest.substring(0, zip.start()) + rest.substring(zip.end());
        }
        List<String> parts = new ArrayList<>();
        for (String p : rest.split("[,，]")) {
            if (!p.trim().isEmpty()) {
                parts.add(p.trim());
            }
        }
        int n = parts.size();
        if (n >= 4) {
            out[4] = parts.get(n - 1);
            out[2] = parts.get(n - 2);
            out[1] = parts.get(n - 3);
            out[0] = String.join(", ", parts.subList(0, n - 3));
        } else if (n == 3) {
            out[2] = parts.get(2);
            out[1] = parts.get(1);
            out[0] = parts.get(0);
        } else if (n == 2) {
            out[1] = parts.get(1);
            out[0] = parts.get(0);
        } else if (n == 1) {
            out[0] = parts.get(0);
        }
        return out;
    }

    /** Levenshtein distance of a and b. */
    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    /** Letters and digits only, in lower case: what two strings are compared on. */
    static String normal(String s) {
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase();
    }
}
