/*
 * Organization entry whose VALUE holds company, department and title in that order, with a WORK or
 * OTHER subtype; getValue returns the parts joined.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class OrganizationData extends BaseData {
    public static final int SUBTYPE_OTHER = 2;
    public static final int SUBTYPE_WORK = 1;
    private static final long serialVersionUID = -5263978769147063203L;
    public String[] VALUE;

    public OrganizationData(JSONObject jsonData) {
        super(jsonData);
    }

    public OrganizationData(String company, String department, String title,
            int subtype, String label) {
        super(null);
        VALUE = new String[] { company, department, title };
        subType = subtype;
        LABEL = typeToLabel(subType, label);
    }

    public String getCompany() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[0];
    }

    public String getDepartment() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[1];
    }

    /**
     * Expects VALUE to hold at least three entries. Non-empty parts are joined by single spaces,
     * so {"Acme", "", "CEO"} gives "Acme CEO".
     */
    public String getFormatedString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (!isEmpty(VALUE[i])) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(VALUE[i]);
            }
        }
        return sb.toString();
    }

    public String getTitle() {
        if (VALUE == null) {
            return null;
        }
        return VALUE[2];
    }

    @Override
    public String getValue() {
        return getFormatedString();
    }

}
