/*
 * Stand-in for the push channel's socket server (the host table's "host:port" servers): one TCP
 * server on this machine (127.0.0.1, a free port) speaking the frames of the ISSocketAndroid
 * stand-in. It refuses a certified connection without a token (ISSOCKET_UID_TOKEN_INVALID), keeps
 * each message it gets (the app's logs) and acks it with {"error":0,"api_type":..,"api_content":
 * {"ret":0}} under its identify; push() sends a message to every open connection under an even
 * identify. stop() takes the server down (its connections close), start() brings it up again on
 * the same port.
 */
package stubs.socket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubSocketServer {
    private static final int UID_TOKEN_INVALID = 6;
    private static StubSocketServer instance;
    private ServerSocket server;
    private final int port;
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** The messages received, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private int nextPush = 2;

    private StubSocketServer() throws IOException {
        port = listen(0);
    }

    private int listen(int at) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), at), 50);
        server = s;
        Thread accept = new Thread(() -> accept(s), "stub-socket-server");
        accept.setDaemon(true);
        accept.start();
        return s.getLocalPort();
    }

    /** The server goes down: it stops listening and closes its connections. */
    public synchronized void stop() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    /** The server comes up again on its port. */
    public synchronized void start() throws IOException {
        if (server.isClosed()) {
            listen(port);
        }
    }

    public int port() {
        return port;
    }

    public static synchronized StubSocketServer get() {
        if (instance == null) {
            try {
                instance = new StubSocketServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** "127.0.0.1:port", the form a channel policy gives its hosts in. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** Sends json to every open connection; returns how many got it. */
    public synchronized int push(JSONObject json) {
        int identify = nextPush;
        nextPush += 2;
        int sent = 0;
        for (DataOutputStream out : clients) {
            try {
                write(out, identify, json);
                sent++;
            } catch (IOException e) {
                clients.remove(out);
            }
        }
        return sent;
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "stub-socket-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        DataOutputStream out = null;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            int[] identify = new int[1];
            JSONObject cert = read(in, identify);
            boolean anonymous = cert.optBoolean("anonymous");
            int error = !anonymous && cert.optString("token").isEmpty() ? UID_TOKEN_INVALID : 0;
            write(out, 0, new JSONObject().put("error", error));
            if (error != 0) {
                return;
            }
            clients.add(out);
            while (true) {
                JSONObject message = read(in, identify);
                received.add(message);
                write(out, identify[0], new JSONObject().put("error", 0).put("api_type", message.optString("api_type"))
                        .put("api_content", new JSONObject().put("ret", 0)));
            }
        } catch (IOException | JSONException e) {
            // the connection ended
        } finally {
            if (out != null) {
                clients.remove(out);
            }
            sockets.remove(s);
        }
    }

    /** One frame: its JSON, its identify into identify[0]. */
    private static JSONObject read(DataInputStream in, int[] identify) throws IOException, JSONException {
        byte[] body = new byte[in.readInt()];
        identify[0] = in.readInt();
        in.readByte();
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static void write(DataOutputStream out, int identify, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(body.length);
            out.writeInt(identify);
            out.writeByte(1);
            out.write(body);
            out.flush();
        }
    }
}
