/*
 * Each network call runs through one private path. A public method names an API mode, a path, an
 * optional body and name/value query pairs. request() then resolves the base URL through getAPI,
 * appends the pairs and the session token, sends a GET or a POST, and turns the status into a
 * result or a BaseException. getString reads a reply whole as UTF-8 text, and getJson or getArray
 * parse it; other replies are read as nodes or copied into an output stream. Uploads are framed by
 * writeNode and nodes as time/name/size records. Base URLs and the token are read from the account
 * API on every request, so setAccountAPI comes before any call.
 */
package com.pelrofen.camcard.sales.api;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.sales.api.exception.PostException;
import com.pelrofen.database.entity.Record;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.tianshu.account.LoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ralreza.RalreZa;

/**
 * Client of the team (company) server. Its URLs come from the login (LoginInfo's APIList, through
 * the account API); requests go as GET base+path?query&token=..., bodies as POST. 200 is OK; 406
 * carries the server's code in X-IS-Error-Code, thrown as a BaseException; 105 (the token expired)
 * also goes to the FatalErrorListener, which logs in again.
 */
public class CCSAPI {

    /**
     * request calls this when a 406 reply carries the token-not-accepted code, passing that code.
     * It runs on the calling thread, before the BaseException is thrown to the caller.
     */
    public interface FatalErrorListener {
        void onError(int code);
    }

    /**
     * In uploadFileV1 only REMOVE changes what is sent: a node with size -1 and no content. ADD
     * and MODIFY both send the part's bytes.
     */
    public enum UPLOAD_FILE_OPERATION {
        OPERATION_ADD, OPERATION_MODIFY, OPERATION_REMOVE
    }

    /**
     * setPersonnalStatus sends the constant's name in lower case, "update" or "notmy".
     */
    public enum SET_PERSONNEL_STATUS_UPFLAG {
        UPDATE, NOTMY
    }

    /**
     * Read only on a 406 reply. A missing or non-numeric header gives -1, which then becomes the
     * thrown code.
     */
    private static final String HEADER_ERROR_CODE = "X-IS-Error-Code";
    /**
     * In milliseconds. It applies separately to connecting and to each read, so a slow reply can
     * take longer than 15 seconds in all.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Selects the hosts in getPolicyAPI and getWebAPI: 1 picks the sandbox host, any other value
     * the production host.
     */
    private final int apiType;
    /**
     * dirOf returns this folder for download types ending in "jpg".
     */
    private final String imgDir;
    /**
     * addCardToCorp joins this directly to the file name, and dirOf returns it for types ending in
     * "vcf", so it must end with a separator.
     */
    private final String vcfDir;
    private final String noteImgDir;
    /**
     * registerDevice sends this as the client_app parameter.
     */
    private final String appId;
    private FatalErrorListener fatalErrorListener;
    /**
     * Supplies the token and the base URLs, and is read again on every call. While it is null,
     * getToken and getAPI return null.
     */
    private RalreZa accountAPI;

    public CCSAPI(int apiType, String imgDir, String vcfDir, String noteImgDir, String appId) {
        this.apiType = apiType;
        this.imgDir = imgDir;
        this.vcfDir = vcfDir;
        this.noteImgDir = noteImgDir;
        this.appId = appId;
    }

    public void setFatalErrorCallback(FatalErrorListener listener) {
        fatalErrorListener = listener;
    }

    public void setAccountAPI(RalreZa api) {
        accountAPI = api;
    }

    public LoginInfo getLoginInfo() {
        return accountAPI != null ? accountAPI.getLoginInfo() : null;
    }

    /**
     * request appends this token to every call that has no usable token pair of its own. When it
     * is null, no token is appended.
     */
    public String getToken() {
        return accountAPI != null ? accountAPI.getToken() : null;
    }

    /** A LoginInfo API mode (LoginInfo.SITEAPI...); NoLoginRalreZa is the corp server before login. */
    public String getAPI(int type) {
        // NoLoginRalreZa is resolved by the account API itself, so it needs no LoginInfo. That
        // lets registration and code checks run before a login.
        if (type == LoginInfo.NoLoginRalreZa) {
            return accountAPI != null ? accountAPI.getAPI(RalreZa.RALREZA) : null;
        }
        // Every other mode needs a login: with no account API or no LoginInfo the result is null.
        LoginInfo info = getLoginInfo();
        return info != null ? info.getAPI(type) : null;
    }

    public String getPolicyAPI() {
        return apiType == 1 ? "https://www-sandbox.examplecorp.example" : "https://www.examplecorp.example";
    }

    public String getWebAPI() {
        return apiType == 1 ? "https://b-sandbox.examplecorp.example" : "https://b.examplecorp.example";
    }

    // ---------------------------------------------------------------- HTTP core

    private interface Reader {
        /**
         * Receives the body of a 200 reply. request closes the stream after read returns or
         * throws.
         */
        void read(InputStream in) throws IOException, JSONException;
    }

    /** params: name, value pairs; null values are left out; the token is added unless given. */
    private void request(int api, String path, byte[] body, Reader reader, Object... params) throws BaseException {
        // Pairs are read two at a time, so an odd trailing name is ignored. Example: params
        // "type", "x y", "tag_id", null, "limit", 5 with session token T produce
        // base+path?type=x+y&limit=5&token=T. URLEncoder turns the space into '+', and the null
        // pair is skipped.
        StringBuilder url = new StringBuilder(String.valueOf(getAPI(api))).append(path);
        boolean hasToken = false;
        char sep = '?';
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                // A null value drops the whole pair, so an optional argument left null never
                // reaches the URL. An empty string is not null and is still sent as "name=".
                if (params[i + 1] == null) {
                    continue;
                }
                // An explicit token pair, as in tokenCheck, openCorp or regOpenCorp, stops the
                // session token from being added. If that pair's value is null, it is dropped and
                // the session token is sent instead.
                hasToken |= "token".equals(params[i]);
                url.append(sep).append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                sep = '&';
            }
            String token = getToken();
            if (!hasToken && token != null) {
                url.append(sep).append("token=").append(URLEncoder.encode(token, "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always available on the Java platform. This catch only turns the checked
            // exception into the PostException used for every transport failure.
            throw new PostException(e);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A body makes the call a POST; without one the connection keeps its default GET. An
            // empty array, as addCardToCorp builds when no flag is set, still posts.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                // The body is written and closed before getResponseCode, which sends the request
                // and waits for the status line.
                out.close();
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                try {
                    // With no reader, the 200 body is never read, only closed; the call just
                    // confirms success.
                    if (reader != null) {
                        reader.read(in);
                    }
                } catch (JSONException e) {
                    throw new BaseException(BaseException.JSON_DATA_FORMAT_ERROR, e);
                } finally {
                    in.close();
                }
            } else if (code == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                // 406 is the server's refusal with its own code in the header. Example: a header
                // value of 105 gives getHeaderFieldInt 105, and a missing header gives -1.
                int error = conn.getHeaderFieldInt(HEADER_ERROR_CODE, -1);
                // The listener runs first so it can log in again. The exception still reaches the
                // caller, and this method does not retry the call.
                if (error == BaseException.TOKEN_NOT_ACCEPTABLE && fatalErrorListener != null) {
                    fatalErrorListener.onError(error);
                }
                throw new BaseException(error);
            } else {
                // Any other status, for example 404 or 500, is thrown as that number.
                // BaseException codes therefore mix HTTP statuses with server error codes.
                throw new BaseException(code);
            }
        } catch (IOException e) {
            throw new PostException(e);
        } finally {
            // Runs on every path, including thrown exceptions, so no connection is left open.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String getString(int api, String path, byte[] body, Object... params) throws BaseException {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        // On a 200 reply the reader always runs, so a normal return carries the decoded text.
        final String[] result = new String[1];
        request(api, path, body, in -> result[0] = new String(readAll(in), "UTF-8"), params);
        return result[0];
    }

    private JSONObject getJson(int api, String path, byte[] body, Object... params) throws BaseException {
        try {
            // An empty body or one that is not a JSON object fails here. It is reported as
            // JSON_DATA_FORMAT_ERROR, the same code as a reader failure.
            return new JSONObject(getString(api, path, body, params));
        } catch (JSONException e) {
            throw new BaseException(BaseException.JSON_DATA_FORMAT_ERROR, e);
        }
    }

    private JSONArray getArray(int api, String path, byte[] body, Object... params) throws BaseException {
        try {
            // Same as getJson, but the reply must be a JSON array, as addProgressRes expects.
            return new JSONArray(getString(api, path, body, params));
        } catch (JSONException e) {
            throw new BaseException(BaseException.JSON_DATA_FORMAT_ERROR, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies 4096-byte chunks until read returns -1, so the whole reply is held in memory
        // before use.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(Object json) {
        try {
            // String.valueOf gives the JSON text of a JSONObject or JSONArray. Because UTF-8 is
            // always supported, the wrapping IllegalStateException is not expected in practice.
            return String.valueOf(json).getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(Iterable<String> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                // A comma goes before every item after the first: ["a","b","c"] gives "a,b,c".
                // Null or empty input gives "".
                sb.append(sb.length() > 0 ? "," : "").append(item);
            }
        }
        return sb.toString();
    }

    private static ArrayList<String> list(String[] items) {
        // A null array becomes an empty list, so join(list(null)) yields "", and the caller still
        // sends the parameter with an empty value.
        ArrayList<String> list = new ArrayList<>();
        if (items != null) {
            for (String item : items) {
                list.add(item);
            }
        }
        return list;
    }

    /** One node of the upload stream: time=, name=, size= lines, the bytes, CRLF; size -1 removes. */
    private static void writeNode(ByteArrayOutputStream out, String name, long time, byte[] data) throws IOException {
        // Example: name "x.vcf", time 100 and 3 bytes give "time=100\r\nname=x.vcf\r\nsize=3\r\n",
        // then the 3 bytes, then "\r\n". With null data the header says size=-1 and only the
        // closing CRLF follows.
        out.write(("time=" + time + "\r\nname=" + name + "\r\nsize=" + (data == null ? -1 : data.length) + "\r\n")
                .getBytes("UTF-8"));
        if (data != null) {
            out.write(data);
        }
        out.write("\r\n".getBytes("UTF-8"));
    }

    /** A file's content; the app keeps its cards' files encrypted, and the server gets them plain. */
    private static byte[] readFile(String path) throws IOException {
        // The finally block closes the stream even when reading fails.
        InputStream in = FileCryptUtil.getCorrectInputStream(path);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] nodes(FileItem[] items) throws BaseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (FileItem item : items) {
                // When hasStream is true, getContent holds a file path to read; otherwise the
                // content is the text itself. Nodes follow the array's order. One unreadable file
                // aborts the whole body as a PostException before anything is sent.
                byte[] data = item.hasStream() ? readFile(item.getContent()) : item.getContent().getBytes("UTF-8");
                writeNode(out, item.getName(), item.getTime(), data);
            }
        } catch (IOException e) {
            throw new PostException(e);
        }
        return out.toByteArray();
    }

    private ArrayList<NodeInputStream.Node> readNodes(int api, String path, String dir, Object... params) throws BaseException {
        final ArrayList<NodeInputStream.Node> nodes = new ArrayList<>();
        // Reads nodes until hasNode is false and passes dir to every readNode. Nodes are collected
        // only from a 200 reply.
        request(api, path, null, in -> {
            NodeInputStream stream = new NodeInputStream(in);
            while (stream.hasNode()) {
                nodes.add(stream.readNode(dir));
            }
        }, params);
        return nodes;
    }

    private String dirOf(String type) {
        // Example: "clientvcf" gives vcfDir and "colleaguejpg" gives imgDir. Any other type gives
        // null as the folder.
        return type.endsWith("vcf") ? vcfDir : type.endsWith("jpg") ? imgDir : null;
    }

    // ---------------------------------------------------------------- account and company

    public String queryBasePermission() throws BaseException {
        // Returns the reply text as it is, without parsing.
        return getString(LoginInfo.RalreZa, "/permission/base", null);
    }

    public PurchaseInfo queryPurchaseProduct() throws BaseException {
        return new PurchaseInfo(getJson(LoginInfo.RalreZa, "/purchase/query", null));
    }

    public String queryLimitInfo() throws BaseException {
        return getString(LoginInfo.RalreZa, "/limit/query", null);
    }

    public void registerDevice(String lang, String deviceId) throws BaseException {
        // Null arguments are dropped; appId goes to the server as client_app.
        request(LoginInfo.RalreZa, "/device/register", null, null, "lang", lang, "device_id", deviceId,
                "client_app", appId);
    }

    public void tokenCheck(String token, int detail) throws BaseException {
        // The explicit token pair makes the server check the given token instead of the session
        // token. detail is sent as a number.
        request(LoginInfo.NoLoginRalreZa, "/token_check", null, null, "token", token, "detail", detail);
    }

    public void sendVCode(String type, String account, String mobile, String areaCode, String lang) throws BaseException {
        request(LoginInfo.NoLoginRalreZa, "/company/send_vcode", null, null, "type", type, "account", account,
                "mobile", mobile, "area_code", areaCode, "lang", lang);
    }

    /** Returns the token that proves the code, for regOpenCorp. */
    public String verifyVCode(String type, String account, String mobile, String areaCode, String vcode) throws BaseException {
        // The null default means a reply without a token gives null, not an empty string.
        return getJson(LoginInfo.NoLoginRalreZa, "/company/verify_vcode", null, "type", type, "account", account,
                "mobile", mobile, "area_code", areaCode, "vcode", vcode).optString("token", null);
    }

    /** Registers a company with its admin account; returns the company id. */
    public String regOpenCorp(String verifyToken, String account, String mobile, String areaCode, String userName,
                              String corpName, String lang, String password, String clientApp, String vendor,
                              int planCount) throws BaseException {
        // verifyToken goes as the token pair and replaces the session token. A reply without
        // corp_id gives "".
        return getJson(LoginInfo.NoLoginRalreZa, "/company/reg_open", null, "token", verifyToken, "account", account,
                "mobile", mobile, "area_code", areaCode, "name", userName, "corp_name", corpName, "lang", lang,
                "password", password, "client_app", clientApp, "vendor", vendor,
                "plan_count", planCount).optString("corp_id");
    }

    /** Registers a company by e-mail (the account is activated from the mail); returns the company id. */
    public String sendActivateEmail(String email, String userName, String corpName, String password,
                                    String mobile, int type, String lang, String clientApp, String vendor,
                                    int planCount) throws BaseException {
        // A reply without corp_id gives "". Null arguments such as mobile are left out of the URL.
        return getJson(LoginInfo.NoLoginRalreZa, "/company/send_activate_email", null, "email", email,
                "name", userName, "corp_name", corpName, "password", password, "mobile", mobile,
                "type", type, "lang", lang,
                "client_app", clientApp, "vendor", vendor, "plan_count", planCount).optString("corp_id");
    }

    /** Opens a company for the personal account the token belongs to. */
    public void openCorp(String token, String name, String corpName, int type, String vendor, int planCount) throws BaseException {
        // The given token replaces the session token for this call. A null one lets the session
        // token go instead.
        request(LoginInfo.NoLoginRalreZa, "/company/open", null, null, "token", token, "name", name,
                "corp_name", corpName, "type", type, "vendor", vendor, "plan_count", planCount);
    }

    public InviteInfo getInviteLink() throws BaseException {
        return new InviteInfo(getJson(LoginInfo.RalreZa, "/company/invite_link", null));
    }

    // ---------------------------------------------------------------- cards

    /** Uploads a card saved by ContactSaver: its vcf, and the original images when flagged. */
    public void addCardToCorp(SyncVcfInfo info, boolean front, boolean back, boolean extra) throws BaseException {
        // Nodes are written in a fixed order: vcf, then front, then back, all stamped with
        // createTime. The vcf is read from vcfDir and the images from Const.DIR_IMG_ORI, not from
        // imgDir. With every flag false, an empty body is still posted.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (extra) {
                writeNode(out, info.vcfId + ".vcf", info.createTime, readFile(vcfDir + info.vcfId + ".vcf"));
            }
            if (front) {
                writeNode(out, info.vcfId + "_front.jpg", info.createTime, readFile(Const.DIR_IMG_ORI + info.vcfId + "_front.jpg"));
            }
            if (back) {
                writeNode(out, info.vcfId + "_back.jpg", info.createTime, readFile(Const.DIR_IMG_ORI + info.vcfId + "_back.jpg"));
            }
        } catch (IOException e) {
            throw new PostException(e);
        }
        // The card's id and creation time also go in the query, beside the node names.
        request(LoginInfo.SyncAPI, "/card/add", out.toByteArray(), null, "vcf_id", info.vcfId,
                "create_time", info.createTime);
    }

    /**
     * Changes a card (or with myCard the user's own card): each part goes with its operation, a
     * removal without content. A null operation leaves that part as it is.
     */
    public void uploadFileV1(boolean myCard, String vcfId, String vcfContent, UPLOAD_FILE_OPERATION vcfOp,
                             String frontPath, UPLOAD_FILE_OPERATION frontOp, String backPath,
                             UPLOAD_FILE_OPERATION backOp) throws BaseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every node gets the same timestamp, and node names are only suffixes. The card itself is
        // named by vcf_id in the query.
        long now = System.currentTimeMillis();
        try {
            if (vcfOp != null) {
                // The vcf node is built from the given text, not read from a file. A remove sends
                // size -1 with no content.
                writeNode(out, ".vcf", now, vcfOp == UPLOAD_FILE_OPERATION.OPERATION_REMOVE ? null : vcfContent.getBytes("UTF-8"));
            }
            if (frontOp != null) {
                writeNode(out, "_front.jpg", now, frontOp == UPLOAD_FILE_OPERATION.OPERATION_REMOVE ? null : readFile(frontPath));
            }
            if (backOp != null) {
                writeNode(out, "_back.jpg", now, backOp == UPLOAD_FILE_OPERATION.OPERATION_REMOVE ? null : readFile(backPath));
            }
        } catch (IOException e) {
            throw new PostException(e);
        }
        // mycard is sent as 1 or 0.
        request(LoginInfo.SyncAPI, "/card/update", out.toByteArray(), null, "mycard", myCard ? 1 : 0, "vcf_id", vcfId);
    }

    /** Uploads files by their names (a card's vcf, or its images with type "image"). */
    public void uploadFile(ArrayList<FileItem> items, String type) throws BaseException {
        // The whole list goes in one body, in list order.
        request(LoginInfo.SyncAPI, "/file/upload", nodes(items.toArray(new FileItem[0])), null, "type", type);
    }

    /**
     * Downloads the named files of a type (clientvcf, clientjpg, colleaguevcf, colleaguejpg); vcf
     * files land in the vcf folder, images in the image folder. A missing file gives a node that
     * does not exist.
     */
    public ArrayList<NodeInputStream.Node> loadPeople(String[] names, String type) throws BaseException {
        // names is sent as one comma-joined value. A null names array sends an empty value, and an
        // unknown type passes a null folder to readNode.
        return readNodes(LoginInfo.SyncAPI, "/card/download", dirOf(type), "type", type, "names", join(list(names)));
    }

    public ArrayList<NodeInputStream.Node> loadGiveBackCardDetail(String[] names, String type) throws BaseException {
        // The same download as loadPeople, with giveback=1 added to the query.
        return readNodes(LoginInfo.SyncAPI, "/card/download", dirOf(type), "type", type, "names", join(list(names)),
                "giveback", 1);
    }

    public void downloadThumb(String name, OutputStream out) throws BaseException {
        // The whole reply is buffered, then written to out, which stays open for the caller. A
        // failing status throws before anything is written.
        request(LoginInfo.FSAPI, "/card/thumb", null, in -> out.write(readAll(in)), "name", name);
    }

    public CardInfo queryCardInfo(String vcfId, String fileName, boolean withCreator, boolean withContribution,
                                  boolean withPermission, boolean withCloudInfo, String lang) throws BaseException {
        // Each boolean goes as 1 or 0. A null vcfId, fileName or lang is left out of the query.
        return new CardInfo(getJson(LoginInfo.SyncAPI, "/card/info", null, "vcf_id", vcfId, "file_name", fileName,
                "creator", withCreator ? 1 : 0, "contribution", withContribution ? 1 : 0,
                "permission", withPermission ? 1 : 0, "cloudinfo", withCloudInfo ? 1 : 0, "lang", lang));
    }

    public void swapFrontBackImg(String fileName) throws BaseException {
        request(LoginInfo.SyncAPI, "/card/swap_image", null, null, "file_name", fileName);
    }

    /** Copies the cards into the company; returns the company copies' file names. */
    public String[] contributeClientToCorp(String... fileNames) throws BaseException {
        // All file names go as one comma-joined value. A reply without a file_name array gives an
        // empty result, not null.
        JSONArray array = getJson(LoginInfo.SyncAPI, "/card/contribute", null, "file_name", join(list(fileNames)))
                .optJSONArray("file_name");
        String[] result = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    public void resubmit_accurate_identify(int flag, String fileName) throws BaseException {
        request(LoginInfo.SyncAPI, "/card/accurate_identify", null, null, "flag", flag, "file_name", fileName);
    }

    public ClientListNum getClientListNum() throws BaseException {
        return new ClientListNum(getJson(LoginInfo.SyncAPI, "/client/count", null));
    }

    /** A page of a client list: {the PeopleInfo array as JSON, the total count}. */
    private String[] clientList(String path, byte[] body, Object... params) throws BaseException {
        // A missing list gives "[]" and a missing total gives "0". A numeric total comes back as
        // its decimal text.
        JSONObject json = getJson(LoginInfo.SyncAPI, path, body, params);
        JSONArray list = json.optJSONArray("list");
        return new String[]{list == null ? "[]" : list.toString(), json.optString("total", "0")};
    }

    private String[] clientList(String type, long user, long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        // desc goes as 1 or 0, and a null tagId or sort is left out. user is always sent; the list
        // methods below pass 0 where the type needs no user.
        return clientList("/client/list", null, "type", type, "user", user, "start", start, "limit", limit,
                "tag_id", tagId, "desc", desc ? 1 : 0, "sort", sort);
    }

    public String[] loadAllClientICanSee(long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        // Each public list method below only fixes the type: icansee, icreate, subordinates,
        // shared2me, shared or ccbshared.
        return clientList("icansee", 0, start, limit, tagId, desc, sort);
    }

    /** The clients the user (0: the current user) created. */
    public String[] loadMyClient(long user, long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        return clientList("icreate", user, start, limit, tagId, desc, sort);
    }

    public String[] loadSubClient(long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        return clientList("subordinates", 0, start, limit, tagId, desc, sort);
    }

    public String[] loadShared2MeClient(long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        return clientList("shared2me", 0, start, limit, tagId, desc, sort);
    }

    public String[] loadMySharedClient(long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        return clientList("shared", 0, start, limit, tagId, desc, sort);
    }

    public String[] loadClientsFromShare(long start, int limit, String tagId, boolean desc, String sort) throws BaseException {
        return clientList("ccbshared", 0, start, limit, tagId, desc, sort);
    }

    public String[] searchClient(String key, String type, long user, String sort, String friendId, long start, int limit) throws BaseException {
        // Uses the search path with the same reply shape. A null key, type, sort or friendId is
        // left out, while user, start and limit are always sent.
        return clientList("/client/search", null, "key", key, "type", type, "user", user, "sort", sort,
                "friend_id", friendId, "start", start, "limit", limit);
    }

    /** The search is the AdvanceSearchPostBody JSON. */
    public String[] advancedsearchClient(String search, int start, int limit, String sort) throws BaseException {
        // The search JSON is posted as the body, while paging and sort stay in the query.
        return clientList("/client/advanced_search", utf8(search), "start", start, "limit", limit, "sort", sort);
    }

    public ArrayList<GiveBackListInfo> loadGiveBackCardList(int offset, int limit) throws BaseException {
        // Hands the raw reply text to GiveBackListInfo.parse.
        return GiveBackListInfo.parse(getString(LoginInfo.SyncAPI, "/giveback/list", null, "offset", offset, "limit", limit));
    }

    /** op: accept or ignore. */
    public void operateGiveBackCard(String fileName, String op) throws BaseException {
        request(LoginInfo.SyncAPI, "/giveback/operate", null, null, "file_name", fileName, "op", op);
    }

    public ArrayList<PersonalChangeInfo> getPersonalChangeInfoHistory(String fileName) throws BaseException {
        return PersonalChangeInfo.parse(getString(LoginInfo.SyncAPI, "/personal_change/history", null, "file_name", fileName));
    }

    public ChangeIdDetailInfo getChangeIdDetailInfo(String changeId) throws BaseException {
        return new ChangeIdDetailInfo(getJson(LoginInfo.SyncAPI, "/personal_change/detail", null, "change_id", changeId));
    }

    /** Marks a personnel change; returns the id of a newer change of that card, or an empty string. */
    public String setPersonnalStatus(String fileName, String changeId, SET_PERSONNEL_STATUS_UPFLAG flag) throws BaseException {
        // The flag is sent in lower case. A reply without change_id gives "".
        return getJson(LoginInfo.SyncAPI, "/personal_change/set_status", null, "file_name", fileName,
                "change_id", changeId, "flag", flag.name().toLowerCase()).optString("change_id");
    }

    // ---------------------------------------------------------------- tags

    public ArrayList<TagInfo> listAllTags() throws BaseException {
        return TagInfo.parse(getString(LoginInfo.TagAPI, "/tag/list", null));
    }

    public ArrayList<TagInfo> createTag(ArrayList<String> names) throws BaseException {
        // The names are posted as a JSON array body, and the reply is parsed as the created tags.
        return TagInfo.parse(getString(LoginInfo.TagAPI, "/tag/create", utf8(new JSONArray(names))));
    }

    public void updateTag(TagInfo tag) throws BaseException {
        request(LoginInfo.TagAPI, "/tag/update", null, null, "tag_id", tag.tag_id, "tag_name", tag.tag_name);
    }

    public void removeTag(ArrayList<String> ids) throws BaseException {
        // All ids are joined into one comma-separated tag_id value.
        request(LoginInfo.TagAPI, "/tag/remove", null, null, "tag_id", join(ids));
    }

    public ArrayList<CardTagInfo> listCardTags(String vcfId) throws BaseException {
        return CardTagInfo.parse(getString(LoginInfo.TagAPI, "/tag/card_list", null, "vcf_id", vcfId));
    }

    public void setCardTag(String vcfId, String[] addIds, String[] deleteIds) throws BaseException {
        // add and del are always sent. Each is an empty string when its array is null or empty.
        request(LoginInfo.TagAPI, "/tag/card_set", null, null, "vcf_id", vcfId, "add", join(list(addIds)),
                "del", join(list(deleteIds)));
    }

    // ---------------------------------------------------------------- notes (follow-up records)

    /** Uploads files (images, audio) for notes; returns the names they are stored under. */
    public String[] addProgressRes(String vcfId, FileItem[] items) throws BaseException {
        // Copies the reply array's entries in order; optString turns any non-string entry into
        // text.
        JSONArray array = getArray(LoginInfo.NoteAPI, "/note/res", nodes(items), "vcf_id", vcfId);
        String[] urls = new String[array.length()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = array.optString(i);
        }
        return urls;
    }

    /** Adds a note of the card; returns its id. */
    public long uploadNoteV1(NoteInfo note) throws BaseException {
        // The note's JSON is posted as the body. A reply without note_id gives 0.
        return getJson(LoginInfo.NoteAPI, "/note/create", utf8(note)).optLong("note_id");
    }

    /** Adds a note made of a text item and/or files. */
    public void uploadNote(FileItem[] items, String vcfId) throws BaseException {
        // updateNote uses the same path. The vcf_id or note_id query decides whether a note is
        // added or changed.
        request(LoginInfo.NoteAPI, "/note/upload", nodes(items), null, "vcf_id", vcfId);
    }

    /** diff: the changed fields (NoteInfo.diff). */
    public void updateNoteV1(JSONObject diff, long noteId) throws BaseException {
        // Only the changed fields are posted, and the note is named in the query.
        request(LoginInfo.NoteAPI, "/note/update", utf8(diff), null, "note_id", noteId);
    }

    public void updateNote(FileItem item, long noteId) throws BaseException {
        request(LoginInfo.NoteAPI, "/note/upload", nodes(new FileItem[]{item}), null, "note_id", noteId);
    }

    public void deleteNote(long noteId, String vcfId) throws BaseException {
        request(LoginInfo.NoteAPI, "/note/delete", null, null, "note_id", noteId, "vcf_id", vcfId);
    }

    private ArrayList<NoteInfo> notes(Object... params) throws BaseException {
        // Every note query goes to /note/list, and the parameter pairs alone decide which notes
        // come back.
        return NoteInfo.parse(getString(LoginInfo.NoteAPI, "/note/list", null, params));
    }

    /** The card's notes, newest first, older than cursor (-1: from the newest). */
    public ArrayList<NoteInfo> queryNoteListV1(String vcfId, long cursor, int limit) throws BaseException {
        return notes("vcf_id", vcfId, "cursor", cursor, "limit", limit);
    }

    /** type: icansee or icreate. */
    public ArrayList<NoteInfo> queryMyNoteList(String type, long cursor, int limit) throws BaseException {
        return notes("type", type, "cursor", cursor, "limit", limit);
    }

    /** type: subordinate (of user) or subordinates (all of mine, user -1). */
    public ArrayList<NoteInfo> queryColleagueNoteList(long user, String type, long cursor, int limit) throws BaseException {
        return notes("type", type, "user", user, "cursor", cursor, "limit", limit);
    }

    public ArrayList<NoteInfo> queryDepartmentNoteList(long department, long cursor, int limit) throws BaseException {
        // The type is fixed to "department", with the department id as its own pair.
        return notes("type", "department", "department", department, "cursor", cursor, "limit", limit);
    }

    /** size: ori or resize. */
    public void downloadNoteImage(String name, OutputStream out, String size) throws BaseException {
        // Works like downloadThumb: the reply is buffered, then written to the caller's stream,
        // which stays open.
        request(LoginInfo.NoteAPI, "/note/image", null, in -> out.write(readAll(in)), "name", name, "size", size);
    }

    /** Binds the audio records to the note audioId (a note id); returns the server's code (0: bound). */
    public int bindAudio(Long audioId, ArrayList<Record> images) throws BaseException {
        JSONArray audio = new JSONArray();
        // Each Record becomes an object with four fields. The array travels as URL-encoded query
        // text, not as a body.
        for (Record record : images) {
            java.util.Map<String, Object> bean = new java.util.HashMap<>();
            bean.put("audio_id", record.getAudioId());
            bean.put("title", record.getTaskName());
            bean.put("duration", record.getDuration());
            bean.put("create_time", record.getCreateTime());
            audio.put(new JSONObject(bean));
        }
        // A reply without code gives 0 as well.
        return getJson(LoginInfo.NoteAPI, "/audio/bind", null, "note_id", audioId, "audio", audio.toString()).optInt("code");
    }

    /** Updates a bound audio: its uploaded file's URL and size, its title, or deletes it; returns the server's code (0: done). */
    public int updateAudioTask(String audioId, boolean isDelete, String title, String fileUrl, long fileSize) throws BaseException {
        // delete goes as 1 or 0. A null title or fileUrl is left out, while size is always sent.
        return getJson(LoginInfo.NoteAPI, "/audio/task", null, "audio_id", audioId, "delete", isDelete ? 1 : 0,
                "title", title, "file_url", fileUrl, "size", fileSize).optInt("code");
    }

    public AddressComponent getAddressComponent(String lat, String lng) throws BaseException {
        return new AddressComponent(getJson(LoginInfo.NoteAPI, "/address/component", null, "lat", lat, "lng", lng));
    }

    public ArrayList<AddressInfo> getAddressPois(String lat, String lng, String lang) throws BaseException {
        return AddressInfo.parse(getString(LoginInfo.NoteAPI, "/address/pois", null, "lat", lat, "lng", lng, "lang", lang));
    }

    // ---------------------------------------------------------------- tasks

    public void createTask(TaskInfo task, int type) throws BaseException {
        // The task's JSON is posted as the body; type goes in the query.
        request(LoginInfo.TaskAPI, "/task/create", utf8(task), null, "type", type);
    }

    /** change: the changed fields (for example state). */
    public void updateTask(JSONObject change, String taskId, long time, int type) throws BaseException {
        // The changed fields are posted as the body; task id, time and type go in the query.
        request(LoginInfo.TaskAPI, "/task/update", utf8(change), null, "task_id", taskId, "time", time, "type", type);
    }

    public void deleteTask(long taskId) throws BaseException {
        request(LoginInfo.TaskAPI, "/task/delete", null, null, "task_id", taskId);
    }

    /**
     * Unfinished tasks grouped into today, expired and upcoming. type designee (user: the one
     * charged; none: all) or assignee (user: the creator); vcfId: the card's; range: one group,
     * after the expireTime cursor (-1: from the start).
     */
    public TaskList queryUnfinishedTaskList(String type, String user, String vcfId, String range, long expireTime, int count) throws BaseException {
        // A null user, vcfId or range is left out, so the server applies no limit for that field.
        return new TaskList(getJson(LoginInfo.TaskAPI, "/task/unfinished", null, "type", type, "user", user,
                "vcf_id", vcfId, "range", range, "expire_time", expireTime, "count", count));
    }

    public ArrayList<TaskList.TaskHeader> queryCompletedTaskList(String type, String user, String vcfId, long uploadTime, int limit) throws BaseException {
        return TaskList.TaskHeader.parse(getString(LoginInfo.TaskAPI, "/task/completed", null, "type", type,
                "user", user, "vcf_id", vcfId, "upload_time", uploadTime, "limit", limit));
    }

    public TaskDetail queryTaskDetail(long taskId) throws BaseException {
        return new TaskDetail(getJson(LoginInfo.TaskAPI, "/task/detail", null, "task_id", taskId));
    }

    /** Today's and all unfinished tasks of the user, or of the card when vcfId is given. */
    public TodayTaskInfo queryTodayTaskInfo(String vcfId) throws BaseException {
        return new TodayTaskInfo(getJson(LoginInfo.TaskAPI, "/task/today", null, "vcf_id", vcfId));
    }

    // ---------------------------------------------------------------- colleagues

    private ArrayList<ColleagueListInfo> colleagues(Object... params) throws BaseException {
        // With no parameters only the token is sent, which asks for all colleagues.
        return ColleagueListInfo.parse(getString(LoginInfo.RalreZa, "/colleague/list", null, params));
    }

    public ArrayList<ColleagueListInfo> getAllColleagues() throws BaseException {
        return colleagues();
    }

    public ArrayList<ColleagueListInfo> getDepartmentColleague(long department) throws BaseException {
        return colleagues("department", department);
    }

    public ArrayList<ColleagueListInfo> getColleagueSubordinate(long user) throws BaseException {
        return colleagues("superior", user);
    }

    public ArrayList<DepartmentInfo> getDepartmentList(boolean ignoreDefault) throws BaseException {
        // ignore_default is sent as 1 or 0.
        return DepartmentInfo.parse(getString(LoginInfo.RalreZa, "/department/list", null, "ignore_default", ignoreDefault ? 1 : 0));
    }

    public ColleagueInfo getColleagueInfo(String user) throws BaseException {
        return new ColleagueInfo(getJson(LoginInfo.RalreZa, "/colleague/info", null, "user_id", user));
    }

    /** type 1: everyone, 5: my subordinates, 6: without admins and read-only users. */
    public ArrayList<StaffInfo> loadCorpColleagues(int type) throws BaseException {
        return StaffInfo.parse(getString(LoginInfo.RalreZa, "/colleague/staff", null, "type", type));
    }

    public SuperiorInfo getSuperiorDetail() throws BaseException {
        return new SuperiorInfo(getJson(LoginInfo.RalreZa, "/colleague/superior", null));
    }

    public GradeInfo getGradeInfo() throws BaseException {
        return new GradeInfo(getJson(LoginInfo.RalreZa, "/colleague/grade", null));
    }

    /** The user's own card when it changed after uploadTime (updateflag 1). */
    public OwnInformation getOwnInformation(long uploadTime) throws BaseException {
        // The call goes to the sync API, not the account API, with uploadTime as the cutoff.
        return new OwnInformation(getJson(LoginInfo.SyncAPI, "/card/own", null, "upload_time", uploadTime));
    }

    /** The bean's JSON as UTF-8; a bean that cannot be written counts as a data format error. */
    private static byte[] utf8(BaseJsonObj bean) throws BaseException {
        try {
            // toJSONObject can throw JSONException; its JSONObject is then encoded as UTF-8 text
            // by utf8(Object).
            return utf8(bean.toJSONObject());
        } catch (JSONException e) {
            throw new BaseException(BaseException.JSON_DATA_FORMAT_ERROR, e);
        }
    }
}
