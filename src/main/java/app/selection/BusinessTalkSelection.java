/*
 * Process-wide holder for one chosen business-talk subtype and tag id. Both values live in static
 * fields, so all access through INSTANCE reads and writes one shared selection.
 */
package app.selection;

public final class BusinessTalkSelection {
    public static final BusinessTalkSelection INSTANCE = new BusinessTalkSelection();
    public static final int BUSINESS_TALK_SUBTYPE_ALL = 0;
    public static final int BUSINESS_TALK_SUBTYPE_DEPARTMENT = 3;
    public static final int BUSINESS_TALK_SUBTYPE_MY = 1;
    public static final int BUSINESS_TALK_SUBTYPE_SUBORDINATE = 2;
    private static long tagId;
    /**
     * Both start at zero, so until a setter runs the type equals BUSINESS_TALK_SUBTYPE_ALL. The
     * setters do no range check on the type.
     */
    private static int type;

    private BusinessTalkSelection() {
    }

    public final long getTagId() {
        return tagId;
    }

    public final int getType() {
        return type;
    }

    public final void setSelect(int newType, long newTagId) {
        type = newType;
        tagId = newTagId;
    }

    public final void setTagId(long newTagId) {
        tagId = newTagId;
    }

    public final void setType(int newType) {
        type = newType;
    }
}
