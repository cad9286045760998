/*
 * Exposes a connection's socket, route, protocol and TLS handshake; the handshake may be null.
 */
package net.brimeza;

import java.net.Socket;

import javax.annotation.Nullable;

import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Route;

public interface ConnectionInfo {

    Socket socket();

    Route route();

    @Nullable Handshake handshake();

    Protocol protocol();

}
