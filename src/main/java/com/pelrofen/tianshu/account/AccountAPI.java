/*
 * Sends the account requests of a remote HTTP service (login, re-login, user lookup, token check
 * and logout), each built as a query string and passed to BaseAPI.operation. That method prefixes
 * the query with getAPI(1) and hands a 200 response to an anonymous Ope. login caches the parsed
 * LoginInfo and the arguments it was called with. getToken, getAPI, tokenCheck and logout read
 * that cached info, relogin replays the cached arguments, and logout clears both. Only login is
 * synchronized; the other methods read and write the same fields without locking.
 */
package com.pelrofen.tianshu.account;

import app.net.UrlEncoder;
import com.pelrofen.tianshu.base.BaseAPI;
import com.pelrofen.tianshu.base.BaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Provide account directly related APIs (such as login, logout...)
 * 
 */
public class AccountAPI extends BaseAPI {

    /**
     * The constructor maps this value to the second of three base URLs, and the literal 2 selects
     * the third; any other value keeps the initial mDefaultAPI.
     */
    public final static int RALREZA = 1;
    /**
     * Connect timeout in milliseconds for every request in this class; BaseAPI.openConnection
     * would fall back to 12000 only if this were 0.
     */
    private final int TIMEOUT = 4000;

    /**
     * getAPI(1) falls back to this whenever there is no LoginInfo or its UAPI is null; it is
     * public, so callers can replace it after construction.
     */
    public String mDefaultAPI = "https://api.vendor.example/corp";

    /**
     * Invoked after each login that actually sends a request, relogin included; a login answered
     * from a still-valid cached token does not call it.
     */
    private onLoginCallback mLoginCallback = null;

    /**
     * Set only by a successful login and cleared by logout; mLoginArgs is also cleared by
     * setAccountLogout, which makes relogin fail with -999.
     */
    LoginInfo mLoginInfo;
    LoginArgs mLoginArgs;

    public AccountAPI(int api, onLoginCallback callback) {
        mLoginCallback = callback;
        // For example, api 1 (RALREZA) and api 2 each replace the base URL, while api 0 leaves the
        // first one in place.
        switch (api) {
        case RALREZA:
            mDefaultAPI = "https://api-sandbox.vendor.example/corp";
            break;
        case 2:
            mDefaultAPI = "https://api-pre.vendor.example/corp";
            break;
        default:
            break;
        }
    }

    /**
     * Static, so one value serves every instance; it is appended to the password before the first
     * hash in login, so changing it changes every hash sent.
     */
    public static String SIGN = "YOUR_SIGN_SALT";

    /**
     * Ignores the 406 error code; operation still throws a BaseException carrying that code, so
     * callers see the failure either way.
     */
    @Override
    public void onFatalError(int code_406_type) {
    }

    public void setLoginCallback(onLoginCallback loginCallback) {
        mLoginCallback = loginCallback;
    }

    public String getToken() {
        return mLoginInfo == null ? null : mLoginInfo.getToken();
    }

    /**
     * With false, returns the cached token and sends no request. With true, it checks the token
     * first; if the check fails, it logs in again with the stored arguments. An exception from
     * relogin, such as -999 when no arguments are stored, propagates to the caller.
     */
    public String getToken(boolean updateIfNEed) throws BaseException {
        String token;
        if (!updateIfNEed) {
            token = getToken();
        } else {
            try {
                tokenCheck(0);
            } catch (BaseException e) {
                e.printStackTrace();
                // 重新登录
                relogin();
            }

            token = getToken();
        }
        return token;
    }

    /**
     * Only type 1 yields a URL, and every request in this class asks for type 1; a UAPI from the
     * last login takes precedence over mDefaultAPI.
     */
    @Override
    public String getAPI(int type) {
        String result = null;

        switch (type) {
        case 1:
            if (mLoginInfo != null && mLoginInfo.getUAPI() != null) {
                result = mLoginInfo.getUAPI();
            } else {
                result = mDefaultAPI;
            }

            break;
        default:
            break;
        }

        return result;
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    /**
     * If a cached token passes tokenCheck, the cached info is returned, with no new request, no
     * callback, and mLoginArgs left unchanged. Any exception from the check falls through to a
     * fresh login.
     */
    public synchronized LoginInfo login(String user, String type,
            String password, String uid, String client, String client_id,
            String client_app, long token_life, String device_key)
            throws BaseException {
        String token = getToken();
        if (token != null) {
            try {
                tokenCheck(0);
                return mLoginInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("/login?");
        // user, client and client_app are URL-encoded, and null becomes an empty value; type,
        // client_id and device_key are appended as given.
        builder.append("user=").append(user != null ? UrlEncoder.encodeUTF8(user) : "");
        builder.append("&type=").append(type);
        // toMD516 keeps the first 16 hex characters of the MD5 of the UTF-8 bytes. For password p
        // and uid 42, h = toMD516(p + SIGN), and the value sent is toMD516(h + "_42").
        builder.append("&password=").append(
                toMD516(toMD516(password + SIGN) + "_" + uid));
        builder.append("&client=").append(client != null ? UrlEncoder.encodeUTF8(client) : "");
        builder.append("&client_app=").append(client_app != null ? UrlEncoder.encodeUTF8(client_app) : "");
        builder.append("&client_id=").append(client_id);

        // token_life is sent only when positive; 0 or a negative value omits the parameter.
        builder.append(token_life > 0 ? "&token_life=" + token_life : "");
        builder.append(device_key != null ? "&device_key=" + device_key : "");

        // Stored before the request, so relogin can replay these arguments even if this attempt
        // fails.
        mLoginArgs = new LoginArgs(user, type, password, uid, client,
                client_id, client_app, token_life, device_key);

        // A one-element array lets the anonymous Ope hand its result back, since captured locals
        // must be effectively final.
        final LoginInfo[] loginInfo = new LoginInfo[1];
        operation(builder.toString(), new Ope() {

            @Override
            public void onResponseOk(HttpURLConnection connection, int code)
                    throws BaseException {
                try {
                    InputStream in = connection.getInputStream();

                    String result = readContent(in);

                    JSONObject json = new JSONObject(result);

                    debug(TAG, "login response received");
                    loginInfo[0] = new LoginInfo(json);
                } catch (Exception e) {
                    e.printStackTrace();

                    // Read or JSON failures surface as code -100, the value of
                    // ErrorType.CONNECTION_ERROR.
                    throw new BaseException(-100, e);
                }
            }
        }, 1, TIMEOUT);

        // Reached only when operation returned normally, meaning a 200 whose handler completed; on
        // any exception, mLoginInfo keeps its previous value.
        mLoginInfo = loginInfo[0];
        if (mLoginCallback != null) {
            mLoginCallback.onLogin(mLoginInfo);
        }

        return loginInfo[0];
    }

    /**
     * Logs in again with the arguments of the last login.
     * 
     * @throws BaseException
     */
    public void relogin() throws BaseException {

        if (mLoginArgs == null) {
            throw new BaseException(-999);
        }

        login(mLoginArgs.user, mLoginArgs.type, mLoginArgs.password,
                mLoginArgs.uid, mLoginArgs.client, mLoginArgs.client_id,
                mLoginArgs.client_app, mLoginArgs.token_life,
                mLoginArgs.device_key);
    }

    public void updateToken() throws BaseException {

    }

    /**
     * type is used unencoded as the parameter name; returns the user_id field, or null when the
     * response lacks it.
     */
    public String queryUser(String type, String value) throws BaseException {
        StringBuilder builder = new StringBuilder();
        builder.append("/query?");
        builder.append(type).append("=").append(value != null ? UrlEncoder.encodeUTF8(value) : "");

        final String [] uid = new String[2];
        operation(builder.toString(), new Ope() {

            @Override
            public void onResponseOk(HttpURLConnection connection,
                    int code) throws BaseException {
                try {
                    InputStream in = connection.getInputStream();

                    String result = readContent(in);

                    JSONObject json = new JSONObject(result);

                    debug(TAG, "login " + result);
                    uid[0] = json.optString("user_id", null);
                } catch (Exception e) {
                    e.printStackTrace();

                    throw new BaseException(-100, e);
                }
            }
        }, 1, TIMEOUT);
        
        return uid[0];
    }

    /**
     * Success means only an HTTP 200, and the body is ignored. Passing false keeps a 406 from
     * reaching onFatalError, but the BaseException is still thrown.
     */
    public void tokenCheck(int detail) throws BaseException {
        StringBuilder builder = new StringBuilder();
        builder.append("/token_check?");
        builder.append("token=").append(getToken());
        builder.append("&detail=").append(detail);

        operation(builder.toString(), new Ope() {

            @Override
            public void onResponseOk(HttpURLConnection connection,
                    int code) throws BaseException {

            }
        }, 1, TIMEOUT, false);
    }

    /**
     * State is cleared only after the server answers 200; if operation throws, the token and
     * arguments stay cached.
     */
    public void logout() throws BaseException {
        StringBuilder builder = new StringBuilder();
        builder.append("/logout?");
        builder.append("token=").append(getToken());

        operation(builder.toString(), new Ope() {

            @Override
            public void onResponseOk(HttpURLConnection connection,
                    int code) throws BaseException {

            }
        }, 1, TIMEOUT);

        mLoginArgs = null;
        mLoginInfo = null;
    }

    /**
     * Clears only the stored arguments, so getToken keeps returning the cached token while relogin
     * now throws -999.
     */
    public void setAccountLogout() {
        mLoginArgs = null;
    }

    /**
     * Decodes with the platform default charset and appends a newline after every line, trailing
     * one included.
     */
    private String readContent(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = reader.readLine()) != null) {
            buffer.append(line + "\n");
        }

        return buffer.toString();
    }

    /**
     * Holds every login argument so relogin can call login with identical values.
     */
    class LoginArgs {

        public LoginArgs(String user, String type, String password,
                String uid, String client, String client_id, String client_app,
                long token_life, String device_key) {
            this.user = user;
            this.type = type;
            this.password = password;
            this.uid = uid;
            this.client = client;
            this.client_id = client_id;
            this.client_app = client_app;
            this.token_life = token_life;
            this.device_key = device_key;
        }

        String user;
        String type;
        String password;
        String uid;
        String client;
        String client_id;
        String client_app;
        long token_life;
        String device_key;
    }

    /**
     * Called on the thread running login, while that synchronized method still holds the instance
     * lock.
     */
    public interface onLoginCallback {
        void onLogin(LoginInfo info);
    }
}
