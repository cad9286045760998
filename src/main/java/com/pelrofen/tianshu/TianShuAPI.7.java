package com.pelrofen.tianshu;
import com.pelrofen.tianshu.account.AccountApi;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.LogInfoInvalidException;
import com.pelrofen.tianshu.exception.TianShuException;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.helpers.DefaultHandler;

public class TianShuAPI {
    
    static final byte[] crlf = {'\r', '\n'};
    static ApiAdapter adapter = new DefaultAdapter();
    static final UserInfo userInfo = new UserInfo();
    public static String uploadVersion = "1.0";
    static WeakReference<LoginListener> listenerRef;
    public static int sApiType = 0;

    static TokenUpdateListener tokenUpdateListener;
    static AccountApi accountApi;
    private static String loginPassword; // save users' password
    private static String clientId2; // used for relogin
    private static String clientSecret; // used for relogin

    //for relogin
    //login
    private static String account;
    private static String client;
    private static String clientId;
    private static String clientApp;

    private static int loginType = 0; //default 0

    //login by oauth
    private static String accountEmail;
    private static String accountMobile;
    private static String nickname;

    public interface LoginListener {
        public void onLogin(LoginInfo loginInfo);
        public void onFatalError(int errorCode);
    }

    public interface TokenUpdateListener {

        int TYEP_LOGIN = 0;
        int TYPE_UPDATE = 1;
        int TYPE_RELOGIN = 2;

        void onTokenUpdate(UserInfo userInfo, int type);
    }

    public interface ProgressListener {
        int STEP_ONE = 0;
        int STEP_TWO = 1;
        int STEP_THREE = 1;
        int STEP_POST = 0;
        int STEP_READ = 1;
        
        void onConnection();
        void onProgress(int step, long written, long total);
        boolean onCancel();
        void onComplete();
    }

    public interface DownloadListener {
        void onUpdate(String name, int type, int action, long size, long time, InputStream is);
    }

    /***
     * 响应结果Handler
     */
    abstract static class ResponseHandler {
        void post(ApiListener apiLitener) throws IOException {}
        abstract void onResponseOk(ApiListener apiLitener, int length) throws TianShuException;
    }

    public static class TemplateListParser {
        int timestamp = -1;
        ArrayList<Template> templates = new ArrayList<>();
        DefaultHandler handler = new TemplateListHandler(this);

        public ArrayList<Template> getTemplates() {
            return templates;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public void parse(InputStream is) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // the parser does not support these features
                }
                factory.newSAXParser().parse(is, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Template {
        String id;
        String name;
        int size;
        String version;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }

        public String getVersion() {
            return version;
        }
    }

    public static class VerifyCodeResult {
        public int errorCode;
        public String vCode;
        public String accountFlag;

        public VerifyCodeResult(String vcode, String connType) {
            this.vCode = vcode;
            this.accountFlag = connType;
        }

        public void  setVCode(String vcode) {
            this.vCode = vcode;
        }

        public String getVCode() {
            return vCode;
        }

        public void setAccountFlag(String connType) {
            this.accountFlag = connType;
        }

        public String getAccountFlag() {
            return accountFlag;
        }
    }

    public static class EmailQueryResult {
        String [] emails;
        int result;
        public EmailQueryResult() {

        }

        public void setEmails (String [] emails) {
            this.emails = emails;
        }

        public String [] getEmails() {
            return emails;
        }

        public void setResult (int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        public EmailQueryResult(int result, String [] emails) {
            this.result = result;
            this.emails = emails;
        }
    }



    public static class AccountInfo {
        int emailState;
        int mobileState;
        String boundAccount;
        String userId;
        String products;
        String type;
        String user;
        public AccountInfo(String user, String type) {
            this.user = user;
            this.type = type;
        }

        public void setEmailState(int state) {
            this.emailState = state;
        }

        public int getEmailState() {
            return emailState;
        }

        public void setMobileState(int state) {
            this.mobileState = state;
        }

        public int getMobileState() {
            return mobileState;
        }

        public void setBoundAccount(String account) {
            this.boundAccount = account;
        }

        public String getBoundAccount() {
            return boundAccount;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return this.userId;
        }

        public void setProducts(String products) {
            this.products = products;
        }

        public String getProducts() {
            return products;
        }

        public String getType() {
            return type;
        }

        public String getUser() {
            return user;
        }
    }

    static int logLevel = 0;

    private static void reLogin() throws TianShuException {
        if (loginType == 2) {
            try {
                loginOAuth(accountEmail, accountMobile, client, clientId, clientApp, nickname);
            } catch (LogInfoInvalidException e) {
                // 如果登录失败，则重新同步SNS账号
                SnsLoginResult result = TianShuAPI.adapter.snsLogin(accountEmail, account, loginPassword);
                if (result != null) {
                    loginOAuth(accountEmail, result.token, client, clientId, clientApp);
                }
            }
        } else if (loginType == 1) {
            String local = "device";
            login2(account, loginPassword, client, clientId, clientApp, local, clientSecret);
        } else if (loginType == 0) {
            String local = account.contains("@") ? "email" : "mobile";
            login2(account, loginPassword, client, clientId, clientApp, local, clientId2);
        }
    }
    /**
     * List files by parent id
     *
     * @param parentId File id of parent folder(or root id)
     * @param imageType Image type
     * @return List files response
     */
    public static String listFile(String parentId, String imageType) throws TianShuException {
        final String[] listFiles = new String[1];
        if (parentId == null || imageType == null)
            logd("listFile parentId or listType error");
        else
            request("/list_file" + "?version=1.0" + "&token=" + userInfo.getToken() + "&parent_id=" + parentId + "&list_type=" + imageType,
                    new ListFileHandler(listFiles), 17);
        return listFiles[0];
    }

    public static int[] queryCardProfile(String cardId,  String key, OutputStream os, ProgressListener listener) throws TianShuException {
        return queryCardProfile(cardId, key, os, listener, false);
    }

    public static String queryProductList(String propertyID, String language, String currencyType, String paypalEnv) throws TianShuException {
        String paramString = "/query_products?property_id=" + UrlEncoder.encodeUTF8(propertyID)
                + "&language=" + language + "&currency=" + currencyType + "&token=" + getToken();
        paramString = paramString + "&release=" + paypalEnv;
        final String[] response = new String[1];
        request(paramString, new QueryProductsHandler(response), 7);
        return response[0];
    }

    public static String queryUser(String type, String value) throws TianShuException {
        String reqUri = "/query?" + type + "=" + (value == null ? "" : UrlEncoder.encodeUTF8(value));
        StringBuffer result = new StringBuffer();
        request(reqUri, new QueryUserHandler(result), 0);
        return result.toString();
    }


    private static TokenResult loginWithCredentials(String account, String areaCode, String vcode, String connType, String vcodeToken, String appVersion, String deviceModel, String os, String pushToken) throws TianShuException {
        String uri = "/verify_emailsms_vcode?reason=" + UrlEncoder.encodeUTF8(connType) + "&account=" + UrlEncoder.encodeUTF8(account) + "&vcode=" + UrlEncoder.encodeUTF8(vcode);
        if (vcodeToken != null) {
            uri += "&vcode_token=" + UrlEncoder.encodeUTF8(vcodeToken);
        }
        if (areaCode != null)
            uri += "&area_code=" + UrlEncoder.encodeUTF8(areaCode);
        uri += "&fast_login=1" + "&client=" + appVersion + "&client_id=" + deviceModel + "&client_app=" + os + "&apn_token=" + pushToken;
        final TokenResult tr = new TokenResult();
        request(uri, new VerifyEmailSmsHandler(tr), 0);
        return tr;
    }

    public static String nearbyStart(String token, String latitude, String longitude, String profile, String message, boolean anonymous) throws TianShuException {
        return nearbyStart(token, latitude, longitude, profile, message, anonymous, null, 0);
    }

    public static String regActivateByToken(String account, String token, String client) throws TianShuException {
        return regActivateByToken(account, token, client, null);
    }

    /**
     * 设置APIadapter
     */
    public static void setAdapter(ApiAdapter adapter, String uploadVersion, LoginListener loginListener) {
        setAdapter(adapter, uploadVersion, loginListener, 1);
    }

    public static void setAdapter(ApiAdapter adapter, String uploadVersion, LoginListener loginListener, int apiType) {
        System.setProperty("http.keepAlive", "false");
        TianShuAPI.adapter = adapter;
        if (uploadVersion != null) {
            TianShuAPI.uploadVersion = uploadVersion;
        }
        listenerRef = new WeakReference<LoginListener>(loginListener);
        sApiType = apiType;
        UserInfo.switchApis(sApiType);
        accountApi = new AccountApi(sApiType, new ApiCallback());
    }

    /**
     * Delete file
     *
     * @param fileContent File content to delete
     * @return Delete result
     */
    public static String deleteFile(String fileContent) throws TianShuException {
        final String[] deleteResult = new String[1];
        if (fileContent == null)
            logd("deleteFile fileContent is null");
        else
            request("/delete_file" + "?version=1.0" + "&token=" + userInfo.getToken(), new DeleteFileHandler(fileContent, deleteResult), 17);
        return deleteResult[0];
    }

    /**
     * Revert folder
     *
     * @param folderName Folder name
     * @param lastModify Folder last modify time stamp
     * @return Folder last operation
     */
    public static int revertFolder(String folderName, long lastModify) throws TianShuException {
        final int[] lastOperation = new int[1];
        String uri = "/revert_folder?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName) + "&folder_time=" + lastModify;
        Vector<Long> result = new Vector<Long>();
        request(uri, new RevertFolderHandler(lastOperation), 1);
        return lastOperation[0];
    }

    public static void sendSmsVCode(String connType, String areaCode, String account, String appVersion) throws TianShuException {
        sendSmsVCode(connType, areaCode, account, appVersion, null);
    }

    /**
     * Share file
     *
     * @param fileContent File content to share
     * @return Share result
     */
    public static String shareFile(String fileContent) throws TianShuException {
        final String[] shareResult = new String[1];
        if (fileContent == null)
            logd("shareFile fileContent is null");
        else
            request("/share_file" + "?version=1.0" + "&token=" + userInfo.getToken() + "&file_id=" + fileContent, new ShareFileHandler(shareResult), 17);
        return shareResult[0];
    }

    /**
     * Create file
     *
     * @param folderName Folder name
     * @param fileName File name
     * @param fileLength File length
     * @param clientRevision File ctime
     * @param listener Progress listener
     * @return Create file result
     */
    public static String createFile(String folderName, String fileName, long fileLength, int clientRevision, ProgressListener listener, String prefix, String flag) throws TianShuException {
        String uri = "/create_file" + "?token=" + getToken()
        + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
        + "&file_size=" + fileLength
        + "&client_revision=" + clientRevision;
        if (fileName != null) {
            uri += "&file_name=" + UrlEncoder.encodeUTF8(fileName);
        } else {
            if (prefix != null) {
                uri += "&prefix=" + UrlEncoder.encodeUTF8(prefix);
            }
            if (flag != null) {
                uri += "&postfix=" + UrlEncoder.encodeUTF8(flag);
            }
        }
        StringBuffer result = new StringBuffer();
        request(uri, new CreateFileHandler(listener, result), 1);
        if (listener != null) {
            listener.onComplete();
        }
        return result.toString();
    }

    /**
     * Modify file
     *
     * @param folderName Folder name
     * @param fileName File name
     * @param fileLength File length
     * @param clientRevision File ctime
     * @param listener Progress listener
     * @return Modify file result
     */
    public static String modifyFile(String folderName, String fileName, long fileLength, int clientRevision, ProgressListener listener) throws TianShuException {
        String uri = "/modify_file" + "?token=" + getToken()
        + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
        + "&file_name=" + UrlEncoder.encodeUTF8(fileName)
        + "&file_size=" + fileLength
        + "&client_revision=" + clientRevision;
        StringBuffer result = new StringBuffer();
        request(uri, new ModifyFileHandler(listener, result), 1);
        if (listener != null) {
            listener.onComplete();
        }
        return result.toString();
    }

    // Reads a header line, then records of "id action", time, name and, for actions 1 and 3, the file data.
    // Returns the id of the last record that was read completely.
    static int parseDownloadStream(InputStream is,
            int streamLength, DownloadListener listener,
            ProgressListener pListener) {
        int lastId = -1;
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(32);
            int buff = is.read();
            if (buff == -1) {
                return -1;
            }
            while (buff != '\r') {
                if (buff == -1) {
                    throw new EOFException();
                }
                outStream.write(buff);
                buff = is.read();
            }
            is.read(); // skip \n
            String line = outStream.toString();
            logd("download>> " + line);
            int length = line.length() + 2;
            buff = is.read();
            while (buff != -1 && !isCanceled()) {
                outStream.reset();
                while (buff != '\r') {
                    if (buff == -1) {
                        throw new EOFException();
                    }
                    outStream.write(buff);
                    buff = is.read();
                }
                is.read(); // skip \n
                line = outStream.toString();
                length += 2 + line.length();
                logd("download>> " + line);
                int btPos = line.indexOf(' ');
                int id = Integer.parseInt(line.substring(0, btPos));
                String atStr = line.substring(btPos + 1);
                int action = ActionType.strToAction(atStr);
                if ("Null".equals(atStr)) {
                    listener.onUpdate(null, id, action, 0, 0, null);
                    lastId = id;
                    break;
                }
                outStream.reset();
                while ((buff = is.read()) != '\r') {
                    if (buff == -1) {
                        throw new EOFException();
                    }
                    outStream.write(buff);
                }
                is.read(); // skip \n
                line = outStream.toString();
                length += 2 + line.length();
                long millisec = Long.parseLong(line.substring(line.indexOf('=') + 1));
                logd("download>>Time=" + millisec);
                outStream.reset();
                while ((buff = is.read()) != '\r') {
                    if (buff == -1) {
                        throw new EOFException();
                    }
                    outStream.write(buff);
                }
                is.read(); // skip \n
                line = outStream.toString();
                length += 2 + line.length();
                String name = line.substring(line.indexOf('=') + 1);
                logd("download>>name=" + name);
                switch (action) {
                case 1:
                case 3:
                    outStream.reset();
                    while ((buff = is.read()) != '\r') {
                        if (buff == -1) {
                            throw new EOFException();
                        }
                        outStream.write(buff);
                    }
                    is.read(); // skip \n
                    length += 2;
                    line = outStream.toString();
                    logd("download>>" + line);
                    int fileLength = Integer.parseInt(line.substring(line.indexOf('=') + 1));
                    listener.onUpdate(name, id, action, fileLength, millisec, is);
                    length += fileLength;
                    is.read(); // skip \r
                    is.read(); // skip \n
                    break;
                case 2:
                    listener.onUpdate(name, id, action, 0, millisec, null);
                    break;
                default:
                    break;
                }
                is.read(); // skip \r
                is.read(); // skip \n
                try {
                    buff = is.read(); // first char of the next record or -1
                } catch (EOFException e) {
                    e.printStackTrace();
                    break;
                }
                length += 2;
                if (pListener != null) {
                    pListener.onProgress(ProgressListener.STEP_READ, length, streamLength);
                }
                lastId = id;
            }
            if (pListener != null) {
                pListener.onProgress(ProgressListener.STEP_READ, length, streamLength);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lastId;
    }

    /**
     * Register by a device id
     *
     * @param bluetoothId Bluetooth id(device id)
     */
    public static void register(String bluetoothId, String password, String language) throws TianShuException {
        request("/reg_device?device=" + bluetoothId + "&password=" + toMD516(password + "_ExampleCo") + (language == null ? "" : ("&language=" + language)), null, 0);
    }

    public static void updateToken() throws TianShuException {
        if (accountApi != null) {
            try {
                accountApi.updateToken();
            } catch (BaseException e) {
                throw new TianShuException(e.code, e.getMessage());
            }
        } else {
            updateToken(86400);
            if (null != tokenUpdateListener) {
                tokenUpdateListener.onTokenUpdate(userInfo, TokenUpdateListener.TYPE_UPDATE);
            }
        }
    }

    private static VerifyCodeResult sendEmailSmsWithVerify(String type, String account, String accountType, String areaCode, String language, String clientApp) throws TianShuException {
        String uri = "/send_emailsms_with_verify?type=" + UrlEncoder.encodeUTF8(type)
                + "&account=" + UrlEncoder.encodeUTF8(account)
                + "&account_type=" + UrlEncoder.encodeUTF8(accountType)
                + "&language=" + language
                + "&area_code=" + UrlEncoder.encodeUTF8(areaCode)
                + "&client_app=" + clientApp;
        VerifyCodeResult result = new VerifyCodeResult(null, null);
        request(uri, new SendEmailSmsHandler(result), 0);
        return result;
    }

    private static boolean isEmpty(String str) {
        return str == null || str.equals("");
    }

    /**
     * @param os Output stream
     */
    public static void downloadFile(String fileContent, OutputStream os, ProgressListener listener, long lastAccessTime) throws TianShuException {
        if (fileContent == null || os == null) {
            logd("downloadFile fileId or os error");
        } else {
            request("/download_file" + "?version=1.0" + "&token=" + userInfo.getToken() + "&file_id=" + fileContent, new DownloadFileHandler(listener, os, lastAccessTime), 17);
        }
    }

    private static int downloadToStream(String url, OutputStream os, ProgressListener listener) throws TianShuException {
        int []length = new int[1];
        length[0] = 1;
        request(url, new DownloadProgressHandler(listener, os, length), 5);
        return length[0];
    }

    public static synchronized void loginOAuth(String account, String authString, String client, String nickname, String loginFlag) throws TianShuException {
        loginOAuth(account, authString, client, nickname, loginFlag, null);
    }

    public static void uploadFeedback(String userEmail, String appVersion, String phoneModel, String osVersion, String userMsg, String category, InputStream is, boolean hasLogs) throws TianShuException {
        uploadFeedback(userEmail, appVersion, phoneModel, osVersion, userMsg, category, is, hasLogs, false);
    }

    private static void request(String path, ResponseHandler responseHandler, int type) throws TianShuException {
        request(path, responseHandler, type, true);
    }

    private static void request(String path, ResponseHandler responseHandler, int type, boolean enableExpire) throws TianShuException {
        request(path, responseHandler, type, enableExpire, 60000);
    }

    private static void request(String path, ResponseHandler responseHandler, int type, boolean enableExpire, int readTimeout) throws TianShuException {
        request(path, responseHandler, type, enableExpire, readTimeout, false);
    }

    private static void request(String path, ResponseHandler responseHandler, int type, boolean enableExpire, int readTimeout, boolean standardApi) throws TianShuException {
        doRequest(path, responseHandler, type, enableExpire, readTimeout, standardApi, false);
    }

    static String replaceToken(String url, String token) {
        int startPos = url.indexOf("token=");
        if (startPos != -1) {
            int endPos = url.indexOf("&", startPos);
            String temp;
            if (endPos == -1) {
                temp = url.substring(startPos + 6);
            } else {
                temp = url.substring(startPos + 6, endPos);
            }
            if (token != null && !token.equals(temp)) {
                if (temp.length() > 0) {
                    url = url.replace(temp, token);
                } else {
                    url = url.replace("token=", "token=" + token);
                }
            }
        }
        return url;
    }

    public static void login2(String account, String pswd, String appVersion, String deviceModel,
                              String os, String mode, String uuid) throws TianShuException {
        login2(account, pswd, appVersion, deviceModel, os, mode, uuid, -1, null, null);
    }

    public static void login2(String account, String pswd, String appVersion, String deviceModel,
                              String os, String mode, String uuid, long tokenTime, String tokenInfo) throws TianShuException {
        login2(account, pswd, appVersion, deviceModel, os, mode, uuid, tokenTime, tokenInfo, null);
    }

    public static void login2(String account, String pswd, String appVersion, String deviceModel,
                              String os, String mode, String uuid, long tokenTime, String tokenInfo, String subAccount) throws TianShuException {
        login2(account, pswd, appVersion, deviceModel, os, mode, uuid, tokenTime, tokenInfo, subAccount, -1, null, null, false);
    }

}
