/*
 * Nickname entry holding a single string in VALUE.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class NickNameData extends BaseData {
    private static final long serialVersionUID = 5503445960550105407L;
    public String VALUE;

    public NickNameData(JSONObject jsonData) {
        super(jsonData);
    }

    /**
     * Only VALUE is set; LABEL and subType stay as the base constructor left them.
     */
    public NickNameData(String nick) {
        super(null);
        VALUE = nick;
    }

    @Override
    public String getValue() {
        return VALUE;
    }
}
