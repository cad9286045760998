package app.cytatia;

/**
 * Sticky EventBus event: a give-back card (by its client vcf id) was accepted or ignored
 * ("accept" / "ignore") on the card screen, so the give-back list drops that row.
 */
public class CardOperationEvent {
    private String clientVcf;
    private String type;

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
