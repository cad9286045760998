/*
 * Holds the parts of an address and joins the non-empty ones, with no separators, into one string.
 * The order runs from country down to street number when simple is true, and the reverse
 * otherwise. In both orders, a city and a province with the same name are written only once.
 */
package com.pelrofen.tianshu.common;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AddressComponent extends BaseJsonObj {
    private static final long serialVersionUID = 2468881774048632567L;
    private static final String TAG = "AddressComponent";

    public String street;
    public String street_number;
    public String district;
    public String city;
    public String province;
    public String country;

    public AddressComponent(JSONObject json) {
        super(json);
    }

    /**
     * Two nulls are equal through the identity check; comparing lengths first is a quick way to
     * reject strings that differ.
     */
    private boolean equals(String p1, String p2) {
        if (p1 == p2) {
            return true;
        }
        if (p1 == null || p2 == null || p1.length() != p2.length()) {
            return false;
        }
        return p1.equals(p2);
    }

    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * An address with every field empty gives an empty string.
     */
    public String getFormatAddress(boolean simple) {
        StringBuilder builder = new StringBuilder();

        if (simple) {
            if (!isEmpty(country)) {
                builder.append(country);
            }

            if (!isEmpty(province)) {
                builder.append(province);
            }
            // Example: if province and city are both "Shanghai", the simple form writes it once,
            // and city is the one dropped; the other order drops province instead.
            if (!isEmpty(city) && !equals(city, province)) {
                builder.append(city);
            }
            if (!isEmpty(district)) {
                builder.append(district);
            }
            if (!isEmpty(street)) {
                builder.append(street);
            }
            if (!isEmpty(street_number)) {
                builder.append(street_number);
            }
        } else {
            if (!isEmpty(street_number)) {
                builder.append(street_number);
            }
            if (!isEmpty(street)) {
                builder.append(street);
            }
            if (!isEmpty(district)) {
                builder.append(district);
            }
            if (!isEmpty(city)) {
                builder.append(city);
            }
            // Compares against city even when city is empty; since equals returns false for null
            // against non-null, a province with no city is still written.
            if (!isEmpty(province) && !equals(city, province)) {
                builder.append(province);
            }
            if (!isEmpty(country)) {
                builder.append(country);
            }
        }
        return builder.toString();
    }
}
