/*
 * Socket policy for the "TraceMsg" channel: it picks a host list by API type, passes connect and
 * disconnect events on to an optional status callback, logs incoming messages and heartbeats, and
 * sends JSON messages synchronously. sendMsg first asks the application to make sure the channel
 * is connected, then hands the JSON to the message center. It then blocks on a one-slot queue
 * until an ack or ack-error callback supplies a result code. The static isConnected finds the live
 * instance through PolicySet rather than holding a reference to it.
 */
package app.trace;

import android.content.Context;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.issocket.ISSocketAndroid;
import com.pelrofen.issocket.ISSocketJSONMsgObserver;
import com.pelrofen.issocket.ISSocketMessageCenter;
import com.pelrofen.issocket.ISSocketMessagePolicy;
import com.pelrofen.logagent.SocketInterface;
import com.pelrofen.logagent.channel.ChannelSDK;

import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

import app.socket.AbsSocketPolicy;
import app.socket.PolicySet;

public class TraceMessagePolicy extends AbsSocketPolicy implements ISSocketMessagePolicy, SocketInterface {
    public static final String CHANNEL = "TraceMsg";
    boolean started = false;
    ChannelSDK.ChannelStatusCallback callback;

    public TraceMessagePolicy(Context context) {
        super(context);
    }

    /**
     * Looks up whichever policy is registered under CHANNEL and returns false when none is
     * registered; otherwise it asks that policy through the AbsSocketPolicy cast.
     */
    public static boolean isConnected() {
        ISSocketMessagePolicy policy = PolicySet.getInstance().getPolicy(CHANNEL);
        if (policy != null) {
            return ((AbsSocketPolicy) policy).isSocketConnected();
        }
        return false;
    }

    @Override
    protected String primaryChannel() {
        return CHANNEL;
    }

    @Override
    protected String[] hostCandidates() {
        // API types 0 and 1 each get a single named host; any other type falls back to a fixed IP
        // endpoint.
        if (BcrApplication.getAPIType() == 0) {
            return new String[]{"trace-msg.example:443"};
        } else if (BcrApplication.getAPIType() == 1) {
            return new String[]{"trace-msg-sandbox.example:11020"};
        }
        return new String[]{"203.0.113.15:21010"};
    }

    @Override
    public void channelDidConnect(String channel) {
        // The base handling runs before the callback; when no callback has been set, only the base
        // handling happens.
        super.channelDidConnect(channel);
        if (callback != null) {
            callback.onConnected();
        }
    }

    @Override
    public void channelDidDisconnect(String channel, int errorCode, boolean bOK) {
        super.channelDidDisconnect(channel, errorCode, bOK);
        if (callback != null) {
            callback.onDisconnected(errorCode);
        }
    }

    @Override
    protected void onJsonMessage(JSONObject jsonObject) {
        CardUtils.debug("TraceMessagePolicy", "receiveMessage");
    }

    @Override
    protected void onHeartbeat() {
        CardUtils.debug("TraceMessagePolicy", "updateMessage");

    }

    @Override
    protected void onBaseInfoUpdate() {
        CardUtils.debug("TraceMessagePolicy", "updateOtherInfo");
    }

    @Override
    public boolean isChannelAnonymous(String channel) {
        // Every channel is reported anonymous, whatever name is passed.
        return true;
    }

    @Override
    public int sendMsg(JSONObject json, int msgId, int msgType) {
        ((BcrApplication) BcrApplication.getApplication()).makeSureSocketConnected(CHANNEL);
        int msg_code = -1;
        try {
            CardUtils.debug("TraceMessagePolicy", "sendJsonMsg(" + msgId + ") " + json.toString());
            // Capacity one: an observer callback deposits a single result code here, and the
            // calling thread waits for it below.
            ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(1);
            msg_code = ISSocketMessageCenter.messageCenter().sendJSON(json, msgId, CHANNEL, 10, new ISSocketJSONMsgObserver() {
                @Override
                public void jsonDidSend(String name, int nMsgSeq) {
                    CardUtils.debug("TraceMessagePolicy", "jsonDidSend " + nMsgSeq);
                }

                @Override
                public void jsonDidAckError(String name, int nMsgSeq, int nErrorCode) {
                    CardUtils.debug("TraceMessagePolicy", "jsonDidAckError " + nMsgSeq + ": " + nErrorCode + ":" + ISSocketAndroid.errorDescription(nErrorCode));
                    // The error code is offset by 1000 before it is handed back, so error 1005 is
                    // returned as 5.
                    queue.add(nErrorCode - 1000);
                }

                @Override
                public void jsonDidGetAck(String name, int nMsgSeq, JSONObject jsonObject, boolean bResult) {
                    CardUtils.debug("TraceMessagePolicy", "jsonDidGetAck " + nMsgSeq + jsonObject.toString());
                    // Only acks flagged as successful put a value on the queue.
                    if (bResult) {
                        try {
                            // The ret field inside api_content becomes the result, and a missing
                            // ret yields 0. If api_content is absent, optJSONObject yields null,
                            // the dereference throws, and -2 is queued instead.
                            int code = jsonObject.optJSONObject("api_content").optInt("ret");
                            queue.add(code);
                        } catch (Exception e) {
                            e.printStackTrace();
                            queue.add(-2);
                        }
                    }
                }
            });
            // A 0 from sendJSON is treated as failure, and -1 is returned at once. Otherwise the
            // thread blocks on take until a callback enqueues a code.
            if (msg_code == 0) {
                return -1;
            }
            // 阻塞等待回执结果
            msg_code = queue.take();
        } catch (Exception e) {
            e.printStackTrace();
            msg_code = -1;
            // take clears the interrupt flag when it throws, so it is set again here for callers
            // to see; the method still returns -1.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        CardUtils.debug("TraceMessagePolicy", "sendMsg " + msg_code);
        return msg_code;
    }

    @Override
    public void setCallback(ChannelSDK.ChannelStatusCallback callback) {
        // Replaces any earlier callback; passing null stops the connect and disconnect
        // notifications.
        this.callback = callback;
    }
}
