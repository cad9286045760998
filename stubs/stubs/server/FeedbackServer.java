/*
 * Stand-in for the company's feedback and log server (/sync/upload_feedback on the log host): it
 * keeps each report's query (title, product, version, contact, content, id) and the size of the
 * log archive posted with it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackServer {
    private static FeedbackServer instance;
    private final List<Map<String, String>> reports = new ArrayList<>();

    public static synchronized FeedbackServer get() {
        if (instance == null) {
            instance = new FeedbackServer();
            StubServer.get().route("/sync/upload_feedback", instance::handle);
            StubServer.get().route("/upload_feedback", instance::handle);
        }
        return instance;
    }

    /** The reports received so far, oldest first; "log_size" is the posted archive's length. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        q.put("log_size", String.valueOf(StubServer.body(ex).length));
        synchronized (this) {
            reports.add(q);
        }
        StubServer.reply(ex, 200, "text/plain", new byte[0]);
    }
}
