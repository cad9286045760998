/*
 * Callback through which LocationClient hands each accepted fix onward.
 */
package app.cytatia;

public interface LocationReceiver {
    void onReceivedLocation(LocationInfo info);
}
