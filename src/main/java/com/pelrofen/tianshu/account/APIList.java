/*
 * Holds the base URL of each server API that a login returns, one public String per API. The
 * constructor hands the JSON to BaseJsonObj, which fills each field by its name.
 */
package com.pelrofen.tianshu.account;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

/**
 * The base URLs of the servers' APIs that a login hands out (LoginInfo.APIList), one field per
 * API, named as LoginInfo names them.
 */
public class APIList extends BaseJsonObj {
    private static final long serialVersionUID = 1L;

    /**
     * Field names must match the JSON keys as written, since the mapping goes by name; renaming
     * one leaves that field unfilled.
     */
    public String UAPI;
    public String SyncAPI;
    public String TagAPI;
    public String NoteAPI;
    public String FSAPI;
    public String SearchAPI;
    public String SiteAPI;
    public String TaskAPI;
    public String ScanMsgAPI;
    public String WebAPI;
    public String MAPI;

    /**
     * The fields are set inside super(json). An initializer added to a field would run afterwards
     * and overwrite the mapped value.
     */
    public APIList(JSONObject json) {
        super(json);
    }

    public String getUAPI() { return UAPI; }
    public String getSyncAPI() { return SyncAPI; }
    public String getTagAPI() { return TagAPI; }
    public String getNoteAPI() { return NoteAPI; }
    public String getFSAPI() { return FSAPI; }
    public String getSearchAPI() { return SearchAPI; }
    public String getSiteAPI() { return SiteAPI; }
    public String getTaskAPI() { return TaskAPI; }
    public String getScanMsgAPI() { return ScanMsgAPI; }
    public String getWebAPI() { return WebAPI; }
    public String getMAPI() { return MAPI; }
}
