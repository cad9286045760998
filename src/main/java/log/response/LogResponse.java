package log.response;

import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.Reader;

/**
 * Corresponding class for a JSON response that carries the time to wait before the next request.
 */

public abstract class LogResponse {
    /**
     * Creates an instance of {@link LogResponse}.
     */
    static LogResponse create(long nextRequestWaitMillis) {
        return new FixedLogResponse(nextRequestWaitMillis);
    }

    /**
     * Create an instance of {@link LogResponse} deserialized from
     * {@code reader}. Throws an {@link IOException} if the response has no
     * {@code nextRequestWaitMillis} field.
     *
     * @param reader the JSON source
     */
    @NonNull
    public static LogResponse fromJson(@NonNull Reader reader) throws IOException {

        LogResponse ret = null;
        JsonReader jsonReader = new JsonReader(reader);
        try {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if ("nextRequestWaitMillis".equals(name)) {
                    // The wait may come as a JSON string or a number. A non-numeric string makes
                    // Long.parseLong throw NumberFormatException, not IOException.
                    if (jsonReader.peek() == JsonToken.STRING) {
                        ret = LogResponse.create(Long.parseLong(jsonReader.nextString()));
                    } else {
                        ret = LogResponse.create(jsonReader.nextLong());
                    }
                    // Stops at the first matching field. Later fields and the closing brace are
                    // never read, so content after it is not checked.
                    break;
                } else {
                    jsonReader.skipValue();
                }
            }
            // Reached for an empty object or one without the field.
            if (ret == null) {
                throw new IOException("Response is missing nextRequestWaitMillis field.");
            }
        } finally {
            // Closing the JsonReader also closes the Reader passed in, so callers must not reuse
            // it.
            jsonReader.close();
        }
        return ret;
    }

    /**
     * Returns a server provided number specifying the next time to send a request.
     */
    public abstract long getNextRequestWaitMillis();
}
