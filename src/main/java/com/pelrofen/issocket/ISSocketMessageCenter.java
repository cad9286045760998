/*
 * Keeps one ISSocketAndroid per named channel in a single process-wide instance. It builds each
 * socket from the server list and credentials a pluggable policy object supplies, and turns socket
 * callbacks into channel events on that policy. sendJSON wraps outgoing JSON in an envelope and
 * stores the caller's observer under the identifier the socket returns; incoming data with an odd
 * identifier goes back to that observer as an ack, and even identifiers go to the policy as server
 * pushes. The public calls and the callbacks share the channel, UUID, fail-count, busy-server and
 * closed-channel collections. setPolicyObject has to run first, because the callbacks and
 * reconnectAllChannel call into policy directly.
 */
package com.pelrofen.issocket;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ISSocketMessageCenter implements ISSocketAndroidCallback {

    /**
     * Created eagerly, and the constructor is private, so this is the only instance.
     */
    private static final ISSocketMessageCenter _messageCenter = new ISSocketMessageCenter();

    public static ISSocketMessageCenter messageCenter() {
        return _messageCenter;
    }

    /**
     * Null until setPolicyObject runs; while it is null, connectChannel returns false.
     */
    private ISSocketMessagePolicy policy;

    /**
     * Channel name to its current socket; entries are dropped when a connect fails, the socket
     * fails without retry, or it finishes loading.
     */
    private Map<String, ISSocketAndroid> sockets = new HashMap<String, ISSocketAndroid>();
    /**
     * Reverse lookup from socket UUID to channel name, which every callback uses to learn which
     * channel a socket serves.
     */
    private Map<String, String> hosts = new HashMap<String, String>();
    /**
     * Keyed by the identifier writeJson returned; an entry leaves on the final ack or on an ack
     * error. The map is synchronized because sendJSON and the ack callbacks do not share a
     * monitor.
     */
    private Map<Integer, ISSocketJSONMsgObserver> observers = Collections
            .synchronizedMap(new HashMap<Integer, ISSocketJSONMsgObserver>());
    /**
     * Counts consecutive ordinary failures per channel: null→1, 1→2, 2→3 all retry, and at 3 the
     * fourth failure resets it to 0 and stops retrying.
     */
    private Map<String, Integer> failcount = new HashMap<String, Integer>();
    /**
     * Channels the client closed; only the automatic retry path refuses to reconnect them.
     */
    private Set<String> filterChannel = new HashSet<String>();
    /**
     * "host:port" entries that reported SERVER_BUSY; they are skipped when a server is picked
     * until reconnectAllChannel clears the set.
     */
    private Set<String> busyServers = new HashSet<String>();
    /**
     * Serialises the bulk operations and the retry threads, separately from the object monitor the
     * synchronized methods use.
     */
    private Lock lock = new ReentrantLock();

    private ISSocketMessageCenter() {
    }

    public ISSocketMessagePolicy PolicyObject() {
        return policy;
    }

    /**
     * Clears the client-closed mark first, so an explicit connect also allows later automatic
     * retries for the channel.
     */
    public synchronized boolean connectChannel(String channel) {
        filterChannel.remove(channel);
        return connectChannel(channel, false);
    }

    /**
     * The channel is marked as client-closed even when it has no live socket, so any pending
     * automatic retry for it is refused.
     */
    public synchronized void closeChannel(String channel) {
        if (channel == null || channel.length() == 0) {
            return;
        }
        ISSocketAndroid socket = sockets.get(channel);
        if (socket != null && (socket.isConnected() || socket.isConnecting())) {
            socket.close();
        }
        filterChannel.add(channel);
    }

    /**
     * Snapshots the channel names before closing each one; exceptions are swallowed so that the
     * finally block still releases the lock.
     */
    public void closeChannelConnections() {
        lock.lock();
        try {
            ArrayList<String> tmpChannels = new ArrayList<String>();
            for (Map.Entry<String, ISSocketAndroid> entry : sockets.entrySet()) {
                tmpChannels.add(entry.getKey());
            }
            for (String channel : tmpChannels) {
                closeChannel(channel);
            }
        } catch(Exception e) {
        } finally {
            lock.unlock();
        }
    }

    public boolean isChannelConnected(String channel) {
        ISSocketAndroid socket = sockets.get(channel);
        if (socket != null) {
            return socket.isConnected();
        }
        return false;
    }

    /**
     * True when the channel has no socket; a socket that is still connecting does not count as
     * disconnected.
     */
    public boolean isChannelDisConnected(String channel) {
        ISSocketAndroid socket = sockets.get(channel);
        if (socket != null) {
            return !(socket.isConnected() || socket.isConnecting());
        }
        return true;
    }

    /**
     * Resets the fail counters and busy marks before connecting every channel the policy lists,
     * through the public connectChannel, which also clears the client-closed marks.
     */
    public void reconnectAllChannel() {
        lock.lock();
        failcount.clear();
        busyServers.clear();
        try {
            String[] channels = policy.channels();
            for (String channel : channels) {
                connectChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs reconnectAllChannel on a new thread when called on the Android main thread, otherwise
     * on the calling thread.
     */
    public void refreshChannelConnections() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        reconnectAllChannel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            reconnectAllChannel();
        }
    }

    /**
     * Instantiates through the no-argument constructor; instantiation and cast exceptions reach
     * the caller.
     */
    public void setPolicyClass(Class model) throws Exception {
        if (model != null) {
            setPolicyObject((ISSocketMessagePolicy)model.newInstance());
        }
    }

    /**
     * Steps run in this order: close the old connections, clear all state, install the policy,
     * reconnect. A null object leaves the current policy in place.
     */
    public void setPolicyObject(ISSocketMessagePolicy object) throws Exception {
        if (object == null) {
            return;
        }
        closeChannelConnections();
        if (ISSocketMessagePolicy.class.isAssignableFrom(object.getClass()) == false) {
            throw new Exception("Object " + object.toString() + " does not implement ISSocketMessagePolicy interface.");
        }
        // With hosts cleared, callbacks still arriving from the old sockets find no channel, so
        // socketDidFailedWithError and socketDidFinishLoading return without retrying.
        sockets.clear();
        hosts.clear();
        failcount.clear();
        filterChannel.clear();
        policy = object;
        refreshChannelConnections();
    }

    public int sendJSON(JSONObject json, int apiType, String channel, ISSocketJSONMsgObserver observer) throws JSONException {
        return sendJSON(json, apiType, channel, ISSocketAndroid.ISSOCKET_DEFAULT_ACK_TIMEOUT, observer);
    }

    /**
     * Returns 0 when apiType is not positive, json or channel is missing or empty, or the channel
     * has no socket; otherwise it returns writeJson's identifier. The payload sent looks like
     * {"api_type":"5","api_content":{...}}, with the type as a string.
     */
    public int sendJSON(JSONObject json, int apiType, String channel, long timeout, ISSocketJSONMsgObserver observer) throws JSONException {
        int identify = 0;
        do {
            if (apiType <= 0 || json == null || channel == null || channel.length() == 0) {
                break;
            }
            ISSocketAndroid socket = sockets.get(channel);
            if (socket == null) {
                break;
            }
            // The observer is stored before writing is re-enabled and flushMsg is called, so an
            // ack for this identifier can find it.
            socket.disableWrite();
            JSONObject job = new JSONObject();
            job.put("api_type", String.valueOf(apiType));
            job.put("api_content", json);
            identify = socket.writeJson(job, timeout, false, apiType);
            ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG, "Channel " + channel + " xxxxxxxxxxxx identify=" + identify);
            // A non-positive identifier registers no observer and is returned to the caller
            // unchanged.
            if (identify > 0) {
                observers.put(identify, observer);
            }
            socket.enableWrite();
            socket.flushMsg();
        } while (false);
        return identify;
    }

    /**
     * retry is true only on the automatic path from socketDidFailedWithError; with no policy or no
     * internet it returns false without any callback.
     */
    protected synchronized boolean connectChannel(String channel, boolean retry) {
        do {
            if (channel == null || policy == null || policy.isInternetConnectionAvailable() == false) {
                break;
            }
            if (retry && filterChannel.contains(channel)) {
                ISSocketSDKLoger.issocketsdklog(2, "Channel " + channel + " is closed by client. DO not auto retry.");
                return false;
            }
            ISSocketAndroid socket = sockets.get(channel);
            // A socket that is neither connecting nor connected is discarded, along with its UUID
            // mapping, before a new one is made.
            if (socket != null) {
                if (socket.isConnecting() || socket.isConnected()) {
                    ISSocketSDKLoger.issocketsdklog(2, "Channel " + channel + " is connecting or connected, do nothing.");
                    return true;
                }
                hosts.remove(socket.getUUID());
                sockets.remove(channel);
            }
            String server = null;
            // Picks the first server in policy order that is not marked busy, e.g. ["a:1","b:2"]
            // with "a:1" busy gives "b:2".
            String[] servers = policy.hostForChannel(channel);
            if (servers != null && servers.length > 0) {
                for (String s : servers) {
                    if (!busyServers.contains(s)) {
                        server = s;
                        break;
                    }
                }
            }
            // Fires when all servers are busy or none are configured; it is reported as
            // SERVER_BUSY with retry false.
            if (server == null) {
                ISSocketSDKLoger.issocketsdklog(2, "All server for channel " + channel
                        + " is busy now. Use refreshChannelConnections to reconnect.");
                policy.channelDidDisconnect(channel, ISSocketAndroid.ISSOCKET_SERVER_BUSY, false);
                return false;
            }
            // Expects exactly one colon, "a:1" → ["a","1"]; a bare host or a value with extra
            // colons is rejected here.
            String[] hp = server.split(":");
            if (hp.length != 2) {
                ISSocketSDKLoger.issocketsdklog(2, "Host <" + server + "> for channel <" + channel + "> is not valid.");
                return false;
            }

            String host = hp[0];
            int port = Integer.parseInt(hp[1]);
            boolean anonymous = policy.isChannelAnonymous(channel);
            boolean monopolize = policy.isChannelMonopolize(channel);
            int platform = policy.platform();
            int product = policy.product(channel);
            int version = policy.productProtocolVersion(channel);
            String clientApp = policy.clientApp();
            String appVer = policy.appVersion();
            String appLan = policy.language();
            String appCntry = policy.country();

            boolean success = false;
            // The socket is registered in both maps and channelDidStartConnect fires before
            // connecting, so callbacks raised during the connect can resolve the channel.
            socket = new ISSocketAndroid();
            socket.server = server;
            hosts.put(socket.getUUID(), channel);
            sockets.put(channel, socket);
            policy.channelDidStartConnect(channel);
            do {
                // The anonymous and monopolize flags pick one of four connect methods; the
                // anonymous ones send only the device ID, with no user ID or token.
                if (!anonymous && !monopolize) {
                    success = socket.certifySharedSocketToHost(host, port, policy.userIDForChannel(), policy.userTokenForChannel(), policy.deviceIDForChannel(), platform, product, version, clientApp, appVer, appLan, appCntry, this);
                } else if (!anonymous && monopolize) {
                    success = socket.certifyMonopolizedSocketToHost(host, port, policy.userIDForChannel(), policy.userTokenForChannel(), policy.deviceIDForChannel(), platform, product, version, clientApp, appVer, appLan, appCntry, this);
                } else if (anonymous && !monopolize) {
                    success = socket.anonymousSharedSocketToHost(host, port, policy.deviceIDForChannel(), platform, product, version, clientApp, appVer, appLan, appCntry, this);
                } else {
                    success = socket.anonymousMonopolizedSocketToHost(host, port, policy.deviceIDForChannel(), platform, product, version, clientApp, appVer, appLan, appCntry, this);
                }
            } while (false);
            // Undoes both registrations and reports UID_TOKEN_INVALID with retry false; no
            // automatic retry is scheduled from here.
            if (!success) {
                hosts.remove(socket.getUUID());
                sockets.remove(channel);
                // The token itself is not written to the log
                ISSocketSDKLoger.issocketsdklog(2, "Connect failed because arguments <" + policy.userIDForChannel()
                        + ",***> not valid or malloc faied.");
                policy.channelDidDisconnect(channel, ISSocketAndroid.ISSOCKET_UID_TOKEN_INVALID, false);
            }
            return success;
        } while (false);
        return false;
    }

    /*
     *  For ISSocketAndroid
     */
    public ISSocketAndroid socketForChannel(String channel) {
        return sockets.get(channel);
    }

    @Override
    public void socketDidPingTestToHost(ISSocketAndroid socket, String host, long timeSendPing, long timeRecvPong) {
    }

    @Override
    public void socketDidResolvedDNS(ISSocketAndroid socket, byte[] host) {
        // Decodes the host bytes with the platform default charset.
        String channel = hosts.get(socket.getUUID());
        policy.channelDidResolveDNS(channel, new String(host));
    }

    @Override
    public void socketDidSendBytes(ISSocketAndroid socket, int bytesSend, int bytesSent, int identify) {
        String channel = hosts.get(socket.getUUID());
        // The observer is found by identifier alone; the channel is only passed along.
        ISSocketJSONMsgObserver observer = observers.get(identify);
        if (observer != null) {
            observer.jsonDidSend(channel, identify);
        }
    }

    @Override
    public void socketIsReadyToWriteData(ISSocketAndroid socket) {
    }

    @Override
    public void socketDidReceiveData(ISSocketAndroid socket, byte[] data, int identify, boolean finish) {
        do {
            if (data == null) {
                break;
            }

            // Null when the socket's UUID is no longer mapped, for example after setPolicyObject
            // cleared hosts.
            String channel = hosts.get(socket.getUUID());
            try {
                JSONObject object = new JSONObject(new String(data));
                // Parity decides the route: identifier 6 goes to the policy as a push, identifier
                // 7 goes to the observer of the send that produced 7.
                if (identify % 2 == 0) { // Server push msg
                    ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG, "Channel " + channel + " did receive server push msg.");
                    policy.channelDidReceiveJSON(object, identify, channel);
                } else { // ACK to client
                    ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG, "Channel " + channel + " did receive ack " + identify + ", last one " + finish + ".");
                    ISSocketJSONMsgObserver observer = observers.get(identify);
                    if (observer != null) {
                        observer.jsonDidGetAck(channel, identify, object, finish);
                        // An observer stays registered across partial acks and is removed only
                        // when finish is true.
                        if (finish) {
                            observers.remove(identify);
                        }
                    } else {
                        ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG, "Channel " + channel + " observer null for identify " + identify);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
    }

    @Override
    public synchronized void socketDidFailedWithError(ISSocketAndroid socket, int errCode) {
        String uuid = socket.getUUID();
        String channel = hosts.get(uuid);
        // A socket whose UUID is unmapped is ignored: no policy callback and no retry.
        if (channel == null) {
            hosts.remove(uuid);
            return;
        }
        ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG,
                "Channel " + channel + " did failed with error<" + errCode + "-" + ISSocketAndroid.errorDescription(errCode) + ">.");
        boolean retry = true;
        // Token errors go to channelTokenDidExpired instead of channelDidDisconnect and are never
        // retried.
        if (errCode == ISSocketAndroid.ISSOCKET_TOKEN_EXPIRED || errCode == ISSocketAndroid.ISSOCKET_UID_TOKEN_INVALID) {
            policy.channelTokenDidExpired(channel);
            retry = false;
            // The socket is removed only if the map still holds this exact socket, so a newer
            // socket for the channel survives.
            if (sockets.get(channel) == socket) {
                sockets.remove(channel);
            }
        } else if (errCode == ISSocketAndroid.ISSOCKET_LOGIN_AT_ANOTHER_PLACE) {
            retry = false;
            policy.channelDidDisconnect(channel, errCode, retry);
            if (sockets.get(channel) == socket) {
                sockets.remove(channel);
            }
        } else if (errCode == ISSocketAndroid.ISSOCKET_NETWORK_DOWN || errCode == ISSocketAndroid.ISSOCKET_NETWORK_UNREACH) {
            retry = false;
            // Network errors stop retrying and reset the counter, so after recovery the channel
            // gets the full set of retries again.
            failcount.put(channel, 0);
            policy.channelDidDisconnect(channel, errCode, retry);
            if (sockets.get(channel) == socket) {
                sockets.remove(channel);
            }
        } else {
            if (failcount.get(channel) == null || failcount.get(channel) < 3) {
                if (failcount.get(channel) == null) {
                    failcount.put(channel, 1);
                } else {
                    int count = failcount.get(channel);
                    failcount.put(channel, ++count);
                }
            } else {
                failcount.put(channel, 0);
                retry = false;
            }
            // Marking the server busy before the retry lets that retry's connectChannel pick the
            // next server in the list.
            if (errCode == ISSocketAndroid.ISSOCKET_SERVER_BUSY) {
                busyServers.add(socket.server);
            }
            policy.channelDidDisconnect(channel, errCode, retry);
            if (retry == true) {
                // The retry runs on its own thread under lock, so it is serialised with
                // reconnectAllChannel and closeChannelConnections; filterChannel can still stop
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            connectChannel(channel, true);
                        } finally {
                            lock.unlock();
                        }
                    }
                }).start();
            } else {
                if (sockets.get(channel) == socket) {
                    sockets.remove(channel);
                }
            }
        }
        // The UUID mapping is dropped in every branch that reaches here, after the policy has been
        // told.
        hosts.remove(uuid);
    }

    @Override
    public void socketDidReceiveAuthenticationChallenge(ISSocketAndroid socket) {
    }

    @Override
    public void socketWillSendAuthenticationChallenge(ISSocketAndroid socket) {
    }

    @Override
    public void socketDidReadTimeout(ISSocketAndroid socket) {
    }

    @Override
    public void socketAckError(ISSocketAndroid socket, int identify, int errCode) {
        // The observer is notified and removed if present; the policy gets channelDidReadTimeout
        // either way.
        String channel = hosts.get(socket.getUUID());
        ISSocketJSONMsgObserver observer = observers.get(identify);
        if (observer != null) {
            observer.jsonDidAckError(channel, identify, errCode);
            observers.remove(identify);
        }
        policy.channelDidReadTimeout(channel, identify);
    }

    @Override
    public void socketDidConnectedToHost(ISSocketAndroid socket) {
        String channel = hosts.get(socket.getUUID());
        ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG, "Channel " + channel + " did connected to host.");
        policy.channelDidConnect(channel);
    }

    @Override
    public synchronized void socketDidFinishLoading(ISSocketAndroid socket) {
        String channel = hosts.get(socket.getUUID());
        if (channel == null) {
            return;
        }
        ISSocketSDKLoger.issocketsdklog(ISSocketSDKLoger.DEBUG, "Channel " + channel + " did finish loading.");
        // A normal end of connection is reported as NO_ERROR with retry false, and the channel is
        // not reconnected.
        policy.channelDidDisconnect(channel, ISSocketAndroid.ISSOCKET_NO_ERROR, false);
        hosts.remove(socket.getUUID());
        if (sockets.get(channel) == socket) {
            sockets.remove(channel);
        }
    }
}
