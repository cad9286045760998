/*
 * Single-method callback passing one integer state value to its implementer.
 */
package app.timer;

public interface IntCallback {
    void onCallback(int state);
}
