/*
 * Stand-in for the company's servers (the account and user API, the team server, the message
 * API): one HTTP server on this machine (127.0.0.1, a free port). Each part adds the endpoints the
 * app calls with route(); the app is pointed at url() by its server setting. down() and up() take
 * it off the network and back on the same port.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static StubServer instance;
    private HttpServer server;
    private final int port;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    private StubServer() throws IOException {
        port = listen(0);
    }

    private int listen(int at) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", at), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    /** Takes the servers down: connections are refused until up(). */
    public synchronized void down() {
        server.stop(0);
    }

    /** Brings the servers back on the same port, with the same endpoints and data. */
    public synchronized void up() throws IOException {
        listen(port);
    }

    public static synchronized StubServer get() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Serves every path that starts with prefix; the longest matching prefix wins. */
    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        try {
            if (best == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                routes.get(best).handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void json(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The servers' error convention: 406 with the code and message in X-IS-Error-* headers. */
    public static void error(HttpExchange exchange, int code, String message) throws IOException {
        exchange.getResponseHeaders().set("X-IS-Error-Code", String.valueOf(code));
        exchange.getResponseHeaders().set("X-IS-Error-Msg", message == null ? "" : message);
        reply(exchange, 406, "text/plain", new byte[0]);
    }
}
