/*
 * Stand-in for the shop's payment server (PaymentChannel.SHOP_URL): /payment/checkout and
 * /payment/query. It keeps the orders placed with it in memory. A checkout is answered only for a
 * placed order with its checkout token; no order is ever paid, except where a test calls setPaid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShopServer {
    private static ShopServer instance;
    private final Map<String, JSONObject> orders = new HashMap<>();
    /** The query strings of the checkouts and status queries received, in order. */
    public final List<String> requests = new ArrayList<>();

    public static synchronized ShopServer get() {
        if (instance == null) {
            instance = new ShopServer();
            StubServer.get().route("/payment/checkout", instance::checkout);
            StubServer.get().route("/payment/query", instance::query);
        }
        return instance;
    }

    /** Places an order, unpaid; returns it as the shop hands it to the app (EXTRA_ORDER). */
    public synchronized JSONObject placeOrder(String userId, String orderId, String product, String price) {
        JSONObject order = new JSONObject();
        try {
            order.put("user_id", userId).put("order_id", orderId).put("product_name", product)
                    .put("price", price).put("checkout_token", UUID.randomUUID().toString())
                    .put("paid", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        orders.put(orderId, order);
        return order;
    }

    /** Marks an order paid; only a test calls this. */
    public synchronized void setPaid(String orderId) throws JSONException {
        orders.get(orderId).put("paid", 1);
    }

    private synchronized void checkout(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        requests.add(exchange.getRequestURI().getRawQuery());
        JSONObject order = orders.get(q.get("order_id"));
        if (order == null || !order.optString("checkout_token").equals(q.get("checkout_token"))
                || !order.optString("user_id").equals(q.get("user_id"))) {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        try {
            JSONObject config = new JSONObject().put("order_id", q.get("order_id"))
                    .put("paymethod", q.get("paymethod")).put("package", q.get("package"));
            JSONObject data = new JSONObject().put("paid", order.getInt("paid"))
                    .put("notify_url", StubServer.get().url() + "/payment/notify").put("config", config);
            StubServer.json(exchange, new JSONObject().put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void query(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        requests.add(exchange.getRequestURI().getRawQuery());
        JSONObject order = orders.get(q.get("order_id"));
        if (order == null || !order.optString("user_id").equals(q.get("user_id"))) {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.json(exchange, "{\"data\":" + order + "}");
    }
}
