/*
 * Birthday entry holding its date text in VALUE.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class Birthday extends BaseData {
    private static final long serialVersionUID = -632931185720234226L;
    public String VALUE;

    public Birthday(String date) {
        super(null);
        VALUE = date;
        // Birthday declares no SUBTYPE_ constants of its own, so typeToLabel finds no match for 3
        // and LABEL becomes the empty custom label passed in.
        subType = 3;
        LABEL = typeToLabel(subType, "");
    }

    public Birthday(JSONObject jsonData) {
        super(jsonData);
    }

    public Birthday(String date, int subtype, String label) {
        super(null);
        VALUE = date;
        subType = subtype;
        LABEL = typeToLabel(subtype, label);
    }

    @Override
    public String getValue() {
        return VALUE;
    }

}
