/*
 * Stand-in for the socket push SDK's connection (com.pelrofen.issocket.ISSocketAndroid, a native
 * library), which can't be had here. It talks to a plain TCP socket: the server stand-in is
 * stubs.socket.StubSocketServer on this machine. Each frame is an int length, an int identify, a
 * finish byte and that many bytes of UTF-8 JSON. The client's identifies are odd; the server's
 * acks carry the identify of the message they answer, and its pushes even ones. Frame 0 opens
 * the connection: the client's certificate, and the server's answer {"error":code}. The system
 * property issocket.port (PORT_PROPERTY) points every connection at that port of the host the
 * channel's host table gives (the server stand-in's free port); without it the channel's port stays.
 */
package com.pelrofen.issocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ISSocketAndroid {
    public static final int ISSOCKET_NO_ERROR = 0;
    public static final int ISSOCKET_NETWORK_DOWN = 1;
    public static final int ISSOCKET_NETWORK_UNREACH = 2;
    public static final int ISSOCKET_CONNECTION_CLOSED = 3;
    public static final int ISSOCKET_SERVER_BUSY = 4;
    public static final int ISSOCKET_TOKEN_EXPIRED = 5;
    public static final int ISSOCKET_UID_TOKEN_INVALID = 6;
    public static final int ISSOCKET_LOGIN_AT_ANOTHER_PLACE = 7;
    public static final int ISSOCKET_ACK_TIMEOUT = 8;
    public static final int ISSOCKET_NOT_CONNECTED = 9;
    /** Seconds to wait for an ack. */
    public static final long ISSOCKET_DEFAULT_ACK_TIMEOUT = 10;
    /** The setting that points connections at the socket server stand-in's port. */
    public static final String PORT_PROPERTY = "issocket.port";

    private static final String[] DESCRIPTIONS = {"no error", "network down", "network unreachable",
            "connection closed", "server busy", "token expired", "uid or token invalid",
            "logged in at another place", "ack timeout", "not connected"};
    private static volatile String dsn;
    private static final Timer TIMER = new Timer("issocket-ack", true);

    public String server;
    private final String uuid = UUID.randomUUID().toString();
    private volatile Socket socket;
    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile boolean writeEnabled = true;
    private volatile boolean closedByClient;
    private int nextIdentify = 1;
    private final Queue<byte[]> pending = new ArrayDeque<>();
    private final Map<Integer, TimerTask> waitingAcks = new ConcurrentHashMap<>();
    private ISSocketAndroidCallback callback;

    /** Where the host table is served from, and the file it is kept in. */
    public static void initISSocketSettings(String settingsFile, String dsnUrl) {
        dsn = dsnUrl;
    }

    public static String errorDescription(int errorCode) {
        return errorCode >= 0 && errorCode < DESCRIPTIONS.length ? DESCRIPTIONS[errorCode] : "error " + errorCode;
    }

    public String getUUID() {
        return uuid;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean certifySharedSocketToHost(String host, int port, String uid, String token, String deviceId,
            int platform, int product, int version, String clientApp, String appVer, String lang, String country,
            ISSocketAndroidCallback cb) {
        return open(host, port, uid, token, deviceId, platform, product, version, clientApp, appVer, lang, country, false, cb);
    }

    public boolean certifyMonopolizedSocketToHost(String host, int port, String uid, String token, String deviceId,
            int platform, int product, int version, String clientApp, String appVer, String lang, String country,
            ISSocketAndroidCallback cb) {
        return open(host, port, uid, token, deviceId, platform, product, version, clientApp, appVer, lang, country, true, cb);
    }

    public boolean anonymousSharedSocketToHost(String host, int port, String deviceId, int platform, int product,
            int version, String clientApp, String appVer, String lang, String country, ISSocketAndroidCallback cb) {
        return open(host, port, null, null, deviceId, platform, product, version, clientApp, appVer, lang, country, false, cb);
    }

    public boolean anonymousMonopolizedSocketToHost(String host, int port, String deviceId, int platform, int product,
            int version, String clientApp, String appVer, String lang, String country, ISSocketAndroidCallback cb) {
        return open(host, port, null, null, deviceId, platform, product, version, clientApp, appVer, lang, country, true, cb);
    }

    /** False at once when a certified connection lacks its user or token; the rest goes on a thread. */
    private synchronized boolean open(String host, int port, String uid, String token, String deviceId, int platform,
            int product, int version, String clientApp, String appVer, String lang, String country, boolean monopolize,
            ISSocketAndroidCallback cb) {
        boolean anonymous = uid == null && token == null;
        if (host == null || cb == null || (!anonymous && (isEmpty(uid) || isEmpty(token)))) {
            return false;
        }
        JSONObject cert = new JSONObject();
        try {
            cert.put("uid", uid).put("token", token).put("device", deviceId).put("platform", platform)
                    .put("product", product).put("version", version).put("client_app", clientApp)
                    .put("app_version", appVer).put("language", lang).put("country", country)
                    .put("monopolize", monopolize).put("anonymous", anonymous);
        } catch (JSONException e) {
            return false;
        }
        callback = cb;
        connecting = true;
        new Thread(() -> run(host, port, cert), "issocket-" + host).start();
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void run(String host, int port, JSONObject cert) {
        Socket s = new Socket();
        int error;
        try {
            InetSocketAddress address = new InetSocketAddress(host, Integer.getInteger(PORT_PROPERTY, port));
            if (address.getAddress() != null) {
                callback.socketDidResolvedDNS(this, address.getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII));
            }
            s.connect(address, 10000);
            socket = s;
            DataInputStream in = new DataInputStream(s.getInputStream());
            writeFrame(s.getOutputStream(), 0, cert);
            byte[] first = new byte[in.readInt()];
            in.readInt();
            in.readByte();
            in.readFully(first);
            JSONObject answer = new JSONObject(new String(first, StandardCharsets.UTF_8));
            error = answer.optInt("error", ISSOCKET_CONNECTION_CLOSED);
            if (error == ISSOCKET_NO_ERROR) {
                connected = true;
                connecting = false;
                callback.socketDidConnectedToHost(this);
                flushMsg();
                callback.socketIsReadyToWriteData(this);
                while (true) {
                    int length = in.readInt();
                    int identify = in.readInt();
                    boolean finish = in.readByte() != 0;
                    byte[] data = new byte[length];
                    in.readFully(data);
                    TimerTask timeout = finish ? waitingAcks.remove(identify) : waitingAcks.get(identify);
                    if (timeout != null) {
                        timeout.cancel();
                    }
                    callback.socketDidReceiveData(this, data, identify, finish);
                }
            }
        } catch (UnknownHostException e) {
            error = ISSOCKET_NETWORK_UNREACH;
        } catch (IOException | JSONException e) {
            // A connection that was open ends normally when the server closes it.
            error = connected ? ISSOCKET_NO_ERROR : ISSOCKET_NETWORK_UNREACH;
        }
        boolean wasConnected = connected;
        connected = false;
        connecting = false;
        closeQuietly(s);
        if (closedByClient) {
            return;
        }
        if (wasConnected && error == ISSOCKET_NO_ERROR) {
            callback.socketDidFinishLoading(this);
        } else {
            callback.socketDidFailedWithError(this, error);
        }
    }

    static byte[] frame(int identify, boolean finish, JSONObject json) {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(body.length);
            out.writeInt(identify);
            out.writeByte(finish ? 1 : 0);
            out.write(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeFrame(OutputStream out, int identify, JSONObject json) throws IOException {
        out.write(frame(identify, true, json));
        out.flush();
    }

    /**
     * Queues json and returns its identify (odd, > 0), or -ISSOCKET_NOT_CONNECTED when the
     * connection is neither open nor opening. An ack not heard within timeout seconds is an
     * ISSOCKET_ACK_TIMEOUT error.
     */
    public synchronized int writeJson(JSONObject json, long timeout, boolean compress, int apiType) {
        if (!connected && !connecting) {
            return -ISSOCKET_NOT_CONNECTED;
        }
        int identify = nextIdentify;
        nextIdentify += 2;
        pending.add(frame(identify, true, json));
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (waitingAcks.remove(identify) != null) {
                    callback.socketAckError(ISSocketAndroid.this, identify, ISSOCKET_ACK_TIMEOUT);
                }
            }
        };
        waitingAcks.put(identify, task);
        TIMER.schedule(task, Math.max(1, timeout) * 1000);
        return identify;
    }

    public synchronized void disableWrite() {
        writeEnabled = false;
    }

    public synchronized void enableWrite() {
        writeEnabled = true;
    }

    /** Sends what writeJson queued, once the connection is open and writing is enabled. */
    public synchronized void flushMsg() {
        Socket s = socket;
        if (!connected || !writeEnabled || s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            for (byte[] frame; (frame = pending.poll()) != null; ) {
                out.write(frame);
                out.flush();
                int identify = ((frame[4] & 0xff) << 24) | ((frame[5] & 0xff) << 16) | ((frame[6] & 0xff) << 8) | (frame[7] & 0xff);
                callback.socketDidSendBytes(this, frame.length, frame.length, identify);
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    /** Closes the connection; the callback hears no more from it. */
    public void close() {
        closedByClient = true;
        Socket s = socket;
        socket = null;
        connected = false;
        connecting = false;
        for (TimerTask task : waitingAcks.values()) {
            task.cancel();
        }
        waitingAcks.clear();
        if (s != null) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
