/*
 * Login result model: token and expiry, user, corp and group ids, district, role, and an APIList
 * of service base URLs. The constructor makes sure APIList is non-null, so every URL getter can
 * delegate to it directly. getAPI maps an integer mode constant to one of those getters.
 * isCNAccount tests the leading decimal digit of group_id.
 */
package com.pelrofen.tianshu.account;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class LoginInfo extends BaseJsonObj {

    public String token;

    public long exptime;

    /**
     * The field has the same name as its type. In expressions such as APIList.getFSAPI() the
     * simple name means this field, not the type, so each getter reads this instance's list.
     */
    public APIList APIList;

    public int user_id;

    public int corp_id;

    /**
     * 记录登录账户所属国家
     */
    public int group_id;

    public String district;

    public int corp_gid;

    public int role;

    public LoginInfo(JSONObject json) {
        super(json);
        // Runs after super(json). If APIList is still null, an instance built from null JSON
        // replaces it; without this, every URL getter below would throw NullPointerException.
        if (APIList == null) {
            APIList = new APIList(null);
        }
    }

    /**
     * corp api
     */
    public static final int RalreZa = 0;

    /**
     * sync api
     */
    public static final int SyncAPI = 1;

    /**
     * tag api
     */
    public static final int TagAPI = 2;

    /**
     * note api
     */
    public static final int NoteAPI = 3;

    /**
     * fs api
     */
    public static final int FSAPI = 4;

    /**
     * com api
     */
    public static final int ComAPI = 5;

    /**
     * search api
     */
    public static final int SearchAPI = 6;

    /**
     * site api
     */
    public static final int SITEAPI = 7;

    /**
     * task api
     */
    public static final int TaskAPI = 8;

    /**
     * Nologin corp api
     */
    public static final int NoLoginRalreZa = 9;

    /**
     * Scan Msg api
     */
    public static final int ScanMsgAPI = 10;

    /**
     * main web api
     */
    public static final int WebAPI = 11;

    /**
     * {@value}
     */
    public static final int NUDE_API = -1;

    /**
     * Maps a mode constant to a base URL. ComAPI, NoLoginRalreZa and any unknown mode return null.
     * NUDE_API returns a fixed URL and never reads APIList.
     */
    public String getAPI(int mode) {
        // Only some of the mode constants have a case here. getMAPI has no mode and is reached
        // only by calling it directly. For example, getAPI(FSAPI), which is 4, returns getFSAPI().
        switch (mode) {
            // The corp mode is served by getUAPI. No getter is named after RalreZa.
            case LoginInfo.RalreZa:
                return this.getUAPI();
            case LoginInfo.SyncAPI:
                return this.getSyncAPI();
            case LoginInfo.SITEAPI:
                return this.getSiteAPI();
            case LoginInfo.FSAPI:
                return this.getFSAPI();
            case LoginInfo.TagAPI:
                return this.getTagAPI();
            case LoginInfo.NoteAPI:
                return this.getNoteAPI();
            case LoginInfo.SearchAPI:
                return this.getSearchAPI();
            case LoginInfo.TaskAPI:
                return this.getTaskAPI();
            case LoginInfo.ScanMsgAPI:
                return this.getScanMsgAPI();
            case LoginInfo.NUDE_API:
                return "http://192.168.1.145:8080";
            case WebAPI:
                return this.getWEBAPI();
            default:
                return null;
        }
    }

    public long getExptime() {
        return exptime;
    }

    /**
     * This and the URL getters that follow each forward to APIList, which the constructor keeps
     * non-null.
     */
    public String getFSAPI() {
        return APIList.getFSAPI();
    }

    public String getMAPI() {
        return APIList.getMAPI();
    }

    public String getNoteAPI() {
        return APIList.getNoteAPI();
    }

    public String getScanMsgAPI() {
        return APIList.getScanMsgAPI();
    }

    public String getSearchAPI() {
        return APIList.getSearchAPI();
    }

    public String getSiteAPI() {
        return APIList.getSiteAPI();
    }

    public String getSyncAPI() {
        return APIList.getSyncAPI();
    }

    public String getTagAPI() {
        return APIList.getTagAPI();
    }

    public String getTaskAPI() {
        return APIList.getTaskAPI();
    }

    public String getToken() {
        return token;
    }

    public String getUAPI() {
        return APIList.getUAPI();
    }

    public int getUser_id() {
        return user_id;
    }

    public String getWEBAPI() {
        return APIList.getWebAPI();
    }

    public boolean isCNAccount() {
        // Zero and negative ids return false. A positive id is tested by its decimal text: 12 and
        // 1 give true, while 86 and 21 give false.
        if (group_id > 0) {
            String group_idStr = String.valueOf(group_id);
            return group_idStr.startsWith("1");
        }
        return false;
    }

    /**
     * Replaces only the token; exptime keeps its old value.
     */
    public void setToken(String accountToken) {
        token = accountToken;
    }
}
