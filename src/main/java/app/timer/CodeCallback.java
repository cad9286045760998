/*
 * Single-method callback that hands one integer code to its implementer.
 */
package app.timer;

public interface CodeCallback {
    void onCallBack(int code);
}
