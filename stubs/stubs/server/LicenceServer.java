/*
 * Stand-in for the open API's licence server (BCRSDK_Update_Usage_2 on the bcr-api host, which
 * OpenApiActivity asks for an app's AuthInfo). No app holds a licence on this machine: every
 * request is refused with the error code AuthInfo carries, 102 (app_key) when the key is missing,
 * else 101 (app_id not licensed). It keeps the queries it received.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenceServer {
    private static LicenceServer instance;
    /** The query strings received, in order. */
    public final List<String> requests = new ArrayList<>();

    public static synchronized LicenceServer get() {
        if (instance == null) {
            instance = new LicenceServer();
            StubServer.get().route("/bcr/BCRSDK_Update_Usage_2", instance::refuse);
        }
        return instance;
    }

    private synchronized void refuse(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        requests.add(exchange.getRequestURI().getRawQuery());
        String key = q.get("app_key");
        int error = key == null || key.isEmpty() || "null".equals(key) ? 102 : 101;
        StubServer.json(exchange, "{\"error\":" + error + ",\"credit\":0,\"deadLine\":0}");
    }
}
