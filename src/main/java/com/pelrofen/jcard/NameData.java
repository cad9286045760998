/*
 * Structured name entry whose VALUE array holds family, given, middle, prefix and suffix in that
 * order; getValue renders it through getForamtedName.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class NameData extends BaseData {
    private static final long serialVersionUID = 2871095949064180830L;
    public String[] VALUE;

    final int valueCount = 5;

    public NameData(JSONObject jsonData) {
        super(jsonData);
    }

    public NameData(String prefix, String familyName, String middleName,
            String givenName, String suffix) {
        super(null);
        // Null parts become "", so VALUE ends up holding five non-null strings.
        VALUE = new String[] { null, null, null, null, null };
        if (familyName == null) {
            familyName = "";
        }
        if (middleName == null) {
            middleName = "";
        }
        if (givenName == null) {
            givenName = "";
        }
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        VALUE[0] = familyName;
        VALUE[1] = givenName;
        VALUE[2] = middleName;
        VALUE[3] = prefix;
        VALUE[4] = suffix;
    }

    public String getFamilyName() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[0];
    }

    /**
     * The order and separator depend on the first characters of the family and given names, judged
     * by isWestChars. When both count as western, the parts go prefix, given, middle, family,
     * suffix joined by spaces, so ("Dr","Smith","","John","") gives "Dr John Smith". Otherwise
     * they go prefix, family, middle, given, suffix with no separator, so family "王" and given
     * "小明" give "王小明". Empty and "null" parts are skipped.
     */
    public String getForamtedName() {
        if (VALUE == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String familyName = VALUE[0];
        String givenName = VALUE[1];
        int[] orderIndex = { 3, 0, 2, 1, 4 };
        String spaceSeperator = "";
        // Null or empty names count as western, so a name with only one of the two parts uses the
        // spaced order if that part is western.
        if (isWestChars(familyName) && isWestChars(givenName)) {
            orderIndex = new int[] { 3, 1, 2, 0, 4 };
            spaceSeperator = " ";
        }
        int l = orderIndex.length;
        for (int i = 0; i < l; i++) {
            String value = VALUE[orderIndex[i]];
            if (!isEmpty(value)) {
                if (sb.length() > 0) {
                    sb.append(spaceSeperator);
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public String getGivenName() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[1];
    }

    public String getMiddleName() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[2];
    }

    public String getPrefix() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[3];
    }

    public String getSuffix() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[4];
    }

    @Override
    public String getValue() {
        return getForamtedName();
    }

}
