/*
 * Builds and sends HTTP requests for connection recommendations, exchange status, extended
 * profiles, the industry list, follower info, first-launch reporting and card widget data, and
 * wraps each reply in a result object. Each request method builds a path from query parameters,
 * using the fields set by init and the fragment from buildParams. It then passes that path, an
 * anonymous RequestCallback and an API type to the inherited operation method. The callback's post
 * hook, when overridden, writes a JSON body, and its onResponseOk hook parses the reply into a
 * one-element array that the method then returns. Most failures become result objects carrying
 * ERROR_JSON_ERROR or a BaseException code. Some methods return null instead.
 */
package connection.api;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.base.BaseWebApi;
import com.pelrofen.tianshu.base.WebTokenExpireException;
import com.pelrofen.tianshu.connection.BaseWebJsonObj;
import com.pelrofen.tianshu.connection.CardWidgetInfo;
import com.pelrofen.tianshu.connection.ConnectionEntryInfo;
import com.pelrofen.tianshu.connection.ConnectionList;
import com.pelrofen.tianshu.connection.FollowerList;
import com.pelrofen.tianshu.connection.IndustryList;
import com.pelrofen.tianshu.connection.ProfileInfo;
import com.pelrofen.tianshu.exception.TianShuException;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides getAPI, getToken and onFatalError from BaseWebApi, so the host, the token and the
 * fatal-error handling come from TianShuAPI rather than from this class's own fields.
 */
public class ConnectionApi extends BaseWebApi {
    /**
     * Lazily created by getInstance; the constructor is public, so other instances with their own
     * init settings can still exist alongside it.
     */
    static ConnectionApi instance;
    final int modeNone = 0;
    /**
     * Stored as the code of a result object when reading or parsing a response throws, so callers
     * can tell a bad reply apart from a server code or a BaseException code.
     */
    public final static int ERROR_JSON_ERROR = -1000;

    int appType = 0;
    public String deviceId;
    public String language;
    public String version;
    public String clientType;
    public String venderId;
    public String platform;

    /**
     * Passed to operation and to getAPI to select the host; getAPI sends both this value and
     * profileApiType to the user info's getAPI, and any other type to a fixed host.
     */
    final int defaultApiType = 15;
    final int profileApiType = 1;

    public final static String FROM_TYPE_SHORT = "short";

    /**
     * Not synchronized: the null check and the assignment are not atomic.
     */
    public static ConnectionApi getInstance() {
        if (instance == null) {
            instance = new ConnectionApi();
        }
        return instance;
    }

    public ConnectionApi() {

    }

    /**
     * Must run before any request method, because language, deviceId, version, clientType and
     * venderId are concatenated straight into URLs. An unset field appears as the text "null", and
     * a null deviceId goes through URLEncode, whose catch returns null, so it also ends up as
     * "null".
     */
    public void init(String deviceId, String language, int appType,
                     String version, String clientType, String venderId) {
        this.deviceId = deviceId;
        this.appType = appType;
        this.language = language;
        this.version = version;
        this.clientType = clientType;
        this.venderId = venderId;
    }

    public void updateLang(String language) {
        this.language = language;
    }

    /**
     * Returns a fragment with no leading '&', so callers add the separator themselves. For
     * example, version "V", clientType "C" and venderId "X" give
     * "platform=android&version=V&client_type=C&vender_id=X". These values are not URL-encoded,
     * and platform is always the literal "android", not the platform field.
     */
    public String buildParams() {
        StringBuilder builder = new StringBuilder();
        builder.append("platform=android");
        builder.append("&version=").append(version);
        builder.append("&client_type=").append(clientType);
        builder.append("&vender_id=").append(venderId);
        return builder.toString();
    }

    /**
     * If encoding throws, for example on a null input, the exception is printed and the input is
     * returned unchanged, so callers never see an exception from here.
     */
    public String URLEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Chooses the separator from the existing URL: "/a" becomes "/a?token=T" and "/a?x=1" becomes
     * "/a?x=1&token=T". When getToken returns null, the URL comes back unchanged.
     */
    public String appendToken(String url) {
        String token = getToken();
        if (token != null) {
            if (url.contains("?")) {
                url += "&token=" + token;
            } else {
                url += "?token=" + token;
            }
        }
        return url;
    }

    @Deprecated
    public ConnectionList queryConnectionList(int start, int limit) {
        String token = getToken();
        String user_id = getUid();
        String url = "/camcardrecommend/getlist?lang=" + language
                + "&device_id=" + URLEncode(deviceId)
                + "&start=" + start + "&limit=" + limit + "&"
                + buildParams();
        // Adds token and user_id only when a token exists; without one the request is identified
        // only by device_id.
        url = token != null ? url + "&token=" + token + "&user_id=" + user_id : url;
        return requestConnectionList(url);
    }

    @Deprecated
    public ConnectionEntryInfo queryEntryInfo() {
        String token = getToken();
        String user_id = getUid();
        String url = "/camcardrecommend/getcount?lang=" + language
                + "&device_id=" + URLEncode(deviceId)
                + "&" + buildParams();
        url = token != null ? url + "&token=" + token + "&user_id=" + user_id : url;
        return requestEntryInfo(url);
    }

    //获取推荐联系人列表
    @Deprecated
    public ConnectionList queryRecomenedList(int start, int limit) {
        String token = getToken();
        String user_id = getUid();
        String url = "/person/recommend_list?lang=" + language
                + "&device_id=" + URLEncode(deviceId)
                + "&start=" + start + "&limit=" + limit + "&"
                + buildParams();
        url = token != null ? url + "&token=" + token + "&user_id=" + user_id : url;
        return requestConnectionList(url);
    }

    //获取推荐联系人列表
    public ConnectionList queryRecomenedList(boolean isFirstTime) {
        String token = getToken();
        String user_id = getUid();
        String url = "/person/recommend_list?lang=" + language
                + "&device_id=" + URLEncode(deviceId)
                + "&is_first_time=" + (isFirstTime ? 1 : 0) + "&"
                + buildParams();
        url = token != null ? url + "&token=" + token + "&user_id=" + user_id : url;
        return requestConnectionList(url);
    }

    //获取推荐联系人数量
    @Deprecated
    public ConnectionEntryInfo queryRecommendCount() {
        String token = getToken();
        String user_id = getUid();
        String url = "/person/recommend_count?lang=" + language
                + "&device_id=" + URLEncode(deviceId)
                + "&" + buildParams();
        url = token != null ? url + "&token=" + token + "&user_id=" + user_id : url;
        return requestEntryInfo(url);
    }

    //获取推荐联系人数量
    public ConnectionEntryInfo queryRecommendCount(boolean isFirstTime) {
        String token = getToken();
        String user_id = getUid();
        String url = "/person/recommend_count?lang=" + language
                + "&device_id=" + URLEncode(deviceId)
                + "&is_first_time=" + (isFirstTime ? 1 : 0) + "&"
                + buildParams();
        url = token != null ? url + "&token=" + token + "&user_id=" + user_id : url;
        return requestEntryInfo(url);
    }

    /**
     * The callback writes into a one-element array because an anonymous class can only capture
     * effectively final locals. The method reads result[0] as soon as operation returns, so it
     * sees a value only if operation has already invoked onResponseOk.
     */
    private ConnectionEntryInfo requestEntryInfo(String path) {
        final ConnectionEntryInfo[] result = new ConnectionEntryInfo[1];
        try {
            RequestCallback callBack = new RequestCallback() {
                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) throws WebTokenExpireException {
                    try {
                        // Any exception while reading or parsing becomes an entry info with
                        // ERROR_JSON_ERROR, so result[0] is never null after onResponseOk runs.
                        String content = readString(connection.getInputStream());
                        TianShuAPI.logd("queryEntryInfo content=" + content);
                        result[0] = new ConnectionEntryInfo(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[0] = new ConnectionEntryInfo(ConnectionApi.ERROR_JSON_ERROR);
                    }
                    // Checked after result[0] is assigned, so a reply with code 30005 is both
                    // stored and signalled to operation as a WebTokenExpireException thrown out of
                    // the callback.
                    if (result[0].code == 30005) {
                        throw new WebTokenExpireException();
                    }
                }
            };
            operation(path, callBack, defaultApiType, 12000);
        } catch (BaseException e) {
            e.printStackTrace();
            result[0] = new ConnectionEntryInfo(e.getCode());
        }
        return result[0];
    }

    /**
     * Same flow as requestEntryInfo, but parses the reply as a ConnectionList, and the content is
     * not logged.
     */
    private ConnectionList requestConnectionList(String path) {
        final ConnectionList[] result = new ConnectionList[1];
        try {
            RequestCallback callBack = new RequestCallback() {
                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) throws WebTokenExpireException {
                    try {
                        String content = readString(connection.getInputStream());
                        result[0] = new ConnectionList(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[0] = new ConnectionList(ConnectionApi.ERROR_JSON_ERROR);
                    }
                    if (result[0].code == 30005) {
                        throw new WebTokenExpireException();
                    }
                }
            };
            operation(path, callBack, defaultApiType, 12000);
        } catch (BaseException e) {
            e.printStackTrace();
            result[0] = new ConnectionList(e.getCode());
        }
        return result[0];
    }

    /**
     * Sets the exchange status to 2 through setExchangeStatus.
     */
    public BaseWebJsonObj startExchange(String connectionID) {
        return setExchangeStatus(connectionID, 2);
    }


    /**
     * Sets the exchange status to 3 through setExchangeStatus.
     */
    public BaseWebJsonObj completeExchange(String connectionID) {
        return setExchangeStatus(connectionID, 3);
    }

    /**
     * The token is put in without a null check, so a missing token is sent as the text
     * "token=null". id is not URL-encoded. On a BaseException the result is not replaced, so it
     * stays null unless the callback ran, and callers must handle a null return.
     */
    private BaseWebJsonObj setExchangeStatus(String id, int status) {
        String params = buildParams();
        String path = "/camcardrecommend/setstatus?token=" + getToken()
                + "&user_id=" + getUid()
                + "&id=" + id + "&status=" + status + "&" + params;
        final BaseWebJsonObj[] result = new BaseWebJsonObj[1];
        try {
            RequestCallback callBack = new RequestCallback() {
                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) throws WebTokenExpireException {
                    try {
                        String content = readString(connection.getInputStream());
                        result[0] = new BaseWebJsonObj(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[0] = new BaseWebJsonObj(ConnectionApi.ERROR_JSON_ERROR);
                    }
                    if (result[0].code == 30005) {
                        throw new WebTokenExpireException();
                    }
                }
            };
            operation(path, callBack, defaultApiType, 12000);
        } catch (BaseException e) {
            e.printStackTrace();
        }
        return result[0];
    }


    /**
     * Returns 0 on success and the BaseException code otherwise. result[0] starts at 0, so any
     * path that neither reaches onResponseOk nor throws BaseException also returns 0. The request
     * uses profileApiType, so it goes to the profile host.
     */
    public int uploadProfile(final ProfileInfo profile) {
        String params = buildParams();
        String path = "/update_extend_profile?token=" + getToken() + "&" + params;
        final int[] result = new int[1];
        try {
            RequestCallback callBack = new RequestCallback() {
                @Override
                public void post(HttpURLConnection httpURLConnection) {
                    try {
                        httpURLConnection.setRequestMethod("POST");
                        // modify_time and upload_time are removed from the serialized copy before
                        // sending, so the server never receives those two local fields. Exceptions
                        // while writing are printed and do not stop the request.
                        JSONObject profileJson = profile.toJSONObject();
                        profileJson.remove("modify_time");
                        profileJson.remove("upload_time");
                        httpURLConnection.getOutputStream().write(profileJson.toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) {
                    result[0] = 0;
                }
            };
            operation(path, callBack, profileApiType, 12000);
        } catch (BaseException e) {
            e.printStackTrace();
            result[0] = e.getCode();
        }
        return result[0];
    }

    /**
     * Sends no token, language or buildParams fragment; the path is fixed. A parse failure or a
     * BaseException becomes an IndustryList carrying the matching code.
     */
    public IndustryList downloadIndustryList() {
        final IndustryList[] result = new IndustryList[1];
        try {
            RequestCallback callBack = new RequestCallback() {

                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) {
                    try {
                        String content = readString(connection.getInputStream());
                        result[0] = new IndustryList(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[0] = new IndustryList(ConnectionApi.ERROR_JSON_ERROR);
                    }
                }
            };
            operation("/industry/getall", callBack, defaultApiType, 12000);
        } catch (BaseException e) {
            e.printStackTrace();
            result[0] = new IndustryList(e.getCode());
        }
        return result[0];
    }

    /**
     * Uses profileApiType, like uploadProfile, and does not null-check the token. Failures become
     * a ProfileInfo carrying ERROR_JSON_ERROR or the BaseException code.
     */
    public ProfileInfo downloadProfile() {
        String params = buildParams();
        String path = "/get_extend_profile?token=" + getToken() + "&" + params;
        final ProfileInfo[] result = new ProfileInfo[1];
        try {
            RequestCallback callBack = new RequestCallback() {

                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) {
                    try {
                        String content = readString(connection.getInputStream());
                        result[0] = new ProfileInfo(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[0] = new ProfileInfo(ConnectionApi.ERROR_JSON_ERROR);
                    }
                }
            };
            operation(path, callBack, profileApiType, 12000);
        } catch (BaseException e) {
            e.printStackTrace();
            result[0] = new ProfileInfo(e.getCode());
        }
        return result[0];
    }


    /**
     * The channel is the second '@'-separated segment of version: "6.1@gp" gives "gp". A non-null
     * version must therefore contain '@', or the index 1 access throws. The key is the MD5 of
     * deviceId concatenated with a fixed suffix.
     */
    public int upLoadFirstLaunchInfo(String deviceId, String userId) {
        String appChannelId;
        if (this.version != null)
            appChannelId = this.version.split("@")[1];
        else
            appChannelId = "";
        String path = "/message/first_launch" + "?device_id=" + URLEncode(deviceId)
                + "&version=" + appChannelId + "&key="
                + TianShuAPI.toMD5(deviceId + "FIRST_LAUNCH_SALT_PLACEHOLDER");
        // user_id is added only for a non-empty id that does not start with "noaccount@default".
        if (!isEmpty(userId) && !userId.startsWith("noaccount@default")) {
            path += "&user_id=" + userId;
        }
        return requestFirstLaunch(path);
    }

    /**
     * Returns the server's code from the reply, ERROR_JSON_ERROR when parsing throws, or the
     * BaseException code. An Integer array is used, so if none of these paths sets it, unboxing
     * the null throws on return.
     */
    private int requestFirstLaunch(String path) {

        final Integer[] result = new Integer[1];
        try {
            RequestCallback callBack = new RequestCallback() {
                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) {
                    try {
                        String content = readString(connection.getInputStream());
                        BaseWebJsonObj lastObj = new BaseWebJsonObj(content);
                        TianShuAPI.logd("first launch content= " + content);
                        result[0] = lastObj.code;
                    } catch (Exception e) {
                        // Unlike the other callbacks, this one swallows the exception without
                        // printing it.
                        result[0] = ConnectionApi.ERROR_JSON_ERROR;
                    }
                }
            };
            operation(path, callBack, defaultApiType, 12000);
        } catch (BaseException e) {
            result[0] = e.getCode();
        }
        return result[0];
    }

    /**
     * Handles only error 105. It first refreshes the token; if that fails with code 105 again, it
     * falls back to a full relogin. Any other failure, including a failed relogin, is only
     * printed.
     */
    @Override
    public void onFatalError(int error) {
        switch (error) {
            case 105: {
                try {
                    TianShuAPI.updateToken();
                } catch (TianShuException e) {
                    e.printStackTrace();
                    if (e.getErrorCode() == 105) {
                        try {
                            TianShuAPI.relogin();
                        } catch (TianShuException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Both API type constants go to the current user's per-type host, so changing either constant
     * changes which host the user info reports.
     */
    @Override
    public String getAPI(int type) {
        if (type == defaultApiType || type == profileApiType)
            return TianShuAPI.getUserInfo().getAPI(type);
        else
            return "https://www.bizcards.example";
    }

    @Override
    public String getToken() {
        return TianShuAPI.getToken();
    }

    public String getUid() {
        return TianShuAPI.getUserInfo().getUserID();
    }

    /**
     * lang is appended without URL-encoding. name, emails and phones are added to the body only
     * when non-empty. The timeout argument is 2000, lower than the 12000 used by most calls. Any
     * failure leaves the result null rather than producing an error object.
     */
    public FollowerList getFollowerInfo(final String lang, String followeeUid, String name, String[] emails, String[] phones) {
        final FollowerList[] result = new FollowerList[1];
        StringBuilder urlPath = new StringBuilder();
        urlPath.append("/relation/get_follower_info");
        urlPath.append("?lang=" + lang);
        final JSONObject body = new JSONObject();
        try {
            body.put("user_id", followeeUid);
            if (name != null && name.length() > 0) {
                body.put("name", name);
            }
            if (emails != null && emails.length > 0) {
                body.put("email", new JSONArray(Arrays.asList(emails)));
            }
            if (phones != null && phones.length > 0) {
                body.put("phone", new JSONArray(Arrays.asList(phones)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestCallback callBack = new RequestCallback() {
            @Override
            public void post(HttpURLConnection httpURLConnection) {
                // The base post runs first; then output is enabled and the method is set to POST
                // before the body is written, because writing to the output stream requires output
                // to be enabled.
                super.post(httpURLConnection);
                try {
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.getOutputStream().write(body.toString().getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseOk(HttpURLConnection connection, int responseCode) {
                try {
                    String content = readString(connection.getInputStream());
                    JSONObject json = new JSONObject(content);
                    // The FollowerList is built from the reply's "data" object; if that key is
                    // missing, getJSONObject throws and the result stays null.
                    result[0] = new FollowerList(json.getJSONObject("data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            operation(urlPath.toString(), callBack, defaultApiType, 2000);
        } catch (BaseException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * Uses the current user's id as the followee.
     */
    public FollowerList getFollowerInfo(final String lang, String name, String[] emails, String[] phones) {
        String userId = getUid();
        return getFollowerInfo(lang, userId, name, emails, phones);
    }

    /**
     * @param followeeUid 当前用户的userId
     * @return CardWidgetInfo
     * @description 已扫描并保存的名片推荐名片
     */
    public CardWidgetInfo queryCardWidgetInfo(final String followeeUid, String followerUid) {
        // Sends no personId and no tar_data, with the "short" page type.
        return requestCardProfile(followeeUid, followerUid, null, null, FROM_TYPE_SHORT);
    }

    /**
     * @param followeeUid 当前用户的userId
     * @param followerUid 扫描的联系人的userID
     * @param personid    扫描的联系人的id
     * @return CardWidgetInfo
     * @description 已扫描并保存的名片推荐名片
     */
    public CardWidgetInfo queryCardWidgetInfo(final String followeeUid, String followerUid, String personid) {
        return requestCardProfile(followeeUid, followerUid, personid, null, FROM_TYPE_SHORT);
    }

    /**
     * @param followeeUid             当前用户的userId
     * @param followerUid             扫描的联系人的userID
     * @param personid                扫描的联系人的id
     * @param arrayListWithCompanyIds 扫描的联系人的关联公司ID
     * @return CardWidgetInfo
     * @description 已扫描并保存的名片推荐名片
     */
    public CardWidgetInfo queryCardWidgetInfo(final String followeeUid, String followerUid, String personid, ArrayList<String> arrayListWithCompanyIds) {
        // arrayListWithCompanyIds must not be null: copying a null list throws a
        // NullPointerException, which the JSONException handler does not catch.
        JSONObject data = new JSONObject();
        try {
            ArrayList<String> tempWithCompanyIds = new ArrayList<>(arrayListWithCompanyIds);
            // An empty list leaves data as an empty object, which is still sent as tar_data,
            // unlike the overloads that pass null.
            if (tempWithCompanyIds.size() > 0) {
                JSONArray companyIdsArray = new JSONArray();
                for (String tsid : tempWithCompanyIds) {
                    companyIdsArray.put(tsid);
                }
                data.put("company", companyIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestCardProfile(followeeUid, followerUid, personid, data, FROM_TYPE_SHORT);
    }

    /**
     * @param followeeUid             当前用户的userId
     * @param followerUid             扫描的联系人的userID
     * @param arrayListWithCompanyIds 扫描的联系人的关联公司ID
     * @return CardWidgetInfo
     * @description 已扫描并保存的名片推荐名片
     */
    public CardWidgetInfo queryCardWidgetInfo(final String followeeUid, String followerUid, ArrayList<String> arrayListWithCompanyIds) {
        // Same company handling as the overload above, without a personId; a null list throws in
        // the copy.
        JSONObject data = new JSONObject();
        try {
            ArrayList<String> tempWithCompanyIds = new ArrayList<>(arrayListWithCompanyIds);
            if (tempWithCompanyIds.size() > 0) {
                JSONArray companyIdsArray = new JSONArray();
                for (String tsid : tempWithCompanyIds) {
                    companyIdsArray.put(tsid);
                }
                data.put("company", companyIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestCardProfile(followeeUid, followerUid, null, data, FROM_TYPE_SHORT);
    }

    /**
     * @param followeeUid             当前用户的userId
     * @param arrayListWithCompanyIds 关联公司ID
     * @return CardWidgetInfo
     * @description 获取我的名片推荐的名片
     */
    public CardWidgetInfo queryMyCardWidgetInfo(final String followeeUid, ArrayList<String> arrayListWithCompanyIds) {
        // Uses the followee id as both user ids, with page type "me", so the server looks up the
        // caller's own card.
        JSONObject data = new JSONObject();
        try {
            ArrayList<String> tempWithCompanyIds = new ArrayList<>(arrayListWithCompanyIds);
            if (tempWithCompanyIds.size() > 0) {
                JSONArray companyIdsArray = new JSONArray();
                for (String tsid : tempWithCompanyIds) {
                    companyIdsArray.put(tsid);
                }
                data.put("company", companyIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestCardProfile(followeeUid, followeeUid, null, data, "me");
    }

    /**
     * @param followeeUid 用户的userId
     * @return CardWidgetInfo
     * @description 获取我的名片推荐的名片
     */
    public CardWidgetInfo queryMyCardWidgetInfo(final String followeeUid) {
        // Sends no tar_data at all, with the followee as both user ids and page type "me".
        return requestCardProfile(followeeUid, followeeUid, null, null, "me");
    }

    /**
     * @param followeeUid         当前用户的userId
     * @param name                扫描的联系人的名字
     * @param arrayListWithPhones 扫描的联系人的电话列表
     * @param arrayListWithEmails 扫描的联系人的邮箱列表
     * @return CardWidgetInfo
     * @description 未保存扫描联系人时的推荐名片
     */
    public CardWidgetInfo queryCapturedCardWidgetInfo(final String followeeUid, String name, ArrayList<String> arrayListWithPhones, ArrayList<String> arrayListWithEmails) {
        // Defaults the company list to null, which skips the company key.
        return queryCapturedCardWidgetInfo(followeeUid, name, arrayListWithPhones, arrayListWithEmails, null);
    }

    /**
     * @param followeeUid             当前用户的userId
     * @param name                    扫描的联系人的名字
     * @param arrayListWithPhones     扫描的联系人的电话列表
     * @param arrayListWithEmails     扫描的联系人的邮箱列表
     * @param arrayListWithCompanyIds 扫描的联系人的关联公司ID
     * @return CardWidgetInfo
     * @description 未保存扫描联系人时的推荐名片
     */
    public CardWidgetInfo queryCapturedCardWidgetInfo(final String followeeUid, String name, ArrayList<String> arrayListWithPhones, ArrayList<String> arrayListWithEmails, ArrayList<String> arrayListWithCompanyIds) {
        // Defaults the entry page type to "recognition".
        return queryCapturedCardWidgetInfo(followeeUid, name, arrayListWithPhones, arrayListWithEmails, arrayListWithCompanyIds, "recognition");
    }

    /**
     * @param followeeUid             当前用户的userId
     * @param name                    扫描的联系人的名字
     * @param arrayListWithPhones     扫描的联系人的电话列表
     * @param arrayListWithEmails     扫描的联系人的邮箱列表
     * @param arrayListWithCompanyIds 扫描的联系人的关联公司ID
     * @param fromType                扫描入口
     * @return CardWidgetInfo
     * @description 未保存扫描联系人时的推荐名片
     */
    public CardWidgetInfo queryCapturedCardWidgetInfo(final String followeeUid, String name, ArrayList<String> arrayListWithPhones, ArrayList<String> arrayListWithEmails, ArrayList<String> arrayListWithCompanyIds, String fromType) {
        // With org.json, putting a null value removes the key, so a null name leaves person_name
        // out. Unlike the saved-card overloads, null lists are allowed here, and a list is added
        // only when it is non-empty.
        JSONObject data = new JSONObject();
        try {
            data.put("person_name", name);
            if (arrayListWithPhones != null && arrayListWithPhones.size() > 0) {
                JSONArray phoneArray = new JSONArray();
                for (String phone : arrayListWithPhones) {
                    phoneArray.put(phone);
                }
                data.put("phone", phoneArray);
            }
            if (arrayListWithEmails != null && arrayListWithEmails.size() > 0) {
                JSONArray emailArray = new JSONArray();
                for (String email : arrayListWithEmails) {
                    emailArray.put(email);
                }
                data.put("email", emailArray);
            }
            if (arrayListWithCompanyIds != null && arrayListWithCompanyIds.size() > 0) {
                JSONArray companyIdsArray = new JSONArray();
                for (String tsid : arrayListWithCompanyIds) {
                    companyIdsArray.put(tsid);
                }
                data.put("company", companyIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // followerUid and personId are null here, so tar_user_id and tar_person_id are left out of
        // the body.
        return requestCardProfile(followeeUid, null, null, data, fromType);
    }

    /**
     * @param followeeUid             当前用户的userId
     * @param followerUid             扫描的联系人的userID
     * @param name                    扫描的联系人的名字
     * @param arrayListWithPhones     扫描的联系人的电话列表
     * @param arrayListWithEmails     扫描的联系人的邮箱列表
     * @param arrayListWithCompanyIds 扫描的联系人的关联公司ID
     * @param fromType                扫描入口
     * @return CardWidgetInfo
     * @description 未保存扫描联系人时的推荐名片
     */
    public CardWidgetInfo queryCapturedCardWidgetInfo(final String followeeUid, String followerUid, String name, ArrayList<String> arrayListWithPhones, ArrayList<String> arrayListWithEmails, ArrayList<String> arrayListWithCompanyIds, String fromType) {
        // Same body as the overload above, but it also passes followerUid through as tar_user_id.
        JSONObject data = new JSONObject();
        try {
            data.put("person_name", name);
            if (arrayListWithPhones != null && arrayListWithPhones.size() > 0) {
                JSONArray phoneArray = new JSONArray();
                for (String phone : arrayListWithPhones) {
                    phoneArray.put(phone);
                }
                data.put("phone", phoneArray);
            }
            if (arrayListWithEmails != null && arrayListWithEmails.size() > 0) {
                JSONArray emailArray = new JSONArray();
                for (String email : arrayListWithEmails) {
                    emailArray.put(email);
                }
                data.put("email", emailArray);
            }
            if (arrayListWithCompanyIds != null && arrayListWithCompanyIds.size() > 0) {
                JSONArray companyIdsArray = new JSONArray();
                for (String tsid : arrayListWithCompanyIds) {
                    companyIdsArray.put(tsid);
                }
                data.put("company", companyIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestCardProfile(followeeUid, followerUid, null, data, fromType);
    }

    /**
     * The body carries device_id, user_id, tar_user_id, tar_person_id, act_page and, when
     * non-null, tar_data; any null value among these is dropped by org.json put. Only lang and the
     * buildParams fragment travel in the query string.
     */
    private CardWidgetInfo requestCardProfile(final String followeeUid, final String followerUid, final String personId, final JSONObject data, String fromType) {
        StringBuilder urlPath = new StringBuilder();
        urlPath.append("/connections/profile");
        urlPath.append("?lang=" + language);
        urlPath.append("&" + buildParams());
        final JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            body.put("user_id", followeeUid);
            body.put("tar_user_id", followerUid);
            body.put("tar_person_id", personId);
            body.put("act_page", fromType);
            if (null != data)
                body.put("tar_data", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final CardWidgetInfo[] result = new CardWidgetInfo[1];
        try {
            RequestCallback callBack = new RequestCallback() {

                @Override
                public void post(HttpURLConnection httpURLConnection) {
                    // Output must be enabled and POST set before the body is written to the
                    // stream.
                    super.post(httpURLConnection);
                    try {
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.getOutputStream().write(body.toString().getBytes());
                        TianShuAPI.logd("queryCardWidgetInfo params= " + body.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseOk(HttpURLConnection connection, int responseCode) {
                    try {
                        String content = readString(connection.getInputStream());
                        // Any read or parse exception yields a CardWidgetInfo carrying
                        // ERROR_JSON_ERROR, so onResponseOk never leaves the result null.
                        result[0] = new CardWidgetInfo(content);
                        TianShuAPI.logd("queryCardWidgetInfo params= " + body.toString() + ",return ok= "
                                + result[0].toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[0] = new CardWidgetInfo(ConnectionApi.ERROR_JSON_ERROR);
                    }
                }
            };
            // The timeout argument is 3000 here, against 12000 for most other calls. A
            // BaseException becomes a CardWidgetInfo carrying its code.
            operation(urlPath.toString(), callBack, defaultApiType, 3000);
        } catch (BaseException e) {
            e.printStackTrace();
            result[0] = new CardWidgetInfo(e.getCode());
        }
        return result[0];
    }
}
