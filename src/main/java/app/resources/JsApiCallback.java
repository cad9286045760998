package app.resources;

/** The answer hook of a JS-bridge action; the app's actions answer through none of its own. */
public interface JsApiCallback {
}
