/*
 * Client for an account service that logs in, keeps the resulting LoginInfo as shared state and
 * makes later token-based requests with it. Each request builds a relative URL and hands it to
 * BaseAPI.operation with an anonymous HttpCallback. That callback parses the response and writes
 * into a one-element array, which the caller reads once operation returns. The login methods store
 * loginInfo and loginParams. getToken and getAPI read loginInfo, and relogin reads loginParams.
 * logout and setAccountLogout clear both fields and euAuthInfo, so token calls made after them use
 * a null token.
 */
package app.ralreza;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.account.EUAuthInfo;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.account.WebLoginInfo;
import com.pelrofen.tianshu.base.BaseAPI;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.privacy.PrivacyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import app.net.UrlEncoder;

public class RalreZa extends BaseAPI {
	
	/**
	 * Passed as the timeout argument of every operation call in this class.
	 */
	private final int timeout = 4000;// 超时时间4秒
    /**
     * Notified with the new LoginInfo after a login request completes; set either here or through
     * the constructor.
     */
    public interface LoginCallback {
        void onLogin(LoginInfo loginInfo);
    }

    private LoginCallback loginCallback = null;

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    /**
     * Arguments of the last login request as given, password before hashing, so relogin can send
     * the same request again; null after logout or setAccountLogout.
     */
    LoginParams loginParams;

    /**
     * Type value for which getAPI falls back to mDefaultAPI; every operation call here passes this
     * same value 1.
     */
    public final static int RALREZA = 1;

    public static final String HTTP_POST = "POST";

    public static String SIGN = "_ExampleCorp";

    /**
     * Result of the last login request, or null before any login and after logout; getToken and
     * getAPI derive their values from it.
     */
    LoginInfo loginInfo;

    /**
     * Replaced in the constructor by the sandbox or pre-release address for api 1 or 2, then
     * passed through UserInfo.rebase.
     */
    public String mDefaultAPI = "https://api.examplecorp.example/corp";//默认正式服务器

    /**
     * Plain holder with no logic; tokenLife is -1 when created by loginWithVcodeVerify, and the
     * login URL omits token_life for values of 0 or less.
     */
    class LoginParams {
        String user;

        String type;

        String password;

        String suffix;

        String client;

        String clientApp;

        String clientId;

        long tokenLife;

        String deviceKey;

        String version;

        public LoginParams(String user, String type, String password, String suffix, String client,
                           String clientId, String clientApp,
                           long tokenLife, String deviceKey, String version) {
            this.user = user;
            this.type = type;
            this.password = password;
            this.suffix = suffix;
            this.client = client;
            this.clientApp = clientApp;
            this.clientId = clientId;
            this.tokenLife = tokenLife;
            this.deviceKey = deviceKey;
            this.version = version;
        }
    }

    /**
     * Empty override, so fatal error numbers from BaseAPI are ignored by this class.
     */
    @Override
    public void onFatalError(int errno) {
    }

    /**
     * Delegates with skipCache and loginFlag both false, so a valid cached token is reused and the
     * login callback fires after a fresh login.
     */
    public synchronized LoginInfo login(String user, String type, String password, String suffix, String client,
                           String clientId, String clientApp,
                           long tokenLife, String deviceKey, String version)
            throws BaseException {
        return login(user, type, password, suffix, client, clientId, clientApp, tokenLife,
                deviceKey, version, false,false);
    }

    /**
     * Unlike the other overloads, loginFlag comes before version here; skipCache is false.
     */
    public synchronized LoginInfo login(String user, String type, String password, String suffix, String client,
                           String clientId, String clientApp,
                           long tokenLife, String deviceKey, boolean loginFlag, String version)
            throws BaseException {
        return login(user, type, password, suffix, client, clientId, clientApp, tokenLife,
                deviceKey, version, false, loginFlag);
    }

    /**
     * With checkToken true the token is first verified on the server, and a failed check triggers
     * relogin. relogin throws BaseException(-999) if no login parameters are stored, and that
     * exception reaches the caller. Either way the result is the current loginInfo token, which
     * may be null.
     */
    public String getToken(boolean checkToken) throws BaseException {
        if (checkToken) {
            try {
                // The value 0 is sent as the detail parameter of the token check.
                tokenCheck(0);
            } catch (BaseException e) {
                e.printStackTrace();
                // token 校验失败时用保存的登录参数重新登录
                relogin();
            }
        } else {
            return getToken();
        }
        return getToken();
    }

    @Override
    public String getToken() {
        return loginInfo != null ? loginInfo.getToken() : null;
    }

    /**
     * Delegates with loginFlag false.
     */
    public synchronized LoginInfo login(String user, String type, String password, String suffix,
                                        String client, String clientId, String clientApp,
                                        long tokenLife,String deviceKey, String version,
                                        boolean skipCache) throws BaseException {
        return login(user, type, password, suffix, client, clientId, clientApp, tokenLife,
            deviceKey, version, skipCache,false);
    }

     public synchronized LoginInfo login(String user, String type, String password, String suffix,
                                        String client, String clientId, String clientApp,
                                        long tokenLife,String deviceKey, String version,
                                        boolean skipCache,boolean loginFlag) throws BaseException {
        // A stored token is returned as-is only if tokenCheck succeeds; any failure is printed and
        // falls through to a fresh login request.
        if (!skipCache && getToken() != null) {
            try {
                tokenCheck(0);
                return loginInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder sBuilder = new StringBuilder();
        // Query parameters: user, client and clientApp are UTF-8 encoded, and null becomes an
        // empty value; type and clientId are appended raw. For password "abc" and suffix "s1", the
        // sent value is toMD516(toMD516("abc" + SIGN) + "_s1"). With tokenLife 0, deviceKey null
        // and loginFlag true, token_life and device_key are omitted and login_flag=1 is sent.
        sBuilder.append("/login?user=").append(user != null ? UrlEncoder.encodeUTF8(user) : "")
                .append("&type=").append(type)
                .append("&password=").append(BaseAPI.toMD516(BaseAPI.toMD516(password + SIGN) + "_" + suffix))
                .append("&client=").append(client != null ? UrlEncoder.encodeUTF8(client) : "")
                .append("&client_app=").append(clientApp != null ? UrlEncoder.encodeUTF8(clientApp) : "")
                .append("&client_id=").append(clientId)
                .append(tokenLife > 0 ? "&token_life=" + tokenLife : "")
                .append(deviceKey != null ? "&device_key=" + deviceKey : "")
                .append(version != null ? "&ve=" + version : "")
                .append("&login_flag=").append(loginFlag ? 1 : 0);
        String urlStr = sBuilder.toString();
        // Stored before the request is sent, so relogin repeats these arguments even if this
        // request fails.
        loginParams = new LoginParams(user, type, password, suffix, client, clientId, clientApp,
                tokenLife, deviceKey,version);

        // Single-element array so the anonymous callback can hand its result back; it stays null
        // unless onResponseOk runs and parses the response.
        final LoginInfo[] results = new LoginInfo[1];
        operation(urlStr, new BaseAPI.HttpCallback(){

            @Override
            public void onResponseOk(final HttpURLConnection conn, int returnCode) throws BaseException {
                try {
                    String result = readResponse(conn.getInputStream());
                    final JSONObject json = new JSONObject(result);
                    debug(TAG, "login response received");
                    results[0]  = new LoginInfo(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read or JSON failure is rethrown as BaseException code -100 with the
                    // cause attached.
                    throw new BaseException(-100, e);
                }
            }
        }, 1, timeout);
        loginInfo = results[0];
        // A forced login (skipCache true) does not notify the callback; the cached-token early
        // return above does not notify it either.
        if (!skipCache && loginCallback != null) {
            loginCallback.onLogin(loginInfo);
        }
        return results[0];
    }

    /**
     * The api values 1 and 2 pick the sandbox and pre-release servers; any other value keeps the
     * production default.
     */
    public RalreZa(int api,RalreZa.LoginCallback callback) {
        loginCallback = callback;
        if (api== 1) {
            mDefaultAPI ="https://api-sandbox.examplecorp.example/corp";//测试服务器
        } else if (api == 2) {
            mDefaultAPI ="https://api-pre.examplecorp.example/corp";//预发布服务器
        }
        mDefaultAPI = UserInfo.rebase(mDefaultAPI);
    }

    /**
     * Reads the stream in 1024-byte chunks and decodes it with the platform default charset. On an
     * IOException it returns null. The input stream is closed in every case.
     */
    static String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String result = null;
        try {
            int i = -1;
            byte[] buff = new byte[1024];
            while ((i = is.read(buff)) != -1) {
                bo.write(buff, 0, i);
            }
            result = bo.toString();
            bo.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Type 1 gives the login's UAPI, falling back to mDefaultAPI when there is no login or no
     * UAPI. Type 0 gives the UAPI or null. Every other type returns null.
     */
    @Override
    public String getAPI(int type) {
        if (RALREZA == type) {
            return loginInfo != null && loginInfo.getUAPI() != null ? loginInfo.getUAPI()
                    : mDefaultAPI;
        } else if (type == 0) {
            return loginInfo != null ? loginInfo.getUAPI() : null;
        }
        return null;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * Returns null unless the response has an errno field equal to 0, in which case the data
     * object becomes the WebLoginInfo; client is sent as the lang parameter.
     */
    public WebLoginInfo getWebLoginInfo(String client) throws BaseException {
        String urlStr = "/admin/login_info?token=" + getToken() +
                "&lang=" + client;
        final WebLoginInfo[] results = new WebLoginInfo[1];
        operation(urlStr, new BaseAPI.HttpCallback(){

            @Override
            public void onResponseOk(final HttpURLConnection conn, int returnCode) throws BaseException {
                try {
                    String result = readResponse(conn.getInputStream());
                    final JSONObject json = new JSONObject(result);
                    if (json.has("errno")) {
                        int errno = json.optInt("errno");
                        if (errno == 0) {
                            JSONObject jsonData = json.optJSONObject("data");
                            results[0] = new WebLoginInfo(jsonData);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(-100, e);
                }
            }
        }, 1, timeout);
        return results[0];
    }

    /**
     * Same cached-token check and hashed-password URL as login, but sent to /complex/login with no
     * token_life. Any response carrying an errno field is turned into a BaseException holding that
     * errno and, when present, data.token. The callback always fires after a fresh request.
     */
    public synchronized LoginInfo loginWithVcodeVerify(final String user, String type, final String password, final String suffix,
                                                       String client, final String clientId, String clientApp,
                                                       String deviceKey, final String version,boolean loginFlag,
                                                       final String versionParams) throws BaseException {
        if (getToken() != null) {
            try {
                tokenCheck(0);
                return loginInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("/complex/login?user=").append(user != null ? UrlEncoder.encodeUTF8(user) : "")
                .append("&type=").append(type)
                .append("&password=").append(BaseAPI.toMD516(BaseAPI.toMD516(password + SIGN) + "_" + suffix))
                .append("&client=").append(client != null ? UrlEncoder.encodeUTF8(client) : "")
                .append("&client_app=").append(clientApp != null ? UrlEncoder.encodeUTF8(clientApp) : "")
                .append("&client_id=").append(clientId)
                .append(deviceKey != null ? "&device_key=" + deviceKey : "")
                .append(version != null ? "&ve=" + version : "")
                .append("&login_flag=").append(loginFlag ? 1 : 0);
        final String urlStr = sBuilder.toString();
        // tokenLife -1 is stored, so a later relogin omits token_life.
        loginParams = new LoginParams(user, type, password, suffix, client, clientId, clientApp,
                -1, deviceKey,version);
        final LoginInfo[] result = new LoginInfo[1];
        operation(urlStr, new HttpCallback() {

            @Override
            public void onResponseOk(final HttpURLConnection conn,
                                     int returnCode) throws BaseException {
                try {
                    String results = readResponse(conn.getInputStream());
                    final JSONObject json = new JSONObject(results);
                    // The presence of errno alone marks the response as a failure, even when its
                    // value is 0.
                    if(json.has("errno")){
                    	String token = "";
                    	if(json.has("data") && json.optJSONObject("data").has("token")){
                    		token = json.optJSONObject("data").optString("token");
                    	}
                    	BaseException exception = new BaseException(json.optInt("errno"),token);
                    	throw exception;
                    }
                    debug(TAG, "login response received");
                    result[0] = new LoginInfo(json);
                }catch (BaseException e) {
					throw e;
				} catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(-100, e);
                }
            }

            @Override
            public void post(HttpURLConnection conn) {
                super.post(conn);
                // Only a non-empty versionParams switches the request to POST with that string as
                // the body, encoded in the platform default charset; otherwise the request is left
                // as super.post set it up.
                if(null != versionParams && versionParams.length() > 0){
                    try {
                        conn.setDoOutput(true);
                        conn.setRequestMethod(HTTP_POST);
                        TianShuAPI.logi("uploadVersion params--->" + versionParams);
                        // Write failures are only printed, so the login request still goes ahead
                        // without the body.
                        conn.getOutputStream().write(versionParams.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1, timeout);
        loginInfo = result[0];
        if (loginCallback != null) {
            loginCallback.onLogin(loginInfo);
        }
        return result[0];
    }

    /**
     * Local state is cleared only after operation returns, so if the request throws, the session
     * and loginParams stay in place.
     */
    public void logout() throws BaseException {
    	String urlStr = "/logout?token=" + getToken();
    	operation(urlStr,new HttpCallback(){

			@Override
			public void onResponseOk(HttpURLConnection conn, int returnCode){
			}
    		
    	},1,timeout);
    	loginParams = null;
        loginInfo = null;
        euAuthInfo = null;
    }

    /**
     * Goes through the ten-argument login, which has skipCache false, so a stored token that still
     * passes tokenCheck is returned without a new login request.
     */
    public void relogin() throws BaseException {
        if (loginParams == null) {
            throw new BaseException(-999);
        }
        login(loginParams.user, loginParams.type, loginParams.password, loginParams.suffix,
                loginParams.client, loginParams.clientId,loginParams.clientApp,
                loginParams.tokenLife, loginParams.deviceKey, loginParams.version);
    }

    /**
     * 上报用户事件
     */
    public void reportUserEvent(String event) throws BaseException {
    	// The event text is UTF-8 encoded, and null becomes an empty value.
    	String urlStr = "/admin/report_user_event?token=" + getToken() +
    			"&event=" + (event != null ? UrlEncoder.encodeUTF8(event) : "");
    	operation(urlStr, new HttpCallback(){

			@Override
			public void onResponseOk(HttpURLConnection conn, int returnCode) throws BaseException {
				String results = "";
                try {
                    results = readResponse(conn.getInputStream());
                    // Parsed only so that a response that is not valid JSON fails with code -100.
                    new JSONObject(results);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(-100, e);
                }
			}	
    	},1,timeout);

    }

    /**
     * Clears the same state as logout without contacting the server.
     */
    public void setAccountLogout() {
        this.loginParams = null;
        this.loginInfo = null;
        this.euAuthInfo = null;
    }

    /**
     * The callback ignores the body, so success means operation returned without throwing; the
     * call ends with false as an extra argument, unlike the other calls in this class.
     */
    public void tokenCheck(int detail) throws BaseException {
    	String urlStr = "/token_check?token=" + getToken() + "&detail=" + detail;
    	operation(urlStr, new HttpCallback(){

			@Override
			public void onResponseOk(HttpURLConnection conn, int returnCode) {
			}
    		
    	},1,timeout,false);
    }

    /**
     * Fetches a new token by calling relogin, which throws -999 when no login parameters are
     * stored.
     */
    public void updateToken() throws BaseException {
        relogin();
    }

    /**
     * 查询关键字查询用户ID
     * 
     * @param type
     * @param value
     * @return user_id
     * @throws BaseException
     */
    public String queryUser(String type, String value) throws BaseException {
        // The type string is used raw as the parameter name; only the value is encoded. For type
        // "phone" and value "123", the request is /query?phone=123.
        StringBuilder sb = new StringBuilder();
        sb.append("/query?").append(type).append("=")
                .append(value != null ? UrlEncoder.encodeUTF8(value) : "");
        String urlStr = sb.toString();
        final String[] result = new String[2];
        operation(urlStr, new HttpCallback(){

			@Override
			public void onResponseOk(HttpURLConnection conn, int returnCode)
					throws BaseException {
				try {
                    String results = readResponse(conn.getInputStream());
                    JSONObject json = new JSONObject(results);
                    debug(TAG, "login " + results);
                    // Returns null when the response has no user_id field.
                    result[0] = json.optString("user_id", null);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(-100, e);
                }
			}
        	
        },1,timeout);
        return result[0];
    }


    /**
     *  check privacy version
     * 
     * @throws BaseException
     */
    public PrivacyInfo queryVersion(String  deviceId,String  userId,int authType,String client,String clientApp,String clientId) throws BaseException {
        StringBuilder sb = new StringBuilder();
        // Only clientApp is UTF-8 encoded and omitted when null; the other values are appended as
        // they are.
        sb.append("/agreement/query_version?")
                .append("&device_id=").append(deviceId)
                .append("&user_id=").append(userId)
                .append("&auth_type=").append(authType)
                .append("&client=").append(client)
                .append("&client_id=").append(clientId)
                .append(clientApp == null?"":"&client_app="+UrlEncoder.encodeUTF8(clientApp));

        final PrivacyInfo[] result = new PrivacyInfo[1];
        operation(sb.toString(),new HttpCallback(){

            @Override
            public void onResponseOk(HttpURLConnection conn, int returnCode) throws BaseException {
                try {
                    // Uses readStream rather than readResponse, so the body is decoded with the
                    // platform default charset.
                    String results = readStream(conn.getInputStream());
                    TianShuAPI.logi("queryVersion result--->"+results);
                    result[0] =  new PrivacyInfo(new JSONObject(results));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(-100, e);
                }
            }
        },1,timeout);

        return result[0];
    }

    /**
     * 上传隐私协议版本信息
     * @param params
     *
     * @throws BaseException
     */
    public PrivacyInfo uploadVersion(final JSONObject params) throws BaseException {
        final PrivacyInfo[] result = new PrivacyInfo[1];
        // Sent with no query parameters; the JSON params go in the POST body written by post
        // below.
        operation("/agreement/upload_version",new HttpCallback(){

            @Override
            public void onResponseOk(HttpURLConnection conn, int returnCode) throws BaseException {
                try {
                    String results = readStream(conn.getInputStream());
                    TianShuAPI.logi("uploadVersion result--->"+results);
                    result[0] =  new PrivacyInfo(new JSONObject(results));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new BaseException(-100, e);
                }
            }

            @Override
            public void post(HttpURLConnection conn) {
                super.post(conn);
                try {
                    conn.setDoOutput(true);
                    conn.setRequestMethod(HTTP_POST);
                    TianShuAPI.logi("uploadVersion params--->"+params.toString());
                    // The body is the JSON text in the platform default charset; write failures
                    // are printed and the request proceeds.
                    conn.getOutputStream().write(params.toString().getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },1,timeout);
        return result[0];
    }


    /**
     * Starts as an EUAuthInfo built from null and is set to null by logout and setAccountLogout,
     * so callers may see null after either.
     */
    public EUAuthInfo euAuthInfo = new EUAuthInfo(null);

}
