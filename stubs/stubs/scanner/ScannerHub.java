/*
 * Stand-in for the hardware card scanner's message hub (the login's ScanMsgAPI, "host:port"),
 * which ScannerActivity reaches through app.websocket.WebSocketClient: a plain TCP server on this
 * machine (127.0.0.1, a free port). Each frame is a 16-byte header (the frame's length with the
 * header, big-endian; flags, bit 1 = encrypted; two zero ints) and a JSON payload, AES/CBC/PKCS5
 * under the scanner's shared key. The phone's connect request (type 301) names a scanner (sid),
 * the company (cid), the user and token and the company's sync API; the hub answers 401 with
 * error 2 for an unknown scanner, 4 for another company's scanner, 5 when the company's
 * permission (asked of the sync API with the token) has no "use_scanner", 3 while another user
 * holds the scanner, else 0. scan() is the scanner's batch: a 404 "scanning" event, then per card
 * the scanner's side recognises it (the recognition stand-in) and adds it, vCard and image, to the
 * connected account's company through the sync API with the token (/card/add), and one 403 status
 * (scanned and uploaded counts, the card's thumbnail, served at /scanner/thumb/<name>.jpg). A close
 * request (302) frees the scanner.
 */
package stubs.scanner;

import com.pelrofen.nativelib.BCREngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StubServer;

public class ScannerHub {
    private static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "YOUR_AES_IV_16B_".getBytes(StandardCharsets.US_ASCII);
    /** The vCard line start of each field type the recognition gives (BCREngine.BCR_*); null: not kept. */
    private static final String[] PROPERTIES = {"FN:", null, null, "TEL;TYPE=WORK:", "TEL;TYPE=HOME:", "TEL;TYPE=FAX:",
            "TEL;TYPE=CELL:", "EMAIL:", "URL:", "TITLE:", "ORG:", "ADR;TYPE=WORK:;;", null, "NOTE:"};
    private static ScannerHub instance;
    private final ServerSocket server;
    /** Scanner id -> its company. */
    private final Map<String, Integer> scanners = new HashMap<>();
    /** Scanner id -> the session holding it. */
    private final Map<String, Session> holders = new HashMap<>();
    private final Map<String, byte[]> thumbs = new HashMap<>();
    /** The requests received, in order (decrypted). */
    public final List<JSONObject> received = new ArrayList<>();

    private class Session {
        final DataOutputStream out;
        JSONObject req;
        int scanned;

        Session(DataOutputStream out) {
            this.out = out;
        }
    }

    private ScannerHub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StubServer.get().route("/scanner/thumb/", ex -> {
            byte[] jpeg;
            synchronized (this) {
                jpeg = thumbs.get(ex.getRequestURI().getPath().substring("/scanner/thumb/".length()));
            }
            StubServer.reply(ex, jpeg == null ? 404 : 200, "image/jpeg", jpeg == null ? new byte[0] : jpeg);
        });
        Thread accept = new Thread(this::accept, "scanner-hub");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized ScannerHub get() {
        if (instance == null) {
            try {
                instance = new ScannerHub();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** "127.0.0.1:port", as the login's ScanMsgAPI gives it. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** A scanner of company corpId; its QR code reads http://www.scanhost.example/sc2/<sid>. */
    public synchronized void addScanner(String sid, int corpId) {
        scanners.put(sid, corpId);
    }

    /** The scanner sid scans a batch of card images for the phone holding it; false if none does. */
    public synchronized boolean scan(String sid, byte[]... cards) throws IOException, JSONException {
        Session s = holders.get(sid);
        if (s == null) {
            return false;
        }
        write(s.out, new JSONObject().put("type", 404).put("event_type", 6));
        for (byte[] card : cards) {
            String name = sid + "_" + (++s.scanned);
            thumbs.put(name + ".jpg", card);
            upload(s.req, name, card);
            write(s.out, new JSONObject().put("type", 403).put("scaned_num", s.scanned).put("upload_num", s.scanned)
                    .put("uid_mobile", s.req.optString("uid_mobile"))
                    .put("thumbnail_url", StubServer.get().url() + "/scanner/thumb/" + name + ".jpg"));
        }
        return true;
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "scanner-hub-phone");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session s = null;
        try (Socket sock = socket) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            s = new Session(new DataOutputStream(sock.getOutputStream()));
            while (true) {
                JSONObject msg = read(in);
                synchronized (this) {
                    received.add(msg);
                }
                if (msg.optInt("type") == 301) {
                    connect(s, msg);
                } else if (msg.optInt("type") == 302) {
                    break;
                }
            }
        } catch (IOException | JSONException | java.security.GeneralSecurityException e) {
            // the phone went away
        } finally {
            release(s);
        }
    }

    private synchronized void release(Session s) {
        holders.values().remove(s);
    }

    private void connect(Session s, JSONObject req) throws IOException, JSONException {
        String sid = req.optString("sid");
        int error;
        String user = req.optString("user_name");
        Integer corp;
        synchronized (this) {
            corp = scanners.get(sid);
        }
        Session holder;
        synchronized (this) {
            holder = holders.get(sid);
        }
        if (corp == null) {
            error = 2;
        } else if (corp != req.optInt("cid")) {
            error = 4;
        } else if (!"y".equals(call(req, "/permission/base", null).optString("use_scanner"))) {
            error = 5;
        } else if (holder != null && holder != s) {
            error = 3;
            user = holder.req.optString("user_name");
        } else {
            error = 0;
            s.req = req;
            synchronized (this) {
                holders.put(sid, s);
            }
        }
        write(s.out, new JSONObject().put("type", 401).put("error", error).put("user_name", user));
    }

    /**
     * The scanner's side of a scanned card: recognised, and put as name.vcf and name_front.jpg on the
     * connected account's company through its sync API, as the phone uploads a card.
     */
    private static void upload(JSONObject req, String name, byte[] jpeg) throws IOException {
        StringBuilder vcf = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        BCREngine.ResultItem[] items = BCREngine.RecognizeCard(jpeg, 0).getItems();
        for (BCREngine.ResultItem item : items == null ? new BCREngine.ResultItem[0] : items) {
            if (item.getType() < PROPERTIES.length && PROPERTIES[item.getType()] != null) {
                vcf.append(PROPERTIES[item.getType()]).append(item.getContent()).append("\r\n");
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[][] files = {vcf.append("END:VCARD\r\n").toString().getBytes(StandardCharsets.UTF_8), jpeg};
        String[] names = {name + ".vcf", name + "_front.jpg"};
        for (int i = 0; i < files.length; i++) {
            body.write(("time=" + System.currentTimeMillis() + "\r\nname=" + names[i] + "\r\nsize=" + files[i].length
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(files[i]);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        call(req, "/card/add?vcf_id=" + name, body.toByteArray());
    }

    /** The answer of the company's sync API to the token, to a POST of post if given; empty when refused. */
    private static JSONObject call(JSONObject req, String path, byte[] post) {
        try {
            URL url = new URL(req.optString("sync_api") + path + (path.contains("?") ? "&" : "?") + "token="
                    + URLEncoder.encode(req.optString("token"), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (post != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(post);
                }
            }
            if (c.getResponseCode() != 200) {
                return new JSONObject();
            }
            try (InputStream body = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                body.transferTo(bytes);
                return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    private static Cipher cipher(int mode) throws java.security.GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    private static JSONObject read(DataInputStream in) throws IOException, JSONException,
            java.security.GeneralSecurityException {
        int length = in.readInt();
        int flags = in.readInt();
        in.readInt();
        in.readInt();
        byte[] payload = new byte[length - 16];
        in.readFully(payload);
        if ((flags & 2) != 0) {
            payload = cipher(Cipher.DECRYPT_MODE).doFinal(payload);
        }
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    private static void write(DataOutputStream out, JSONObject json) throws IOException {
        byte[] payload;
        try {
            payload = cipher(Cipher.ENCRYPT_MODE).doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        synchronized (out) {
            out.writeInt(payload.length + 16);
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt(0);
            out.write(payload);
            out.flush();
        }
    }
}
