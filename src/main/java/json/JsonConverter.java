package json;

import com.google.gson.Gson;

/** Turns the app's plain data objects into JSON text and back, field by field. */
public class JsonConverter {
    private final Gson gson = new Gson();

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
