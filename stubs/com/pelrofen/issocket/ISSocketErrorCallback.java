/*
 * Stand-in for the socket push SDK's error callback interface (com.pelrofen.issocket), which
 * can't be had here: hears the SDK's error log lines.
 */
package com.pelrofen.issocket;

public interface ISSocketErrorCallback {
    void onSocketError(String message);
}
