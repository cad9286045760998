/*
 * Keeps the login session: user and corp ids, a token with its expiry time, a login flag, and
 * per-service base URLs that getURL selects by the id constants.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

/**
 * 登录信息
 */
@SuppressWarnings("unused")
public class ApiInfo extends BaseJsonObj {

    public static final int DAPI = 0;// DocApi;
    public static final int SAPI = 1;// SyncApi;
    public static final int PAPI = 2;// ProgressApi;
    public static final int TAPI = 3;// TaskApi;
    public static final int ComAPI = 4;
    public static final int MAPI = 5;
    public static final int CAPI = -1;
    public static final String COMAPI = "https://api-sandbox.sales.example/common";

    public String superior;

    public long user_id;
    public long corp_id;
    public String token;

    public long exptime;
    public String TaskApi;
    public String DocApi;
    public String SyncApi;
    public String ProgressApi;
    public String MsgApi;

    private boolean isLogin=false;

    /**
     * DAPI, SAPI, PAPI, TAPI and MAPI return the matching URL field, which is null until it is
     * set. ComAPI returns the fixed COMAPI constant. CAPI (-1) and any other id fall through to
     * the default corp URL.
     */
    public String getURL(int id) {
        switch (id) {
            case PAPI:
                return ProgressApi;
            case TAPI:
                return TaskApi;
            case DAPI:
                return DocApi;
            case SAPI:
                return SyncApi;
            case ComAPI:
                return COMAPI; //本地配置
            case MAPI://消息
                return MsgApi;
        }
        return "https://api-sandbox.sales.example/corp";
    }
    /**
     * The flag is false on every new instance and changes only through setIsLogin.
     */
    public boolean isLogin() {
        return isLogin;
    }
    public void setIsLogin(boolean login){
        isLogin = login;
    }

    /**
     * Sets the token and its expiry together so the pair stays consistent.
     */
    public void setToken(String token, long exptime) {
        this.token = token;
        this.exptime = exptime;
    }
    public ApiInfo() {
        super(null);
    }
    public ApiInfo(JSONObject obj) {
        super(obj);
    }


}
