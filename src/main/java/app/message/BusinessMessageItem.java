package app.message;

/**
 * One row of the business assistant message list. The type picks how the row is shown: 0 is the
 * incoming-call caller id entry.
 */
public class BusinessMessageItem {
    public int type;

    public BusinessMessageItem(int type) {
        this.type = type;
    }
}
