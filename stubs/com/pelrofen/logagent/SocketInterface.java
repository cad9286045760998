/*
 * Stand-in for the log agent's channel interface of the socket push SDK
 * (com.pelrofen.logagent), which can't be had here: a channel the agent sends its logs on.
 */
package com.pelrofen.logagent;

import com.pelrofen.logagent.channel.ChannelSDK;

import org.json.JSONObject;

public interface SocketInterface {
    /** The message's identify (> 0), or a negative code when it can't be sent. */
    int sendMsg(JSONObject message, int tag, int timeout);

    void setCallback(ChannelSDK.ChannelStatusCallback callback);
}
