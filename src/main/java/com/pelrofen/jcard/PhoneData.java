/*
 * Phone entry whose label is matched by name against a large set of subtype constants. It also
 * carries a compareData string that callers set and read separately from VALUE.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class PhoneData extends BaseData {
    /**
     * Several constants share values: CELL and MOBILE are 2, TEL and WORK are 3, and FAX and
     * WORK_FAX are 4. labelToType maps either name to the same number, but typeToLabel may return
     * either name for that number.
     */
    public static final int SUBTYPE_ASSISTANT = 19;
    public static final int SUBTYPE_CALLBACK = 8;
    public static final int SUBTYPE_CAR = 9;
    public static final int SUBTYPE_CELL = 2;
    public static final int SUBTYPE_COMPANY_MAIN = 10;
    public static final int SUBTYPE_FAX = 4;
    public static final int SUBTYPE_HOME = 1;
    public static final int SUBTYPE_HOME_FAX = 5;
    public static final int SUBTYPE_ISDN = 11;
    public static final int SUBTYPE_MAIN = 12;
    public static final int SUBTYPE_MMS = 20;
    public static final int SUBTYPE_MOBILE = 2;
    public static final int SUBTYPE_OTHER = 7;
    public static final int SUBTYPE_OTHER_FAX = 13;
    public static final int SUBTYPE_PAGER = 6;
    public static final int SUBTYPE_RADIO = 14;
    public static final int SUBTYPE_TEL = 3;
    public static final int SUBTYPE_TELEX = 15;
    public static final int SUBTYPE_TTY_TDD = 16;
    public static final int SUBTYPE_WORK = 3;
    public static final int SUBTYPE_WORK_FAX = 4;
    public static final int SUBTYPE_WORK_MOBILE = 17;
    public static final int SUBTYPE_WORK_PAGER = 18;
    private static final long serialVersionUID = 4329609228467603853L;

    public String VALUE;

    /**
     * This is not derived from VALUE here; it stays null until setCompareData is called.
     */
    private String compareData = null;

    public PhoneData(JSONObject jsonData) {
        super(jsonData);
    }

    public PhoneData(String phone, int subtype, String label) {
        super(null);
        VALUE = phone;
        subType = subtype;
        LABEL = typeToLabel(subType, label);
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
