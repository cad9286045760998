/*
 * Common base for contact-card entries built from a JSON object. The superclass constructor
 * receives the JSON, and afterwards the numeric subType is derived from the LABEL text.
 * labelToType and typeToLabel translate between label strings and ints by reflecting over the
 * public fields of the runtime class whose names contain "SUBTYPE_", so each subclass defines its
 * label vocabulary just by declaring such constants. Subclass constructors that pass null JSON
 * then set subType and LABEL themselves, overwriting what this constructor computed.
 */
package com.pelrofen.jcard;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.json.JSONObject;

public abstract class BaseData extends BaseJsonObj {
    public static final int SUBTYPE_CUSTOME = 0;
    private static final long serialVersionUID = -5794870625909374691L;
    public int EDIT;
    public String LABEL;
    public String POS;
    private int ROW_ID = -1;
    protected int subType = -1;

    public BaseData(JSONObject jsonData) {
        super(jsonData);
        // This runs after super(jsonData), so it sees whatever LABEL holds at that point; a null
        // or unmatched label yields SUBTYPE_CUSTOME.
        subType = labelToType(LABEL);
    }

    /**
     * Only custom entries expose their label, because for typed entries the label is just a
     * constant name.
     */
    public String getCustomLabel() {
        if (SUBTYPE_CUSTOME == subType) {
            return LABEL;
        }
        return null;
    }

    public int getEditSign() {
        return EDIT;
    }

    public String getPos() {
        return POS;
    }

    public int getRowID() {
        return ROW_ID;
    }

    public int getSubType() {
        return subType;
    }

    public abstract String getValue();

    /**
     * The literal text "null" counts as empty, as well as null and "".
     */
    protected boolean isEmpty(String src) {
        return (src == null || src.length() == 0 || src.equals("null"));
    }

    /**
     * Only the first character is judged. It is encoded with the UnicodeLittle charset, which
     * writes a two-byte byte-order mark first, so one UTF-16 code unit gives four bytes and bytes
     * 3 and 2 form its value. Code units of 8192 or more count as non-western: 'A' gives 65 and
     * returns true, while '中' gives 20013 and returns false. Null or empty input and any other
     * byte length return true.
     */
    protected boolean isWestChars(String str) {
        if (str == null || str.length() < 1) {
            return true;
        }
        byte[] dst = null;
        try {
            dst = str.substring(0, 1).getBytes("UnicodeLittle");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (dst == null) {
            return true;
        }
        if (dst.length == 1) {
            return true;
        }
        if (dst.length == 4) {
            int value = 0;
            int r = 0;
            int l = 0;
            r = dst[3];
            // Java bytes are signed, so adding 256 maps negative bytes into 0..255.
            if (r < 0) {
                r += 256;
            }
            l = dst[2];
            if (l < 0) {
                l += 256;
            }
            value = r * 256 + l;
            if (value >= 8192) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a PhoneData, for example, "CELL" matches SUBTYPE_CELL and returns 2, while a null label
     * or one that matches no constant returns 0.
     */
    public int labelToType(String typeString) {
        int subType = SUBTYPE_CUSTOME;
        try {
            Field stateF[] = this.getClass().getFields();
            for (Field f : stateF) {
                int index;
                String name = f.getName();
                // getFields includes static and inherited public fields, so SUBTYPE_CUSTOME from
                // this class is searched too.
                if ((index = name.indexOf("SUBTYPE_")) != -1) {
                    if (name.substring(index + "SUBTYPE_".length()).equals(typeString)) {
                        subType = f.getInt(this);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subType;
    }

    public void setRowID(int rOWID) {
        ROW_ID = rOWID;
    }

    /**
     * The reverse lookup returns the name of the first constant whose value equals subType.
     * getFields has no defined order, so when two constants share a value, as in PhoneData, either
     * name may come back. When subType is 0 or no constant matches, customLabel is returned
     * unchanged.
     */
    protected String typeToLabel(int subType, String customLabel) {
        if (subType != SUBTYPE_CUSTOME) {
            try {
                Field stateF[] = this.getClass().getFields();
                for (Field f : stateF) {
                    int index;
                    String name = f.getName();
                    if ((index = name.indexOf("SUBTYPE_")) != -1) {
                        if (f.getInt(this) == subType) {
                            return name.substring(index + "SUBTYPE_".length());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return customLabel;
    }
}
