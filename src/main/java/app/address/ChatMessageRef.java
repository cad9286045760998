/*
 * Pairs a message table row id with a history message id string.
 */
package app.address;

public class ChatMessageRef {
    public long messageTableId;
    public String historyMsgIdArray;

    public ChatMessageRef(long messageTableId, String historyMsgId) {
        this.messageTableId = messageTableId;
        this.historyMsgIdArray = historyMsgId;
    }
}
