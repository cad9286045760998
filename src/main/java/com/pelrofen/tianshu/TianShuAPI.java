/*
 * Static client for a sync, account and card web service. Most public methods build a query path,
 * choose a handler and an API index, and pass them to request. The request overloads fill in
 * defaults and end in doRequest, which opens the connection through the NetworkClient adapter.
 * doRequest gives the handler the connection in post, reads the status, hands 200 or 202 replies
 * to onResponseOk, follows 302 redirects, and on error 105 refreshes the token or logs in again
 * before retrying, up to four passes. Results come back through one-element arrays or buffers the
 * handlers fill, so an unfilled slot yields null, 0, -1 or empty text. Login state lives in static
 * fields shared by the login, relogin and token methods, and getToken prefers the RalreZa account
 * API over the shared userInfo.
 */
package com.pelrofen.tianshu;
import com.pelrofen.tianshu.account.AccountManager;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.exception.TianShuException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;
import com.pelrofen.jcard.SharedCardInfo;
import com.pelrofen.tianshu.account.EUAuthInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.captcha.CaptchaResult;
import com.pelrofen.tianshu.message.LiteLimitInfo;
import java.io.ByteArrayOutputStream;
import com.pelrofen.tianshu.enterpriseinfo.EmployeeListResult;
import com.pelrofen.tianshu.message.Notification;
import com.pelrofen.tianshu.message.Message;
import com.pelrofen.tianshu.privacy.PrivacyInfo;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import com.pelrofen.jcard.SharedCardUrl;
import com.pelrofen.tianshu.captcha.VerifyTokenData;
import java.security.MessageDigest;
import com.pelrofen.tianshu.base.BaseJsonObj;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import com.pelrofen.tianshu.exception.LogInfoInvalidException;
import java.io.EOFException;
import com.pelrofen.tianshu.exception.AccountAleradyRegisterException;
import com.pelrofen.tianshu.exception.AccountAlreadyBoundedException;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.SSLTSException;
import com.pelrofen.tianshu.exception.UserLimitException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import javax.net.ssl.SSLException;
import com.pelrofen.tianshu.base.MobileLoginDeviceTooMuchException;
import com.pelrofen.tianshu.exception.MobileLoginDeviceTooMuchTianshuException;
import java.io.Serializable;
import javax.xml.parsers.SAXParser;
import app.net.ActionType;
import app.net.DefaultNetworkClient;
import app.net.Folder;
import app.net.HttpConnection;
import app.net.LoginResult;
import app.net.NetworkClient;
import app.net.UpdateInfo;
import app.net.UploadState;
import app.net.UrlEncoder;
import app.ralreza.RalreZa;
import com.pelrofen.camcard.data.InComingCallBean;
import com.pelrofen.tianshu.ai.AiAudioCategoryListData;
import com.pelrofen.tianshu.ai.AiAudioExportData;
import com.pelrofen.tianshu.ai.AiAudioSummaryData;
import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;
import com.pelrofen.tianshu.ai.AiAudioTemplatePreviewData;
import com.pelrofen.tianshu.ai.AiAudioTranscriptionData;
import com.pelrofen.tianshu.ai.ReSummaryData;

public class TianShuAPI
{
    /**
     * Callback handed to the batch download and update handlers. Its parameters are unnamed, so
     * the handlers that call it decide what the two ints and two longs mean. It may read the
     * stream and may throw IOException.
     */
    public interface UpdateListener
    {
        void onUpdate(String paramString1, int paramInt1, int paramInt2, long paramLong1, long paramLong2, InputStream paramInputStream) throws IOException;
    }

    /**
     * Told after a token was obtained or refreshed. innerUpdateToken and updateToken pass
     * TYPE_UPDATE, and relogin passes TYPE_RELOGIN. In both cases the shared userInfo goes along
     * as info.
     */
    public interface TokenUpdateListener
    {
        public static final int TYEP_LOGIN = 0;
        public static final int TYPE_UPDATE = 1;

        public static final int TYPE_RELOGIN = 2;
        void onTokenUpdate(UserInfo info, int type);
    }

    /**
     * Progress callbacks for uploads and downloads. createFile and modifyFile call onConnection
     * before the first chunk and onProgress with step 2 after each chunk. parseDownloadStream
     * reports STEP_READ character counts. Most callers here call onComplete only after their
     * request returned without throwing.
     */
    public interface ProgressListener
    {
        public static final int STEP_ONE = 0;
        public static final int STEP_TWO = 1;
        public static final int STEP_THREE = 1;

        public static final int STEP_POST = 0;
        public static final int STEP_READ = 1;

        boolean onCancel();

        void onComplete();

        void onConnection();

        /**
         * count and total are byte or character counts in the calls shown. For example, createFile
         * passes the bytes uploaded so far and the declared file size.
         */
        void onProgress(int step, long count, long total);
    }

	/**
	 * Held only through the weak listenerRef, so a listener with no other strong reference can be
	 * collected and then gets no calls. doRequest calls onFatalError with 206, and the fuller
	 * login2 calls it with the account API's error code.
	 */
	public interface LoginListener
	{
        void onFatalError (int errorCode);

        void onLogin(LoginInfo info);
	}

    /**
     * Per-request hook for doRequest. post runs right after the connection is opened and before
     * the status is read. onResponseOk runs only for status 200 or 202, with that status as
     * responseCode.
     */
    static abstract class ResponseHandler
    {
        /**
         * Empty by default, for requests whose handler sends no body.
         */
        void post(HttpConnection listener) throws IOException
        {
        }

        /**
         * The connection is disconnected in doRequest's finally block as soon as this returns, so
         * the whole reply must be read inside it.
         */
        abstract void onResponseOk(HttpConnection listener,
                                   int responseCode) throws TianShuException;
    }

    /**
     * 模板列表，由XML解析得到
     */
    public static class TemplateList
    {
        /**
         * Starts at -1 and keeps that value if parsing never sets one.
         */
        int timestamp = -1;
        ArrayList<Template> templates = new ArrayList<>();
        DefaultHandler handler = new TemplateListHandler(this);

        public ArrayList<Template> getTemplates()
        {
            return templates;
        }

        public int getTimestamp()
        {
            return timestamp;
        }

        /**
         * Parses with whichever handler the field holds at call time. The SAX factory is told not
         * to load external general or parameter entities. If a parser does not support those
         * features, the error is ignored and parsing still goes ahead. Any parse failure is only
         * printed, so templates keeps whatever was added before the failure.
         */
        public void parse(InputStream stream)
        {
            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // 禁止解析外部实体
                try
                {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored)
                {
                }
                factory.newSAXParser().parse(stream, handler);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }


		/**
		 * Resets both fields and installs TemplateHandler, which replaces the TemplateListHandler
		 * set by the field initializer before parse can run.
		 */
		public TemplateList()
		{
			this.timestamp = -1;
			this.templates = new ArrayList<>();
			handler = new TemplateHandler(this);
		}
    }

    /**
     * Plain holder filled by package code. Its fields are package-private and there are no
     * setters.
     */
    public static class Template
    {
        String id;
        String name;
        int size;
        String version;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public int getSize()
        {
            return size;
        }

        public String getVersion()
        {
            return version;
        }
    }

    /**
     * Weak, so this class does not keep the login listener alive. Every read must check get() for
     * null, as doRequest does.
     */
    static WeakReference<LoginListener> listenerRef;
    /**
     * Account API created by the four-argument setAdapter. Once it is set, getToken, relogin,
     * logout, updateToken, innerUpdateToken and the fuller login2 go through it instead of the
     * local request paths.
     */
    static RalreZa accountApi;
    /**
     * Default read timeout in milliseconds, which is 60 seconds. TIMETOU_LONG is 120 seconds.
     */
    public final static int DEFAULT_TIMETOU = 60 * 1000;
    public final static int TIMETOU_LONG = 120 * 1000;
    /**
     * The two bytes CR and LF, the line ending of line-based bodies.
     */
    final static byte[] crlf =
    { 13, 10 };

    /**
     * Values for loginType, which reLogin switches on. 0 logs in again by email or mobile, 1 by
     * device id, and 2 through OAuth.
     */
    public static final int USER_LOGIN = 0;
    public final static int DEVICE_LOGIN = 1;
    public final static int SNS_LOGIN = 2;

    public final static int TIANSHU_ACCOUNT = 1;
    public final static int GOOGLE_ACCOUNT = 2;
    public final static int TIANSHU_GOOGLE_ACCOUNT = 3;
    /**
     * Transport for every request and for logd, logi and loge. The setAdapter overloads replace
     * it.
     */
    static NetworkClient adapter = new DefaultNetworkClient();

    /**
     * Shared token and user data. It is final, so clearUserInfo and setToken change it in place
     * instead of replacing it.
     */
    static final UserInfo userInfo = new UserInfo();
    private static String client;
    private static String clientId;
    private static String clientSecret;
    private static String clientApp;
    private static String clientId2;
    /**
     * Token password stored by updateTokenByTokenPwd and reused by reloginByTokenPwd.
     */
    private static String cachedToken = null;
    /**
     * Replaced only by the setAdapter overloads that receive a non-null version.
     */
    public static String uploadVersion = "1.0";
    public final static String HTTP_POST = "POST";
    /**
     * Notified after local token updates and relogins. It stays null until setTokenUpdateListener
     * is called.
     */
    static TokenUpdateListener tokenUpdateListener;
    public static final String EMAIL_ACCOUNT_TYPE = "email";
    public static final String MOBILE_ACCOUNT_TYPE = "mobile";
    public static final String DEVICE_ACCOUNT_TYPE = "device";

    public static final String LIST_ALL = "all";
    public static final String LIST_FOLDER = "only_folder";
    public static final String LIST_FILE = "only_file";

    public static final int MAX_COMMENT_SIZE = 1024;

    /**
     * Bit flags, one per language, so several combine with |. For example, LANGUAGE_ChsSimp |
     * LANGUAGE_Japan is 0x0005. The values are not in declaration order: German is 0x0080, Italy
     * 0x0100, Danish 0x8000 and Norwegian 0x10000.
     */
    public static final int LANGUAGE_ChsSimp = 0x0001;
    public static final int LANGUAGE_ChsTrad = 0x0002;
    public static final int LANGUAGE_Japan = 0x0004;
    public static final int LANGUAGE_Korean = 0x0008;

    public static final int LANGUAGE_France = 0x0010;
    public static final int LANGUAGE_Spain = 0x0020;
    public static final int LANGUAGE_Portuguese = 0x0040;
    public static final int LANGUAGE_Italy = 0x0100;

    public static final int LANGUAGE_German = 0x0080;
    public static final int LANGUAGE_Dutch = 0x0200;
    public static final int LANGUAGE_Russia = 0x0400;
    public static final int LANGUAGE_Greek = 0x0800;

    public static final int LANGUAGE_Turkish = 0x1000;
    public static final int LANGUAGE_Swedish = 0x2000;
    public static final int LANGUAGE_Finnish = 0x4000;
    public static final int LANGUAGE_Norwegian = 0x00010000;
    public static final int LANGUAGE_Danish = 0x8000;
    public static final int LANGUAGE_Hungarian = 0x00020000;

    public final static String REASON_REG_MOBILE = "register";
    public final static String REASON_BIND_CARD = "bind_card";
    public static final String METHOD_NAME_GET_ACCOUNTS = "get_accounts";

    /**
     * Index handed to UserInfo.switchApis by setApiType and the four-argument setAdapter, which
     * choose the server address set.
     */
    public static final int API_TYPE_API = 0;
    public static final int API_TYPE_SANDBOX = 1;
    public static final int API_TYPE_PRERELEASE = 2;
    public static final int API_TYPE_ALPHA = 3;
    /**
     * Current server set. setApiType and the four-argument setAdapter change it.
     */
    public static int sApiType = API_TYPE_API;
    /**
     * Second token source, used by innerUpdateToken only while accountApi is null.
     */
    static AccountManager accountLoader = null;

    public static final int QRLOGIN_STATUS_SCANNING = 1;
    public static final int QRLOGIN_STATUS_CANEL_LOGIN = 2;
    public static final int QRLOGIN_STATUS_DO_LOGIN = 3;

    public static final int REVIEW = 3;
    public static final int REVIEWED = 4;
    public static final int INVITE_TO_FRIENDS = 5;

    public static final int SHARE_TO_WEIBO = 3;

    public static final int CREATE_MY_CARD = 2;

    /**
     * Passed as the api index argument of several requests, so it selects base address 1 in
     * userInfo.getAPI.
     */
    public static final int SLEEP_LONG_TIME = 1;

    public static final int REQ_NEED_CAPTCHA = 1;

    static DefaultHandler xmlHandler = new XmlResponseHandler();
    private static String accountMobile;
    private static String accountEmail;
    /**
     * Read by reLogin to pick the login path. loginOAuth sets it to 2, and setLoginMethod can set
     * any value.
     */
    private static int loginType = USER_LOGIN;
    /**
     * Last credentials used. login, login2 and loginCorp compare against them to skip a new
     * request, and the relogin helpers reuse them.
     */
    private static String loginPassword, account, nickname;
    /**
     * Millisecond time compared by login2: with the same credentials, a non-null token and less
     * than 30 seconds since this time, no request is sent.
     */
    static long lastLoginTime = 0;
    static int retryLimit = 0;

    static boolean debugEnabled = false;

    /**
     * Used by doRequest as a running request number that tags its log lines. It is incremented
     * once per call.
     */
    static int logLevel = 0;

    /**
     * Levels that logd, logi and loge pass to adapter.log: 1, 2 and 3.
     */
    public static final int LOG_DEBUG = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_ERROR = 3;

    /**
     * Returns -1 unless the handler stores a result. captcha is URL-encoded, but token is appended
     * as given.
     */
    public static int VerifyCaptcha(String captcha,String token) throws TianShuException
    {
        int[] result = {-1};
        String planStr
                = "/verify_captcha?captcha="
                +UrlEncoder.encodeUTF8(captcha)
                +"&token=" + token;
        request(planStr, new CaptchaVerifyHandler(result), 0);
        return result[0];
    }

    /**
     * Only displayName is encoded. The handler is null, so a 200 reply is accepted without reading
     * its body, and an error status still throws.
     */
    public static void acceptCard(String cardToken, String userToken, String displayName) throws TianShuException
    {

        String planUrl =
                "/card/accept_card?token="
                        + getToken()
                        + "&user_id="
                        + userToken
                        + "&card_id="
                        + cardToken
                        + "&display_name=" + UrlEncoder.encodeUTF8(displayName);

        request(planUrl, null,0);
    }
    /**
     * result[0] is unboxed on return, so the handler has to store a value. The exchange value is
     * sent as a plain integer.
     */
    public static boolean ackCytaTia(String exchangeToken,
                                          String fromVcfId, int exchange) throws TianShuException
    {
        String planUrl =
                "/exchange_ack?token="
                        + getToken()+ "&exchange_token="
                        + exchangeToken+ "&from_vcfid="
                        + fromVcfId+ "&exchange=" + exchange ;

        Boolean[] result = new Boolean[1];
        request(planUrl, new ExchangeAckHandler(result),
                SLEEP_LONG_TIME);
        return result[0];
    }

    /**
     * 添加剩余可使用次数
     * @param limitName
     *     limit_name，限制类型
     * @param value
     *     作为reason参数提交
     * @return
     *         服务器返回的剩余次数
     */
    public static int addAvailableCardsNum(String limitName,
                                            int value) throws TianShuException
    {
        // value is sent as the reason parameter. remainC starts at 0, so a reply the handler does
        // not read also gives 0. The StringBuffer below is never handed to the request.
        String planUrl =
                "/add_lite_limit?token=" + getToken() + "&limit_name=" + limitName + "&reason=" + value;
        StringBuffer remain = new StringBuffer();
        int[] remainC = { 0 };
        request(planUrl,  new AddLimitHandler(remainC), 0);
        return remainC[0];
    }

    /**
     * 添加同步备份点
     * @param newId
     * 备份点的编号
     */
    public static void addRestorePoint(String newId) throws TianShuException
    {
        // newId goes to the handler, not the URL. The path carries only the token.
        String planUrl = "/add_restore_point?token=" + getToken();
        request(planUrl, new RestorePointHandler(newId), SLEEP_LONG_TIME);
    }

    public static void attachBindCardImage(String taskToken) throws TianShuException
    {
        // The token is optional here: without a session, only the task token is sent.
        String token = TianShuAPI.getToken();
        String planUrl = "/card/attach_bind_card_image?task_token="
                +taskToken +(token != null ? "&token=" + token : ""); //可能为空

        request(planUrl, new AttachImageHandler(), 0);
    }

    public static String batchCommitFolder(String folderName, int revision,
                                           long uploadSize) throws TianShuException
    {
        // The folder name is encoded, the numbers are not. The new revision comes back as text and
        // is empty if the handler appends nothing.
        String planUrl = "/batch_commit?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName) + "&client_revision="
                + revision + "&data_size=" + uploadSize;

        StringBuffer newRevision = new StringBuffer();
        request(planUrl, new BatchCommitHandler(newRevision),
                SLEEP_LONG_TIME);
        return newRevision.toString();
    }

    /**
     * 批量文件转换
     * @param fileLength
     * @return 处理器返回的结果
     */
    public static String batchConvert(InputStream is, String filename, String ext, long fileLength) throws TianShuException
    {
        // The file name is appended unencoded. The stream, extension and length go to the handler,
        // which gets the connection in post.
        String planStr = "/batch_convert?token=" + getToken() + "&folder_name=" + filename;
        String[] localName = new String[1];
        request(planStr, new BatchConvertHandler(localName, is, ext, fileLength), SLEEP_LONG_TIME);
        return localName[0];
    }

	public static void batchDownloadProfile(String folderName, String files,
			boolean list, UpdateListener update, ProgressListener progress)
			throws TianShuException {

        // file_names is left out when files is null, and only_list is 1 when list is true.
        // onComplete fires only after the request returned without throwing.
        String planStr = "/batch_download?token=" + getToken() + "&folder_name="
                + UrlEncoder.encodeUTF8(folderName)+(files==null?"":("&file_names="+UrlEncoder.encodeUTF8(files))) 
                + "&only_list=" + (list ? "1" : "0");
		BatchDownloadHandler handler = new BatchDownloadHandler(progress,
				update);

        request(planStr, handler, 1);
		if (progress != null) {
			progress.onComplete();
		}
	}

    /**
     * 批量查询名片电话或者邮件是否存在
     * @param field
     * @param value
     * @return
     *         返回的是json格式的数据，没有结果时返回null
     * @throws TianShuException
     */
    public static JSONObject batchQueryBindCard(String[] field, String[] value) throws TianShuException

    {
        // The path has no token, and the query arrays travel through the handler. A reply that
        // stores nothing or cannot be parsed as JSON gives null, and the parse error is printed.
        String[] json = new String[1];
        request("/batch_query", new BatchQueryHandler(json, field, value), 0);
        try
        {
            if (json[0] != null)
            {
                return new JSONObject(json[0]);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 批量恢复文件的回收站状态
     * @param files 恢复的文件列表
     * @throws TianShuException
     */
    public static void batchRevertFile(Vector files) throws TianShuException
    {
        // A null or empty list is rejected with code -1 before any network call.
        if (files == null || files.size() <= 0)
            throw new TianShuException(-1, "no input stream");

        String planStr = "/batch_revert_file?token=" + getToken();
        BatchRevertHandler handler = new BatchRevertHandler(files);
        request(planStr, handler, 1);
    }

	public static int batchUpdate(String folderName, int lastRevision,
			UpdateListener update, int toRev, boolean withInfo, ProgressListener progress)
			throws TianShuException {

		// only_list is 1 when withInfo is true. target_revision is added only for toRev above 0.
		String planStr = "/batch_update?token=" + getToken() + "&folder_name="
				+ UrlEncoder.encodeUTF8(folderName) + "&client_revision=" + lastRevision
                + "&only_list=" + (withInfo ? "1" : "0");
        if (toRev > 0)
		    planStr += "&target_revision=" + toRev;

		// Starts at lastRevision and may be moved by the handler, so with no updates the caller's
		// revision comes back unchanged.
		int[] localRevision = { lastRevision };
		BatchUpdateHandler handler = new BatchUpdateHandler(progress, update,
				localRevision);
		// Uses the 120-second timeout with token refresh on.
		request(planStr, handler, SLEEP_LONG_TIME, true, TIMETOU_LONG);
		if (progress != null) {
			progress.onComplete();
		}
		return localRevision[0];
	}

    public static UploadState batchUpload(String folderName, Vector files,
                                           ProgressListener progress) throws TianShuException
    {

        // Passes folderName as the upload token of the four-argument overload, starting at index 0
        // of files.
        return batchUpload(folderName, files, 0, progress);
    }

    public static UploadState batchUploadProfile(Vector files,
                                                  String baseUrl, ProgressListener update) throws TianShuException
    {
        // Uses the four-argument overload with its last flag set to true.
        return batchUploadProfile(files, baseUrl, update, true);
    }

    /**
     * Reads task_state from the JSON text. For {"task_state":2} the result is 2. A null text,
     * invalid JSON or a missing key all give 6, and the JSON error is printed.
     */
    private static int parseTaskState(String result){
        if(result!=null)
        {
            try {
                JSONObject json = new JSONObject(result);
                return json.getInt("task_state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 6;
    }

    /**
     * 转储数据到指定的位置
     *
     * @param url
     * @param catetagFile
     * @param file
     * @throws TianShuException 
     */
    public static void batch_preserve(String url, String catetagFile,
                                      String file) throws TianShuException
    {
        // The three values go into the path unencoded and without a session token.
        String planStr = "/batch_preserve?url=" + url + "&folder_name="
                + catetagFile + "&file_name=" + file;
        request(planStr, new BatchPreserveHandler(), 1);
    }

    /**
     * 读取数码名片的接口
     *
     * @param filename
     * @param taskToken
     * @return
     *         名片列表
     * @throws TianShuException 
     */
    public static String bindCardDigital3(String filename, String taskToken)
            throws TianShuException
    {
        String[] json = new String[1];
        String userToken = getToken();
        // The token is sent empty when there is no session, and file_name only when given.
        // taskToken goes to the handler.
        String planStr = "/card/bind_card_digital3?token=" + (userToken == null ? "" : userToken)
                + (filename != null ? ("&file_name=" + filename) : "");
        BindCardDigital3Handler handler = new BindCardDigital3Handler(json, taskToken);
        request(planStr, handler, 0);
        return json[0];
    }

    public static String bindCardImage(String ip, String filename, String lan,
                                       InputStream is, String url, String appVersion, String browserInfo) throws TianShuException
    {
        String[] json = new String[1];
        String userToken = getToken();
        // The query keys do not follow the parameter names. ip goes out as client_id, appVersion
        // as email, url as task_token and browserInfo as language, while lan goes to the handler
        // with the stream. With ip null, the query starts with '&'.
        String planStr = "/card/bind_card_image?"
                + (ip == null ? "" : ("client_id=" + ip))
                + (userToken == null ? "" : ("&token=" + userToken))
                + (filename == null ? "" : ("&file_name=" + filename))
                + (appVersion == null ? "" : ("&email=" + appVersion))
                + (url == null ? "" : ("&task_token=" + url))
                + (browserInfo != null ? ("&language=" + browserInfo) : "");
        BindCardImageHandler handler = new BindCardImageHandler(json, is, lan);
        request(planStr, handler, 0);
        return json[0];
    }

    /**
     * @param filename
     * @param taskToken
     * @param position
     * @return
     *         名片列表
     * @throws TianShuException 
     */
    public static String bindCardImage2(String filename, String taskToken,
                                        InputStream position) throws TianShuException
    {
        String[] json = new String[1];
        String userToken = getToken();
        // The InputStream named position is passed to the handler together with taskToken. The
        // path carries only the token and file name.
        String planStr = "/card/bind_card_image2?token=" + (userToken == null ? "" : userToken)
                + (filename != null ? ("&file_name=" + filename) : "");
        BindCardImage2Handler handler = new BindCardImage2Handler(json,
                position, taskToken);
        request(planStr, handler, 0);
        return json[0];

    }

    /**
     * 图片识别的接口
     *
     * @param taskToken
     * @param filename
     * @param is
     * @return
     * @throws TianShuException 
     */
    public static String bindCardImage3(String taskToken, String filename, InputStream is)
            throws TianShuException
    {
        String[] json = new String[1];
        String userToken = getToken();
        // Same shape as bindCardImage2, with the arguments in a different order.
        String planStr = "/card/bind_card_image3?token=" + (userToken == null ? "" : userToken)
                + (filename != null ? ("&file_name=" + filename) : "");
        BindCardImage3Handler handler = new BindCardImage3Handler(json, is, taskToken);
        request(planStr, handler, 0);
        return json[0];
    }

    /**
     * 绑定EMail
     *
     * @param identifier
     * @param key
     * @throws TianShuException 
     */
    public static void bindEmail(String identifier, String key) throws TianShuException
    {
        // type is always 2 here. key is sent unencoded as vcode, and only the email is encoded.
        String planStr = "/bind_email?token=" + getToken() + "&email="
                + UrlEncoder.encodeUTF8(identifier) + "&vcode=" + key + "&type=2";
        request(planStr, new BindEmailHandler(), 0);
    }

    /**
     * 绑定手机
     *
     * @param mobileToken
     * @throws TianShuException 
     */
    public static void bindMobile(String mobileToken, String mobile)
            throws TianShuException
    {
        // mobile is encoded and mobileToken is appended as given.
        String planStr = "/bind_mobile?token=" + getToken() + "&sms_token="
                + mobileToken + "&mobile=" + UrlEncoder.encodeUTF8(mobile);
        request(planStr, new BindMobileHandler(), 0);
    }

    public static void bugReport(String platformInfo, String clientPlatform, String clientVersion, String clientModel, String armv, String userName, String email, String message, String computerName, InputStream in) throws TianShuException
    {
        StringBuffer sb = new StringBuffer();
        // platformInfo is appended raw, while the client platform and version are encoded.
        sb.append("/bug_report?P="
                + platformInfo + "&PL=" + UrlEncoder.encodeUTF8(clientPlatform) + "&PV="
                + UrlEncoder.encodeUTF8(clientVersion));
        // Query keys follow position, not names: message is sent as LANG, computerName as N, email
        // as E, userName as T and armv as CID. Each is added only when non-null.
        if (message != null)
            sb.append("&LANG=" + message);
        if (clientModel != null)
            sb.append("&M=" + UrlEncoder.encodeUTF8(clientModel));
        if (computerName != null)
            sb.append("&N=" + computerName);
        if (email != null)
            sb.append("&E=" + email);
        if (userName != null)
            sb.append("&T=" + userName);
        if (armv != null)
            sb.append("&CID=" + armv);
        // Api index 6. The input stream goes to the handler, so the body is written in post.
        request(sb.toString(), new BugReportHandler(in), 6);
    }

    /**
     * 将一个字节转为两位十六进制字符串
     */
	public static String byteHEX(byte b){
		  char[] Digit={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		  char[] tempArr=new char[2];
		  tempArr[0]=Digit[(b>>>4)&0X0F];
		  tempArr[1]=Digit[b&0X0F];
		  return new String(tempArr);
	  }

	/**
	 * 检查活动
	 * 
	 * @param vsn
	 *            - Vendor Serial Number
	 * @param model
	 *            :设备型号。
	 * @param version
	 *            :设备的操作系统版本号。
	 * @param did
	 *            :设备唯一标示号。
	 * @param code
	 *            :推广标示号。
	 * @param language
	 *            :客户端使用的语言。 
	 * @param location
	 * @return :处理器返回的结果
	 * @throws TianShuException 
	 */
	public static String checkActivity(String vsn, String model,
			String version, String did, String code, String language,
			String location, String product, String platform, String deviceType) throws TianShuException {
		// Reads userInfo's token directly, so a token held by accountApi is not used, and a null
		// token is sent as the text "null".
		String token = userInfo.getToken();
		// Each value is URL-encoded and sent as an empty string when null, so every key is always
		// present.
		String planStr = "/check_activity?token=" + token + "&vender_id="
				+ (vsn == null?"":UrlEncoder.encodeUTF8(vsn)) + "&model=" + (model == null?"":UrlEncoder.encodeUTF8(model))
				+ "&version=" + (version == null?"":UrlEncoder.encodeUTF8(version)) + "&device_id="
				+ (did == null?"":UrlEncoder.encodeUTF8(did)) + "&promote_code=" + (code == null?"":UrlEncoder.encodeUTF8(code))
				+ "&language=" + (language == null?"":UrlEncoder.encodeUTF8(language)) + "&location="
				+ (location == null?"":UrlEncoder.encodeUTF8(location))
				+ "&product=" + (product == null?"":UrlEncoder.encodeUTF8(product)) + "&platform="
				+ (platform == null?"":UrlEncoder.encodeUTF8(platform)) + "&device_type="
				+ (deviceType == null?"":UrlEncoder.encodeUTF8(deviceType));
		String[] result = new String[1];
        request(planStr, new CheckActivityHandler(result), 9);
		return result[0];
	}

    /**
     * Clears userInfo and the cached account, password, mobile and nickname. The client ids, the
     * OAuth fields and accountEmail are kept.
     */
    public static synchronized void clearUserInfo()
    {
        userInfo.clear();
        account = null;
        loginPassword = null;
        accountMobile = null;
        nickname = null;
    }

    /**
     * 协作者批量上传指定的文件
     *
     * @param coToken
     *            协作token
     * @param coNum
     *            文件夹名称
     * @param filesInfo
     *            需要上传的文件
     * @param progress
     *            进度回调
     * @return 结果数组
     */

    public static int[] collaborateBatchUpload(String coToken,
                                               String coNum, Vector filesInfo, ProgressListener progress)
            throws TianShuException

    {
        // Both slots stay 0 and no request is made when the file list is null or empty or when
        // coToken or coNum is null. Otherwise the handler may fill them.
        int[] result = new int[2];
        if (filesInfo == null || filesInfo.isEmpty() || coToken == null
                || coNum == null)
            return result;
        String planStr = "/co_batch_upload?token=" + getToken() + "&co_token="
                + coToken + "&folder_name=" + coNum;
        CoBatchUploadHandler handler = new CoBatchUploadHandler(filesInfo,
                progress, coNum, result);
        request(planStr, handler, SLEEP_LONG_TIME);
        return result;
    }

    public static String commit(String commitContent) throws TianShuException {
        String[] commitResult = new String[1];
        // A null or blank content skips the request, logs, and returns null. The api index is 17
        // (SLEEP_LONG_TIME + 16), and the token comes from userInfo rather than getToken.
        if (commitContent != null && commitContent.trim().length() > 0) {
            String planStr = "/commit?version=1.0&token=" + userInfo.getToken();
            request(planStr, new CommitHandler(commitContent,
                    commitResult), SLEEP_LONG_TIME + 16);
        }else
        {
            logd("commit commitContent is empty");
        }
        return commitResult[0];
    }

    /**
     * 扣除剩余可使用次数
     * @param limitName
     * limit_name，限制类型
     * @param value
     * 使用的次数
     * @return
     * 服务器返回的结果
     */
    public static int consumeAvailableCardsNum(String limitName,
                                                int value) throws TianShuException
    {
        // Like addAvailableCardsNum, but the amount is sent as consume_value. The count comes back
        // through remainC, which is 0 if nothing is stored.
        String planUrl =
                "/consume_lite_limit?token=" + getToken() + "&limit_name=" + limitName + "&consume_value=" + value;
        StringBuffer remain = new StringBuffer();
        int[] remainC = { 0 };
        request(planUrl, new ConsumeLimitHandler(remainC), 0);
        return remainC[0];
    }

    /**
     * 创建并分段上传文件，返回上传完成后的revision
     *
     * @param filename
     * @param ext
     * @param filesize
     * @param baseRevision
     * @param ctime
     * @return
     * @throws TianShuException
     */
	public static int createFile(String filename, String ext, long filesize,
			int baseRevision, long ctime, InputStream is, ProgressListener progress,
			String URL, String mimeType) throws TianShuException

	{
		// Arguments map by position onto the seven-argument createFile. filename becomes the
		// folder name, ext the file name, URL the prefix and mimeType the postfix, and the last
		// two are sent only when ext is null. The returned text is used as the upload token.
		String completeURL = createFile(filename, ext, filesize, baseRevision,
				null, URL, mimeType);
		if (progress != null) {
			progress.onConnection();
		}
        // The upload loops from offset 0, adding each chunk's accepted length, until the server
        // reports complete. ctime is passed as uploadFile's length argument.
        long position = 0L;
        UploadState uploadResult;
        while (true)
		{
            uploadResult = uploadFile(completeURL, position, is, ctime, null);
			// For example, a 300000-byte file accepted as 131072 and 131072 bytes, then 37856
			// bytes with complete set, reports 131072, 262144 and 300000 against 300000.
			position += uploadResult.getUploadedLength();
			if (progress != null) {
				progress.onProgress(2, position, filesize);
			}
			if (uploadResult.complete())
				break;
        }
		if (progress != null) {
			progress.onComplete();
		}
		// The revision comes from the last chunk's state.
		return uploadResult.getRevision();
	}

    /**
     * 创建文件夹
     *
     * @param folderName
     * @throws TianShuException
     */
    public static void createFolder(String folderName) throws TianShuException
    {
        // The folder name is encoded. The null handler means only the status code matters.
        String planStr = "/create_folder?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
        request(planStr, null, 1);
    }

    public static String dataCheck() throws TianShuException
    {
        // The handler's text is returned, or null if it stores nothing.
        String planStr = "/data_check?token=" + getToken();
        String[] checkResult = new String[1];
        request(planStr, new DataCheckHandler(checkResult), 1);
        return checkResult[0];
    }

    public static void declareDocUpdate(String token, String contentId,
                                        String filename, String keywords) throws TianShuException
    {
        // token goes out as co_token, contentId as content_type, keywords as event, and filename
        // as content only when non-null. None of them is encoded.
        String planUrl =
                "/declare_doc_update?token=" + getToken() + "&co_token=" + token + "&content_type=" + contentId + "&event=" + keywords + (filename != null ? ("&content=" + filename) : "");
        request(planUrl, new DeclareDocUpdateHandler(),  9);
    }
    /**
     * 删除文件，参数revision
     *
     * @param path
     * @param file
     * @param last_edit
     * @param revision
     * @throws TianShuException
     */
    public static int deleteFile(String path, String file, long last_edit,
                                 int revision) throws TianShuException
    {
        // last_edit is sent as delete_time, and both names are encoded.
        String planUrl =
                "/delete_file?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(path) + "&file_name=" + UrlEncoder.encodeUTF8(file) + "&client_revision=" + revision + "&delete_time=" + last_edit;
        // Stays -1 unless the handler stores the server revision.
        int[] serverRevision = { -1 };

        request(planUrl, new DeleteFileHandler(serverRevision), 1);

        return serverRevision[0];
    }

    /**
     * 删除文件夹
     *
     * @param folderName
     *            文件夹名称
     * @throws TianShuException
     */
    public static void deleteFolder(String folderName) throws TianShuException
    {
        String planStr = "/delete_folder?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName);

        request(planStr, null, 1);
    }

    /**
     * 读取推送消息的名片
     *
     * @param id
     * @return
     *          处理器返回的结果
     * @throws TianShuException
     */
    public static String deliverCard(String id) throws TianShuException
    {
        // id goes to the handler, not the URL.
        String planUrl = "/deliver_card?token=" + getToken();
        String collaborateToken[] = new String[1];
        request(planUrl, new DeliverCardHandler(collaborateToken, id), 1);
        return collaborateToken[0];
    }

    /**
     * 删除当前登录账号的服务端数据
     *
     * @throws TianShuException
     */
    public static void deregister() throws TianShuException
    {
        // Deletes data for the current session's token. The null handler means only the status is
        // checked.
        request(String.format("/deregister_user?token=%s",
                getToken()), null,  0);
    }

    /**
     * 删除指定token对应账号的服务端数据
     *
     * @throws TianShuException
     */
    public static boolean deregisterUser(String token) throws TianShuException
    {
        // Uses the given token, not the stored one. The result is true when the handler appended
        // anything to devid, and an empty reply gives false.
        String planUrl = "/deregister_user?token=" + token;
        StringBuilder devid =new StringBuilder();
        DeregisterUserHandler handler = new DeregisterUserHandler(devid);
        request(planUrl, handler, 0);
        return devid.length() > 0;
    }

    public static boolean downLoad5dByUserId(String aUserId,
                                             OutputStream out, boolean ymy5d) throws TianShuException
    {
        // The token parameter is not the session token but toMD516 of a fixed pattern built around
        // aUserId. result[0] is unboxed on return, so the handler must store it.
        Boolean[] result = new Boolean[1];
        request("/card/download_5d_by_userid?token="
                        + toMD516("Example_" + aUserId + "_5D") + "&user_id="
                        + aUserId + (ymy5d ? "&ymy5d=1" : ""),
                new Download5dHandler(ymy5d, out, result),  0);
        return result[0];
    }

	/**
	 * 下载5D模板
	 * 
	 * @param tailUrl
	 * @param outPath
	 * @param isImage
	 * @return
	 * @throws TianShuException 
	 */
    public static int downlaod5DTemplate(String tailUrl, String outPath, boolean isImage) throws TianShuException{
        // tailUrl is used as the whole path under api 8, with ".jpg" or ".zip" appended. status
        // stays -1 unless the handler sets it.
        String planStr = tailUrl + (isImage?".jpg":".zip");
        int[] status = {-1};
        request(planStr, new Template5dHandler(outPath, status),  8);
        return status[0];
	}

    /**
     * download attach, notes  execute synchronized, current thread will block ;
     *
     * @param tail
     * @param path
     * @param out
     * @throws TianShuException
     */
    public static void downloadAttachment(String tail, String path,
                                          OutputStream out) throws TianShuException

    {
        // tail is the address under api -1, and path is not used. Token refresh is off, so an
        // error 105 leads to relogin rather than a token update.
        request(tail, new DownloadAttachmentHandler(out), -1, false);
    }

    /**
     * 下载云名片的服务器配置文件
     *
     * @param stag
     * @param file
     * @param access
     * @param out
     * @throws TianShuException
     */

    public static void downloadCamCardProfile(String stag, String file,
                                              String access, OutputStream out) throws TianShuException

    {
        // stag is the prefix used with api -1, the read timeout is 10 seconds, and file and access
        // are unencoded.
        request(stag + "/down_camcard_profile?file_name=" + file + "&user_id=" + access, new DownloadCamCardHandler(out),
                -1, true, 10000);
    }
	/**
	 * Called by parseDownloadStream as onUpdate(name, id, action, fileLength, timeMillis, stream).
	 * For action 2 and for the final Null record the stream is null and the length 0. For actions
	 * 1 and 3 the listener has to read exactly fileLength bytes.
	 */
	public interface DownloadListener {
		public void onUpdate(String s, int i, int j, long m, long n, InputStream is) throws IOException;
	}
	
	/**
	 * user and type come from the constructor and have no setters. The state, product and binding
	 * fields are filled later through setters.
	 */
	public static class AccountInfo {
		String boundAccount;
		int emailState;
		int mobileState;
		String products;
		String type;
		String user;
		String userId;

		public AccountInfo(String user, String type) {
			this.user = user;
			this.type = type;
		}

		public String getBoundAccount() {
			return this.boundAccount;
		}

		public int getEmailState() {
			return this.emailState;
		}

		public int getMobileState() {
			return this.mobileState;
		}

		public String getProducts() {
			return this.products;
		}

		public String getType() {
			return this.type;
		}

		public String getUser() {
			return this.user;
		}

		public String getUserId() {
			return this.userId;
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

		public void setProducts(String products) {
			this.products = products;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

	/**
	 * errorCode has no accessor and is read or written directly.
	 */
	public static class VerifyCodeResult {
		public String accountFlag;
		public int errorCode;
		public String vCode;

		public VerifyCodeResult(String vCode, String accountFlag) {
			this.vCode = vCode;
			this.accountFlag = accountFlag;
		}

		public String getAccountFlag() {
			return this.accountFlag;
		}

		public String getVCode() {
			return this.vCode;
		}

		public void setAccountFlag(String accountFlag) {
			this.accountFlag = accountFlag;
		}

		public void setVCode(String vCode) {
			this.vCode = vCode;
		}
	}

	public static void downloadCardImage(String fileName, int width, int height,
			OutputStream os) throws TianShuException {
		// The folder is fixed, fileName is appended unencoded, and width and height go out as w
		// and h.
		request("/download_card_img?token=" + getToken()
				+ "&folder_name=" + "CamCard_Image" + "&file_name="
				+ fileName + "&w=" + width + "&h=" + height,
				new CardImageStreamHandler(os), 1);
	}

	public static int downloadFile(String folderName, String fileName,
			OutputStream output, ProgressListener pl, int pixel)
			throws TianShuException {
		// Passes -1, -1 and null for the arguments this overload does not take.
		return downloadFile(folderName, fileName, output, pl, -1, -1, pixel,
				null);
	}

	public static void downloadMultimedia(String url, OutputStream output)
			throws TianShuException {
		// The URL is encoded because it is embedded as a parameter value.
		request("/download_multimedia?token=" + getToken()
				+ "&url=" + UrlEncoder.encodeUTF8(url),
				new MultimediaStreamHandler(output), 1);
	}

	public static void downloadPersonData(String personId, String fileType,
			String fileSuffix, String value, OutputStream output)
			throws TianShuException {
		// Delegates with baseUrl null and no revision holder. By position, fileType lands on
		// fileName, fileSuffix on type and value on folderName.
		downloadPersonData(null, personId, fileType, fileSuffix, value, output,
				null);
	}

	public static void downloadPersonFeild(String url, String personId,
			String fileName, String field, String folderName, OutputStream output)
			throws TianShuException {
		int handleMode;
		String httpUrl = "/download_person_field?" + "person_id=" + personId
				+ "&file_name=" + fileName + "&field=" + field
				+ "&folder_name=" + folderName;
		// A null or empty url sends the relative path with handle mode 1. Otherwise the path is
		// appended to url and mode -1 is used, the same pairing the other calls make for absolute
		// URLs.
		if (url == null || "".equals(url)) {
			handleMode = 1;
		} else {
			handleMode = -1;
			httpUrl = url + httpUrl;
		}
		request(httpUrl, new PersonFieldStreamHandler(output), handleMode);
	}

	public static int[] downloadResizeJpg(String folderName, String fileName,
			int pixel, OutputStream outputStream, ProgressListener pl)
			throws TianShuException {
		int[] result = new int[2];
		// Blank names or a pixel of 0 or less only log, so the caller gets {0, 0} back and no
		// request is made.
		if (folderName == null || folderName.trim().length() <= 0
				|| fileName == null || fileName.trim().length() <= 0
				|| pixel <= 0) {
			logd("downloadResizeJpg parameters error folder=" + folderName
					+ " fileName=" + fileName + " pixel=" + pixel);
		} else {
			// The token is read from userInfo directly, not through getToken(), so a token held by
			// accountApi is not used here.
			request("/download_resize_jpg?token=" + userInfo.getToken()
					+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
					+ "&file_name=" + UrlEncoder.encodeUTF8(fileName)
					+ "&pixel=" + pixel, 
					new ResizeJpgHandler(pl, result,
							outputStream), 1);
		}
		return result;
	}

	public static SharedCardInfo downloadSharedCards(String tarKey,
			String httpUrl) throws TianShuException {
		String url = "/download_http_shared_vcf?tarkey=" + tarKey;
		SharedCardInfo[] result = new SharedCardInfo[1];
		// Empty or null httpUrl uses the relative path and mode 1. Otherwise the request goes to
		// httpUrl and is read by a different handler. Returns null if the handler stores nothing.
		if (httpUrl == null || httpUrl.length() <= 0) {
			request(url, new SharedCardInfoArrayHandler(
					result), 1);
		} else {
			request(httpUrl + url, new ExternalSharedCardsHandler(
					result), -1);
		}
		return result[0];
	}

	public static int downloadSharedVcf(String tarKey, OutputStream output,
			int[] dpsLimitInfo) throws TianShuException {
		String httpUrl = "/download_shared_vcf_data?tarkey=" + tarKey;
		// Starts at -1, so -1 is returned if the handler never sets a count.
		int[] count = { -1 };
		request(httpUrl, new SharedVcfHandler(dpsLimitInfo, output, count), 1);
		return count[0];
	}

	public static void downloadThumb(String fileName, OutputStream os)
			throws TianShuException {
		request("/download_resizejpg?token=" + getToken()
				+ "&folder_name=" + "CamCard_Image" + "&file_name="
				+ fileName, new ThumbStreamHandler(os), 1);
	}

	public static int downloadUserCard(String url, String clientId,
			OutputStream output) throws TianShuException {
		// url must be a full base address, since it is used as the prefix with mode -1. Returns 0
		// if the handler leaves ret untouched.
		String httpUrl = url + "/mobile/download?" + "profile=" + clientId;
		int[] ret = new int[1];
		request(httpUrl, new UserCardHandler(output, ret), -1, true, 10000);
		return ret[0];
	}

	/**
	 * Reads until end of stream in 4 KB chunks and keeps everything in memory. Blocks while the
	 * stream blocks, and leaves the stream open.
	 */
	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bb = new byte[4096];
		while (true) {
			int len = is.read(bb, 0, bb.length);
			if (len == -1) {
				return bos.toByteArray();
			}
			bos.write(bb, 0, len);
		}
	}

	public static String exchangeUnregister(String lang, String email,
			String mobile, String areaCode, String vcfId, int type, String info,
			String info2) throws TianShuException {
		String httpUrl = "/exchange_unregister?token=" + getToken() + "&lang="
				+ lang + "&type=" + type + "&vcf_id="
				+ UrlEncoder.encodeUTF8(vcfId) + "&email_invitor_info="
				+ UrlEncoder.encodeUTF8(info) + "&email_invitee_info="
				+ UrlEncoder.encodeUTF8(info2);
		// email takes precedence, and mobile is then ignored. Without an email, both mobile and
		// areaCode are required. If either is missing, null is returned and no request is sent.
		if (email != null) {
			httpUrl = httpUrl + "&email=" + email;
		} else if (mobile == null || areaCode == null) {
			return null;
		} else {
			httpUrl = httpUrl + "&mobile=" + mobile + "&area_code="
					+ areaCode;
		}
		String[] status = new String[1];
		request(httpUrl,
				new ExchangeUnregisterHandler(
				status), 1);
		return status[0];
	}
	/**
	 * 自动重登录
	 * @throws TianShuException
	 */
	private static void reloginByTokenPwd() throws TianShuException {
          // Re-logs in with the cached account, token and client values. ret 0 reloads the user
          // info, and ret 101 or 115 is thrown with that code. A null response or any other code
          // returns quietly, so callers cannot tell those cases from success.
          ResponseFromUpdateTokenPwd rspObj; 
          // account and cachedToken are whatever the last updateTokenByTokenPwd call stored, since
          // that call writes them before sending.
          rspObj = TianShuAPI.updateTokenByTokenPwd(account, cachedToken, client, clientId, clientApp);
          if(rspObj != null) {
        	if(rspObj.ret == 0) {
        		TianShuAPI.loadUserInfo();
        	} else if( rspObj.ret == 101 ||
        			   rspObj.ret == 115 ) {
        		throw new TianShuException( rspObj.ret ,null);
        	}
          }
		
	}
	public static String fastBindCardImage(String taskToken,
			boolean userEdited, String email, String mobile, String areaCode)
			throws TianShuException {
		String[] result = new String[1];
		// The token's value is discarded, so the path carries no session token. email, mobile and
		// areaCode are appended unencoded and only when non-null.
		getToken();
		request("/card/fast_bind_card_image?task_token="
				+ taskToken + "&user_edited=" + (userEdited ? "1" : "0")
				+ (email == null ? "" : "&email="+email)
				+ (mobile == null ? "" : "&mobile=" + mobile)
				+ (areaCode != null ? "&area_code=" + areaCode : ""),
				new FastBindCardHandler(
						result), 0);
		return result[0];
	}

	public static String fastBindCardImage3(String taskToken,
			boolean userEdited, String email, String mobile, String areaCode)
			throws TianShuException {
		String[] result = new String[1];
		// Same as fastBindCardImage apart from the endpoint and the handler class.
		getToken();
		request("/card/fast_bind_card_image3?task_token="
				+ taskToken + "&user_edited=" + (userEdited ? "1" : "0")
				+ (email == null ? "" : "&email="+email)
				+ (mobile == null ? "" : "&mobile=" + mobile)
				+ (areaCode != null ? "&area_code=" + areaCode : ""),
				new FastBindCard3Handler(
						result), 0);
		return result[0];
	}

	public static String genProfileKey() throws TianShuException {
		String[] result = new String[1];
		// Api index 16. The key text comes back through result, or null.
		request(
				"/query_profile_key_by_token?token=" + getToken(),
				new ProfileKeyHandler(result), 16);
		return result[0];
	}

	public static RalreZa getAccountAPI() {
		return accountApi;
	}

	public static LiteLimitInfo getAvailableCardsInfo(String clientType)
			throws TianShuException {
		String httpUrl = "/get_lite_limit?token=" + getToken() + "&limit_name="
				+ clientType;
		LiteLimitInfo info = new LiteLimitInfo();
		request(httpUrl, new LiteLimitInfoHandler(
				info), 0, true, 3000);
		// Returned even if the handler filled nothing, so fields may keep their defaults.
		return info;
	}

	public static CaptchaResult getCaptcha(String account, String accountType,
			String appCode) throws TianShuException {
		CaptchaResult result = new CaptchaResult();
		// All three values are encoded. The result object is returned even if the handler fills
		// nothing.
		request("/get_captcha?account="
				+ UrlEncoder.encodeUTF8(account) + "&account_type="
				+ UrlEncoder.encodeUTF8(accountType) + "&client_app="
				+ UrlEncoder.encodeUTF8(appCode), new CaptchaHandler(result), 0);
		return result;
	}

	public static String getCard(String cardId, String cardKey)
			throws TianShuException {
		String httpUrl = "/get_card?client_id=" + cardId + "&client_pass="
				+ cardKey;
		StringBuilder sb = new StringBuilder();
		request(httpUrl, new CardStringHandler(sb), 5);
		// Empty when the handler appends nothing.
		return sb.toString();
	}

	public static int getCoLimit(String projName) throws TianShuException {
		// co_token is left out for a null projName. The remaining count is 0 if the handler stores
		// none.
		String url = "/get_co_limit?token=" + getToken()
				+ (projName != null ? "&co_token=" + projName : "");
		int[] nLeave = new int[1];
		request(url, new CoLimitHandler(nLeave), 9);
		return nLeave[0];
	}

	public static String[] getDocFile(String projName, String fileName,
			int rev, OutputStream outputStream, int pixel, ProgressListener pl)
			throws TianShuException {
		String url = "/get_doc_file?token=" + getToken() + "&co_token="
				+ projName + "&file_name=" + fileName
				+ (rev > 0 ? "&rev=" + String.valueOf(rev) : "")
				+ (pixel > 0 ? "&pixel=" + String.valueOf(pixel) : "");
		String[] msg = new String[3];
		request(url, new DocFileHandler(
				msg, outputStream, pl, pixel), 9);
		// As in getMessage, onComplete is skipped when the request throws. msg holds three slots
		// for the handler to fill.
		if (null != pl) {
			pl.onComplete();
		}
		return msg;
	}

	public static String getDocInfo(String projName, String fileName)
			throws TianShuException {
		// fileName is sent as option and only when non-null.
		String url = "/get_doc_info?token=" + getToken() + "&co_token="
				+ projName + (fileName != null ? "&option=" + fileName : "");
		String[] ret = new String[1];
		request(url, new DocInfoHandler(ret), 9);
		return ret[0];
	}

	public static String getDocsList() throws TianShuException {
		// Api index 9 and no parameters besides the token.
		String url = "/get_docs_list?token=" + getToken();
		String[] ret = new String[1];
		request(url, new DocsListHandler(
				ret), 9);
		return ret[0];
	}

	public static String getDpsTaskVCF(String cardId, String cardKey,
			String accKey, String taskId) throws TianShuException {
		String url = "/BCR_task_result?account=" + cardKey + "&client_id="
				+ cardId + "&key=" + accKey + "&task_id=" + taskId;
		String[] vcf = new String[1];
		// Starts at 0 and is handed to the handler with vcf.
		int[] vcfCount = { 0 };
		request(url, new BcrTaskResultHandler(
				vcfCount, vcf), 3);
		return vcf[0];
	}

	public static String getExchangeServer(String inserver, String areaCode)
			throws TianShuException {
		// Like downloadResizeJpg, this reads userInfo's token, not accountApi's. operators is sent
		// only for a non-empty areaCode.
		String httpUrl = "/get_exchange_server?token=" + userInfo.getToken()
				+ (inserver != null ? "&location=" + UrlEncoder.encodeUTF8(inserver)
						: "")
				+ ((areaCode == null || areaCode.length() <= 0) ? ""
						: "&operators=" + areaCode);
		String[] serverStr = new String[1];
		request(httpUrl, new ExchangeServerHandler(
				serverStr), 1);
		return serverStr[0];
	}

	public static String getExpandModuleList(String appVer, String lang, String userType, String level,
			String cardUserType, String imei, String name, String sku, String country,
			String level2, String operKey, String areaCode) throws TianShuException {
		String[] imgData = new String[1];
		// Each key is sent only for a non-null argument. The keys follow position, not argument
		// names: sku goes out as country, country as product, level2 as version, operKey as vendor
		// and areaCode as uid.
		String userTypeCode = ((appVer != null) ? "client_version=" + appVer : "") + ((lang != null) ? "&language=" + lang : "") + ((userType != null) ? "&account_type=" + userType : "") + ((level != null) ? "&account_status=" + level : "") + ((cardUserType != null) ? "&client_type=" + cardUserType : "") + ((imei != null) ? "&device=" + imei : "")
				+ ((name != null) ? "&platform=" + name : "") + ((sku != null) ? "&country=" + sku : "") + ((country != null) ? "&product=" + country : "") + ((level2 != null) ? "&version=" + level2 : "") + ((operKey != null) ? "&vendor=" + operKey : "") + (areaCode != null ? "&uid=" + areaCode : "");
		request("/app/customizelist?" + userTypeCode, new ExpandModuleListHandler(
				imgData), 10);
		return imgData[0];
	}

	public static String getExpandModuleUrl(String url, String lang, String sku) {
		String ebstractURl = null;
		if(url != null) {
		   // Returns null for a null url. The token is added only when getToken() gives non-null,
		   // and getToken() is read twice.
		   ebstractURl = url + "?language=" + lang + "&product=" + sku + ( getToken() != null ? "&token="+getToken() : "");
		}
		return ebstractURl;
	}

	public static String getJsonMessage(String policy, int msgId, int mostRecent, int waitTimeS)
			throws TianShuException {
		String[] jsonMsg = new String[1];
		// mostRecent is sent as batch_mode and waitTimeS as max_msg_num, both unchanged. Api index
		// 4.
		request("/get_jmsg?token=" + getToken() + "&channel="
				+ policy + "&client_msg_num=" + msgId + "&batch_mode=" + mostRecent + "&max_msg_num=" + waitTimeS,
				new JsonMessageHandler(jsonMsg), 4);
		return jsonMsg[0];
	}

	public static void getLatinPromotion(String vendor, String product)
			throws TianShuException {
		// vendor goes out as user_id and product as device. Nothing from the handler is returned.
		request("/get_samsung_latin_promotion?user_id=" + vendor
				+ "&device=" + product, new LatinPromotionHandler(), 7);
	}

	public static Vector getMessage(String policy, int msgId, int mostRecent,
			ProgressListener pl) throws TianShuException {
		StringBuffer sb = new StringBuffer();
		sb.append("/get_msg?token=" + getToken() + "&channel=" + policy
				+ "&client_msg_num=" + msgId);
		// Batch parameters are added only when mostRecent is above 1. A value of 0 or 1 sends
		// client_msg_num alone.
		if (mostRecent > 1) {
			sb.append("&batch_mode=1&max_msg_num=" + mostRecent);
		}
		Vector messages = new Vector();
		request(sb.toString(), new MessageListHandler(pl, messages),
				4, true, 0);
		// onComplete runs only if request returned without throwing.
		if (null != pl) {
			pl.onComplete();
		}
		return messages;
	}

	public static VerifyCodeResult getMobileVerifyCode(String phoneNumber,
			String areaCode, String accountFlag, String identifyCode)
			throws TianShuException {
		// By position in sendEmailSmsWithVerify, accountFlag is sent as language and identifyCode
		// as client_app. The account type is always "mobile".
		return sendEmailSmsWithVerify("login_via_vcode", phoneNumber, "mobile",
				areaCode, accountFlag, identifyCode);
	}

	public static void getPromotion(String appId, String imei, String operator,
			String productName) throws TianShuException {
		// appId goes out as user_id, imei as device and operator as vendor. Nothing from the
		// handler is returned.
		request("/get_promotion?user_id=" + appId + "&device="
				+ imei + "&vendor=" + operator + "&product=" + productName, new PromotionHandler(), 7);
	}

	public static String getQrImage() throws TianShuException {
		String[] imgDate = new String[1];
		// Api index 1. The image text comes back through imgDate, or null.
		request("/get_corp_icon?token=" + getToken(),
				new QrImageHandler(imgDate), 1);
		return imgDate[0];
	}

	public static String getStartPicJson(String lang, String size, String name, String sku, String country, String ver, String device, String userType, String level, String level2, String level3, String operKey)
			throws TianShuException {
		String[] ret = new String[1];
		StringBuilder sb = new StringBuilder(64);

		// Keys follow position, not argument names: name is sent as product, sku as platform,
		// country as version, ver as country, device as client_type, userType as client_version,
		// level as account_type, level2 as account_status and level3 as uid.
		sb.append("/mobile/startpic?").append((lang != null ? "language=" + lang : ""))
				.append((size != null ? "&resolution=" + size : "")).append((name != null ? "&product=" + name : ""))
				.append((sku != null ? "&platform=" + sku : "")).append((country != null ? "&version=" + country : ""))
				.append((ver != null ? "&country=" + ver : "")).append((device != null ? "&client_type=" + device : ""))
				.append((userType != null ? "&client_version=" + userType : "")).append((level != null ? "&account_type=" + level : ""))
				.append((level2 != null ? "&account_status=" + level2 : "")).append((operKey != null ? "&vendor=" + operKey : ""))
				.append((level3 != null ? "&uid=" + level3 : ""));
		StartPicHandler handler = new StartPicHandler(
				ret);
		request(sb.toString(), handler, 10);
		return ret[0];
	}

	public static String getTempCode() throws TianShuException {
		String url = "/card/get_temp_code?token=" + getToken();
		StringBuilder hexTempCode = new StringBuilder();
		request(url, new TempCodeHandler(
				hexTempCode), 0);
		// Empty when the handler appends nothing.
		return hexTempCode.toString();
	}

	public static JSONObject getTemporayToken(String imei, String lang,
			String sku, String productName) throws TianShuException {
		String url = "/get_temporay_token?device_id=" + imei + "&language="
				+ lang + "&client_app=" + sku + "&client="
				+ UrlEncoder.encodeUTF8(productName);
		String token = getToken();
		// The token is appended only when it is non-null and non-empty.
		if (token != null && !"".equals(token)) {
			url = url + "&token=" + token;
		}
		String[] result = new String[1];
		request(url, new TemporaryTokenHandler(result), 0);
		JSONObject jobj = null;
		// If result[0] cannot be parsed, the trace is printed and null is returned instead of
		// throwing.
		try {
			jobj = new JSONObject(result[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jobj;
	}

	/**
	 * accountApi, once set, always takes precedence over the shared userInfo token.
	 */
	public static String getToken() {
		if (null != accountApi) {
			return accountApi.getToken();
		}
		return userInfo.getToken();
	}

	public static String getUserIdByToken(String token) throws TianShuException {
		String url = "/get_uid_by_token?token=" + token;
		String[] ret = new String[1];
		// Uses the token passed in, not the stored one, and goes through doRequest directly rather
		// than request.
		doRequest(url, new UserIdHandler(ret), 0, false,
				60000, false, true);
		return ret[0];
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static String getUserInfoFromServer(String infoType, String strKey,
			String decodeBase64) throws TianShuException {
		String url = "/get_user_info?method=" + infoType + "&user_id="
				+ strKey + "&token=" + getToken();
		String[] ret = new String[1];
		// decodeBase64 is a string handed to the handler. infoType is sent as method, and strKey
		// as user_id.
		request(url, new UserInfoHandler(decodeBase64,
				ret), 0);
		return ret[0];
	}

	/**
	 * Which token source is refreshed depends on what is set, checked in this order: accountApi,
	 * then accountLoader, then the local userInfo. Only the accountApi path reports failure,
	 * rethrown as a TianShuException with the same code. accountLoader failures are printed and
	 * swallowed. The listener is told only in the last branch, and only after updateToken returns.
	 */
	public static void innerUpdateToken(String token) throws TianShuException {
		if (null != accountApi) {
			try {
				accountApi.updateToken();
			} catch (BaseException e) {
				throw new TianShuException(e.code, e.getMessage());
			}
		} else if (null != accountLoader) {
			try {
				accountLoader.updateToken(token);
			} catch (BaseException e) {
				e.printStackTrace();
			}
		} else {
			updateToken(86400, token);
			if (null != tokenUpdateListener) {
				// Type 1 is TokenUpdateListener.TYPE_UPDATE.
				tokenUpdateListener.onTokenUpdate(userInfo, 1);
			}
		}
	}

	public static void isEduMail(String email) throws TianShuException {
		// Success shows only as a normal return. Rejection surfaces as the exception doRequest
		// throws for the status, and the email is not encoded.
		request("/match_edu_white_list?email=" + email, new EduMailHandler(), 0);
	}

	/**
	 * Returns true when eu_auth is 0, or when eu_auth is 1 and privacy_policy is 2. Returns false
	 * when there is no accountApi or it holds no EU auth info.
	 */
	public static boolean isNeedShowGDPR() {
		boolean needUserAuth = false;
		boolean needPrivacyPolicy = false;
		EUAuthInfo euAuthInfo = null;
		if (null != accountApi
				&& null != (euAuthInfo = accountApi.euAuthInfo)) {
			needUserAuth = (euAuthInfo.eu_auth == 1 && euAuthInfo.privacy_policy == 2);
            needPrivacyPolicy = (accountApi.euAuthInfo.eu_auth == 0);
		}
		return (needUserAuth || needPrivacyPolicy);
	}

	public static Vector listFile(String folderName) throws TianShuException {
		String url = "/list_files?token=" + getToken()
				+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
		Vector files = new Vector();
		// The handler adds entries to files. An empty folder gives an empty Vector, not null.
		request(url, new FileListHandler(files), 1);
		return files;
	}

	public static Vector listFolder() throws TianShuException {
		String url = "/list_folders?token=" + getToken();
		Vector files = new Vector();
		request(url, new FolderListHandler(files), 1);
		return files;
	}
	/**
	 * OAuth login state set by loginOAuth and cleared by login. login skips its request while
	 * oauthSite is set and the token is still valid.
	 */
	private static String oauthSite;
	private static String oauthAccessToken;
	private static String oauthRefreshToken;

	public static class EmailQueryResult
	{
		/**
		 * Result code and e-mail list filled through the setters or the two-argument constructor.
		 */
		int result;
		String[] emails;

		public EmailQueryResult()
		{
		}

		public String[] getEmails()
		{
			return this.emails;
		}

		public int getResult()
		{
			return this.result;
		}

		public void setEmails(String ab[])
		{
			this.emails = ab;
		}

		public void setResult(int result)
		{
			this.result = result;
		}

		public EmailQueryResult(int result, String[] emails)
		{
			this.result = result;
			this.emails = emails;
		}
	}

	public static Vector listQueue(String clientId, String clientPass)
			throws TianShuException
	{
		String s = (new StringBuilder("/save_card?client_id=")).append(clientId).append("&client_pass=")
				.append(clientPass).toString();
		Vector vector = new Vector();
		request(s, new CardListHandler(), 5);
		return vector;
	}

	public static int loadCardImage(String token, OutputStream os, ProgressListener listen)
			throws TianShuException
	{
		String s = (new StringBuilder("/load_card_image?token=")).append(token).toString();
		// Returns the count downloadToStream leaves in its holder, which starts at 1. token is the
		// card's token, not the session one.
		return downloadToStream(s, os, listen);
	}

	public static Notification loadNotification(String url)
			throws TianShuException
	{
		Notification ann[] = new Notification[1];
		ann[0] = null;
		// url is a full address under api -1, and token refresh is off. ann[0] is null unless the
		// handler stores a notification.
		request(url, new NotificationHandler(ann), -1, false);
		return ann[0];
	}


	public static void loadUserInfo() throws TianShuException {
		// Sends facebook 0 and no show_info or client_app.
		loadUserInfo(false, null, null);
	}

	public static int loadVCard(String token, OutputStream os, ProgressListener listen)
			throws TianShuException
	{
		// Same as loadCardImage for the card's vcf data.
		return downloadToStream((new StringBuilder("/load_card_vcf?token=")).append(token).toString(), os, listen);
	}

	public static UpdateInfo logReport(String userId, String cardId, String warning1, String warning2, String note1, String note2, String warning3, String error, String error2, String error3, String loglevel, String logtype, InputStream is, int length)
			throws TianShuException
	{
		// Forwards with a null serial number. The fifteen-argument overload there reads these
		// values by position.
		return logReport(userId, cardId, warning1, warning2, note1, note2, warning3, error, error2, error3, loglevel, logtype, is, length, null);
	}

	public static UpdateInfo logReportAndUpdateStateQuery(String userId, String cardId, String warning1, String warning2, String note1, String note2, String warning3, String error, String error2, String error3, String loglevel, String logtype, InputStream is, int length, String status1, String status2)
			throws TianShuException
	{
		UpdateInfo result = new UpdateInfo();
		// All values travel to the handler instead of the query string. Api index 2, and the
		// returned object is filled in place.
		request("/query_updates3", new UpdateStateQueryHandler(userId, cardId, warning1, warning2, note1, note2, warning3, error, error2, error3, loglevel, logtype, length, status1, status2, is, result), 2);
		return result;
	}

	public static void logd(String message) {
		// Logs at level 1 through the adapter, and only when an adapter is set.
		logd(message, null);
	}

		public static void loge(String s)
		{
			loge(s, null);
		}

		public static void logi(String s)
		{
			logi(s, null);
		}

	public static synchronized void login(String account, String password, String client,
										  String clientId, String clientApp) throws TianShuException {
		// A blank account or an empty password is rejected with code 206 before any state changes.
		if ((account == null) || (account.trim().length() < 1)) {
			throw new TianShuException(206, "email is empty");
		}
		if ((password == null) || (password.length() < 1)) {
			throw new TianShuException(206, "password is empty");
		}

		// Returns at once when the same account and password are cached and the token is valid.
		// With the same credentials but an expired token, it falls through and logs in again.
		if ((account.equals(TianShuAPI.account)) && (password.equals(loginPassword))) {
			logd(getToken() + "(" + userInfo.isTokenAvailable() + ")");
			if (userInfo.isTokenAvailable()) {
				return;
			}
		} else if ((oauthSite != null) && (userInfo.isTokenAvailable())) {
			return;
		}
		// Clears the cancel flag checked by parseDownloadStream, so downloads after this login are
		// not cut short.
		terminateSync(false);

		TianShuAPI.account = account;
		loginPassword = password;
		oauthSite = null;
		oauthAccessToken = null;
		TianShuAPI.client = client;
		TianShuAPI.clientId = clientId;
		TianShuAPI.clientApp = clientApp;

		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("/login?email=");
		stringbuilder.append(UrlEncoder.encodeUTF8(account));
		stringbuilder.append("&password=");
		// The password never leaves in clear: it is sent as toMD516 of the password plus a fixed
		// suffix.
		stringbuilder.append(toMD516(password + "_PelroFen"));
		stringbuilder.append("&client=");
		stringbuilder.append(UrlEncoder.encodeUTF8(client));
		stringbuilder.append("&client_id=");
		stringbuilder.append(clientId);
		stringbuilder.append(clientApp == null ? "" : (new StringBuilder("&client_app="))
				.append(UrlEncoder.encodeUTF8(clientApp)).toString());

		// Uses a 3-second read timeout with token refresh off.
		request(stringbuilder.toString(), new LoginHandler(), 0, false, 3000);
	}

	public static synchronized void login2(String deviceid, String password, String client,
										   String clientId, String clientApp, String type, String clientId2,
										   String showInfo, int needCaptcha, String captcha, String captchaToken)
			throws TianShuException {
		String key = null;
		if ((deviceid == null) || (deviceid.trim().length() < 1)) {
			throw new TianShuException(206, "deviceid is empty");
		}
		if ((password == null) || (password.length() < 1)) {
			throw new TianShuException(206, "password is empty");
		}

		// Taken before the request and also handed to Login2Handler.
		long dt = System.currentTimeMillis();
		if ((deviceid.equals(account)) && (password.equals(loginPassword))) {
			logd(getToken() + "(" + userInfo.isTokenAvailable() + ")");

			long sub = dt - lastLoginTime;
			loge("getToken()=" + getToken() + " tmp=" + sub);
			// A repeat call 12000 ms after lastLoginTime returns early. At 31000 ms, or when sub
			// is 0 or negative after a clock change, the login is sent again.
			if ((getToken() != null) && (sub < 30000L) && (sub > 0L)) {
				return;
			}
		}
		terminateSync(false);

		account = deviceid;
		loginPassword = password;
		TianShuAPI.client = client;
		TianShuAPI.clientId = clientId;
		TianShuAPI.clientApp = clientApp;
		TianShuAPI.clientId2 = clientId2;

		key = deviceid != null ? UrlEncoder.encodeUTF8(deviceid) : "";
		// Double hash: toMD516 of the salted password, then toMD516 of that joined with clientId2
		// by '_'. The user is encoded, and clientId and type are appended raw.
		String path = "/login2?user=" + key + "&password="
				+ toMD516(toMD516(password + "_PelroFen") + "_" + clientId2) + "&client="
				+ (client != null ? UrlEncoder.encodeUTF8(client) : "") + "&client_id=" + clientId
				+ (clientApp == null ? "" : new StringBuilder("&client_app=").append(UrlEncoder.encodeUTF8(clientApp)).toString())
				+ "&type=" + type;
		if ((showInfo != null) && (showInfo.trim().length() > 0)) {
			path = path + "&show_info=" + showInfo;
		}
		// Captcha fields are sent only when needCaptcha is 1. captcha is added only together with
		// a non-blank captchaToken.
		if (needCaptcha == 1) {
			path = path + "&need_captcha=" + needCaptcha;
			if ((captchaToken != null) && (captchaToken.trim().length() > 0)) {
				path = path + "&captcha_token=" + captchaToken;
				if ((captcha != null) && (captcha.trim().length() > 0)) {
					path = path + "&captcha=" + captcha;
				}
			}
		}
		Object handler = new Login2Handler(dt);

		request(path, (ResponseHandler) handler, 0, false);
	}

	public static synchronized void login23(String user, String password, String client,
											String clientId, String clientApp, String type, String clientId2) throws TianShuException {
		// needCaptcha -1 and null captcha values keep all captcha fields out.
		login2(user, password, client, clientId, clientApp, type, clientId2, null, -1, null, null);
	}

	public static synchronized void loginCorp(String user, String password, String client,
											  String clientId, String clientApp, String type, String clientId2, String showInfo)
			throws TianShuException {
		if ((user == null) || (user.trim().length() < 1)) {
			throw new TianShuException(206, "deviceid is empty");
		}
		if ((password == null) || (password.length() < 1)) {
			throw new TianShuException(206, "password is empty");
		}

		// Unlike login2, a valid token alone is enough to skip the request; there is no 30-second
		// window.
		if ((user.equals(account)) && (password.equals(loginPassword))) {
			logd(getToken() + "(" + userInfo.isTokenAvailable() + ")");
			if (userInfo.isTokenAvailable())
				return;
		}
		terminateSync(false);

		TianShuAPI.account = user;

		loginPassword = password;

		TianShuAPI.client = client;
		TianShuAPI.clientId = clientId;
		TianShuAPI.clientApp = clientApp;
		TianShuAPI.clientId2 = clientId2;

		// The user goes into the path unencoded, unlike in login2, and clientId2 is stored before
		// being used as the hash's second salt.
		String path = "/login2?user=" + user + "&password="
				+ toMD516(toMD516(password + "_PelroFen") + "_" + clientId2) + "&client="
				+ UrlEncoder.encodeUTF8(client) + "&client_id="
				+ clientId
				+ (clientApp == null ? "" : new StringBuilder("&client_app=").append(UrlEncoder.encodeUTF8(clientApp)).toString())
				+ "&type=" + type;
		if ((showInfo != null) && (showInfo.trim().length() > 0)) {
			path += "&show_info=" + showInfo;
		}
		Object handler = new LoginCorpHandler();

		request(path, (ResponseHandler) handler, 0, false);
	}

	public static synchronized void loginOAuth(String site, String access_token, String client,
											   String clientId, String clientApp, String refresh_token)
			throws TianShuException {
		String site1 = null;
		String access_token1 = null;
		String refresh_token1 = null;

		// Set before validation, so even a call rejected below switches reLogin to the OAuth
		// branch.
		loginType = 2;

		if ((site == null) || (site.trim().length() < 1)) {
			throw new TianShuException(206, "email is empty");
		}
		if ((access_token == null) || (access_token.trim().length() < 1)) {
			throw new TianShuException(206, "password is empty");
		}

		// Skips the request when the same site and access token are cached and the token is still
		// valid.
		if ((site.equals(oauthSite)) && (access_token.equals(oauthAccessToken))) {
			logd(getToken() + "(" + userInfo.isTokenAvailable() + ")");
			if (userInfo.isTokenAvailable()) {
				return;
			}
		}
		terminateSync(false);

		oauthSite = site;
		oauthAccessToken = access_token;
		oauthRefreshToken = refresh_token;
		TianShuAPI.client = client;
		TianShuAPI.clientId = clientId;
		TianShuAPI.clientApp = clientApp;

		site1 = UrlEncoder.encodeUTF8(site);
		access_token1 = UrlEncoder.encodeUTF8(access_token);
		// refresh_token is encoded and sent only when non-null.
		refresh_token1 = refresh_token != null ? UrlEncoder.encodeUTF8(refresh_token) : null;
		String path = "/login_oauth2?site=" + site1 + "&access_token=" + access_token1
				+ "&client=" + UrlEncoder.encodeUTF8(client) + "&client_id=" + clientId
				+ (clientApp == null ? "" : new StringBuilder("&client_app=")
				.append(UrlEncoder.encodeUTF8(clientApp)).toString())
				+ (refresh_token == null ? "" : new StringBuilder("&refresh_token=")
				.append(refresh_token1).toString());

		Object handler = new LoginOAuthHandler();
		request(path, (ResponseHandler) handler, 0, false);
	}

	public static void logout() throws TianShuException
	{
		// With an account API, its logout failures are only printed. Otherwise /logout is sent
		// with refresh off and token errors ignored, so a rejected token throws instead of
		// starting a relogin.
		RalreZa api = accountApi;
		if (api != null) {
			try {
				api.logout();
			}
			catch (BaseException be) {
				be.printStackTrace();
			}
		}
		else
		{
			String path = "/logout?token=" + getToken();
			doRequest(path, null, 0, false, 60000, false, true);
		}
	}

	public static void main(String[] args)
	{
		// Prints the double hash login2 would send for a sample password and client id.
		System.out.println(toMD516(toMD516("YOUR_PASSWORD_PelroFen") + "_29358326"));
	}

	public static int makeAwesome(String token) throws TianShuException
	{
		String path = "/make_awesome?token=" + getToken() + "&co_token=" + token;
		ResponseHandler handler = null;
		int[] awesomeNumberRes = new int[1];
		awesomeNumberRes[0] = 0;
		// The path is built first but sent only for a non-null token. Otherwise 0 is returned.
		if (token == null) {
			return awesomeNumberRes[0];
		}
		handler = new MakeAwesomeHandler(awesomeNumberRes);
		request(path, handler, 9);
		return awesomeNumberRes[0];
	}

	public static int makeComment(String token, String comment) throws TianShuException
	{
		String path = "/make_comment?token=" + getToken() + "&co_token=" + token;
		ResponseHandler handler = null;
		int[] commentIdRes = new int[1];
		commentIdRes[0] = 0;
		// The comment travels through the handler, not the URL. A null comment returns 0 without a
		// request.
		if (comment == null) {
			return commentIdRes[0];
		}
		handler = new MakeCommentHandler(comment, commentIdRes);
		request(path, handler, 9);
		return commentIdRes[0];
	}

	public static int modifyFile(String path, String name, long size, int mode, long length, InputStream is, ProgressListener pl) throws TianShuException
	{
		// First gets an upload token from the five-argument modifyFile, passing mode as
		// clientRevision. The do-while then uploads at least one chunk, with length as
		// uploadFile's length, until complete.
		String fileid = modifyFile(path, name, size, mode, null);
		if (pl != null) {
			pl.onConnection();
		}
		long offset = 0L;
		UploadState r;
		do {
			r = uploadFile(fileid, offset, is, length, null);
			offset += r.getUploadedLength();
			if (pl != null) {
				pl.onProgress(2, offset, size);
			}
		}
		while (!r.complete());

		if (pl != null) {
			pl.onComplete();
		}
		return r.getRevision();
	}

	public static void modifyPassword(String token, String oldPassword, String newPassword) throws TianShuException
	{
		// token is ignored, and getToken supplies the session token.
		modifyPassword(oldPassword, newPassword);
	}

	public static void modifyPassword2(String token, String oldPassword, String newPassword)
			throws TianShuException
	{
		// Passes token as the old password, oldPassword as the new password and newPassword as the
		// salt of the four-argument overload, with hashOld true.
		modifyPassword2(token, oldPassword, newPassword, true);
	}

	public static String moveFile(String fileContent)
			throws TianShuException
	{
		String fileid[] = new String[1];
		fileid[0] = null;
		if(fileContent != null)
		{
			// Uses userInfo's token and api 17. A null content only logs and returns null.
			String path = (new StringBuilder("/move_file?version=1.0&token=")).append(userInfo.getToken()).toString();
			request(path, new MoveFileHandler(fileContent, fileid), 17);
		} else
		{
			logd("moveFile fileContent is null");
		}
		return fileid[0];
	}

	public static boolean nearbyEnd() throws TianShuException
	{
		String path = (new StringBuilder("/nearby_end?token=")).append(getToken()).toString();
		Boolean endRes[] = new Boolean[1];
		// Token refresh on with a 60-second timeout. endRes[0] is unboxed, so the handler must
		// store it.
		request(path, new NearbyEndHandler(endRes), 1, true, 60000, true);
		return endRes[0];
	}

	public static String nearbyStart(String userId, String location, String name, String companyName, String position, boolean hasCard, String lang, int isFirst)
			throws TianShuException
	{
		// name, company and title are encoded and sent empty when null. head is 1 when hasCard is
		// true. lang is sent only when non-null, and isfirst always.
		String params = (new StringBuilder("/nearby_start?user_id=")).append(userId).append("&location=")
				.append(UrlEncoder.encodeUTF8(location)).append("&name=")
				.append(name != null ? UrlEncoder.encodeUTF8(name) : "").append("&company=")
				.append(companyName != null ? UrlEncoder.encodeUTF8(companyName) : "").append("&title=")
				.append(position != null ? UrlEncoder.encodeUTF8(position) : "").append("&head=")
				.append(hasCard ? 1 : 0).append(lang != null ? (new StringBuilder("&lang=")).append(lang).toString() : "")
				.append("&isfirst=").append(isFirst).toString();
		String startRes[] = new String[1];
		startRes[0] = null;
		request(params, new NearbyStartHandler(startRes), 1, true, 60000, true);
		return startRes[0];
	}

	public static Vector nearbyUsers(UserInfo.UserStatus newStatus)
			throws TianShuException
	{
		String path = "/card/find_users_nearby?token=" + getToken();
		Vector invokers = new Vector();
		// newStatus goes to the handler, and the users it finds are added to invokers.
		request(path, new NearbyUsersHandler(invokers, newStatus), 0);
		return invokers;
	}

	public static void oauthAccountTrans2TianshuAccount(String password)
			throws TianShuException
	{
		// A null password throws -1 before any request. The token comes from userInfo, and the
		// password is sent salted and hashed.
		if(password == null)
			throw new TianShuException(-1, "oauthAccountTrans2TianshuAccount password is null");
		StringBuilder stringbuilder = new StringBuilder();
		String path = stringbuilder.append("/oauth_account_trans?token=").append(userInfo.getToken()).toString();
		path = path + "&password=" + toMD516((new StringBuilder()).append(password).append("_PelroFen").toString());
		request(path, new OauthTransHandler(), 0);
	}

	public static HttpConnection openConnection(String path, int timeout1, int timeout2) throws IOException
	{
		// timeout2 is passed as the adapter's third argument, the same slot where doRequest passes
		// the api index.
		return adapter.openConnection(path, timeout1, timeout2);
	}

	public static void qrLoginPush(String qrl_token, int status, String access_token)
			throws TianShuException
	{
		// status is expected to be one of the QRLOGIN_STATUS values. access_token is sent as token
		// in place of the session token, and the request uses api 13.
		String path = new StringBuilder("/push?qrl_id=").append(qrl_token).append("&status=").append(status)
				.append("&token=").append(access_token).toString();
		request(path, new QrLoginPushHandler(), 13);
	}

	public static TemplateList query5DTemplateList()
			throws TianShuException
	{
		TemplateList templatelist = new TemplateList();
		// The name is relative, with no leading slash, under api 8, and the handler fills the list
		// passed in.
		request("template_list.xml", new TemplateList2Handler(templatelist), 8);
		return templatelist;
	}

	public static TemplateList query5DTemplateList2()
			throws TianShuException
	{
		TemplateList templatelist = new TemplateList();
		request("template_list2.xml", new TemplateList2Handler(templatelist), 8);
		return templatelist;
	}

	public static long query5DTemplateTimeStamp()
			throws TianShuException
	{
		long[] timestamp = {-1L};
		// Stays -1 unless the handler stores a timestamp.
		request("template_list_update.txt", new TemplateTimestampHandler(timestamp), 8);
		return timestamp[0];
	}

	public static int queryAccountType(String email)
			throws TianShuException
	{
		String path = "/query_account_type?email=" + email;
		int types[] = new int[1];
		// email is unencoded. The type is 0 if the handler stores none.
		request(path, new AccountTypeHandler(types), 0);
		return types[0];
	}

	public static UpdateInfo queryAppUpdate(String appname, String version, String arch, String apiver, String manut, String hwmac, String source, String mid, String language, String mid2, String mid3)
			throws TianShuException
	{
		StringBuffer sb = new StringBuffer();
		// Keys by position: apiver is sent as PL, manut as pv, source as ve and hwmac as M. The
		// four optional values follow only when non-null.
		sb.append("/query_updates?ID=" + appname + "&D=" + version + "&P=" + arch + "&PL=" + UrlEncoder.encodeUTF8(apiver) + "&pv=" + UrlEncoder.encodeUTF8(manut) + "&ve=" + UrlEncoder.encodeUTF8(source) + "&M=" + UrlEncoder.encodeUTF8(hwmac));
		if (mid != null) sb.append("&N=" + mid);
		if (language != null) sb.append("&L=" + language);
		if (mid2 != null) sb.append("&OP=" + mid2);
		if (mid3 != null) sb.append("&IMEI=" + mid3);
		UpdateInfo result = new UpdateInfo();
		request(sb.toString(), new AppUpdateHandler(result), 2);
		return result;
	}

	public static JSONObject queryBindEmailsAndMobiles(String account)
			throws TianShuException
	{
		String url;
		// Any account containing '@' is looked up as an email, anything else as a mobile number. A
		// null account fails at contains before any request.
		if(account.contains("@")){
			url = "/query?email=" + UrlEncoder.encodeUTF8(account) + "&detail=1";
		}else{
			url = "/query?mobile=" + UrlEncoder.encodeUTF8(account) + "&detail=1";
		}
		String result[] = new String[1];
		request(url, new BindEmailsHandler(result), 0);
		try
		{
			return new JSONObject(result[0]);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return null;
		}
	}

	public static EmailQueryResult queryBindProgress(String token)
			throws TianShuException
	{
		EmailQueryResult result = new EmailQueryResult();
		String url = "/card/query_bind_card_progress?task_token=" + token;
		// token is a task token, not the session token. The result object is returned even if
		// nothing is filled.
		request(url, new BindProgressHandler(result), 0);
		return result;
	}

		public static JSONObject queryBindProgress2(String taskToken)
			throws TianShuException
	{
		String result[] = new String[1];
		String url = "/card/query_bind_card_progress2?task_token=" + taskToken;
		// Same parse-or-null pattern as queryBindEmailsAndMobiles, for the second progress
		// endpoint.
		request(url, new BindProgress2Handler(result), 0);
		try
		{
			return new JSONObject(result[0]);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return null;
		}
	}

	public static JSONObject queryBindProgress3(String taskToken) throws TianShuException
	{
		String result[] = new String[1];
		String url = "/card/query_bind_card_progress3?task_token=" + taskToken;
		// Third progress endpoint. A missing or unparsable reply gives null.
		request(url, new BindProgress3Handler(result), 0);
		try
		{
			return new JSONObject(result[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static int[] queryCardProfile(String userId, String fileName, OutputStream os, ProgressListener pl, boolean mode)
			throws TianShuException
	{
		// fileName is encoded and userId is not. mode adds type=HighVersion.
		String url = new StringBuilder("/query_card_profile?token=").append(getToken()).append("&user_id=")
				.append(userId).append("&file_name=").append(UrlEncoder.encodeUTF8(fileName))
				.append(mode ? "&type=HighVersion" : "").toString();
		// Three slots for the handler to fill. onComplete runs only after a normal return.
		int ai[] = new int[3];
		request(url, new CardProfileHandler(pl, ai, fileName, os), 1);
		if(pl != null)
			pl.onComplete();
		return ai;
	}

	public static void queryEUAuth()
	{
		try
		{
			// Does nothing without an account API. Otherwise it fetches a token first if the API
			// has none. Every error is printed and nothing is thrown.
			if(accountApi != null)
			{
				if(accountApi.getToken() == null)
					accountApi.getToken(true);
				String s = "/query_eu_auth?token=" + getToken();
				// Api index 20 with token refresh off.
				request(s, new EuAuthHandler(), 20, false);
			}
		}
		catch(TianShuException tianshuexception) { tianshuexception.printStackTrace(); }
		catch(BaseException baseexception) { baseexception.printStackTrace(); }
	}

	public static EmployeeListResult queryEmployeeList(String param)
	{
		// Delegates with a null language, so no lang parameter is sent.
		return queryEmployeeList(null, param);
	}

	public static Folder queryFile(String folderName, String fileName)
			throws TianShuException
	{
		String url = "/query_file?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName) + "&file_name=" + UrlEncoder.encodeUTF8(fileName);
		Vector vector = new Vector(1);
		request(url, new FileQueryHandler(vector), 1);
		// Returns the single Folder the handler added. Zero or more than one entries give null.
		return vector.size() != 1 ? null : (Folder)vector.get(0);
	}
	
	//****************************************************************************************
	// 文件管理相关
	//****************************************************************************************
	
    /**
     * 查询给定文件的修改历史记录
     * @param folderName
     * @param fileName
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryFileHistory(String folderName, String fileName) throws TianShuException{
    	
    	String cmd =     	"/query_file_history"
			+ "?token=" + getToken()
			+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName) 
			+ "&file_name=" + UrlEncoder.encodeUTF8(fileName);
     
	    Vector histories = new Vector();
	    // Each history entry the handler finds is added to histories.
	    request(cmd, new FileHistoryCollector(histories), 1);
	    return histories;
    }
    
    /**
     * 查询最新的活动
     * @param uri server address
     * @param ver 客户端版本
     * @param lang 客户端语言
     * @param country 国家
     * @param account_type 账号类型
     * @param account_status 账号状态
     * @param client_type 客户端类型
     * @param device 设备型号
     * @param platform 平台
     * @param product 产品
     * @param product_version 产品版本
     * @param uid 用户id
     * @return 链接
     * @throws TianShuException 
     */
    public static String queryFindActivity(String uri, String ver, String lang,
	        String country, String account_type, String account_status,
	        String client_type, String device, String platform, String product,
	        int product_version, String uid) throws TianShuException {

		// uri is prefixed with no separator, so it must already end with '?' or '&'. Api -1 is
		// used, as in the other calls that send absolute addresses. Only uid is optional, and all
		// values go unencoded.
		String cmd = uri
		        + "client_version=" + ver
		        + "&language=" + lang
		        + "&account_type=" + account_type
		        + "&account_status=" + account_status
		        + "&client_type=" + client_type
		        + "&device=" + device
		        + "&platform=" + platform
		        + "&country=" + country
		        + "&product=" + product
		        + "&version=" + product_version
		        + (uid == null? "" : "&uid=" + uid);
		
		String[] res = new String[1];
		request(cmd, new ActivityCollector(res), -1);
		return res[0];
	}
    
    /**
     * 查询给定名子的文件夹
     * @param folderName 文件/目录名
     * @throws TianShuException 网络连接错误
     */
    public static Folder queryFolder(String folderName) throws TianShuException{
    	String cmd =     	"/query_folder"
			+ "?token=" + getToken()
			+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
     
	    Vector folders = new Vector(1);
	    // Returns the Folder only when exactly one was collected, otherwise null.
	    request(cmd, new FolderCollector(folders), 1);
	    if(folders.size() == 1){
	    	return (Folder)folders.get(0);
	    }
	    else{
	    	return null;
	    }
    }
    
    /**
     * 查询给定名字文件夹的修改历史记录
     * @param folderName
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryFolderHistory(String folderName) throws TianShuException{
    	
    	String cmd =     	"/query_folder_history"
			+ "?token=" + getToken()
			+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
     
	    Vector histories = new Vector();
	    request(cmd, new FolderHistoryCollector(histories), 1);
	    return histories;
    }
        
    /**
     * 取得好友列表
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryFriends() throws TianShuException{
    	
    	String cmd = 
    		"/query_friend_list"
			+ "?token=" + getToken();
     
	    Vector friends = new Vector();
	    // Token refresh is off, so an error 105 leads to relogin.
	    request(cmd, new FriendListCollector(friends), 0, false);
	    return friends;
    }
    
    /**
     * 查询名片更新
     * @throws TianShuException 网络连接错误
     */
    public static int queryHyperCard(String fileName, long milli, OutputStream os) throws TianShuException
    {
    	// Delegates with ymy5d 0.
    	return queryHyperCard(fileName, milli, os, 0);
    }

    
    /**
	 * 查询消息队列中积累的消息条数
	 * @param channel 消息种类
	 * @param time 查询从哪一个时间开始的消息
	 * @throws TianShuException 
	 */
    public static String queryMsgNum(String channel, long time) throws TianShuException {
    	
    	// time is added only when positive. It also goes to the reader, which appends the count to
    	// msgNum.
    	String cmd =
    		  "/query_msg_num?"   
			+ "channel=" + channel
			+ "&token=" + getToken()
			+ (time > 0? "&time=" + time : "");
    	
    	
    	StringBuffer msgNum = new StringBuffer();
    	MsgNumReader msgNumReader = new MsgNumReader(time, msgNum);
    	request(cmd, msgNumReader, 4);
    	return msgNum.toString();    
    }
    /**
     * 取得用户资料
     * @param userId 被查个人资料的用户ID
     * @throws TianShuException 通信错误
     */
    public static int queryPersonProfile(String userId) throws TianShuException {
    	// No token is sent. The result is 0 if the reader stores nothing.
    	String cmd = "/query_person_profile?user_id=" + userId;
    	int[] res = new int[1];
    	request(cmd, new PersonProfileReader(res), 1);
    	return res[0];
    }
    
    /**
     * 取得最新隐私声明版本
     * 
     * @param appName
     *            :调用者名称
     * 
     * @param versionName
     *            :当前版本号
     * 
     * @param versionCode
     *            :当前版本
     * 
     * @param locale
     *            :当前语言
     * 
     * @param user
     *            :账号
     * 
     * @param akey
     *            :活动码
     */
    public static PrivacyInfo queryPrivacyVersion(String appName,
            String versionName, int versionCode, String locale, String user,
            String akey) {

        // Returns null without an account API or when the query throws. Any exception is printed.
        if (accountApi != null) {
            try {
                return accountApi.queryVersion(appName, versionName,
                        versionCode, locale, user, akey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    
    /**
     * 查询属性
     * @param userId 所要查询帐号的userId
     * @param propertyId 属性ID
     * @param os 保存输出流
     * @return 属性值
     * @throws TianShuException
     */
    public static String queryProperty(String userId, String propertyId, OutputStream os) throws TianShuException {
    	
    	String cmd = 
    		  "/query_property?user_id=" + userId
		    + "&property_id=" + propertyId;
    
		String[] res = new String[1];
		// Api index 7. os receives the property data and res[0] its value.
		request(cmd, new PropertyReader(res, os), 7);
    	return res[0];
    }
    
    public static JSONObject queryShareMyClientUrl() {
        String cmd = "/share_myclient?token="
                + getToken();
        final JSONObject[] res = new JSONObject[1];

        try {
            // Calls doRequest directly with refresh on and token errors not ignored. Any
            // TianShuException is printed and gives null.
            doRequest(cmd, new ShareUrlReader(res), 1,
                    true, 20000, false, false);
        } catch (TianShuException e) {
            e.printStackTrace();
            res[0] = null;
        }
        return res[0];
    }
    
    /**
     * 取得短信验证码内容
     * 
     * @return JSONObject
     */
    public static JSONObject querySms (String mobile, String mccMnc) throws TianShuException {
    	// mobile is unencoded, and mccMnc is sent as reason.
    	String cmd = "/query_sms?mobile=" + mobile + "&reason=" + mccMnc;
    	String[] res = new String[1];
    	request(cmd, new SmsReader(res), 0);
    	try {
			return new JSONObject(res[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * 取得发送验证码的短信号码
     * @return JSONObject
     * @throws TianShuException
     */
    public static JSONObject querySmsNumber () throws TianShuException {
    	String cmd = "/query_sms_number";
    	String[] res = new String[1];
    	// No parameters. A missing or unparsable reply gives null.
    	request(cmd, new SmsNumberReader(res), 0);
    	try {
			return new JSONObject(res[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    //****************************************************************************************
	// 存储容量查询
	//****************************************************************************************
    /**
     * 取存储容量
     * @throws TianShuException 通信错误
     */
    public static long[] queryStorage() throws TianShuException {
    	long[] storage = new long[2];
    	// Without a token the request is skipped and both values stay 0. The token is read twice.
    	if (getToken() != null) {
        	String cmd = "/query_storage?token=" + getToken();
        	request(cmd, new StorageReader(storage), 1);
    	} else {
    		logd("queryStorage token is null");
    	}
    	return storage;
    }
    
    /**
     * 检查任务的状态
     * @param taskToken 任务的taskToken
     * @return 任务的状态
     * @throws TianShuException 网络连接错误
     */
    public static int queryTaskProgress(String taskToken) throws TianShuException{
    	
    	String cmd = "/card/query_task_progress?task_token=" + taskToken;
    	String[] tks = new String[1];
    	TaskProgressReader taskProgressReader = new TaskProgressReader(tks);
    	request(cmd, taskProgressReader, 0);
    	// The reader's JSON text is passed through parseTaskState, so a missing or bad reply reads
    	// as state 6.
    	return parseTaskState(tks[0]);
    }
    
    /**
     * 按5D名片ID查询用户ID
     * @param taskToken 5D名片ID
     * @return 用户ID
     */
    public static String queryUserIdBy5d(String taskToken) throws TianShuException {
    	// The 5D id is sent as 5d_cid, with no session token.
    	String cmd = "/card/query_userid_by_5d?5d_cid=" + taskToken;
    	String[] user = new String[1];
    	UserIdReader reader = new UserIdReader(user);
    	
    	request(cmd, reader, 0);
    	
    	return user[0];
    }

    /**
     * 查询文件夹的更新
     * @param history_str 客户端文件夹列表字符串
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryUpdate(String history_str) throws TianShuException {
        String cmd = "/query_folder_update"
        	+ "?token=" + getToken() 
        	+ "&client_folders=" + UrlEncoder.encodeUTF8(history_str);
        
        // Capacity 3 is only the starting size; the collector can add more.
        Vector updates = new Vector(3);
        request(cmd, new FolderUpdateCollector(updates), 1);
        
        return updates;
    }
    
    /**
     * 取得用户信息
     * @param email 用户的登录名（邮箱、手机号等等）
     * @return 用户的userid
     * @throws TianShuException 
     */
    public static String queryUser(String email) throws TianShuException {
    	// A null email sends an empty value. The user id comes back as text, empty when nothing
    	// was appended.
    	String cmd = "/query?email=" + (email == null? "" : UrlEncoder.encodeUTF8(email));
    	StringBuffer userId = new StringBuffer();
    	request(cmd, new UserReader(userId), 0);
    	return userId.toString();
    }
    
    /**
     * 按终端ID查询用户
     * @param deviceId - 终端ID
     * @return 用户ID
     * @throws TianShuException
     *             网络错误、通信错误
     */
    public static String queryUserByDevice(String deviceId)
            throws TianShuException {
    	// deviceId is unencoded, and the id comes back empty when nothing was appended.
    	String cmd = "/query?device=" + deviceId;
    	StringBuffer userId = new StringBuffer();
    	DeviceUserReader reader = new DeviceUserReader(userId);
        request(cmd, reader, 0);        
        return userId.toString();         
    }  
    
    /**
     * 取得注册的用户信息
     * @param userId 查询字段名
     * @param targetId 查询字段值
     * @throws TianShuException 网络连接错误
     */
    public static AccountInfo queryUserInfo(String userId, String targetId) throws TianShuException {
        // userId is used as the field name of the query and targetId as its value. The returned
        // AccountInfo starts with user set to the field name and type set to the value. The local
        // userInfo hides the static field here.
        String cmd = "/query?" + userId +  "=" + (targetId != null? UrlEncoder.encodeUTF8(targetId) : "");
        AccountInfo userInfo = new AccountInfo(userId, targetId);
        request(cmd, new UserInfoReader(userInfo), 0);
        return userInfo;
    }

    //****************************************************************************************
	// 卡文件交换
	//****************************************************************************************
    /**
     * 通知服务器，交换成功
     * @param exchange_token 第一次ack时服务器返回本应用的exchange_token
     * @param to_vcfid 被交换的名片
     * @param exchange 是否同意对方交换名片
     */
    public static boolean reAckCytaTia(String exchange_token, String to_vcfid, int exchange) throws TianShuException {
        String cmd = "/exchange_reack"
	    	+ "?token=" + getToken()
	    	+ "&exchange_token=" + exchange_token
	    	+ "&to_vcfid=" + to_vcfid
	    	+ "&exchange=" + exchange;
        
        Boolean[] rcList = new Boolean[1];
        request(cmd, new ReAckReader(rcList), 1);
		// rcList[0] is unboxed, so the reader must store a value.
		return rcList[0].booleanValue();
    }
	
	/**
	 * 读取输入流的全部内容
	 */
	public static String readContent(InputStream is) throws IOException {
		// Uses the platform default charset and leaves the stream open. readLine drops each line
		// ending and '\n' is added back, so "a\r\nb" becomes "a\nb\n".
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		for (String line; (line = r.readLine()) != null;) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * 通知服务器客户端状态列表
	 * @param status
	 * @throws TianShuException
	 */
	public static void reportStatus(UserInfo.UserStatus status) throws TianShuException {
		String cmd = "/report_status?token=" + getToken();
		// Token refresh is off. The status object goes to the reporter as the body.
		request(cmd, new StatusReporter(status), 0, false);
	}
	
    
    /**
     * 识别给定路径的图片
     * @param src
     * @param capture
     * @param feature
     * @param lang
     * @param card
     * @param listener
     * @throws TianShuException 网络连接错误
     */
    public static void recognize(String src, 
    		OutputStream capture, int feature, String lang, String card, String upTaskToken,
    		ProgressListener listener) throws TianShuException, IOException {
    	// The stream opened by the adapter is passed on with available() as its size, and it is
    	// not closed here.
    	InputStream is = adapter.openInputStream(src);
    	recognize(is, is.available(), capture, feature, lang, card, upTaskToken, listener);
    }

    public static FeatureResult recognizeFeature(String path, String key, String lang, String type,
            byte[] data, boolean enabled) throws TianShuException {
        // Delegates with userId and vcfId null.
        return recognizeFeature(path, key, lang, type, data, enabled, null, null);
    }

    /**
     * 通过邮件中的token激活注册
     */
    public static String regActivateByToken(String email, String token, String appName, String promote)
            throws TianShuException {
        String[] res = new String[1];
        // No request is sent, and null is returned, when email, token or appName is null or empty.
        // promote is added only when non-null.
        if (email != null && email.length() > 0 && token != null && token.length() > 0
                && appName != null && appName.length() > 0) {
            String cmd = "/reg_activate_by_token?email=" + UrlEncoder.encodeUTF8(email)
                    + "&token=" + token
                    + "&app_name=" + appName
                    + (promote == null ? "" : "&promote=" + promote);
            request(cmd, new ActivateTokenReader(res), 0);
        }
        return res[0];
    }

    /**
     * 通过邮箱验证码注册
     */
    @Deprecated
    public static JSONObject regEmailByVcode(String email, String vcode, String appName) throws TianShuException {
        // A null email sends an empty value. A reply that cannot be parsed gives null.
        String cmd = "/reg_email_by_vcode?email=" + (email != null ? UrlEncoder.encodeUTF8(email) : "")
                + "&vcode=" + vcode
                + "&app_name=" + appName;
        String[] res = new String[1];
        request(cmd, new EmailVcodeReader(res), 0);
        try {
            return new JSONObject(res[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String register(String account, String password, String language, String appName,
            String deviceId, String extra) throws TianShuException {
        // Delegates with the last two values null.
        return register(account, password, language, appName, deviceId, extra, null, null);
    }

    public static void registerByMobile(String areaCode, String mobile, String password, String vcode,
            String language, String appName, String deviceId, String extra) throws TianShuException {
        // Delegates with promote null.
        registerByMobile(areaCode, mobile, password, vcode, language, appName, deviceId, extra, null);
    }

    public static void registerByTaskToken(String email, String password, String taskToken) throws TianShuException {
        // email and taskToken are unencoded, and the password is sent salted and hashed.
        String cmd = "/reg_task_token?email=" + email
                + "&password=" + toMD516(password + "_PASSWORD_SALT")
                + "&task_token=" + taskToken;
        request(cmd, null, 0);
    }

    public static void registerByTaskToken2(String password, String taskToken, String appName) throws TianShuException {
        // The query starts with "?&". appName is added only when non-null.
        String cmd = "/reg_task_token2?&password=" + toMD516(password + "_PASSWORD_SALT")
                + "&task_token=" + taskToken
                + (appName == null ? "" : "&app_name=" + appName);
        request(cmd, null, 0);
    }

    public static String registerCard(String folderName, String fileName) throws TianShuException {
        // Names are unencoded. The result is empty when the reader appends nothing.
        String cmd = "/reg_card?token=" + getToken() + "&folder_name=" + folderName + "&file_name=" + fileName;
        StringBuffer res = new StringBuffer();
        request(cmd, new CardRegisterReader(res), 0);
        return res.toString();
    }

	
	
	public static void saveCard(String cid, InputStream in) throws TianShuException {
		// cid is sent as the token parameter. The stream goes to the saver under api 5.
		String cmd = "/save_card?token=" + cid;
		request(cmd, new CardSaver(in), 5);
	}
    /**
     * 向服务器请求发邮件
     * @param email 对应用户的邮箱地址
     * @param language 服务器返回的邮件中所需使用的语言
     * @return 服务器将返回的Token
     */
    public static String sendBindEmail(String email, String language) throws TianShuException {
        // The email is encoded, and the language is appended raw.
        String cmd = "/send_bind_email?"
	        + "token=" + getToken()
	        + "&email=" + UrlEncoder.encodeUTF8(email)
	        + "&language=" + language;
        final String[] token = new String[1];
        BindEmailReader reader = new BindEmailReader(token);
        request(cmd, reader, 0);
        return token[0];
	}
    
    //****************************************************************************************
	// card relative
	//****************************************************************************************
	/**
	 * 赠卡
	 * @param token 名片ID（card_id）
	 * @param userId 目标码（target_code）
	 * @param vcfid 用户ID（user_id）
	 * @throws TianShuException
	 */
	public static void sendCard(String token, String userId, String vcfid, boolean sendBigCard) throws TianShuException {
		// userId goes out as target_code and vcfid as user_id, each only when non-null.
		// sendBigCard gives send_back 1.
		String cmd = "/card/send_card?token=" + getToken()
			+ (userId == null? "" : "&target_code=" + userId)
			+ (vcfid != null? "&user_id=" + vcfid : "")
			+ "&card_id=" + token
			+ "&send_back=" + (sendBigCard? "1" : "0");
		request(cmd, null, 0);
	}

    public static void sendCards(String email, String[] cardIds, String content) throws TianShuException {
        // A null id array returns without a request. The content and ids travel through the
        // handler.
        if (cardIds == null) {
            return;
        }
        String cmd = "/send_cards?token=" + getToken() + "&email=" + email;
        request(cmd, new CardsSender(content, cardIds), 1);
    }

    public static String sendMessage(String userId, Message message) throws TianShuException {
        // message must be non-null, because its channel is read for the path. The server's reply
        // is appended to res.
        String cmd = "/send_msg?token=" + getToken() + "&channel=" + message.getChannel() + "&user_id=" + userId;
        StringBuffer res = new StringBuffer();
        request(cmd, new MessageSender(res, message), 4);
        return res.toString();
    }

    public static int sendSmsVCode(String areaCode, String mobile, String reason, String language, String appName)
            throws TianShuException {
        // Everything but the language is encoded. app_name is added only when non-null.
        String cmd = "/send_sms_vcode?area_code=" + UrlEncoder.encodeUTF8(areaCode)
                + "&mobile=" + UrlEncoder.encodeUTF8(mobile)
                + "&reason=" + UrlEncoder.encodeUTF8(reason)
                + "&language=" + language
                + (appName == null ? "" : "&app_name=" + UrlEncoder.encodeUTF8(appName));
        int[] res = new int[1];
        request(cmd, new SmsVCodeReader(res), 0);
        return res[0];
    }

    /**
     * 发起名片交换（赠名片）
     * @param exchangeUserId 交换到的用户id
     * @param vcfid 交换到的名片id
     * @param exchangeValue 交换类型
     * @return 自己本次交换的token
     * @throws TianShuException
     */
    public static String requestCytaTia(String exchangeUserId, String vcfid, int exchangeValue) throws TianShuException {
        // to_vcfid is added only for a non-null vcfid.
        String cmd = "/exchange_start"
    		+ "?token=" + getToken()
    		+ "&to_userid=" + exchangeUserId
    		+ (vcfid == null ? "" : "&to_vcfid=" + vcfid)
    		+ "&type=" + exchangeValue;
        
    	String[] token = new String[1];
		request(cmd, new CytaTiaReader(token), 1);
		return token[0];
	}

    /**
     * 取得指定数量的GUID
     * @param num 需要的GUID数量
     * @return guid 数组
     * @throws TianShuException
     */
    public static String[] requestGUID(int num) throws TianShuException {
    	// Returns null for num below 1 without a request. Otherwise slots the reader does not fill
    	// stay null.
    	if (num < 1) return null;
    	String cmd = "/gen_xguid?token=" + getToken() + "&num=" + num;
    	String[] guids = new String[num];
    	GuidReader reader = new GuidReader(guids);
    	request(cmd, reader, 1);
    	return guids;
    }

    public static void resendVcode(String taskToken, String language) throws TianShuException {
        // A null language sends an empty value.
        String cmd = "/card/resend_vcode?task_token=" + taskToken
                + "&language=" + (language == null ? "" : language);
        request(cmd, new VcodeResender(), 0);
    }

    public static String resetPassword(String account, String language) throws TianShuException {
        return resetPassword(account, language, null);
    }

    public static int revertFile(String folderName, String fileName, int fileRev) throws TianShuException {
        int[] res = new int[1];
        // Names are encoded. The new revision comes back through res, or 0.
        String cmd = "/revert_file?token=" + getToken()
                + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
                + "&file_name=" + UrlEncoder.encodeUTF8(fileName)
                + "&file_rev=" + fileRev;
        new Vector<>();
        request(cmd, new FileRevertReader(res), 1);
        return res[0];
    }

    public static int revertFolder(String folderName, int folderRev) throws TianShuException {
        int[] res = new int[1];
        // Same pattern as revertFile for folders.
        String cmd = "/revert_folder?token=" + getToken()
                + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
                + "&folder_rev=" + folderRev;
        new Vector<>();
        request(cmd, new FolderRevertReader(res), 1);
        return res[0];
    }

    public static String roomCreate(String location, String name, String company, String title, boolean head,
            String roomName) throws TianShuException {
        // location and roomName are always encoded, while name, company and title go empty when
        // null. The request uses refresh on and a 60-second timeout.
        String cmd = "/room_create?token=" + getToken()
                + "&location=" + UrlEncoder.encodeUTF8(location)
                + "&name=" + (name == null ? "" : UrlEncoder.encodeUTF8(name))
                + "&company=" + (company == null ? "" : UrlEncoder.encodeUTF8(company))
                + "&title=" + (title != null ? UrlEncoder.encodeUTF8(title) : "")
                + "&head=" + (head ? 1 : 0)
                + "&room_name=" + UrlEncoder.encodeUTF8(roomName);
        String[] res = new String[1];
        request(cmd, new RoomCreateReader(res), 1, true, 60000, true);
        return res[0];
    }

    public static String roomIn(String roomId, String userId, String location, String name, String company,
            String title, boolean head) throws TianShuException {
        // No session token: roomId and userId identify the caller.
        String cmd = "/room_in?room_id=" + roomId
                + "&user_id=" + userId
                + "&location=" + UrlEncoder.encodeUTF8(location)
                + "&name=" + (name == null ? "" : UrlEncoder.encodeUTF8(name))
                + "&company=" + (company == null ? "" : UrlEncoder.encodeUTF8(company))
                + "&title=" + (title != null ? UrlEncoder.encodeUTF8(title) : "")
                + "&head=" + (head ? 1 : 0);
        String[] res = new String[1];
        request(cmd, new RoomInReader(res), 1, true, 60000, true);
        return res[0];
    }

    public static boolean roomOut() throws TianShuException {
        String cmd = "/room_out?token=" + getToken();
        Boolean[] res = new Boolean[1];
        // res[0] is unboxed, so the reader must store a value.
        request(cmd, new RoomOutReader(res), 1, true, 60000, true);
        return res[0];
    }
    
	/**
	 * 释放临时代码
	 * @throws TianShuException
	 */
	public static void releaseTempCode() throws TianShuException {
		// The null handler means only the status is checked.
		String cmd = "/card/release_temp_code?token=" + getToken();
		request(cmd, null, 0);
	}

    /**
     * 重新登录；有帐号接口时交给它处理，否则按已保存的登录信息重新取得token
     */
    public static void relogin() throws TianShuException {
        // With an account API, its relogin runs and then the cancel flag is cleared, and its
        // errors become TianShuException with the same code. Otherwise it logs in again with the
        // cached credentials: by login2 when a client id is cached, by login otherwise. Then the
        // token listener is told with TYPE_RELOGIN. doRequest calls this on error 105 when refresh
        // is off.
        RalreZa api = accountApi;
        if (api != null) {
            try {
                api.relogin();
                terminateSync(false);
            } catch (BaseException e) {
                throw new TianShuException(e.code, e.getMessage());
            }
        } else {
            String id = clientId;
            // Both paths keep the skip checks of login and login2, so with unchanged credentials
            // and a token still considered valid no request may be sent.
            if (id != null && !id.equals("")) {
                reloginWithClientId();
            } else {
                reloginWithAccount();
            }
            TokenUpdateListener listener = tokenUpdateListener;
            if (listener != null) {
                listener.onTokenUpdate(userInfo, TokenUpdateListener.TYPE_RELOGIN);
            }
        }
    }

    /**
     * 通过短信token重设密码，email含有"@"时一并提交
     */
    public static void remakePassword(String smsToken, String password, String email) throws TianShuException {
        // email is included only when it is non-empty and contains '@'. The new password is salted
        // and hashed.
        String cmd = email != null && email.length() > 0 && email.contains("@")
                ? "/set_password?sms_token=" + smsToken + "&email=" + email + "&new_pass=" + toMD516(password + "_PASSWORD_SALT")
                : "/set_password?sms_token=" + smsToken + "&new_pass=" + toMD516(password + "_PASSWORD_SALT");
        request(cmd, null, 0);
    }

    public static String renameFile(String fileContent) throws TianShuException {
        String[] res = new String[1];
        if (fileContent != null) {
            // Uses userInfo's token and api 17. A null content only logs and returns null.
            request("/rename_file?version=1.0&token=" + userInfo.getToken(), new FileRenamer(fileContent, res), 17);
        } else {
            logd("renameFile fileContent is null");
        }
        return res[0];
    }

    public static void setAdapter(NetworkClient adapter) {
        // Turns HTTP keep-alive off for the whole JVM before swapping the transport.
        System.setProperty("http.keepAlive", "false");
        TianShuAPI.adapter = adapter;
    }
    
    /**
     * 设置API类型
     * @param type API类型
     */
    public static void setApiType (int type) {
    	sApiType = type;
    	// Also switches UserInfo's address set, so later requests go to the chosen servers.
    	UserInfo.switchApis(type);
    }

    public static void setDeviceAccountUid(String uid) {
        deviceAccountUid = uid;
    }

    private static String deviceAccountUid;

    /**
     * Cancel flag read through isCanceled by parseDownloadStream. Every login path resets it to
     * false.
     */
    static boolean syncTerminated = false;

    public static String setFilePermission(String permission, String folder, String fileName, String coToken) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/set_file_permission?token=");
        sb.append(getToken());
        sb.append("&folder=");
        sb.append(folder == null ? "" : folder);
        sb.append("&file_name=");
        sb.append(fileName == null ? "" : fileName);
        sb.append("&co_token=");
        sb.append(coToken == null ? "" : coToken);
        String url = sb.toString();
        // A null permission returns null without a request. A non-null one travels through the
        // handler.
        if (permission == null) {
            return null;
        }
        String[] result = new String[1];
        request(url, new FilePermissionHandler(permission, result), 9);
        return result[0];
    }

    public static void setGCMId(String userId, String gcmId) throws TianShuException {
        // A blank userId is rejected with -1 before any request.
        if (userId == null || userId.trim().length() <= 0) {
            throw new TianShuException(-1, "user id is null");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/gcm?method=");
        // A null or blank gcmId selects remove_gcm, otherwise set_gcm. The id itself goes to the
        // handler.
        if (gcmId == null || gcmId.trim().length() <= 0) {
            sb.append("remove_gcm");
        } else {
            sb.append("set_gcm");
        }
        sb.append("&user_id=");
        sb.append(userId);
        request(sb.toString(), new GcmIdHandler(gcmId), 0);
    }

    public static void setLoginMethod(int i) {
        loginType = i;
    }

    public static void setPassword(String smsToken, String newPassword) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/set_password?sms_token=");
        sb.append(smsToken);
        sb.append("&new_pass=");
        // The new password is sent as toMD516 with its own fixed suffix.
        sb.append(toMD516(newPassword + "_Vendor"));
        request(sb.toString(), null, 0);
    }

    public static synchronized void setToken(String token, long expireTime) {
        // The inner lock is the same class lock the static synchronized method already holds,
        // which Java allows re-entering.
        synchronized (TianShuAPI.class) {
            userInfo.setToken(token, expireTime);
        }
    }

    public static void setTokenUpdateListener(TokenUpdateListener listener) {
        tokenUpdateListener = listener;
    }

    public static String shareCard(String folderName, String fileName) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/share_card?token=");
        sb.append(getToken());
        sb.append("&folder_name=");
        sb.append(UrlEncoder.encodeUTF8(folderName));
        sb.append("&file_name=");
        sb.append(UrlEncoder.encodeUTF8(fileName));
        StringBuffer stringBuffer = new StringBuffer();
        // The shared link text is appended by the handler, and is empty when there is none.
        request(sb.toString(), new ShareCardHandler(stringBuffer), 1);
        return stringBuffer.toString();
    }

    public static String[] shareCards(String[] ids) throws TianShuException {
        if (ids == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/share_cards?token=");
        sb.append(getToken());
        // One output slot per id, in the same order.
        String[] out = new String[ids.length];
        request(sb.toString(), new ShareCardsHandler(ids, out), 1);
        return out;
    }

    public static String shareFile(String folderName, String fileName) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/share_file?token=");
        sb.append(getToken());
        sb.append("&folder_name=");
        sb.append(UrlEncoder.encodeUTF8(folderName));
        sb.append("&file_name=");
        sb.append(UrlEncoder.encodeUTF8(fileName));
        StringBuffer stringBuffer = new StringBuffer();
        request(sb.toString(), new ShareFileHandler(stringBuffer), 1);
        return stringBuffer.toString();
    }

    public static void syncBugReport(String appName, String platform, String appVersion, String bugCategory, int errorCode) throws TianShuException {
        // Returns quietly when appName, platform or appVersion is null. bugCategory is encoded
        // even when it is null.
        if (appName == null || platform == null || appVersion == null) {
            logd("syncBugReport parameters contain null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/bug_report?token=");
        sb.append(userInfo.getToken());
        sb.append("&user_id=");
        sb.append(userInfo.getUserID());
        sb.append("&appname=");
        sb.append(UrlEncoder.encodeUTF8(appName));
        sb.append("&platform=");
        sb.append(UrlEncoder.encodeUTF8(platform));
        sb.append("&appversion=");
        sb.append(UrlEncoder.encodeUTF8(appVersion));
        sb.append("&bugcategory=");
        sb.append(UrlEncoder.encodeUTF8(bugCategory));
        sb.append("&errorcode=");
        sb.append(errorCode);
        request(sb.toString(), new BugReportHandler(), 1);
    }

    public static void terminateSync(boolean terminate) {
        // true makes parseDownloadStream stop before its next record.
        syncTerminated = terminate;
    }

    /**
     * Returns 32 lowercase hex characters of the MD5 of the UTF-8 bytes. For "abc" this is
     * "900150983cd24fb0d6963f7d28e17f72". If hashing fails, the input itself is returned.
     */
    public static String toMD5(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes("utf-8"));
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(byteHEX(digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Same digest as toMD5 cut to its first 16 characters, so "abc" gives "900150983cd24fb0". If
     * hashing fails, the input is returned uncut.
     */
    public static String toMD516(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes("utf-8"));
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(byteHEX(digest[i]));
            }
            return sb.toString().substring(0, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    public static void tokenCheck(int detail) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        // detail is sent as given. Only the status shows the outcome.
        sb.append("/token_check?token=");
        sb.append(getToken());
        sb.append("&detail=");
        sb.append(detail);
        request(sb.toString(), new TokenCheckHandler(), 1);
    }

    public static void unbindAccount(String userId, String account, String type) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/unbind_account?token=");
        sb.append(getToken());
        sb.append("&user_id=");
        sb.append(userId);
        sb.append("&account=");
        // Only the account is encoded.
        sb.append(UrlEncoder.encodeUTF8(account));
        sb.append("&type=");
        sb.append(type);
        request(sb.toString(), new UnbindAccountHandler(), 0);
    }

    public static void updateProfile(UserInfo.Profile profile) throws TianShuException {
        // Same endpoint as reportStatus but with a profile body. Refresh is off.
        request("/report_status?token=" + getToken(), new ReportStatusHandler(profile), 0, false);
    }

    public static void updateProperty(String str, String str2, String str3, String str4, String str5) throws TianShuException {
        // str is the property info sent through the handler, and str2 is the referer; both must be
        // non-blank. str3, str4 and str5 add signature, user_id and sandbox when non-null.
        if (str == null || str.trim().length() <= 0) {
            TianShuException tianShuException = new TianShuException(-1, "propertyInfo is null");
            throw tianShuException;
        } else if (str2 == null || str2.trim().length() <= 0) {
            TianShuException tianShuException2 = new TianShuException(-1, "refer is null");
            throw tianShuException2;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("/update_property?referer=");
            sb.append(str2);
            sb.append(str3 != null ? "&signature=" + str3 : "");
            sb.append(str4 != null ? "&user_id=" + str4 : "");
            sb.append(str5 != null ? "&sandbox=" + str5 : "");
            request(sb.toString(), new UpdatePropertyHandler(str), 7);
        }
    }

    public static void updateSimpleDBProperty(String str, String str2, String str3) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/update_simple_db_property?refer=");
        sb.append(str);
        // The session token is added only when the referer is exactly "trial".
        sb.append("trial".equals(str) ? "&token=" + getToken() : "");
        sb.append(!isEmpty(str2) ? "&signature=" + str2 : "");
        request(sb.toString(), new UpdateSimpleDbPropertyHandler(str3), 7);
    }

    @Deprecated
    public static synchronized void updateToken(int lifeTime) throws TianShuException {
        synchronized (TianShuAPI.class) {
            // Passes the current token as the one to replace, so the refresh goes ahead unless the
            // token changes meanwhile.
            updateToken(lifeTime, getToken());
        }
    }

    @Deprecated
    public static synchronized void updateToken3() throws TianShuException {
        synchronized (TianShuAPI.class) {
            // Uses a one-day lifetime, 86400 seconds.
            updateToken(86400);
        }
    }

    public static ResponseFromUpdateTokenPwd updateTokenByTokenPwd(String str, String str2, String str3, String str4, String str5) throws TianShuException {
        // Stores account, client ids and the token password in the static fields before sending,
        // so reloginByTokenPwd can repeat the call. The account type is always mobile, values are
        // unencoded, and refresh is off.
        account = str;
        client = str3;
        clientId = str4;
        clientApp = str5;
        cachedToken = str2;
        ResponseFromUpdateTokenPwd[] responseFromUpdateTokenPwdArr = new ResponseFromUpdateTokenPwd[1];
        StringBuilder sb = new StringBuilder();
        sb.append("/update_token_by_tokenpwd?account=");
        sb.append(str);
        sb.append("&account_type=mobile");
        sb.append("&token_pwd=");
        sb.append(str2);
        sb.append("&client=");
        sb.append(str3);
        sb.append("&client_id=");
        sb.append(str4);
        sb.append("&client_app=");
        sb.append(str5);
        request(sb.toString(), new UpdateTokenByTokenPwdHandler(responseFromUpdateTokenPwdArr), 0, false);
        return responseFromUpdateTokenPwdArr[0];
    }

    public static void updateUserInfo(String node, String info) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/update_user_info?token=");
        sb.append(getToken());
        sb.append("&node=");
        sb.append(node);
        // info travels through the handler, and refresh is off.
        request(sb.toString(), new UpdateUserInfoHandler(info), 0, false);
    }

    public static void updateUserProfile(String account) throws TianShuException {
        String url;
        // The same '@' rule as queryBindEmailsAndMobiles picks the main email or the main mobile.
        if (account.contains("@")) {
            url = "/update_user_profile?token=" + getToken() + "&key=set_main_email" + "&email=" + UrlEncoder.encodeUTF8(account);
        } else {
            url = "/update_user_profile?token=" + getToken() + "&key=set_main_mobile" + "&mobile=" + UrlEncoder.encodeUTF8(account);
        }
        request(url, new UpdateUserProfileHandler(), 0);
    }

    public static int upload5DVisitHistory(String log) throws TianShuException {
        // Stays -1 unless the handler stores a status.
        int[] iArr = {-1};
        request("/card/upload_card_visit_log?token=" + getToken(), new VisitLogUploadHandler(log, iArr), 0);
        return iArr[0];
    }

    public static void uploadCardForExchange(String str, String str2, String str3) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_card_for_exchange?token=");
        sb.append(getToken());
        // A null str becomes empty here, while uploadCardForMessage passes it through unchanged.
        uploadCardForXXX(sb.toString(), str == null ? "" : str, str2, str3);
    }

    public static void uploadCardForMessage(String str, String str2, String str3) throws TianShuException {
        uploadCardForXXX("/upload_card_for_message?token=" + getToken(), str, str2, str3);
    }

    public static void uploadCardForXXX(String str, String str2, String str3, String str4) throws TianShuException {
        request(str, new CardUploadHandler(str2, str3, str4), 1);
    }

    public static String uploadCardImage(String str) throws TianShuException {
        // str is passed to fetchValue as the handler's name argument.
        return fetchValue("/upload_image?token=" + getToken() + "&jpg=card", str);
    }

    public static void uploadContact(String token, byte[] data) throws TianShuException {
        // Uses the given token, not the stored one, with refresh on and a 60-second timeout.
        request("/upload_contact?token=" + token, new ContactUploadHandler(data), 0, true, 60000, true);
    }

    public static void uploadFeedback(String email, String phone, String content, String title, String product, String version, InputStream stream, boolean zip, boolean sandbox, boolean userFeedback) throws TianShuException {
        uploadFeedback(email, phone, content, title, product, version, stream, zip, sandbox, userFeedback ? 1 : 0);
    }

    public static UploadState uploadFile(String uploadToken, long startPos, InputStream inputStream, long length, ProgressListener progressListener) throws TianShuException {
        // Uploads one chunk. start_pos says where in the file this body begins, and the handler
        // reads from inputStream within length. The returned state reports how much was accepted
        // and whether the upload is complete. 120-second timeout.
        UploadState uploadResult = new UploadState(uploadToken);
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_file?upload_token=");
        sb.append(uploadToken);
        sb.append("&start_pos=");
        sb.append(startPos);
        request(sb.toString(), new FileUploadHandler(length, inputStream, progressListener, uploadResult), 1, true, 120000);
        return uploadResult;
    }

    public static String uploadHeadImage(String str) throws TianShuException {
        return fetchValue("/upload_image?token=" + getToken() + "&jpg=head", str);
    }

    public static void uploadPDF(InputStream inputStream, String docId, int size, String tagId, String title, ProgressListener progressListener) throws TianShuException {
        // A null stream, a null docId or a size of 0 or less throws -1 before any request.
        if (inputStream == null || docId == null || size <= 0) {
            throw new TianShuException(-1, "parameter error");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_pdf?token=");
        sb.append(getToken());
        sb.append("&doc_id=");
        sb.append(docId);
        sb.append("&size=");
        sb.append(size);
        sb.append(tagId != null ? "&tag_id=" + tagId : "");
        sb.append((title == null || title.length() <= 0) ? "" : "&title=" + UrlEncoder.encodeUTF8(title));
        request(sb.toString(), new PdfUploadHandler(size, inputStream, progressListener), 1);
    }

    public static PrivacyInfo uploadPrivacyVersion(JSONObject json) {
        // Returns null without an account API or when the upload throws. The error is printed.
        RalreZa api = accountApi;
        if (api == null) {
            return null;
        }
        try {
            return api.uploadVersion(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String uploadQrImage(String str) throws TianShuException {
        return fetchValue("/upload_corp_icon?token=" + getToken(), str);
    }

    public static void uploadRegFailedLog(InputStream inputStream) throws TianShuException {
        // Absolute address under api -1. The id ends with the current millisecond time.
        String str = "https://d2100.sync-host.example/sync/upload_bug?id=" + "failandints" + System.currentTimeMillis();
        logd("uploadRegFailedLog args=" + str);
        request(str, new RegFailedLogHandler(inputStream), -1);
    }

    public static SharedCardUrl uploadSharedCards(String json, ArrayList<String> files, String domain) throws TianShuException {
        // A null or empty json returns null without a request.
        if (isEmpty(json)) {
            return null;
        }
        SharedCardUrl[] sharedCardUrlArr = new SharedCardUrl[1];
        // The byte length in the platform default charset, which is sent as jsonsize.
        int length = json.getBytes().length;
        SharedCardsUploadHandler handler = new SharedCardsUploadHandler(sharedCardUrlArr, json, files);
        // Without a domain the relative path and the session token are used. With one, the domain
        // is the prefix, api -1 is used and no token is sent.
        if (domain == null || domain.length() <= 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("/upload_unfinished_shared_vcf?token=");
            sb.append(getToken());
            sb.append("&jsonsize=");
            sb.append(length);
            request(sb.toString(), handler, 1);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(domain);
            sb.append("/upload_unfinished_shared_vcf?jsonsize=");
            sb.append(length);
            request(sb.toString(), handler, -1);
        }
        return sharedCardUrlArr[0];
    }

    public static void uploadUnregisteredVCF(String deviceId, String vcf, String domainName) throws TianShuException {
        // The VCF must be non-blank and the domain non-empty, otherwise -1 is thrown.
        if (vcf == null || vcf.trim().length() <= 0) {
            throw new TianShuException(-1, "msgIds body is null");
        } else if (domainName == null || domainName.length() <= 0) {
            throw new TianShuException(-1, "domainName is null");
        } else {
            request(domainName + "/upload_unregistered_vcf?device_id=" + deviceId, new UnregisteredVcfHandler(vcf), -1);
        }
    }

    public static void uploadUserEUVerifiedResult(boolean euAuth, int privacyPolicy, String country, String language) {
        StringBuffer stringBuffer = new StringBuffer("/upload_eu_auth?token=" + getToken());
        // true is sent as eu_auth 1 and false as 2. Country and language are added only when
        // non-empty, and errors are only printed.
        if (euAuth) {
            stringBuffer.append("&eu_auth=" + 1);
        } else {
            stringBuffer.append("&eu_auth=" + 2);
        }
        stringBuffer.append("&privacy_policy=");
        stringBuffer.append(privacyPolicy);
        if (country != null && country.length() > 0) {
            stringBuffer.append("&country=");
            stringBuffer.append(country);
        }
        if (language != null && language.length() > 0) {
            stringBuffer.append("&language=");
            stringBuffer.append(language);
        }
        try {
            request(stringBuffer.toString(), new EuAuthHandler(), 20, false);
        } catch (TianShuException e) {
            e.printStackTrace();
        }
    }

    public static VerifyTokenData useVerifyTokenloginViaVcode(String verifyToken, String password, String client, String clientId, String clientApp) throws TianShuException {
        // Uses the login_via_vcode type.
        return useVerifyToken("login_via_vcode", verifyToken, password, client, clientId, clientApp);
    }

    public static void userReadMessage(String channel, String msgIds) throws TianShuException {
        // A blank msgIds throws -1 before any request. The ids travel through the handler under
        // api 4.
        if (msgIds == null || msgIds.trim().length() <= 0) {
            throw new TianShuException(-1, "msgIds body is null");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/user_read_jmsg?token=");
        sb.append(getToken());
        sb.append("&channel=");
        sb.append(channel);
        request(sb.toString(), new ReadMessageHandler(msgIds), 4);
    }

    public static String verifyBcrCard(String taskToken, InputStream image, String language) throws TianShuException {
        String[] result = new String[1];
        String token = getToken();
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_bcr_card?");
        // Without a token, the query starts with "&language=".
        sb.append(token == null ? "" : "token=" + token);
        sb.append("&language=");
        sb.append(language == null ? "" : language);
        request(sb.toString(), new VerifyBcrCardHandler(result, image, taskToken), 0);
        return result[0];
    }

    public static void verifyBindCardDigital(String taskToken, String smsToken) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_bind_card_digital?task_token=");
        sb.append(taskToken);
        // sms_token is added only when non-null.
        sb.append(smsToken != null ? "&sms_token=" + smsToken : "");
        request(sb.toString(), new VerifyBindCardDigitalHandler(), 0);
    }

    public static void verifyBindCardImage(String taskToken, String language, String email, String smsToken) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_bind_card_image?task_token=");
        sb.append(taskToken);
        // Each optional value is added only when non-null and unencoded.
        sb.append(language != null ? "&language=" + language : "");
        sb.append(email != null ? "&email=" + email : "");
        sb.append(smsToken != null ? "&sms_token=" + smsToken : "");
        request(sb.toString(), new VerifyBindCardImageHandler(), 0);
    }

    public static String verifyEmailVcode(String email, String vcode) throws TianShuException {
        String[] result = new String[1];
        // No request when email or vcode is null or empty, in which case null is returned. The
        // reason is always "register".
        if (email != null && email.length() > 0 && vcode != null && vcode.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("/verify_email_vcode?email=");
            sb.append(UrlEncoder.encodeUTF8(email));
            sb.append("&vcode=");
            sb.append(vcode);
            sb.append("&reason=");
            sb.append("register");
            request(sb.toString(), new VerifyEmailVcodeHandler(result), 0);
        }
        return result[0];
    }

    public static TokenResult verifyMobileSmsVcode(String account, String areaCode, String vcode, String vcodeToken, String appVersion, String deviceModel, String os, String pushToken) throws TianShuException {
        // Arguments map by position, with the reason fixed to "login_via_vcode_mobile".
        return loginWithCredentials(account, areaCode, vcode, "login_via_vcode_mobile", vcodeToken, appVersion, deviceModel, os, pushToken);
    }

    public static String verifySmsVCode(String areaCode, String mobile, String reason, String vcode) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/verify_sms_vcode");
        sb.append("?area_code=");
        sb.append(UrlEncoder.encodeUTF8(areaCode));
        sb.append("&mobile=");
        sb.append(UrlEncoder.encodeUTF8(mobile));
        sb.append("&reason=");
        sb.append(UrlEncoder.encodeUTF8(reason));
        sb.append("&vcode=");
        // Every value is encoded, and the reply text comes back through result.
        sb.append(UrlEncoder.encodeUTF8(vcode));
        String[] result = new String[1];
        request(sb.toString(), new VerifySmsVcodeHandler(result), 0);
        return result[0];
    }

    public static void verifyVcode(String taskToken, String vcode) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_vcode?task_token=");
        sb.append(taskToken);
        // vcode is added only when non-null.
        sb.append(vcode != null ? "&vcode=" + vcode : "");
        request(sb.toString(), new VerifyVcodeHandler(), 0);
    }

    /**
     * The only instance method. It passes this to the handler along with the one-slot result.
     */
    public ProductList queryProductList(String propertyId, String language) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/query_products?property_id=");
        sb.append(UrlEncoder.encodeUTF8(propertyId));
        sb.append("&language=");
        sb.append(language);
        ProductList[] productLists = new ProductList[1];
        request(sb.toString(), new QueryProductsHandler(this, productLists), 7);
        return productLists[0];
    }

    public static UploadState batchUpload(String uploadToken, Vector actions, int from, ProgressListener progressListener) throws TianShuException {
        // The upload always starts at offset 0. from is the index into actions handed to the
        // handler.
        UploadState uploadResult = new UploadState(uploadToken);
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_file?upload_token=");
        sb.append(uploadToken);
        sb.append("&start_pos=");
        sb.append(0);
        request(sb.toString(), new BatchUploadHandler(from, actions, uploadResult, progressListener), 1, true, 120000);
        return uploadResult;
    }

    public static UploadState batchUploadProfile(Vector actions, String folderName, ProgressListener progressListener, boolean z) throws TianShuException {
        // The state starts with no upload token. z goes to the handler unchanged.
        UploadState uploadResult = new UploadState(null);
        StringBuilder sb = new StringBuilder();
        sb.append("/batch_upload?token=");
        sb.append(getToken());
        sb.append("&folder_name=");
        sb.append(folderName);
        request(sb.toString(), new BatchUploadProfileHandler(z, actions, uploadResult, progressListener), 1, true, 120000);
        return uploadResult;
    }

    // Reads the whole stream into a string and closes it; returns null if reading fails.
    static String readStreamToString(InputStream inputStream) {
        String str = null;
        // Uses the platform default charset. On an IOException null is returned, and the stream is
        // closed in every case.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            str = byteArrayOutputStream.toString();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return str;
    }

	public static class EmailListResult {
		int result;
		String[] emails;

		public EmailListResult() {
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

		public EmailListResult(int result, String[] emails) {
			this.result = result;
			this.emails = emails;
		}
	}

	/**
	 * Public fields named after reply keys. The JSON object goes to BaseJsonObj's constructor.
	 */
	public static class QueriedUserInfo extends BaseJsonObj {
		public String[] emails;
		public String main_email;
		public String main_mobile;
		public String[] mobiles;
		public String user_id;

		public QueriedUserInfo(JSONObject object) {
			super(object);
		}
	}

	public static int downloadFile(String folderName, String fileName, OutputStream out, ProgressListener listener,
			long startPos, long size, int fileRev, String type) throws TianShuException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("/download_file?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
				+ "&file_name=" + UrlEncoder.encodeUTF8(fileName));
		// A range is requested only when both startPos and size are positive. file_rev is added
		// only when positive, and type only when non-null.
		if (startPos > 0L && size > 0L) {
			buffer.append("&start_pos=" + startPos + "&size=" + size);
		}
		if (fileRev > 0) {
			buffer.append("&file_rev=" + fileRev);
		}
		if (type != null) {
			buffer.append("&type=" + UrlEncoder.encodeUTF8(type));
		}
		String url = buffer.toString();
		int[] revHolder = new int[1];
		// The revision comes back through revHolder, or 0. onComplete runs only after a normal
		// return.
		request(url, new DownloadCallback(listener, revHolder, out), 1);
		if (listener != null) {
			listener.onComplete();
		}
		return revHolder[0];
	}

	public static void downloadPersonData(String personId, String fileName, String type, String folderName,
			OutputStream out, int[] revHolder) throws TianShuException {
		// Delegates with a null baseUrl, so the relative path and api 1 are used.
		downloadPersonData(null, personId, fileName, type, folderName, out, revHolder);
	}

	public static QueriedUserInfo getUserInfo(String method) {
		String url = "/get_user_info?method=" + method + "&token=" + getToken();
		QueriedUserInfo[] infos = new QueriedUserInfo[1];
		// Any error is printed and null is returned.
		try {
			request(url, new UserInfoCallback(infos), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infos[0];
	}

	public static void loadUserInfo(boolean facebook, String showInfo, String clientApp) throws TianShuException {
		// Token refresh is off. showInfo and clientApp are appended unencoded and only when
		// non-null.
		request(new StringBuilder().append("/user_info?token=").append(getToken()).append("&facebook=")
				.append(facebook ? "1" : "0").append(showInfo != null ? "&show_info=" + showInfo : "")
				.append(clientApp != null ? "&client_app=" + clientApp : "").toString(),
				new LoadUserInfoCallback(), 0, false);
	}

	public static UpdateInfo logReport(String id, String device, String product, String platform,
			String language, String productVersion, String model, String vendor, String network, String location,
			String operator, String imei, InputStream stream, int lnn, String serialNumber)
			throws TianShuException {
		return logReport(id, device, product, platform, language, productVersion, model, vendor, network, location,
				operator, imei, stream, lnn, serialNumber, null);
	}

	public static void logd(String message, Throwable throwable) {
		// The adapter is read once into a local, so a concurrent setAdapter cannot swap it between
		// the check and the call.
		NetworkClient adapter = TianShuAPI.adapter;
		if (adapter != null) {
			adapter.log(1, message, throwable);
		}
	}

	public static void loge(String message, Throwable throwable) {
		NetworkClient adapter = TianShuAPI.adapter;
		if (adapter != null) {
			adapter.log(3, message, throwable);
		}
	}

	public static void logi(String message, Throwable throwable) {
		NetworkClient adapter = TianShuAPI.adapter;
		if (adapter != null) {
			adapter.log(2, message, throwable);
		}
	}

	public static void modifyPassword(String oldPassword, String newPassword) throws TianShuException {
		// Both passwords are salted and hashed. The query begins with "?&".
		request("/modify_password?&old_pass=" + toMD516(oldPassword + "_Example") + "&new_pass="
				+ toMD516(newPassword + "_Example") + "&token=" + getToken(), null, 0);
	}

	public static void modifyPassword2(String oldPassword, String newPassword, String salt, boolean hashOld)
			throws TianShuException {
		// hashOld false sends oldPassword unchanged. true applies to it the same double hash as
		// the new password, both using salt.
		request(new StringBuilder().append("/modify_password2?old_pass=")
				.append(hashOld ? toMD516(toMD516(oldPassword + "_Example") + "_" + salt) : oldPassword)
				.append("&new_pass=").append(toMD516(toMD516(newPassword + "_Example") + "_" + salt))
				.append("&token=").append(getToken()).toString(), null, 0);
	}

	public static EmployeeListResult queryEmployeeList(String lang, String companyId) {
		// The lang parameter is added only when lang is non-null.
		String url = lang == null ? "/get_employee_list?token=" + getToken() + "&company_id=" + companyId
				: "/get_employee_list?token=" + getToken() + "&lang=" + lang + "&company_id=" + companyId;
		EmployeeListResult[] results = new EmployeeListResult[1];
		EmployeeListCallback callback = new EmployeeListCallback(results);
		try {
			// On a TianShuException the result instead holds an EmployeeListResult carrying its
			// error code.
			doRequest(url, callback, 1, true, 20000, false, false);
		} catch (TianShuException e) {
			e.printStackTrace();
			results[0] = new EmployeeListResult(e.getErrorCode());
		}
		return results[0];
	}

	public static int queryHyperCard(String cardId, long timeUpdated, OutputStream out, int ymy5d)
			throws TianShuException {
		String token = getToken();
		// Without a token, an empty value is sent.
		String url = new StringBuilder().append("/card/query_card_5d?&token=").append(token == null ? "" : token)
				.append("&5d_cid=").append(cardId).append("&time_updated=").append(timeUpdated).append("&ymy5d=")
				.append(ymy5d).toString();
		int[] revHolder = new int[1];
		request(url, new HyperCardCallback(ymy5d, revHolder, out), 0);
		return revHolder[0];
	}

	public static FeatureResult recognizeFeature(String clientId, String clientApp, String account, String key,
			byte[] data, boolean feature2, String userId, String vcfId) throws TianShuException {
		// Uses the fixed temporary directory below as tmpPath.
		return recognizeFeature(clientId, clientApp, account, key, data, feature2, userId, vcfId,
				"/sdcard/bcr/.tmp/");
	}

	public static String register(String email, String password, String firstName, String lastName,
			String language, String mobile, String invitation, String appName) throws TianShuException {
		// Delegates with promote null.
		return register(email, password, firstName, lastName, language, mobile, invitation, appName, null);
	}

	public static void registerByMobile(String smsToken, String password, String firstName, String lastName,
			String language, String email, String invitation, String appName, String promote)
			throws TianShuException {
		// The password is salted and hashed. The optional fields are added only when non-null, and
		// only promote is encoded.
		request(new StringBuilder().append("/reg_mobile?sms_token=").append(smsToken).append("&password=")
				.append(toMD516(password + "_Example")).append(firstName == null ? "" : "&first_name=" + firstName)
				.append(lastName == null ? "" : "&last_name=" + lastName)
				.append(language == null ? "" : "&language=" + language).append(email == null ? "" : "&email=" + email)
				.append(invitation == null ? "" : "&invitation=" + invitation)
				.append(appName == null ? "" : "&app_name=" + appName)
				.append(promote != null ? "&promote=" + UrlEncoder.encodeUTF8(promote) : "").toString(), null, 0);
	}

	public static String resetPassword(String email, String language, String appName) throws TianShuException {
		// The email is encoded and sent empty when null. app_name is added only when non-null.
		String url = new StringBuilder().append("/reset_password?email=")
				.append(email != null ? UrlEncoder.encodeUTF8(email) : "")
				.append(language != null ? "&language=" + language : "").toString();
		String fullUrl = appName != null ? url + "&app_name=" + appName : url;
		String[] result = new String[1];
		request(fullUrl, new ResetPasswordCallback(result), 0);
		return result[0];
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox, boolean userFeedback, int timeout)
			throws TianShuException {
		uploadFeedback(email, phone, content, title, product, version, stream, zip, sandbox, userFeedback ? 1 : 0,
				timeout);
	}

	private static VerifyTokenData useVerifyToken(String type, String verifyToken, String password, String client,
			String clientId, String clientApp) throws TianShuException {
		VerifyTokenData[] datas = new VerifyTokenData[1];
		// Stores the client values in the static fields before sending, as the login methods do.
		// Refresh is off.
		TianShuAPI.client = client;
		TianShuAPI.clientId = clientId;
		TianShuAPI.clientApp = clientApp;
		request(new StringBuilder().append("/use_verify_token?type=").append(type).append("&verify_token=")
				.append(verifyToken != null ? UrlEncoder.encodeUTF8(verifyToken) : "").append("&password=")
				.append(toMD516(password + "_Example")).append("&client=")
				.append(client != null ? UrlEncoder.encodeUTF8(client) : "").append("&client_id=").append(clientId)
				.append(clientApp != null ? "&client_app=" + UrlEncoder.encodeUTF8(clientApp) : "").toString(),
				new VerifyTokenCallback(datas), 0, false);
		return datas[0];
	}

	public static void downloadPersonData(String baseUrl, String personId, String fileName, String type,
			String folderName, OutputStream out) throws TianShuException {
		downloadPersonData(baseUrl, personId, fileName, type, folderName, out, null);
	}

	public static UpdateInfo logReport(String id, String device, String product, String platform,
			String language, String productVersion, String model, String vendor, String network, String location,
			String operator, String imei, InputStream stream, int lnn, String serialNumber, String gcmToken)
			throws TianShuException {
		// The required keys go first and the optional ones follow when non-null. USERID is added
		// only when userInfo already has an id.
		StringBuffer buffer = new StringBuffer();
		String userID = userInfo.getUserID();
		buffer.append(new StringBuilder().append("/query_updates2?ID=").append(id).append("&D=").append(device)
				.append("&P=").append(UrlEncoder.encodeUTF8(product)).append("&PL=")
				.append(UrlEncoder.encodeUTF8(platform)).append("&PV=").append(UrlEncoder.encodeUTF8(productVersion))
				.append("&LANG=").append(UrlEncoder.encodeUTF8(language))
				.append(userID == null ? "" : "&USERID=" + userID).toString());
		if (vendor != null) {
			buffer.append("&VE=" + UrlEncoder.encodeUTF8(vendor));
		}
		if (model != null) {
			buffer.append("&M=" + UrlEncoder.encodeUTF8(model));
		}
		if (network != null) {
			buffer.append("&N=" + network);
		}
		if (operator != null) {
			buffer.append("&OP=" + operator);
		}
		if (location != null) {
			buffer.append("&L=" + location);
		}
		if (imei != null) {
			buffer.append("&IMEI=" + imei);
		}
		// LNN is always sent, even as -1.
		buffer.append("&LNN=" + lnn);
		if (serialNumber != null) {
			buffer.append("&sn=" + serialNumber);
		}
		if (gcmToken != null) {
			buffer.append("&GCM=" + gcmToken);
		}
		UpdateInfo result = new UpdateInfo();
		LogReportCallback callback = new LogReportCallback(stream, result);
		request(buffer.toString(), callback, 2);
		return result;
	}

	public static void recognize(byte[] data, OutputStream out, int lang, String pin, String user, String password,
			ProgressListener listener) throws TianShuException {
		// Wraps the array so the declared size is exactly its length.
		recognize(new ByteArrayInputStream(data), data.length, out, lang, pin, user, password, listener);
	}

	public static FeatureResult recognizeFeature(String clientId, String clientApp, String account, String key,
			byte[] data, boolean feature2, String userId, String vcfId, String tmpPath) throws TianShuException {
		// feature2 picks the second feature endpoint.
		String path = feature2 ? "/BCR_Feature2" : "/BCR_Feature1";
		String url = new StringBuilder().append(path).append("?account=").append(account).append("&client_id=")
				.append(clientId).append("&key=").append(key).append("&client_app=").append(clientApp)
				.append(userId == null ? "" : "&user_id=" + userId).append(vcfId != null ? "&vcf_id=" + vcfId : "")
				.toString();
		FeatureResult result = new FeatureResult();
		int[] state = { 0 };
		request(url, new FeatureCallback(result, state, tmpPath, data), 3);
		// Returns the result only when the handler sets state[0] to 1. Any other state gives null.
		if (state[0] == 1) {
			return result;
		}
		return null;
	}

	public static String register(String email, String password, String firstName, String lastName,
			String language, String mobile, String invitation, String appName, String promote)
			throws TianShuException {
		// firstName and lastName are always encoded. The other optional values are added only when
		// non-null.
		String url = new StringBuilder().append("/reg_email?email=")
				.append(email != null ? UrlEncoder.encodeUTF8(email) : "").append("&password=")
				.append(toMD516(password + "_Example")).append("&first_name=")
				.append(UrlEncoder.encodeUTF8(firstName)).append("&last_name=")
				.append(UrlEncoder.encodeUTF8(lastName)).append(language != null ? "&language=" + language : "")
				.append(mobile != null ? "&mobile=" + UrlEncoder.encodeUTF8(mobile) : "")
				.append(invitation != null ? "&invitation=" + UrlEncoder.encodeUTF8(invitation) : "")
				.append(appName != null ? "&app_name=" + UrlEncoder.encodeUTF8(appName) : "")
				.append(promote != null ? "&promote=" + UrlEncoder.encodeUTF8(promote) : "").toString();
		String[] result = new String[1];
		request(url, new RegisterCallback(result), 0);
		return result[0];
	}

	/**
	 * Keeps the current upload version when uploadVersion is null.
	 */
	public static void setAdapter(NetworkClient adapter, String uploadVersion) {
		System.setProperty("http.keepAlive", "false");
		TianShuAPI.adapter = adapter;
		if (uploadVersion != null) {
			TianShuAPI.uploadVersion = uploadVersion;
		}
	}

	public static synchronized void updateToken(int lifeTime, String oldToken) throws TianShuException {
		// If the token already differs from oldToken, another caller has refreshed it and nothing
		// is done. A null current token falls through.
		String token = getToken();
		// another caller has already replaced the token
		if (token != null && !token.equals(oldToken)) {
			return;
		}
		// Keeps the same token but sets its expiry to 0 before asking for a new one.
		setToken(token, 0L);
		String url = "/update_token?token=" + getToken() + "&life_time=" + lifeTime;
		// Both values are null after clearUserInfo or before any login, and the refresh then fails
		// with -400.
		if (account == null && loginPassword == null) {
			throw new TianShuException(-400, "user cancel operation(logout)");
		}
		// Refresh is off, so an error 105 on this request leads to relogin rather than another
		// update.
		request(url, new UpdateTokenCallback(), 0, false);
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox) throws TianShuException {
		uploadFeedback(email, phone, content, title, product, version, stream, zip, sandbox, -1);
	}

	static boolean isDebugMode() {
		return debugEnabled;
	}

	public static void downloadPersonData(String baseUrl, String personId, String fileName, String type,
			String folderName, OutputStream out, int[] revHolder) throws TianShuException {
		String url = "/download_person_data?person_id=" + personId + "&file_name=" + fileName + "&type=" + type
				+ "&folder_name=" + folderName;
		int requestType;
		// A non-empty baseUrl is prefixed and api -1 used. Otherwise api 1 with the relative path.
		if (baseUrl != null && !"".equals(baseUrl)) {
			url = baseUrl + url;
			requestType = -1;
		} else {
			requestType = 1;
		}
		request(url, new DownloadPersonCallback(fileName, revHolder, out), requestType);
	}

	public static void registerByTaskToken(String taskToken, String account) throws TianShuException {
		// Passes taskToken as the password and account as the task token of registerByTaskToken2,
		// with no app name.
		registerByTaskToken2(taskToken, account, null);
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox, int userFeedback)
			throws TianShuException {
		uploadFeedback(email, phone, content, title, product, version, stream, zip, sandbox, userFeedback, 15000);
	}

	// Reads the whole stream into a string and closes it; returns null for a null stream.
	private static String readStream(InputStream stream) {
		// Reading stops at a read of 0 or less. Any failure, checked or not, is rethrown unchecked
		// through rethrow, and both streams are closed first.
		try {
			String text;
			if (stream != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					byte[] buf = new byte[1024];
					while (true) {
						int read = stream.read(buf);
						if (read <= 0) {
							break;
						}
						out.write(buf, 0, read);
					}
					text = out.toString();
				} catch (IOException e) {
					throw e;
				} finally {
					out.close();
					stream.close();
				}
			} else {
				text = null;
			}
			return text;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public static void recognize(InputStream stream, long size, OutputStream out, int lang, String pin, String user,
			String password, ProgressListener listener) throws TianShuException {
		// password is encoded, while pin and user are not. size goes in the query and to the
		// handler, and onComplete follows a normal return.
		request(new StringBuilder().append("/BCR_VCF?PIN=").append(pin == null ? "" : pin).append("&user=")
				.append(user).append("&pass=").append(UrlEncoder.encodeUTF8(password)).append("&lang=").append(lang)
				.append("&size=").append(size).toString(), new RecognizeCallback(listener, size, stream, out), 3);
		if (listener != null) {
			listener.onComplete();
		}
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox, int userFeedback, int timeout)
			throws TianShuException {
		String url = new StringBuilder().append("/upload_feedback?title=").append(UrlEncoder.encodeUTF8(title))
				.append("&product=").append(product).append("&version=").append(version)
				.append("&platform=Android").append(sandbox ? "&from=sandbox" : "").toString();
		String feedbackId;
		String downloadUrl;
		// Only with a stream is a feedback id built from the product and the current time, with a
		// download address for it. Other products get an empty id.
		if (stream != null) {
			if ("CamCard".equals(product)) {
				// For version "6.12.0", the first five characters "6.12." lose their dots, giving
				// "612" in the id.
				feedbackId = "feedan" + version.substring(0, Math.min(5, version.length())).replace(".", "") + "cc" + System.currentTimeMillis();
			} else if ("CamScanner".equals(product)) {
				feedbackId = "feedandrocs" + System.currentTimeMillis();
			} else if ("CamCard_Business".equals(product)) {
				feedbackId = "feedandrccb" + System.currentTimeMillis();
			} else {
				feedbackId = "";
			}
			downloadUrl = "https://feedback.example/sync/download_bug?id=" + feedbackId;
		} else {
			feedbackId = "";
			downloadUrl = "";
		}
		// URLEncoder.encode without a charset uses the platform default. zip adds a type marker
		// after the address, before the text content.
		String fullUrl = url + "&content="
				+ URLEncoder.encode((zip ? downloadUrl + "&type=zip" : downloadUrl) + "\n\n" + content) + "&id="
				+ feedbackId;
		// email wins over phone, and neither is sent when both are empty.
		if (email != null && !"".equals(email)) {
			fullUrl = fullUrl + "&email=" + UrlEncoder.encodeUTF8(email);
		} else if (phone != null && !"".equals(phone)) {
			fullUrl = fullUrl + "&phone=" + UrlEncoder.encodeUTF8(phone);
		}
		// Only 0 and 1 are sent. -1 and any other value leave userfeedback out.
		if (userFeedback == 0) {
			fullUrl = fullUrl + "&userfeedback=0";
		} else if (userFeedback == 1) {
			fullUrl = fullUrl + "&userfeedback=1";
		}
		System.out.println("feedback url=" + fullUrl);
		// Api index 11. Timeouts below 10 become 15000 ms.
		request(fullUrl, new FeedbackCallback(stream), 11, true, timeout < 10 ? 15000 : timeout);
	}

	public static String uploadFile(String uploadToken, InputStream stream, ProgressListener listener, boolean gzip,
			long length) throws TianShuException {
		String[] result = new String[1];
		// A null token or stream only logs and returns null. gzip and length go to the handler.
		if (uploadToken != null && stream != null) {
			request("/upload_file?version=1.0&upload_token=" + uploadToken,
					new UploadFileCallback(gzip, stream, listener, length, result), 17);
		} else {
			logd("uploadFile uploadToken or InputStream error");
		}
		return result[0];
	}

    /**
     * Same parsing as TemplateList, but the handler set by its field initializer is kept.
     */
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

    private static void reLogin() throws TianShuException {
        // OAuth first; if it throws LogInfoInvalidException, the adapter's snsLogin is asked for a
        // new token, and with one OAuth is tried once more.
        if (loginType == 2) {
            try {
                loginOAuth(accountEmail, accountMobile, client, clientId, clientApp, nickname);
            } catch (LogInfoInvalidException e) {
                // 如果登录失败，则重新同步SNS账号
                LoginResult result = TianShuAPI.adapter.snsLogin(accountEmail, account, loginPassword);
                if (result != null) {
                    loginOAuth(accountEmail, result.token, client, clientId, clientApp);
                }
            }
        } else if (loginType == 1) {
            // Device login passes clientSecret as the uuid, reaching the seven-argument login2
            // chain.
            String local = "device";
            login2(account, loginPassword, client, clientId, clientApp, local, clientSecret);
        } else if (loginType == 0) {
            // An account containing '@' is sent as an email type, anything else as mobile.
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
        // A null id or type only logs and returns null. Otherwise it uses userInfo's token and api
        // 17.
        if (parentId == null || imageType == null)
            logd("listFile parentId or listType error");
        else
            request("/list_file" + "?version=1.0" + "&token=" + userInfo.getToken() + "&parent_id=" + parentId + "&list_type=" + imageType,
                    new ListFileHandler(listFiles), 17);
        return listFiles[0];
    }

    public static int[] queryCardProfile(String cardId,  String key, OutputStream os, ProgressListener listener) throws TianShuException {
        // Delegates with mode false, so type=HighVersion is not sent.
        return queryCardProfile(cardId, key, os, listener, false);
    }

    public static String queryProductList(String propertyID, String language, String currencyType, String paypalEnv) throws TianShuException {
        // release is always appended, as "null" when paypalEnv is null.
        String paramString = "/query_products?property_id=" + UrlEncoder.encodeUTF8(propertyID)
                + "&language=" + language + "&currency=" + currencyType + "&token=" + getToken();
        paramString = paramString + "&release=" + paypalEnv;
        final String[] response = new String[1];
        request(paramString, new QueryProductsHandler(response), 7);
        return response[0];
    }

    public static String queryUser(String type, String value) throws TianShuException {
        // type is the field name and value its encoded value. The result is empty when nothing was
        // appended.
        String reqUri = "/query?" + type + "=" + (value == null ? "" : UrlEncoder.encodeUTF8(value));
        StringBuffer result = new StringBuffer();
        request(reqUri, new QueryUserHandler(result), 0);
        return result.toString();
    }


    private static TokenResult loginWithCredentials(String account, String areaCode, String vcode, String connType, String vcodeToken, String appVersion, String deviceModel, String os, String pushToken) throws TianShuException {
        // The reason, account and code are encoded. vcode_token and area_code are added only when
        // non-null.
        String uri = "/verify_emailsms_vcode?reason=" + UrlEncoder.encodeUTF8(connType) + "&account=" + UrlEncoder.encodeUTF8(account) + "&vcode=" + UrlEncoder.encodeUTF8(vcode);
        if (vcodeToken != null) {
            uri += "&vcode_token=" + UrlEncoder.encodeUTF8(vcodeToken);
        }
        if (areaCode != null)
            uri += "&area_code=" + UrlEncoder.encodeUTF8(areaCode);
        // fast_login is always 1. The client fields and apn_token are appended unencoded, as
        // "null" when missing.
        uri += "&fast_login=1" + "&client=" + appVersion + "&client_id=" + deviceModel + "&client_app=" + os + "&apn_token=" + pushToken;
        final TokenResult tr = new TokenResult();
        request(uri, new VerifyEmailSmsHandler(tr), 0);
        return tr;
    }

    public static String nearbyStart(String token, String latitude, String longitude, String profile, String message, boolean anonymous) throws TianShuException {
        // By position, token becomes user_id, latitude location, longitude name, profile company,
        // message title and anonymous head, with no language and isfirst 0.
        return nearbyStart(token, latitude, longitude, profile, message, anonymous, null, 0);
    }

    public static String regActivateByToken(String account, String token, String client) throws TianShuException {
        // Delegates with promote null.
        return regActivateByToken(account, token, client, null);
    }

    /**
     * 设置APIadapter
     */
    public static void setAdapter(NetworkClient adapter, String uploadVersion, LoginListener loginListener) {
        // Uses api type 1.
        setAdapter(adapter, uploadVersion, loginListener, 1);
    }

    /**
     * Builds a new RalreZa on every call, so from then on getToken, relogin and the token methods
     * go through it. The listener is held weakly.
     */
    public static void setAdapter(NetworkClient adapter, String uploadVersion, LoginListener loginListener, int apiType) {
        System.setProperty("http.keepAlive", "false");
        TianShuAPI.adapter = adapter;
        if (uploadVersion != null) {
            TianShuAPI.uploadVersion = uploadVersion;
        }
        listenerRef = new WeakReference<LoginListener>(loginListener);
        sApiType = apiType;
        UserInfo.switchApis(sApiType);
        accountApi = new RalreZa(sApiType, new ApiCallback());
    }

    /**
     * Delete file
     *
     * @param fileContent File content to delete
     * @return Delete result
     */
    public static String deleteFile(String fileContent) throws TianShuException {
        final String[] deleteResult = new String[1];
        // A null content only logs and returns null. Otherwise it uses userInfo's token and api
        // 17.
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
        // lastModify is sent as folder_time. The result Vector below is never passed to the
        // request.
        String uri = "/revert_folder?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName) + "&folder_time=" + lastModify;
        Vector<Long> result = new Vector<Long>();
        request(uri, new RevertFolderHandler(lastOperation), 1);
        return lastOperation[0];
    }

    public static void sendSmsVCode(String connType, String areaCode, String account, String appVersion) throws TianShuException {
        // Passes connType as the area code, areaCode as mobile, account as reason and appVersion
        // as language of the five-argument call, with appName null.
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
        // A null content only logs and returns null. The content is sent as file_id, unencoded.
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
        // fileName wins. prefix and postfix are sent only when fileName is null, each when
        // non-null.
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
        // Returns the handler's text, empty if none. onComplete runs after a normal return.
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
        // The returned text is what modifyFile(int) uses as its upload token.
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
            // An empty stream returns -1 before anything is parsed.
            int buff = is.read();
            if (buff == -1) {
                return -1;
            }
            // The first line is a header: it is only logged and counted. A stream ending inside it
            // throws EOFException, which the catch below prints.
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
            // length counts characters consumed, for progress: each line plus 2 for CR LF.
            int length = line.length() + 2;
            buff = is.read();
            // Each pass reads one record. The loop ends at end of stream or once
            // terminateSync(true) has set the cancel flag.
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
                // For the line "7 Null", id is 7 and atStr is "Null", which triggers one last
                // callback and ends parsing.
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
                // Takes the value after the first '=', so the line "t=1500" gives 1500.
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
                // Actions 1 and 3 carry a size line and then the data. The listener must read
                // exactly fileLength bytes, because parsing resumes right after them with the CR
                // LF below.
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
                    // Action 2 has no data, so the listener gets a null stream.
                    listener.onUpdate(name, id, action, 0, millisec, null);
                    break;
                default:
                    break;
                }
                // Each record ends with a blank line.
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
                // Only records read to the end update lastId, so after an IOException the id of
                // the last complete record is returned.
                lastId = id;
            }
            if (pListener != null) {
                pListener.onProgress(ProgressListener.STEP_READ, length, streamLength);
            }
            // The stream is closed only on a normal finish.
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
        // The password is salted and hashed with its own suffix. language is added only when
        // non-null.
        request("/reg_device?device=" + bluetoothId + "&password=" + toMD516(password + "_ExampleCo") + (language == null ? "" : ("&language=" + language)), null, 0);
    }

    public static void updateToken() throws TianShuException {
        // Same branches as innerUpdateToken without the accountLoader case. The local path uses a
        // one-day lifetime and then tells the listener.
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
        // Everything but the language and client_app is encoded.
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
        // Only null and "" count as empty; blank text does not.
        return str == null || str.equals("");
    }

    /**
     * @param os Output stream
     */
    public static void downloadFile(String fileContent, OutputStream os, ProgressListener listener, long lastAccessTime) throws TianShuException {
        // A null content or stream only logs. Otherwise it uses userInfo's token and api 17.
        if (fileContent == null || os == null) {
            logd("downloadFile fileId or os error");
        } else {
            request("/download_file" + "?version=1.0" + "&token=" + userInfo.getToken() + "&file_id=" + fileContent, new DownloadFileHandler(listener, os, lastAccessTime), 17);
        }
    }

    private static int downloadToStream(String url, OutputStream os, ProgressListener listener) throws TianShuException {
        int []length = new int[1];
        // Starts at 1 and is returned as the handler leaves it.
        length[0] = 1;
        request(url, new DownloadProgressHandler(listener, os, length), 5);
        return length[0];
    }

    public static synchronized void loginOAuth(String account, String authString, String client, String nickname, String loginFlag) throws TianShuException {
        // Names differ from the callee: account is the site, authString the access token, nickname
        // the client id and loginFlag the client app, with no refresh token.
        loginOAuth(account, authString, client, nickname, loginFlag, null);
    }

    public static void uploadFeedback(String userEmail, String appVersion, String phoneModel, String osVersion, String userMsg, String category, InputStream is, boolean hasLogs) throws TianShuException {
        // Forwards with sandbox false. By position, appVersion is sent as phone and phoneModel as
        // content.
        uploadFeedback(userEmail, appVersion, phoneModel, osVersion, userMsg, category, is, hasLogs, false);
    }

    private static void request(String path, ResponseHandler responseHandler, int type) throws TianShuException {
        // Default: token refresh on.
        request(path, responseHandler, type, true);
    }

    private static void request(String path, ResponseHandler responseHandler, int type, boolean enableExpire) throws TianShuException {
        // Default read timeout of 60 seconds.
        request(path, responseHandler, type, enableExpire, 60000);
    }

    private static void request(String path, ResponseHandler responseHandler, int type, boolean enableExpire, int readTimeout) throws TianShuException {
        // Default standardApi of false.
        request(path, responseHandler, type, enableExpire, readTimeout, false);
    }

    private static void request(String path, ResponseHandler responseHandler, int type, boolean enableExpire, int readTimeout, boolean standardApi) throws TianShuException {
        // standardApi is not passed on. closeSSL and ignoreTokenError are always false on this
        // path.
        doRequest(path, responseHandler, type, enableExpire, readTimeout, false, false);
    }

    // Index of "token=" of the token parameter itself, or -1; names such as task_token are skipped.
    private static int indexOfTokenParam(String url) {
        // For "/x?task_token=a&token=b", the "?token=" search fails, "&token=" is found at 15, and
        // 16 is returned.
        int pos = url.indexOf("?token=");
        if (pos == -1) {
            pos = url.indexOf("&token=");
        }
        return pos == -1 ? -1 : pos + 1;
    }

    /**
     * Finds the token value as extractToken does and substitutes the new one. A non-empty old
     * value is replaced with String.replace, which changes every occurrence of that text in the
     * URL. An empty value gets the token inserted after each "token=". For "/a?token=old&x=1" and
     * "new", the result is "/a?token=new&x=1". A null or equal token, or no token parameter,
     * leaves the URL unchanged.
     */
    static String replaceToken(String url, String token) {
        int startPos = indexOfTokenParam(url);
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
        // Reaches the fourteen-argument login2 through the ten-argument one, with token time -1.
        login2(account, pswd, appVersion, deviceModel, os, mode, uuid, -1, null, null);
    }

    public static void login2(String account, String pswd, String appVersion, String deviceModel,
                              String os, String mode, String uuid, long tokenTime, String tokenInfo) throws TianShuException {
        login2(account, pswd, appVersion, deviceModel, os, mode, uuid, tokenTime, tokenInfo, null);
    }

    public static void login2(String account, String pswd, String appVersion, String deviceModel,
                              String os, String mode, String uuid, long tokenTime, String tokenInfo, String subAccount) throws TianShuException {
        // By position, subAccount becomes serialNum of the fourteen-argument login2, with lnn -1,
        // no location or operator, and store false.
        login2(account, pswd, appVersion, deviceModel, os, mode, uuid, tokenTime, tokenInfo, subAccount, -1, null, null, false);
    }

    private static final String HTTP_ERROR_CODE = "X-IS-Error-Code";
    private static final String HTTP_ERROR_MSG = "X-IS-Error-Msg";
    private static final String HTTP_COMPANY_LIMIT = "X-IS-Co-Limit";

    private static final String HTTP_TIME_LEFT = "X-IS-Time-Left";
    private static final String HTTP_LOCATION = "Location";
    private static final String HTTP_PRODUCTS = "X-IS-Products";
    private static final String HTTP_EMAIL_STATE = "X-IS-Email-State";
    private static final String HTTP_BOUND_ACCOUNT = "X-IS-Bound-Account";
    private static final String HTTP_IS_MOBILE = "X-IS-Mobile";

    /**
     * Sends one logical request in up to four passes. After a 302 the Location is used as is.
     * After error 105, the token in the path is refreshed or the user logged in again, and the
     * path is retried. api picks the base address through userInfo.getAPI, updateToken chooses
     * refresh over relogin on 105, closeSSL downgrades https to http, and ignoreTokenError makes
     * 105 a plain error. The connection is disconnected in finally.
     */
    private static void doRequest(String argument, ResponseHandler handler, int api, boolean updateToken, int connTimeout, boolean closeSSL, boolean ignoreTokenError) throws TianShuException {
        String url = null;
        HttpConnection conn = null;
        String args = argument;
        // Post-increment, so the first request is logged as 0.
        int logId = TianShuAPI.logLevel++;
        int loop = 0;
        String redirect = null;

        try {
            while (true) {
                // A redirect target replaces the base address and path for one pass. Later passes
                // go back to the api base plus args.
                url = redirect != null ? redirect : TianShuAPI.userInfo.getAPI(api) + args;
                redirect = null;
                loop++;
                // loop counts passes including the first, so at most four connections are made,
                // and a fifth pass throws -304 with the last URL.
                if (loop > 4) {
                    throw new TianShuException(-304, url);
                }

                // Only the first "https" is replaced, which for an https URL is the scheme.
                if (closeSSL && url.startsWith("https")) {
                    url = url.replaceFirst("https", "http");
                }
                long start = System.currentTimeMillis();
                TianShuAPI.logd(logId + " url\t" + url);
                conn = TianShuAPI.adapter.openConnection(url, connTimeout, api);

                // post runs before getResponseCode, so any body the handler writes goes out before
                // the status is read.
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
                    // 400 and 500 throw with the HTTP code itself as the error code and the URL as
                    // the message.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        throw new TianShuException(code, url);

                    case HttpURLConnection.HTTP_UNAVAILABLE:

                        // The header is added to the message. It is null when absent.
                        String t = conn.getHeaderField(HTTP_TIME_LEFT);
                        TianShuAPI.loge(logId + " Server will be available after " + t + " seconds.");
                        throw new TianShuException(code, url + " \t" + t);

                    // Only 302 is followed. Other 3xx codes reach the default branch and throw
                    // -111.
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        redirect = conn.getHeaderField(HTTP_LOCATION);
                        TianShuAPI.logd(logId + " \tnew Location: " + redirect);
                        conn.disconnect();
                        continue;
                    // -1 means no valid HTTP status. The error body, if any, is logged before
                    // EurekaException is thrown.
                    case -1:

                        InputStream errorStream = conn.getErrortream();
                        if (errorStream != null) {
                            byte[] buffer = new byte[1024];
                            int size = 0;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            while ((size = errorStream.read(buffer)) > 0) {
                                baos.write(buffer, 0, size);
                            }
                            TianShuAPI.loge(logId + " responseCode(-1):" + baos.toString());
                            errorStream.close();
                        }

                        TianShuAPI.loge(logId + " throw EurekaException");
                        throw new EurekaException(url);

                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                        // 406 carries the service's own error in headers. A missing code header
                        // reads as 0 and falls to the default branch.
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
                                    // The old token comes from this request's path, not from
                                    // getToken, so updateToken(lifeTime, oldToken) can tell
                                    // whether another caller has already replaced it.
                                    String token = TianShuAPI.extractToken(args);
                                    TianShuAPI.logd(logId + " oldToken ***");
                                    TianShuAPI.innerUpdateToken(token);
                                    TianShuAPI.logd(logId + " newToken ***");
                                    // Only the token parameter in args is swapped. A redirect
                                    // target from an earlier pass is not reused.
                                    args = TianShuAPI.replaceToken(args, TianShuAPI.getToken());
                                    TianShuAPI.logd(logId + " newArgs   " + args);
                                    conn.disconnect();
                                    continue;
                                }
                                // relogin throws on failure, which leaves the loop through the
                                // catch blocks below.
                                TianShuAPI.relogin();
                                args = TianShuAPI.replaceToken(args, TianShuAPI.getToken());
                                conn.disconnect();
                                continue;

                            case 206: {
                                // The listener is told here. The outer catch skips
                                // LogInfoInvalidException, so it is not told twice.
                                LoginListener listener = TianShuAPI.listenerRef != null ? TianShuAPI.listenerRef.get() : null;
                                if (listener != null) {
                                    listener.onFatalError(206);
                                }
                                throw new LogInfoInvalidException(errorCode, url + " \t" + errorMsg);
                            }

                            case 202:
                                // 202 means the account is already registered. The bound account
                                // is read only when the email state header is 1.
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
                                // The company-limit header gives the used count, 0 if it is
                                // missing.
                                int used = conn.getHeaderFieldInt(HTTP_COMPANY_LIMIT, 0);
                                throw new UserLimitException(errorCode, "", used);
                            }

                            case 257: {
                                String iris_mobile = null;
                                try {
                                    // Only the part before the first ';' of the mobile header is
                                    // kept. Header read errors are printed, and the exception is
                                    // thrown anyway.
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
                        // Other statuses, such as 401 or 404, become -111 with the status in the
                        // message.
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
            // The interrupt status is set again before converting, so the caller's thread still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            throw new TianShuException(-100, url, clx);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            throw new TianShuException(-100, url, ioException);
        } catch (TianShuException ex) {
            // Exceptions from handlers or relogin pass through unchanged. A 206 that did not come
            // from the case above still tells the listener.
            if (ex.getErrorCode() == 206 && !(ex instanceof LogInfoInvalidException)) {
                LoginListener listener = TianShuAPI.listenerRef != null ? TianShuAPI.listenerRef.get() : null;
                if (listener != null) {
                    listener.onFatalError(206);
                }
            }
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TianShuException(-111, url, ex);
        } finally {
            // Also runs after a return on 200 or 202, so handlers must finish reading inside
            // onResponseOk.
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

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
        // With an account API, login goes there. Otherwise the eleven-argument login2 receives the
        // values by position, so lnn is read as needCaptcha, location as captcha and opr as
        // captchaToken.
        if (accountApi != null) {
            try {
                accountApi.login(userid, version, deviceId, mobile, password, platform, language, reloginToken, app, store, serialNum);
                // Reached only when the RalreZa login returned without throwing.
                terminateSync(false);
            } catch (BaseException e) {
                // The listener is notified before the exception is rethrown, and only when the
                // weak reference still holds it.
                if (listenerRef.get() != null) {
                    listenerRef.get().onFatalError(e.code);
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
            // Without an RalreZa, reloginToken, app, serialNum and store are not passed on to
            // the other overload.
            login2(userid, deviceId, password, platform, language, version, mobile, null, lnn, location, opr);
        }
    }

    /**
     * login through the configured RalreZa; does nothing when none is set
     */
    public static void login2(String userid, String deviceId, String password, String platform, String language,
            String version, String mobile, long reloginToken, String app, String imei, boolean store)
            throws TianShuException {
        // Unlike the overload above, this one neither notifies the login listener nor keeps the
        // device-limit subclass when it converts a BaseException.
        if (accountApi != null) {
            try {
                accountApi.login(userid, version, deviceId, mobile, password, platform, language, reloginToken, app, imei, store);
                // Only a login that returned normally clears the cancel flag.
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

    /**
     * Returns the text between the "token=" of the token parameter and the next "&", or to the end
     * when no "&" follows; 6 is the length of "token=". For "a?token=ab12&x=1" the result is
     * "ab12". Returns null when there is no token parameter ("task_token=" and the like don't count).
     */
    static String extractToken(String url) {
        String token = null;
        int index, nextIndex;
        index = indexOfTokenParam(url);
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

    /** SyncApi's names for the progress and update listeners. */
    public interface OnProgressListener extends ProgressListener {
    }

    public interface OnUpdateListener extends UpdateListener {
    }

    /**
     * Reads the flag that terminateSync sets.
     */
    private static boolean isCanceled() {
        return syncTerminated;
    }

    private static void reloginWithClientId() throws TianShuException {
        // The account type follows the '@' rule, and needCaptcha -1 keeps captcha fields out.
        login2(account, loginPassword, client, clientId, clientApp,
                account.contains("@") ? EMAIL_ACCOUNT_TYPE : MOBILE_ACCOUNT_TYPE, clientId2, null, -1, null, null);
    }

    private static void reloginWithAccount() throws TianShuException {
        // Goes through login's check, so unchanged credentials with a valid token send nothing.
        login(account, loginPassword, client, clientId, clientApp);
    }

    private static RuntimeException rethrow(Throwable t) {
        // Returns rather than throws so callers can write "throw rethrow(t)". Runtime exceptions
        // pass through unchanged, and checked ones are wrapped.
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    /**
     * Login through the account API's complex login: a 901 asks for the second-step code (its
     * data is the code token), verifyResult then carries {"vcode_token":..,"vcode":..}.
     */
    public static void loginWithVcodeVerify(String user, String password, String client, String clientId,
            String clientApp, String type, String suffix, String deviceKey, String version, boolean loginFlag,
            String verifyResult) throws BaseException {
        // accountApi must be set, since it is used without a null check. Its BaseException reaches
        // the caller unconverted, and the cancel flag is cleared only on success.
        accountApi.loginWithVcodeVerify(user, type, password, suffix, client, clientId, clientApp, deviceKey,
                version, loginFlag, verifyResult);
        terminateSync(false);
    }

    public static InComingCallBean getCardInfoByPhone(String baseUrl, String corpId, String userId, String phone,
            String lang) throws TianShuException {
        // fetchJson appends "&token=", so the path already holds a query. baseUrl makes the
        // address absolute under api -1, and only the phone is encoded.
        return fetchJson(baseUrl + "/get_card_info_by_phone?corp_id=" + corpId + "&user_id=" + userId + "&phone="
                + UrlEncoder.encodeUTF8(phone) + "&lang=" + lang, -1, InComingCallBean::new);
    }

    public static AiAudioTaskCommitData createTask(String audioId, long duration, long fileSize, String fileUrl,
            long createTime, String title, String language, int distinguishSpeaker, String source,
            String asrLanguage) throws TianShuException {
        // The text values are encoded, and language and the numbers are not. Api index 1.
        return fetchJson("/ai_audio/create_task?audio_id=" + UrlEncoder.encodeUTF8(audioId) + "&duration=" + duration
                + "&size=" + fileSize + "&file_url=" + UrlEncoder.encodeUTF8(fileUrl) + "&create_time=" + createTime
                + "&title=" + UrlEncoder.encodeUTF8(title) + "&language=" + language + "&distinguish_speaker="
                + distinguishSpeaker + "&source=" + UrlEncoder.encodeUTF8(source) + "&asr_language="
                + UrlEncoder.encodeUTF8(asrLanguage), 1, AiAudioTaskCommitData::new);
    }

    public static AiAudioSummaryData getAiAudioSummary(String taskId) throws TianShuException {
        // taskId is appended unencoded.
        return fetchJson("/ai_audio/summary?task_id=" + taskId, 1, AiAudioSummaryData::new);
    }

    public static AiAudioTranscriptionData getAiAudioTranscription(String taskId) throws TianShuException {
        return fetchJson("/ai_audio/transcription?task_id=" + taskId, 1, AiAudioTranscriptionData::new);
    }

    public static AiAudioExportData getAiAudioExport(String taskId, String templateId, String language)
            throws TianShuException {
        // The ids and language are appended unencoded.
        return fetchJson("/ai_audio/export?task_id=" + taskId + "&template_id=" + templateId + "&language="
                + language, 1, AiAudioExportData::new);
    }

    public static AiAudioTemplatePreviewData getAiTemplatePreview(String templateId, String taskId, String lang)
            throws TianShuException {
        return fetchJson("/ai_audio/template_preview?template_id=" + templateId + "&task_id=" + taskId + "&lang="
                + lang, 1, AiAudioTemplatePreviewData::new);
    }

    public static AiAudioCategoryListData queryAiAudioCategory(String appLang, String lang) throws TianShuException {
        // Both languages are appended unencoded.
        return fetchJson("/ai_audio/category?app_lang=" + appLang + "&lang=" + lang, 1, AiAudioCategoryListData::new);
    }

    public static ReSummaryData reGenerateAiAudioSummary(String language, String taskId, String lang)
            throws TianShuException {
        return fetchJson("/ai_audio/regenerate_summary?language=" + language + "&task_id=" + taskId + "&lang="
                + lang, 1, ReSummaryData::new);
    }

    public static AiAudioTaskCommitData retryTask(String taskId, String lang) throws TianShuException {
        return fetchJson("/ai_audio/retry_task?task_id=" + taskId + "&lang=" + lang, 1, AiAudioTaskCommitData::new);
    }

    /**
     * Builds one result object from a parsed reply. JSONException is allowed to escape to the
     * handler.
     */
    interface JsonMaker<T> {
        T make(JSONObject json) throws JSONException;
    }

    /** GETs path (with the token) on an API and builds the JSON answer with maker. */
    @SuppressWarnings("unchecked")
    private static <T> T fetchJson(String path, int api, final JsonMaker<T> maker) throws TianShuException {
        // Every path passed here already has a query, since the token is appended with '&'.
        // result[0] is cast back unchecked and is null when the handler stores nothing.
        Object[] result = new Object[1];
        request(path + "&token=" + getToken(), new JsonHandler<Object>(result, maker::make), api);
        return (T) result[0];
    }

    /** The outcome of a card bind step: a state or error code, and the task token if one came back. */
    public static class BindResult {
        /**
         * A state or error code plus a task token. taskToken has no getter.
         */
        private int result;
        private String taskToken;

        public BindResult(int result, String taskToken) {
            this.result = result;
            this.taskToken = taskToken;
        }

        public int getResult() {
            return result;
        }
    }
}
