package app.cytatia;

/**
 * EventBus signal that a give-back card message has arrived, so the client list shows its
 * exchange-card banner again. It carries no data.
 */
public class GiveBackEvent {
}
