/*
 * Stand-in for the sign-in library's HTTP helper (com.pelrofen.snslogin.HttpsUtil), which isn't
 * in the tree: Apache HttpClient clients with the connect and read timeouts asked for.
 */
package com.pelrofen.snslogin;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpsUtil {
    private static final int DEFAULT_TIMEOUT = 20000;

    public static HttpClient getNewHttpClient() {
        return getNewHttpClient(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /** Timeouts in milliseconds. */
    public static HttpClient getNewHttpClient(int connectTimeout, int readTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        return new DefaultHttpClient(params);
    }
}
