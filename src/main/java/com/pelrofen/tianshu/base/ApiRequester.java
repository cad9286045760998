/*
 * Sends a request string appended to the base URL that getAPI(dest) returns, hands the open
 * connection to a ResponseListener, and turns HTTP failures into BaseException codes. Subclasses
 * supply the URL and onFatalError. When a token problem is reported, operation reads getToken
 * before and after onFatalError; if both values are non-null, it replaces the old token text in
 * the request with the new one and makes one more attempt. Static helpers open connections with
 * the shared timeout and User-Agent suffix, hex-encode bytes and compute a 16-character MD5
 * prefix.
 */
package com.pelrofen.tianshu.base;

import com.pelrofen.tianshu.TianShuAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

public abstract class ApiRequester {
    public String TAG = "BaseAPI";

    public static final int CODE_OK_200 = 200;

    public static final int CODE_ERROR_406 = 406;
    /**
     * Used when a 406 response has no X-IS-Error-Code header or its value cannot be parsed as an
     * int, since getHeaderFieldInt then returns this default.
     */
    public static final int CODE_ERROR_UNKNOW_406 = -111;

    public static final int CODE_ERROR_UNKNOWN_HOST = -112;
    public static final int CODE_ERROR_OPENCONN = -200;

    /**
     * Twelve seconds, applied to both the connect and the read timeout whenever a caller passes 0.
     */
    public static final int DEFAULT_TIMEOUT = 12 * 1000;

    public static final int DEFAULT_API = -1;

    /**
     * Static, so one suffix applies to every connection opened by any requester; null leaves the
     * default User-Agent untouched.
     */
    public static String sAgent;

    /**
     * The request string is concatenated directly after the returned value, so any separator
     * between them must already be in one of the two.
     */
    public abstract String getAPI(int dest);

    /**
     * Called with the error code before a retry; a retry only happens if getToken returns a
     * different non-null value afterwards.
     */
    public abstract void onFatalError(int code);

    /**
     * Returning null here means operation never retries, because both the old and new tokens must
     * be non-null.
     */
    public String getToken() {
        return null;
    }

    /**
     * The unsigned shift and the 0x0F masks keep negative bytes in range, so each byte becomes two
     * lowercase hex digits; for example (byte)0xAB gives "ab".
     */
    public static String byteHEX(byte ib) {
        char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                'b', 'c', 'd', 'e', 'f' };
        char[] ob = new char[2];
        ob[0] = Digit[(ib >>> 4) & 0X0F];
        ob[1] = Digit[ib & 0X0F];
        String s = new String(ob);
        return s;
    }

    public void operation(String request, ResponseListener response, int dest,
            int timeout) throws BaseException {
        // Defaults repeatKey to true, so the token swap-and-retry path is enabled.
        operation(request, response, dest, timeout, true);
    }

    /**
     * Sends the request, retrying once with a refreshed token when the token
     * has expired and repeatKey is set.
     */
    public void operation(String request, ResponseListener response, int dest,
            int timeout, boolean repeatKey) throws BaseException {
        // At most two passes. The second pass only happens when a token swap reaches continue
        // while i is 0; on every other path the pass ends with break or a throw.
        for (int i = 0; i < 2; i++) {
            long time1 = System.currentTimeMillis();
            String urlAPI = getAPI(dest);
            debug("BaseApi", urlAPI + request);
            HttpURLConnection connection = null;
            try {
                // The connect and read timeouts are applied here; a timeout of 0 means DEFAULT_TIMEOUT.
                connection = openConnection(urlAPI + request, timeout);
                debug(TAG, "connect to:" + urlAPI + request);
                // post runs before getResponseCode sends the request, so a listener can still set
                // headers or write a body at this point.
                if (response != null)
                    response.post(connection);
                int responseCode = connection.getResponseCode();
                debug(TAG, "ResponseCode: " + responseCode);
                // time2 is taken before the listener's callbacks, so the logged time covers only
                // the connection and the response code.
                long time2 = System.currentTimeMillis();
                if (responseCode == CODE_OK_200) {
                    if (response != null) {
                        // Any value other than OPE_RESPONSE_OK or the handled 105 case skips
                        // onResponseOk and still reaches the break, so no exception is raised.
                        int ret = response.onResponse(connection, responseCode);
                        if (ret == ResponseListener.OPE_RESPONSE_OK) {
                            response.onResponseOk(connection, responseCode);
                        } else if (ret == 105 && repeatKey) {
                            String oldToken = getToken();
                            onFatalError(ret);
                            String newToken = getToken();
                            if (oldToken != null && newToken != null) {
                                // String.replace swaps every occurrence of the old token text in
                                // the request, not only a parameter value.
                                request = request.replace(oldToken, newToken);
                                // On the second pass the swapped request is not resent; control
                                // falls through to the log line and the break.
                                if (i < 1)
                                    continue;
                            }
                        }
                    }
                    debug(TAG, "operation url =" + urlAPI + request
                            + "  onResponseOk  time=" + (time2 - time1) + "ms");
                } else if (responseCode == CODE_ERROR_406) {
                    int error = connection.getHeaderFieldInt(
                            "X-IS-Error-Code",
                            CODE_ERROR_UNKNOW_406);
                    debug(TAG, "ResponseCode(406):" + error);
                    // The token retry is tried before the 290 check, so on the first pass a
                    // successful swap retries instead of throwing.
                    if (repeatKey) {
                        String oldToken = getToken();
                        onFatalError(error);
                        String newToken = getToken();
                        if (oldToken != null && newToken != null) {
                            request = request.replace(oldToken, newToken);
                            if (i < 1)
                                continue;
                        }
                    }
                    if (error == 290) {
                        // The device limit defaults to 0 when the header is absent.
                        int deviceMaxCount = connection.getHeaderFieldInt(
                                "X-IS-Device-Max-Online-Count", 0);
                        throw new MobileLoginDeviceTooMuchException(error,
                                deviceMaxCount);
                    }
                    throw new BaseException(error);
                } else
                    throw new BaseException(responseCode);
                break;
            } catch (WebTokenExpireException e) {
                // Handled the same way as a 406: one token swap and retry, otherwise a
                // BaseException with the exception's code.
                if (repeatKey) {
                    String oldToken = getToken();
                    onFatalError(e.getCode());
                    String newToken = getToken();
                    if (oldToken != null && newToken != null) {
                        request = request.replace(oldToken, newToken);
                        if (i < 1)
                            continue;
                    }
                }
                throw new BaseException(e.getCode());
            } catch (UnknownHostException e) {
                throw new BaseException(CODE_ERROR_UNKNOWN_HOST, e);
            } catch (IOException e) {
                e.printStackTrace();
                throw new BaseException(CODE_ERROR_OPENCONN, e);
            } finally {
                // Runs on continue too, so each pass opens and releases its own connection.
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    public static HttpURLConnection openConnection(String urlAddress)
            throws IOException {
        return openConnection(urlAddress, 0);
    }

    public static HttpURLConnection openConnection(String urlAddress,
            int timeout) throws IOException {
        // A negative timeout makes setConnectTimeout throw IllegalArgumentException; only 0 is
        // mapped to the default.
        URL url = new URL(urlAddress);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (timeout == 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (sAgent != null) {
            connection.setRequestProperty("User-Agent",
                    System.getProperty("http.agent") + " " + sAgent);
        }
        return connection;
    }

    /**
     * Unlike ApiContent.isEmpty, the text "null" does not count as blank here.
     */
    protected boolean isBlank(String info) {
        return info == null || info.equals("");
    }

    public static void setAgent(String agent) {
        sAgent = agent;
    }

    public void debug(String tag, String msg) {
        TianShuAPI.logd(tag + " " + msg);
    }

    /**
     * Hex-encodes the 16-byte MD5 digest of the UTF-8 input, which gives 32 characters, and keeps
     * the first 16, so only the first 8 digest bytes are used. On any exception the input is
     * returned unchanged; a null input therefore comes back as null.
     */
    public static String toMD516(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes("utf-8"));
            byte b[] = md.digest();
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                out.append(byteHEX(b[i]));
            }
            input = out.toString().substring(0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Appends a newline after every line, the last one included, and decodes with the platform
     * default charset.
     */
    protected String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = reader.readLine()) != null) {
            buffer.append(line + "\n");
        }
        return buffer.toString();
    }

    /**
     * Callbacks run in this order: post before the response code is read, then onResponse on a
     * 200, then onResponseOk only if onResponse returned OPE_RESPONSE_OK.
     */
    public abstract static class ResponseListener {

        public static int OPE_RESPONSE_OK = -100;

        public void post(HttpURLConnection connection) {

        }

        /**
         * By default every 200 response is accepted.
         */
        public int onResponse(HttpURLConnection connection, int code) {
            return OPE_RESPONSE_OK;
        }

        public abstract void onResponseOk(HttpURLConnection connection,
                int statusCode) throws BaseException;
    }
}
