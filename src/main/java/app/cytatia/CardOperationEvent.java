package app.cytatia;

/**
 * Posted sticky on EventBus after a returned card was accepted or ignored on its detail screen:
 * the give-back list removes that card. type is the server operation, "accept" or "ignore".
 */
public class CardOperationEvent {
    private final String clientVcf;
    private final String type;

    public CardOperationEvent(String clientVcf, String type) {
        this.clientVcf = clientVcf;
        this.type = type;
    }

    public String getClientVcf() {
        return clientVcf;
    }

    public String getType() {
        return type;
    }
}
