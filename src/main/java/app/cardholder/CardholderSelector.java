/*
 * Holds one process-wide selection made of a type, a subtype, a list index and an id, reached
 * through getSingleton and read or changed through plain getters and setters. Type values come
 * from the TYPE_ constants and subtype values from the CARDHOLDER_SUBTYPE_ constants, but nothing
 * here checks that a stored value belongs to either set.
 */
package app.cardholder;

public class CardholderSelector {
    public static final int CARDHOLDER_SUBTYPE_ADD_FROM_SHARE = 4;
    public static final int CARDHOLDER_SUBTYPE_ADVANCED = 5;
    public static final int CARDHOLDER_SUBTYPE_ALL_CARDS = 0;
    public static final int CARDHOLDER_SUBTYPE_COMPANY_TAG = 7;
    public static final int CARDHOLDER_SUBTYPE_I_SHARE = 3;
    public static final int CARDHOLDER_SUBTYPE_ME_CREATE = 1;
    public static final int CARDHOLDER_SUBTYPE_SHARE_TO_ME = 2;
    public static final int CARDHOLDER_SUBTYPE_SUBORDINATE = 6;
    public static final int TYPE_BUSINESS_TALK = 2;
    public static final int TYPE_CARDHOLDER = 0;
    public static final int TYPE_COLLEAGUE = 3;
    public static final int TYPE_TASK = 1;
    /**
     * Volatile so that the double-checked locking in getSingleton hands other threads a fully
     * built instance.
     */
    private static volatile CardholderSelector instance;
    /**
     * All four fields start at zero, so until a setter runs the selection reads as TYPE_CARDHOLDER
     * with CARDHOLDER_SUBTYPE_ALL_CARDS, index 0 and id 0.
     */
    private int index;
    private long id;
    private int type;
    private int subType;

    private CardholderSelector() {
    }

    public static CardholderSelector getSingleton() {
        if (CardholderSelector.instance == null) {
            synchronized (CardholderSelector.class) {
                if (CardholderSelector.instance == null) {
                    CardholderSelector.instance = new CardholderSelector();
                }
            }
        }

        return CardholderSelector.instance;
    }

    public long getId() {
        return this.id;
    }

    public int getIndex() {
        return this.index;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getType() {
        return this.type;
    }

    public void setId(long l) {
        this.id = l;
    }

    public void setIndex(int i) {
        this.index = i;
    }

    /**
     * Replaces all four parts of the selection in one call, unlike the single-field setters below;
     * the writes are plain and unlocked.
     */
    public void setSelector(int type, int subType, int index, long id) {
        this.type = type;
        this.subType = subType;
        this.index = index;
        this.id = id;
    }

    public void setSubType(int i) {
        this.subType = i;
    }

    public void setType(int i) {
        this.type = i;
    }
}
