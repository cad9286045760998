package app.cytatia;

/**
 * One incoming card exchange request (message type 18, mode 2): who asks, with which exchange
 * token and profile key, and the message that carried it.
 */
public class CytaTiaRequest {
    private String userId;
    private String exchangeToken;
    private String messageId;
    private String profileKey;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setExchangeToken(String exchangeToken) {
        this.exchangeToken = exchangeToken;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }
}
