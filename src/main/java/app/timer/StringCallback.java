/*
 * Delivers a response string on success, or a bare failure signal.
 */
package app.timer;

public interface StringCallback {
    void onSuccess(String response);

    void onFailure();
}
