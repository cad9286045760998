/*
 * Signals success without data, or failure with a message string.
 */
package app.timer;

public interface FailureCallback {
    void onSuccess();
    void onFailure(String msg);
}
