/*
 * Link entry whose label is matched against the WECHAT, QQ, LINKEDIN, WEIBO and URL constants.
 */
package com.pelrofen.jcard;

import org.json.JSONObject;

public class LinkData extends BaseData {

    public final static int SUBTYPE_LINKEDIN = 3;
    public final static int SUBTYPE_QQ = 2;
    public final static int SUBTYPE_URL = 5;
    public final static int SUBTYPE_WECHAT = 1;
    public final static int SUBTYPE_WEIBO = 4;

    private static final long serialVersionUID = -2285373277793348669L;
    public String VALUE;

    public LinkData(JSONObject jsonData) {
        super(jsonData);
    }

    public LinkData(String link, int subtype, String label) {
        super(null);
        VALUE = link;
        subType = subtype;
        LABEL = typeToLabel(subType, label);
    }

    /**
     * Comparison uses the value itself; there is no separate compare field as in PhoneData and
     * EmailData.
     */
    public String getCompareData() {
        return getValue();
    }

    @Override
    public String getValue() {
        return VALUE;
    }

}
