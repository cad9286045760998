package com.pelrofen.logagent;

import com.pelrofen.logagent.channel.ChannelSDK;

import org.json.JSONObject;

/**
 * A channel LogAgent sends its logs on (ChannelSDK, TraceMessagePolicy).
 */
public interface SocketInterface {
    /** The message's identify (> 0), or a negative code when it can't be sent. */
    int sendMsg(JSONObject message, int tag, int timeout);

    void setCallback(ChannelSDK.ChannelStatusCallback callback);
}
