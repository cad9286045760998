/*
 * Stand-in for the socket push SDK's message observer interface (com.pelrofen.issocket), which
 * can't be had here: the fate of one message the app sent.
 */
package com.pelrofen.issocket;

import org.json.JSONObject;

public interface ISSocketJSONMsgObserver {
    void jsonDidSend(String channel, int identify);

    void jsonDidAckError(String channel, int identify, int errorCode);

    void jsonDidGetAck(String channel, int identify, JSONObject ack, boolean finish);
}
