/*
 * Signals success with no data, or failure carrying an error-code string.
 */
package app.timer;

public interface FailedStringCallback {
    void onSuccess();

    void onFailed(String errcode);
}
