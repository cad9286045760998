package app.resources;

/**
 * Answers a page's JavaScript call to the app. The web view passes none (null) and the app's
 * handlers answer none, so it has no members yet.
 */
public interface JsApiCallback {
}
