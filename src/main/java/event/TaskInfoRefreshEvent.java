package event;

/** Posted on EventBus after a task was edited: the open task detail reloads. */
public class TaskInfoRefreshEvent {
}
