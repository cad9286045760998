/*
 * Base for a single-channel socket policy: it answers the socket library's policy questions with
 * fixed defaults, tracks the channel's connect state, and moves callback work onto its own handler
 * thread. A connect event and each incoming JSON message are posted to that thread, where a
 * five-minute heartbeat and base-info refresh and onJsonMessage run; subclasses supply the channel
 * name, the host list and the three hooks. The static sendJsonMsg turns the library's asynchronous
 * send into a blocking request and response, and needs setAppConext to have been called first.
 * destroy ends the handler thread.
 */
package app.socket;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.issocket.ISSocketAndroid;
import com.pelrofen.issocket.ISSocketJSONMsgObserver;
import com.pelrofen.issocket.ISSocketMessageCenter;
import com.pelrofen.issocket.ISSocketMessagePolicy;
import com.pelrofen.tianshu.imhttp.Stoken;

import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsSocketPolicy implements ISSocketMessagePolicy {
    /**
     * Added to an SDK ack error code so those errors get their own range: an ack error code of 3
     * comes back as -997.
     */
    public static final int BASE_SOCKET_SDK_ERROR = -1000;
    /**
     * Passed unchanged as the last argument of the message center's sendJSON by the shorter
     * sendJsonMsg overload.
     */
    public static final int DEFAULT_TIME_OUT = 10;
    public static final int NO_CONNECTION = -1001;
    public static final int NO_CONNECTION_EROR = -9998;
    private static final String TAG = "AbsPolicy";
    public static final int UNKNOWN_EROR = -9999;
    private static Application application = null;
    protected Context context;
    /**
     * 0 means disconnected, 1 connected, 2 logged in at another place; written by the channel
     * callbacks and read by isSocketConnected and isSocketKickOff.
     */
    protected int connectState = 0;
    /**
     * Starting at -1 makes the first refreshIfDue pass its five-minute check, since now minus -1
     * is far above 300000.
     */
    private long lastHeartbeatTime = -1;
    /**
     * Throttle stamp for updateBaseInfo, kept apart from the heartbeat stamp because
     * updateBaseInfo is public and can be called directly as well as from refreshIfDue.
     */
    private long lastBaseInfoTime = -1;
    private PolicyHandler messageHandler = null;
    private HandlerThread handlerThread = null;

    /**
     * Bound to handlerThread's looper, so the heartbeat check and every received message are
     * handled one at a time on this policy's own thread, in the order they were posted.
     */
    private class PolicyHandler extends Handler {
        public PolicyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Code 100 asks for a heartbeat check and is posted by channelDidConnect; 101 carries
            // a received JSONObject posted by channelDidReceiveJSON; any other code is ignored.
            switch (message.what) {
            case 100:
                AbsSocketPolicy.this.refreshIfDue();
            break;
            case 101:
                AbsSocketPolicy.this.onJsonMessage((JSONObject) message.obj);
            break;
            }
        }
    }

    public static JSONObject sendJsonMsg(String s, JSONObject jSONObject, final int i) {
        return sendJsonMsg(s, jSONObject, i, DEFAULT_TIME_OUT);
    }

    /**
     * Blocks the calling thread until one of the observer callbacks puts a result in the queue.
     * Returns the ack's api_content object, or a Stoken error object (UNKNOWN_EROR,
     * NO_CONNECTION_EROR, or an SDK code offset by BASE_SOCKET_SDK_ERROR), or null when no
     * application was set or the final error object cannot be built.
     */
    public static JSONObject sendJsonMsg(String s, JSONObject jSONObject, final int i, long j) {
        if (application == null) {
            return null;
        }

        ((BcrApplication) application).makeSureSocketConnected(s);
        // Logging, sending and waiting all sit in this try, so any exception falls through to the
        // UNKNOWN_EROR result at the end.
        try {
            CardUtils.debug(TAG, "sendJsonMsg(" + i + ")");
            CardUtils.info(TAG, ": " + jSONObject.toString());
            // Receives the single response (or error) delivered by the observer callbacks
            final ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(1);
            // A non-zero result is taken as sent, and the code then waits for a callback to fill
            // the queue; zero is taken as no connection and answered at once with
            // NO_CONNECTION_EROR.
            int sendResult = ISSocketMessageCenter.messageCenter().sendJSON(jSONObject, i, s, j, new ISSocketJSONMsgObserver() {
                @Override
                public void jsonDidAckError(String str, int seq, int errorCode) {
                    CardUtils.error(TAG, "jsonDidAckError(" + i + ")" + seq + " " + ISSocketAndroid.errorDescription(errorCode));
                    try {
                        // Example: errorCode 5 becomes -995 inside the Stoken error object placed
                        // in the queue.
                        arrayBlockingQueue.add(new Stoken(errorCode + BASE_SOCKET_SDK_ERROR, null, 0L).toJSONObject());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void jsonDidGetAck(String str, int seq, JSONObject jSONObject, boolean z) {
                    CardUtils.debug(TAG, "xxx resp(" + i + "):" + seq);
                    CardUtils.info(TAG, ": " + jSONObject.toString());
                    try {
                        // Only the api_content part of the ack is handed back; an ack without that
                        // key yields UNKNOWN_EROR instead.
                        arrayBlockingQueue.add(jSONObject.getJSONObject("api_content"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            arrayBlockingQueue.add(new Stoken(UNKNOWN_EROR, null, 0L).toJSONObject());
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                @Override
                public void jsonDidSend(String str, int seq) {
                    CardUtils.debug(TAG, "jsonDidSend(" + i + "):" + seq);
                }
            });
            CardUtils.debug(TAG, "sendJSON(" + i + "):" + sendResult);
            if (sendResult != 0) {
                try {
                    // Waits with no time limit of its own for the single entry the callbacks add.
                    return (JSONObject) arrayBlockingQueue.take();
                } catch (InterruptedException e) {
                    // An interrupted wait falls through to the UNKNOWN_EROR result below.
                    e.printStackTrace();
                }
            } else {
                try {
                    return new Stoken(NO_CONNECTION_EROR, null, 0L).toJSONObject();
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Reached after any caught exception or interrupted wait; null is returned only if even
        // this error object cannot be built.
        try {
            return new Stoken(UNKNOWN_EROR, null, 0L).toJSONObject();
        } catch (JSONException e5) {
            e5.printStackTrace();
            return null;
        }
    }

    /**
     * Starts a HandlerThread named after the concrete subclass and binds PolicyHandler to its
     * looper, so each policy instance owns one thread until destroy is called.
     */
    public AbsSocketPolicy(Context context) {
        this.context = context;
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        this.handlerThread = handlerThread;
        handlerThread.start();
        this.messageHandler = new PolicyHandler(this.handlerThread.getLooper());
    }

    /**
     * Runs on the handler thread. The heartbeat fires at most once per 300000 ms (five minutes);
     * base info is refreshed only while the app is in the foreground and is throttled again by
     * updateBaseInfo's own stamp. Example: a first check at time T fires both; another check
     * 120000 ms later does nothing.
     */
    private void refreshIfDue() {
        long now = System.currentTimeMillis();
        if (now - this.lastHeartbeatTime >= 300000) {
            this.lastHeartbeatTime = now;
            onHeartbeat();
            if (!isInBackground()) {
                updateBaseInfo();
            }
        }
    }

    /**
     * Must be called before sendJsonMsg; until then sendJsonMsg returns null without sending
     * anything.
     */
    public static void setAppConext(Application app) {
        application = app;
    }

    @Override
    public String appVersion() {
        return null;
    }

    protected abstract String[] hostCandidates();

    @Override
    public void channelDidConnect(String str) {
        // Removing any pending 100 first keeps repeated connects from queuing several heartbeat
        // checks at once.
        this.connectState = 1;
        this.messageHandler.removeMessages(100);
        this.messageHandler.sendEmptyMessage(100);
    }

    @Override
    public void channelDidDisconnect(String str, int i, boolean z) {
        // Only the login-at-another-place reason is kept as state 2, which isSocketKickOff
        // reports; every other reason resets the state to 0.
        if (i == ISSocketAndroid.ISSOCKET_LOGIN_AT_ANOTHER_PLACE) {
            this.connectState = 2;
        } else {
            this.connectState = 0;
        }
    }

    @Override
    public void channelDidReadTimeout(String str, int i) {
        CardUtils.debug(TAG, "channelDidReadTimeout channel > " + str + ", identify > " + i);
    }

    @Override
    public void channelDidReceiveJSON(JSONObject jSONObject, int i, String str) {
        CardUtils.debug(TAG, "channelDidReceiveJSON channel > " + str + ", identify > " + i + ", json" + jSONObject);
        // Posting to the handler thread runs onJsonMessage off the library's callback thread and
        // keeps the arrival order.
        this.messageHandler.obtainMessage(101, jSONObject).sendToTarget();
    }

    @Override
    public void channelDidResolveDNS(String str, String ip) {
        CardUtils.debug(TAG, "channelDidResolveDNS channel > " + str + ", ip > " + ip);
    }

    @Override
    public void channelDidStartConnect(String str) {
    }

    @Override
    public void channelTokenDidExpired(String str) {
    }

    @Override
    public String[] channels() {
        // Each policy serves exactly one channel; PolicySet registers it under this first entry.
        return new String[]{primaryChannel()};
    }

    @Override
    public String clientApp() {
        return null;
    }

    @Override
    public String country() {
        return null;
    }

    protected boolean isInBackground() {
        // The cast requires the application context to be the application class that tracks
        // whether the app runs in the background.
        return ((BcrApplication) this.context.getApplicationContext()).isRunInBackground();
    }

    /**
     * Quitting the looper ends the handler thread, so heartbeat checks and messages posted after
     * this are no longer handled.
     */
    public void destroy() {
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            handlerThread.getLooper().quit();
        }
    }

    @Override
    public String deviceIDForChannel() {
        return null;
    }

    protected abstract void onBaseInfoUpdate();

    protected abstract void onHeartbeat();

    protected abstract void onJsonMessage(JSONObject jSONObject);

    @Override
    public String[] hostForChannel(String str) {
        // The same candidate list is returned whatever channel name is passed in.
        return hostCandidates();
    }

    @Override
    public boolean isChannelAnonymous(String str) {
        return false;
    }

    @Override
    public boolean isChannelMonopolize(String str) {
        return false;
    }

    @Override
    public boolean isInternetConnectionAvailable() {
        // Returns false; PolicySet answers this question itself from network state and does not
        // ask a registered policy.
        return false;
    }

    public boolean isSocketConnected() {
        // True only when the last callback reported a connect and the message center still counts
        // the primary channel as connected.
        return this.connectState == 1 && !ISSocketMessageCenter.messageCenter().isChannelDisConnected(primaryChannel());
    }

    public boolean isSocketKickOff() {
        return this.connectState == 2;
    }

    @Override
    public String language() {
        return null;
    }

    @Override
    public int platform() {
        return 0;
    }

    protected abstract String primaryChannel();

    @Override
    public int product(String str) {
        return 0;
    }

    @Override
    public int productProtocolVersion(String str) {
        return 0;
    }

    /**
     * Synchronized because refreshIfDue on the handler thread and any outside caller can both
     * reach it; returns without calling onBaseInfoUpdate when the last call was less than 300000
     * ms ago.
     */
    public synchronized void updateBaseInfo() {
        long now = System.currentTimeMillis();
        if (now - this.lastBaseInfoTime < 300000) {
            return;
        }
        this.lastBaseInfoTime = now;
        onBaseInfoUpdate();
    }

    @Override
    public String userIDForChannel() {
        return null;
    }

    @Override
    public String userTokenForChannel() {
        return null;
    }
}
