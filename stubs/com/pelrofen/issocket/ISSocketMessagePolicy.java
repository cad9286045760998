/*
 * Stand-in for the socket push SDK's channel policy interface (com.pelrofen.issocket), which
 * can't be had here: what the app tells the SDK about each channel, and hears back from it.
 */
package com.pelrofen.issocket;

import org.json.JSONObject;

public interface ISSocketMessagePolicy {
    String[] channels();

    String[] hostForChannel(String channel);

    boolean isChannelAnonymous(String channel);

    boolean isChannelMonopolize(String channel);

    boolean isInternetConnectionAvailable();

    String userIDForChannel();

    String userTokenForChannel();

    String deviceIDForChannel();

    int platform();

    int product(String channel);

    int productProtocolVersion(String channel);

    String clientApp();

    String appVersion();

    String language();

    String country();

    void channelDidStartConnect(String channel);

    void channelDidResolveDNS(String channel, String ip);

    void channelDidConnect(String channel);

    void channelDidDisconnect(String channel, int errorCode, boolean retry);

    void channelDidReadTimeout(String channel, int identify);

    void channelDidReceiveJSON(JSONObject json, int identify, String channel);

    void channelTokenDidExpired(String channel);
}
