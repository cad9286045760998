/*
 * Stand-in for the socket push SDK's connection callback interface (com.pelrofen.issocket), which
 * can't be had here: what happens on one ISSocketAndroid connection.
 */
package com.pelrofen.issocket;

public interface ISSocketAndroidCallback {
    void socketDidPingTestToHost(ISSocketAndroid socket, String host, long timeSendPing, long timeRecvPong);

    void socketDidResolvedDNS(ISSocketAndroid socket, byte[] host);

    void socketDidConnectedToHost(ISSocketAndroid socket);

    void socketIsReadyToWriteData(ISSocketAndroid socket);

    void socketDidSendBytes(ISSocketAndroid socket, int bytesSend, int bytesSent, int identify);

    void socketDidReceiveData(ISSocketAndroid socket, byte[] data, int identify, boolean finish);

    void socketAckError(ISSocketAndroid socket, int identify, int errCode);

    void socketDidReadTimeout(ISSocketAndroid socket);

    void socketDidReceiveAuthenticationChallenge(ISSocketAndroid socket);

    void socketWillSendAuthenticationChallenge(ISSocketAndroid socket);

    void socketDidFailedWithError(ISSocketAndroid socket, int errCode);

    void socketDidFinishLoading(ISSocketAndroid socket);
}
