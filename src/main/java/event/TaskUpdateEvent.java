package event;

/** Posted on EventBus after a task was created, changed or deleted: the task lists reload. */
public class TaskUpdateEvent {
}
