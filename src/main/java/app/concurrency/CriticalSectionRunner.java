/*
 * Contract for running a Task as a critical section and handing back its result.
 */
package app.concurrency;

public interface CriticalSectionRunner {

    <T> T runCriticalSection(Task task);

    interface Task { Object execute(); }
}
