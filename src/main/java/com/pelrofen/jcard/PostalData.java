/*
 * Postal address entry whose VALUE has seven slots: slot 0, extended street, street, locality,
 * region, postcode and country. The slot getters return null unless VALUE has exactly seven
 * entries. getFormatedAddress joins the non-empty slots in forward or reverse order, and getValue
 * uses the forward order. getFormatAddressAsia reuses the reverse order after briefly moving the
 * postcode.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class PostalData extends BaseData {
    public static final int SUBTYPE_HOME = 1;
    public static final int SUBTYPE_OTHER = 3;
    public static final int SUBTYPE_WORK = 2;
    private static final long serialVersionUID = -7400178277435761316L;
    public String LOCATION;
    public String[] VALUE;

    /**
     * This is filled only by setCompareData.
     */
    private String[] compareData = null;

    final int valueCount = 7;

    public PostalData(JSONObject jsonData) {
        super(jsonData);

        if (isEmpty(LABEL)) {
            LABEL = "WORK";
            subType = SUBTYPE_WORK;
        }
    }

    public PostalData(String extendedStreet, String street, String locality,
            String region, String postcode, String country, int subType,
            String label) {
        super(null);
        // Slot 0 starts as "", so it adds nothing to formatted output.
        VALUE = new String[] { "", extendedStreet, street, locality, region,
                postcode, country };
        this.subType = subType;
        LABEL = typeToLabel(subType, label);
    }

    public String getCity() {
        if (VALUE == null || VALUE.length != 7) {
            return null;
        }
        return VALUE[3];
    }

    public String[] getCompareData() {
        return compareData;
    }

    public String getCountry() {
        if (VALUE == null || VALUE.length != 7) {
            return null;
        }
        return VALUE[6];
    }

    public String getExtendedStree() {
        if (VALUE == null || VALUE.length != 7) {
            return null;
        }
        return VALUE[1];
    }

    /**
     * The postcode is written into slot 0 and slot 5 is cleared, so the reverse walk puts the
     * postcode last; both slots are restored afterwards. For example, {"", "Apt 2", "1 Main St",
     * "Springfield", "IL", "62701", "US"} gives "US IL Springfield 1 Main St Apt 2 62701". VALUE
     * is edited in place while this runs, and it needs seven entries.
     */
    public String getFormatAddressAsia() {
        String theCountry = VALUE[0];
        VALUE[0] = getPostcode();
        VALUE[5] = null;
        String rc = getFormatedAddress(false);
        VALUE[5] = VALUE[0];
        VALUE[0] = theCountry;
        return rc;
    }

    /**
     * Walks slots 0 to 6 when isWestern is true, otherwise 6 down to 0. It skips null, empty and
     * "null" values and separates the rest with one space; slots past the end of the array count
     * as null. With the example above, the forward walk gives "Apt 2 1 Main St Springfield IL
     * 62701 US".
     */
    public String getFormatedAddress(boolean isWestern) {
        StringBuilder sb = new StringBuilder();
        int beg_i = 0;
        int end_i = 7;
        int diff = 1;

        if (!isWestern) {
            beg_i = 6;
            end_i = -1;
            diff = -1;
        }

        boolean isNoDelimit = true;
        for (int i = beg_i; i != end_i; i += diff) {
            String value = (VALUE != null && i < VALUE.length) ? VALUE[i] : null;
            if (!isEmpty(value)) {
                if (!isNoDelimit) {
                    sb.append(' ');
                } else {
                    isNoDelimit = false;
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public String getPostcode() {
        if (VALUE == null || VALUE.length != 7) {
            return null;
        }
        return VALUE[5];
    }

    public String getProvince() {
        if (VALUE == null || VALUE.length != 7) {
            return null;
        }
        return VALUE[4];
    }

    public String getStreet() {
        if (VALUE == null || VALUE.length != 7) {
            return null;
        }
        return VALUE[2];
    }

    @Override
    public String getValue() {
        return getFormatedAddress(true);
    }

    public void setCompareData(String[] data) {
        compareData = data;
    }

    @Override
    public String toString() {
        // Prints LOCATION followed by the superclass's text.
        return "Address [LOCATION=" + LOCATION + ", toString()="
                + super.toString() + "]";
    }

}
