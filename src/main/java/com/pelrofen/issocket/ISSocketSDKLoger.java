/*
 * Routes SDK log messages: DEBUG goes to CardUtils.debug, any other type to CardUtils.error and
 * the optional error callback, and every message also goes to the optional listener.
 */
package com.pelrofen.issocket;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.logagent.LogAgent;

public class ISSocketSDKLoger {
    /**
     * The message center also logs with type 2, which takes the error path.
     */
    final static int DEBUG = 1;
    private static LogAgent.ISSocketSDKLogerListener listener;
    private static ISSocketErrorCallback errorCallback;

    public static void setISSocketSDKLogerListener(LogAgent.ISSocketSDKLogerListener logerListener) {
        listener = logerListener;
    }

    public static void setIsSocketErrorCallback(ISSocketErrorCallback callback) {
        errorCallback = callback;
    }

    public static void issocketsdklog(int type, String msg) {
        if (type == DEBUG) {
            CardUtils.debug("ISSOCKET", msg);
        } else {
            CardUtils.error("ISSOCKET", msg);
            if (errorCallback != null) {
                errorCallback.onSocketError(msg);
            }
        }
        if (listener != null) {
            listener.issocketsdklog(type, msg);
        }
    }
}
