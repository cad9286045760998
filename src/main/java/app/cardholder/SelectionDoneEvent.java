package app.cardholder;

/** Posted on EventBus when a filter selection (tag, department, staff) is done: the filter settings screens close. */
public class SelectionDoneEvent {
}
