/*
 * Opens an HttpURLConnection for the URL, sends a GET and wraps the connected connection in
 * UrlResponse.
 */
package http;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetcher implements Fetcher {
    @NonNull
    @Override
    public Response fetchSync(@NonNull String url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // A connection failure throws IOException straight to the caller.
        conn.connect();

        return new UrlResponse(conn);
    }
}
