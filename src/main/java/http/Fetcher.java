/*
 * Contract for a blocking GET that returns a Response for a URL.
 */
package http;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;

public interface Fetcher {
    @NonNull
    @WorkerThread
    Response fetchSync(@NonNull String url) throws IOException;
}
