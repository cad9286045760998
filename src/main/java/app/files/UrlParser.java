package app.files;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** The query parameters of a URL, by name (the first value of each). */
public class UrlParser {

    public static Map<String, String> URLRequest(String url) {
        Map<String, String> params = new HashMap<String, String>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
