/*
 * Process-wide holder for one chosen task subtype and tag id, kept in static fields so every use
 * of INSTANCE shares it.
 */
package app.selection;

public final class TaskSelection {
    public static final TaskSelection INSTANCE = new TaskSelection();
    public static final int TASK_SUBTYPE_DISTRIBUTION_TASK = 1;
    public static final int TASK_SUBTYPE_MY_TASK = 0;
    public static final int TASK_SUBTYPE_SUBORDINATE_TASK = 2;
    private static long tagId;
    /**
     * Both start at zero, so until a setter runs the type is TASK_SUBTYPE_MY_TASK. No setter
     * checks the range.
     */
    private static int type;

    private TaskSelection() {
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
