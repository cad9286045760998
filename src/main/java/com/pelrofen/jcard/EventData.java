/*
 * Date-valued entry whose label is matched against the WEDDING, OTHER and BIRTHDAY constants
 * declared here.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class EventData extends BaseData {
    public static final int SUBTYPE_BIRTHDAY = 3;
    public static final int SUBTYPE_OTHER = 2;
    public static final int SUBTYPE_WEDDING = 1;
    private static final long serialVersionUID = 2764872924099147347L;
    public String VALUE;

    public EventData(JSONObject jsonData) {
        super(jsonData);
    }

    public EventData(String date, int subtype, String label) {
        super(null);
        VALUE = date;
        subType = subtype;
        // Subtype 1 gives the label "WEDDING", for example, while subtype 0 keeps the supplied
        // label.
        LABEL = typeToLabel(subType, label);
    }

    @Override
    public String getValue() {
        return VALUE;
    }

}
