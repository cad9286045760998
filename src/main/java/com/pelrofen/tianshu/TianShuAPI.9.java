package com.pelrofen.tianshu;

import com.pelrofen.tianshu.account.AccountApi;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.base.BaseJsonObj;
import com.pelrofen.tianshu.base.MobileLoginDeviceTooMuchException;
import com.pelrofen.tianshu.exception.MobileLoginDeviceTooMuchTianshuException;
import com.pelrofen.tianshu.exception.TianShuException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class TianShuAPI {

    private static String clientId;
    private static String clientApp;

    private static String account;
    private static String loginPassword;

    private static String accountEmail;
    private static String accountMobile;
    private static String nickname;

    public static interface TokenUpdateListener {

        /**
         * Spelled TYEP_LOGIN; callers must use this exact name.
         */
        static public final int TYEP_LOGIN = 0;

        static public final int TYPE_UPDATE = 1;

        static public final int TYPE_RELOGIN = 2;

        /**
         * notify you get a new token
         * 
         * @param userinfo
         *            user info gotten together with token
         * @param type
         *            one of TYEP_LOGIN, TYPE_UPDATE or TYPE_RELOGIN
         */
        public void onTokenUpdate(UserInfo userinfo, int type);
    }

    /**
     * Held weakly so registering a listener does not keep it alive; get() may return null once it
     * is collected.
     */
    static WeakReference<LoginListener> lisldr;

    public static interface LoginListener {
        public void onLogin(LoginInfo user);

        public void onFatalError(int code);
    }

    /**
     * AccountApi used for login instead of the built-in request when set
     */
    static AccountApi accountApi;

    public static void login2(String userid, String deviceId, String password, String platform, String language,
            String version, String mobile, long reloginToken, String app, boolean store, String serialNum)
            throws TianShuException {
        // Same as the full overload with lnn -1 and no location or operator. Note that store and
        // serialNum swap places between the two signatures.
        login2(userid, deviceId, password, platform, language, version, mobile, reloginToken, app, serialNum, -1,
                null, null, store);
    }

    public static void login2(String userid, String deviceId, String password, String platform, String language,
            String version, String mobile, long reloginToken, String app, String serialNum, int lnn,
            String location, String opr, boolean store) throws TianShuException {
        if (accountApi != null) {
            try {
                accountApi.login(userid, version, deviceId, mobile, password, platform, language, reloginToken, app, store, serialNum);
                // Reached only when the AccountApi login returned without throwing.
                terminateSync(false);
            } catch (BaseException e) {
                // The listener is notified before the exception is rethrown, and only when the
                // weak reference still holds it.
                if (lisldr.get() != null) {
                    lisldr.get().onFatalError(e.code);
                }
                // The device-limit case keeps its own subclass so callers can read the maximum
                // login device count; every other BaseException keeps only its code and message.
                if (e instanceof MobileLoginDeviceTooMuchException) {
                    throw new MobileLoginDeviceTooMuchTianshuException(e.code, e.getMessage(),
                            ((MobileLoginDeviceTooMuchException) e).getMaxLoginDeviceCount());
                } else {
                    throw new TianShuException(e.code, e.getMessage());
                }
            }
        } else {
            // Without an AccountApi, reloginToken, app, serialNum and store are not passed on to
            // the other overload.
            login2(userid, deviceId, password, platform, language, version, mobile, null, lnn, location, opr);
        }
    }

    /**
     * login through the configured AccountApi; does nothing when none is set
     */
    public static void login2(String userid, String deviceId, String password, String platform, String language,
            String version, String mobile, long reloginToken, String app, String imei, boolean store)
            throws TianShuException {
        // Unlike the overload above, this one neither notifies the login listener nor keeps the
        // device-limit subclass when it converts a BaseException.
        if (accountApi != null) {
            try {
                accountApi.login(userid, version, deviceId, mobile, password, platform, language, reloginToken, app, imei, store);
                terminateSync(false);
            } catch (BaseException e) {
                throw new TianShuException(e.code, e.getMessage());
            }
        }
    }

    /**
     * builds the query string of a login request
     */
    static String buildLoginParams(String userid, String deviceId, String password, String platform, String language,
            String version, String mobile, String app, String network, String location, String opr, String imei,
            int lnn, String sn, String gcm) {
        StringBuffer params = new StringBuffer();
        String userId = userInfo.getUserID();
        // Only password, platform, version, app and mobile go through UrlEncoder; the other values
        // are appended as given. USERID is added only when the shared userInfo already holds an
        // id.
        params.append("ID=").append(userid).append("&D=").append(deviceId).append("&P=")
                .append(UrlEncoder.encodeUTF8(password)).append("&PL=").append(UrlEncoder.encodeUTF8(platform))
                .append("&PV=").append(UrlEncoder.encodeUTF8(version)).append("&LANG=").append(language)
                .append(userId == null ? "" : "&USERID=" + userId);

        if (app != null)
            params.append("&VE=" + UrlEncoder.encodeUTF8(app));
        if (mobile != null)
            params.append("&M=" + UrlEncoder.encodeUTF8(mobile));
        if (network != null)
            params.append("&N=" + network);
        if (opr != null)
            params.append("&OP=" + opr);
        if (location != null)
            params.append("&L=" + location);
        if (imei != null)
            params.append("&IMEI=" + imei);
        // always add lnn
        params.append("&LNN=" + lnn);
        if (sn != null)
            params.append("&sn=" + sn);
        if (gcm != null)
            params.append("&GCM=" + gcm);

        return params.toString();
    }

    static final UserInfo userInfo = new UserInfo();

    /**
     * Returns the text between the first "token=" and the next "&", or to the end when no "&"
     * follows; 6 is the length of "token=". For "a?token=ab12&x=1" the result is "ab12". Returns
     * null when "token=" does not occur.
     */
    static String extractToken(String url) {
        String token = null;
        int index, nextIndex;
        index = url.indexOf("token=");
        if (index != -1) {
            nextIndex = url.indexOf("&", index);
            if (nextIndex == -1) {
                token = url.substring(index + 6);
            } else {
                token = url.substring(index + 6, nextIndex);
            }
        }
        return token;
    }

    /**
     * may throw TianShuException
     */
    private static String fetchValue(String url, String name) throws TianShuException {
        // One-element array so the handler can hand back its result; returns null if the handler
        // never sets it.
        final String[] value = new String[1];
        request(url, new SingleValueHandler(name, value), 1);
        return value[0];
    }

    static ApiAdapter adapter = new DefaultAdapter();

    /**
     * Carriage return followed by line feed.
     */
    static final byte[] crlf = new byte[] {
            '\r', '\n'
    };

    static abstract class ResponseHandler {

        abstract void onResponseOk(ApiListener listener, int type) throws TianShuException;

        /**
         * The default sends nothing; handlers that need to write a request body override it.
         */
        void post(ApiListener listener) throws IOException {

        }
    }

    public static interface ProgressListener {
        static final int STEP_POST = 0;
        static final int STEP_ONE = STEP_POST;

        static final int STEP_READ = 1;
        /**
         * STEP_TWO and STEP_THREE share the value of STEP_READ, so a listener cannot tell them
         * apart by the step value.
         */
        static final int STEP_TWO = STEP_READ;
        static final int STEP_THREE = STEP_READ;

        public void onConnection();

        public void onProgress(int step, long current, long total);

        public boolean onCancel();

        public void onComplete();
    }

    public static class TemplateList {
        /**
         * -1 until the handler sets a value from parsed XML.
         */
        int timestamp = -1;

        ArrayList<Template> templates = new ArrayList<Template>();

        /**
         * The handler is bound to this list and writes into timestamp and templates while parsing.
         */
        DefaultHandler handler = new TemplateHandler(this);

        public int getTimestamp() {
            return timestamp;
        }

        public ArrayList<Template> getTemplates() {
            return templates;
        }

        public void parse(InputStream ins) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // keep external entities out where the parser supports it
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
            try {
                SAXParser file2list = factory.newSAXParser();
                file2list.parse(ins, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Template {
        String id, name, version;
        int size;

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

    public static interface DownloadListener {
        public void onUpdate(String id, int type, int progress, long current, long total, InputStream ins);
    }

    public static class FeatureResult implements Serializable {

        /**
         * Fixed so that serialized instances stay readable as long as the fields are unchanged.
         */
        private static final long serialVersionUID = 1L;

        String vcf, hcid, hcUserId, themeId, template, hcData;
        long timestamp;

        /**
         * Sets hcid and leaves hcUserId null; buildByUserId does the reverse. Read the getter that
         * matches the builder used.
         */
        public static FeatureResult build(String vcf, String hcid, long timestamp, String themeid, String template,
                String hcdata) {
            FeatureResult result = new FeatureResult();
            result.vcf = vcf;
            result.hcid = hcid;
            result.timestamp = timestamp;
            result.themeId = themeid;
            result.template = template;
            result.hcData = hcdata;
            return result;
        }

        public static FeatureResult buildByUserId(String vcf, String hcuserid, long timestamp, String themeid,
                String template, String hcdata) {
            FeatureResult result = new FeatureResult();
            result.vcf = vcf;
            result.hcUserId = hcuserid;
            result.timestamp = timestamp;
            result.themeId = themeid;
            result.template = template;
            result.hcData = hcdata;
            return result;
        }

        public String getHcUserId() {
            return hcUserId;
        }

        public String getHcdata() {
            return hcData;
        }

        public String getHcid() {
            return hcid;
        }

        public String getTemplate() {
            return template;
        }

        public String getThemeid() {
            return themeId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getVcf() {
            return vcf;
        }

        @Override
        public String toString() {
            // Logs only the length of vcf, not its content.
            return "FeatureResult [vcf_size=" + (vcf != null ? vcf.length() : "null") + ", hcUserid=" + hcUserId
                    + ", timestamp=" + timestamp + ", themeid=" + themeId + ", template=" + template + ", hcdata="
                    + hcData + "]";
        }
    }

    public static class EmailQueryResult {
        int result;
        String[] emails;

        /**
         * Leaves result at 0 and emails null until the setters are called.
         */
        public EmailQueryResult() {

        }

        public String[] getEmails() {
            return emails;
        }

        public int getResult() {
            return result;
        }

        public void setEmails(String[] emails) {
            this.emails = emails;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public EmailQueryResult(int result, String[] emails) {
            super();
            this.result = result;
            this.emails = emails;
        }
    }

    public static class AccountInfo {
        String userId;
        int mobileState;
        int emailState;
        String boundAccount;
        String user;
        String type;
        String products;

        /**
         * Only user and type are set here; the ids and states stay null or 0 until set.
         */
        public AccountInfo(String user, String type) {
            this.user = user;
            this.type = type;
        }

        public String getBoundAccount() {
            return boundAccount;
        }

        public int getEmailState() {
            return emailState;
        }

        public int getMobileState() {
            return mobileState;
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

        public String getUserId() {
            return userId;
        }

        public void setBoundAccount(String boundAccount) {
            this.boundAccount = boundAccount;
        }

        public void setEmailState(int emailState) {
            this.emailState = emailState;
        }

        public void setMobileState(int mobileState) {
            this.mobileState = mobileState;
        }

        public void setProducts(String product) {
            this.products = product;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }

    public static class QueriedUserInfo extends BaseJsonObj {
        public String user_id;
        public String[] emails;
        public String[] mobiles;
        public String main_email;
        public String main_mobile;

        public QueriedUserInfo(JSONObject json) {
            super(json);
        }
    }

    public static class VerifyCodeResult {
        // verify code:
        public String vCode;
        public String accountFlag;
        /**
         * Not set by the constructor; it stays 0 until assigned.
         */
        public int errorCode;

        public VerifyCodeResult(String vCode, String accountFlag) {
            super();
            this.vCode = vCode;
            this.accountFlag = accountFlag;
        }

        public String getAccountFlag() {
            return accountFlag;
        }

        public String getVCode() {
            return vCode;
        }

        public void setAccountFlag(String accountFlag) {
            this.accountFlag = accountFlag;
        }

        public void setVCode(String vcode) {
            this.vCode = vcode;
        }
    }

    public static class TokenResult {
        /**
         * regState holds these as strings, not numbers.
         */
        public static final String STATE_HAS_REGISTERED = "1";

        public static final String STATE_NOT_REGISTERED = "0";

        /**
         * Values compared against errorCode after a verify-code request.
         */
        public static final int ERROR_CODE_VERIFY_VCODE_PARAMETER_UNACCEPTABLE = 101;
        public static final int ERROR_CODE_VERIFY_VCODE_INVALID_VCODE = 107;
        public static final int ERROR_CODE_VERIFY_VCODE_UNAVAILABLE = 211;

        // return with getToken()
        public String token;
        public int tokenExpire;
        public String tokenPwd;
        public String regState;
        public int errorCode;

        public int getErrorCode() {
            return errorCode;
        }

        public String getRegState() {
            return regState;
        }

        public String getToken() {
            return token;
        }

        public int getTokenExpire() {
            return tokenExpire;
        }

        public String getTokenPwd() {
            return tokenPwd;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setRegState(String regState) {
            this.regState = regState;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setTokenExpire(int tokenExpire) {
            this.tokenExpire = tokenExpire;
        }

        public void setTokenPwd(String tokenPwd) {
            this.tokenPwd = tokenPwd;
        }
    }
}
