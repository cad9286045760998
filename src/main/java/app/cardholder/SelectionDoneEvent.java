package app.cardholder;

/**
 * EventBus signal that a filter choice (staff, department or tag) is made, so the page that hosts
 * the picker can close. It carries no data.
 */
public class SelectionDoneEvent {
}
