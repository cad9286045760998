/*
 * Email entry whose subtype comes from matching its label against the HOME, WORK and OTHER
 * constants.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class EmailData extends BaseData {
    public static final int SUBTYPE_HOME = 1;
    public static final int SUBTYPE_OTHER = 3;
    public static final int SUBTYPE_WORK = 2;
    private static final long serialVersionUID = 7640474781311154775L;
    public String VALUE;

    private String compareData = null;

    public EmailData(JSONObject jsonData) {
        super(jsonData);
        // A missing, empty or "null" label from JSON makes this a work address, and both LABEL and
        // subType are set to match.
        if (isEmpty(LABEL)) {
            LABEL = "WORK";
            subType = SUBTYPE_WORK;
        }
    }

    public EmailData(String email, int subtype, String label) {
        super(null);
        VALUE = email;
        subType = subtype;
        LABEL = typeToLabel(subtype, label);
    }

    public String getCompareData() {
        return compareData;
    }

    @Override
    public String getValue() {
        return VALUE;
    }

    public void setCompareData(String compareData) {
        this.compareData = compareData;
    }

}
