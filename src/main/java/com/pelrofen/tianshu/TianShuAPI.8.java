package com.pelrofen.tianshu;
import com.pelrofen.tianshu.exception.AccountAleradyRegisterException;
import com.pelrofen.tianshu.exception.AccountAlreadyBoundedException;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.LogInfoInvalidException;
import com.pelrofen.tianshu.exception.SSLTSException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.exception.UserLimitException;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;

import javax.net.ssl.SSLException;

public class TianShuAPI {

    private static final String HTTP_ERROR_CODE = "X-IS-Error-Code";
    private static final String HTTP_ERROR_MSG = "X-IS-Error-Msg";
    private static final String HTTP_COMPANY_LIMIT = "X-IS-Co-Limit";

    private static final String HTTP_TIME_LEFT = "X-IS-Time-Left";
    private static final String HTTP_LOCATION = "Location";
    private static final String HTTP_PRODUCTS = "X-IS-Products";
    private static final String HTTP_EMAIL_STATE = "X-IS-Email-State";
    private static final String HTTP_BOUND_ACCOUNT = "X-IS-Bound-Account";
    private static final String HTTP_IS_MOBILE = "X-IS-Mobile";

    static ApiAdapter adapter = new DefaultAdapter();
    final static byte[] crlf = new byte[]{13, 10};

    static final UserInfo userInfo = new UserInfo();

    private static String loginPassword;

    static int logLevel = 0;

    static WeakReference<LoginListener> listenerRef;

    private static void doRequest(String argument, ResponseHandler handler, int api, boolean updateToken, int connTimeout, boolean closeSSL, boolean ignoreTokenError) throws TianShuException {
        String url = null;
        ApiListener conn = null;
        String args = argument;
        int logId = TianShuAPI.logLevel++;
        int loop = 0;

        try {
            while (true) {
                url = TianShuAPI.userInfo.getAPI(api) + args;
                loop++;
                if (loop > 4) {
                    throw new TianShuException(-304, url);
                }

                if (closeSSL && url.startsWith("https")) {
                    url = url.replaceFirst("https", "http");
                }
                long start = System.currentTimeMillis();
                TianShuAPI.logd(logId + " url\t" + url);
                conn = TianShuAPI.adapter.openConnection(url, connTimeout, api);

                if (handler != null)
                    handler.post(conn);

                int code = conn.getResponseCode();
                TianShuAPI.logd(logId + " \tResponseCode " + code + " consume " + (System.currentTimeMillis() - start));

                switch (code) {
                    case HttpURLConnection.HTTP_OK:
                        if (handler != null)
                            handler.onResponseOk(conn, HttpURLConnection.HTTP_OK);
                        return;
                    case HttpURLConnection.HTTP_ACCEPTED:
                        if (handler != null)
                            handler.onResponseOk(conn, HttpURLConnection.HTTP_ACCEPTED);
                        return;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        throw new TianShuException(code, url);

                    case HttpURLConnection.HTTP_UNAVAILABLE:

                        String t = conn.getHeaderField(HTTP_TIME_LEFT);
                        TianShuAPI.loge(logId + " Server will be available after " + t + " seconds.");
                        throw new TianShuException((int) code, url + " \t" + t);

                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        url = conn.getHeaderField(HTTP_LOCATION);
                        TianShuAPI.logd(logId + " \tnew Location: " + url);
                        conn.disconnect();
                        // the next pass rebuilds the url from args
                        continue;
                    case -1:

                        InputStream style = conn.getErrortream();
                        if (style != null) {
                            byte[] buffer = new byte[1024];
                            int size = 0;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            while ((size = style.read(buffer)) > 0) {
                                baos.write(buffer, 0, size);
                            }
                            TianShuAPI.loge(logId + " responseCode(-1):" + baos.toString());
                            style.close();
                        }

                        TianShuAPI.loge(logId + " throw EurekaException");
                        throw new EurekaException(url);

                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                        int errorCode = conn.getHeaderFieldInt(HTTP_ERROR_CODE, 0);
                        String errorMsg = conn.getHeaderField(HTTP_ERROR_MSG);
                        TianShuAPI.logd(logId + " \t" + HTTP_ERROR_MSG + ": " + errorMsg);
                        TianShuAPI.logd(logId + " \t" + HTTP_ERROR_CODE + ": " + errorCode);

                        switch (errorCode) {
                            case 105:
                                // token rejected: refresh it and retry, or log in again
                                TianShuAPI.logd(logId + " \tupdateToken: " + updateToken + "  ignoreTokenError=" + ignoreTokenError);
                                if (ignoreTokenError) {
                                    throw new TianShuException(errorCode, errorMsg);
                                }
                                if (updateToken) {
                                    String token = TianShuAPI.extractToken(args);
                                    TianShuAPI.logd(logId + " oldToken ***");
                                    TianShuAPI.innerUpdateToken(token);
                                    TianShuAPI.logd(logId + " newToken ***");
                                    args = TianShuAPI.replaceToken(args, TianShuAPI.getToken());
                                    TianShuAPI.logd(logId + " newArgs   " + args);
                                    conn.disconnect();
                                    continue;
                                }
                                TianShuAPI.relogin();
                                return;

                            case 206: {
                                LoginListener listener = TianShuAPI.listenerRef.get();
                                if (listener != null) {
                                    listener.onFatalError(206);
                                }
                                throw new LogInfoInvalidException(errorCode, url + " \t" + errorMsg);
                            }

                            case 202:
                                String products = conn.getHeaderField(HTTP_PRODUCTS);
                                int emailState = conn.getHeaderFieldInt(HTTP_EMAIL_STATE, 0);

                                String boundAccount = null;
                                if (emailState == 1) { // bound account
                                    boundAccount = conn.getHeaderField(HTTP_BOUND_ACCOUNT);
                                }
                                throw new AccountAleradyRegisterException(
                                        emailState,
                                        url + " \t" + errorMsg,
                                        products,
                                        boundAccount);

                            case 509: {
                                int used = conn.getHeaderFieldInt(HTTP_COMPANY_LIMIT, 0);
                                throw new UserLimitException(errorCode, "", used);
                            }

                            case 257: {
                                String iris_mobile = null;
                                try {
                                    iris_mobile = conn.getHeaderField(HTTP_IS_MOBILE);
                                    if (iris_mobile != null && iris_mobile.contains(";")) {
                                        String arr[] = iris_mobile.split(";");
                                        if (arr != null) {
                                            iris_mobile = arr[0];
                                        }
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                throw new AccountAlreadyBoundedException(url + " \t" + errorMsg, iris_mobile);
                            }
                            default:
                                throw new TianShuException(errorCode, url + " \t" + errorMsg);
                        }

                    default:
                        throw new TianShuException(-111, "responseCode(" + code + ")" + url);
                }

            }
        } catch (SSLException sslException) {
            sslException.printStackTrace();
            throw new SSLTSException(url, sslException);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new TianShuException(-102, url, e);
        } catch (ConnectException connectException) {
            connectException.printStackTrace();
            throw new TianShuException(-101, url, connectException);
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            throw new TianShuException(-103, url, unknownHostException);
        } catch (EOFException eofException) {
            throw new TianShuException(-106, url, eofException);
        } catch (ClosedByInterruptException clx) {
            Thread.currentThread().interrupt();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            throw new TianShuException(-100, url, ioException);
        } catch (TianShuException ex) {
            if (ex.getErrorCode() == 206) {
                LoginListener listener = TianShuAPI.listenerRef.get();
                if (listener != null) {
                    listener.onFatalError(206);
                }
            }
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TianShuException(-111, url, ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    static abstract class ResponseHandler {

        void post(ApiListener conn) throws IOException {

        }

        abstract void onResponseOk(ApiListener apiDelegate, int stage) throws TianShuException;
    }

    public interface ProgressListener {
        int STEP_ONE = 0;
        int STEP_TWO = 1;
        int STEP_THREE = 1;

        int STEP_POST = STEP_ONE;
        int STEP_READ = STEP_TWO;

        void onProgress(int step, long current, long count);

        void onComplete();

        void onConnection();

        boolean onCancel();
    }
}
