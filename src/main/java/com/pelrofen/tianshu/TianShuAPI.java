package com.pelrofen.tianshu;
import com.pelrofen.tianshu.account.AccountApi;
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

public class TianShuAPI
{
    public interface UpdateListener
    {
        void onUpdate(String paramString1, int paramInt1, int paramInt2, long paramLong1, long paramLong2, InputStream paramInputStream);
    }

    public interface TokenUpdateListener
    {
        public static final int TYEP_LOGIN = 0;
        public static final int TYPE_UPDATE = 1;

        public static final int TYPE_RELOGIN = 2;
        void onTokenUpdate(UserInfo info, int type);
    }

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

        void onProgress(int step, long count, long total);
    }

	public interface LoginListener
	{
        void onFatalError (int errorCode);

        void onLogin(LoginInfo info);
	}

    static abstract class ResponseHandler
    {
        void post(ApiListener listener) throws IOException
        {
        }

        abstract void onResponseOk(ApiListener listener,
                                   int responseCode) throws TianShuException;
    }

    /**
     * 模板列表，由XML解析得到
     */
    public static class TemplateList
    {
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
    }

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

    static WeakReference<LoginListener> listenerRef;
    static AccountApi accountApi;
    public final static int DEFAULT_TIMETOU = 60 * 1000;
    public final static int TIMETOU_LONG = 120 * 1000;
    final static byte[] crlf =
    { 13, 10 };

    public static final int USER_LOGIN = 0;
    public final static int DEVICE_LOGIN = 1;
    public final static int SNS_LOGIN = 2;

    public final static int TIANSHU_ACCOUNT = 1;
    public final static int GOOGLE_ACCOUNT = 2;
    public final static int TIANSHU_GOOGLE_ACCOUNT = 3;
    static ApiAdapter adapter = new DefaultAdapter();

    static final UserInfo userInfo = new UserInfo();
    private static String client;
    private static String clientId;
    private static String clientSecret;
    private static String clientApp;
    private static String clientId2;
    private static String cachedToken = null;
    public static String uploadVersion = "1.0";
    public final static String HTTP_POST = "POST";
    static TokenUpdateListener tokenUpdateListener;
    public static final String EMAIL_ACCOUNT_TYPE = "email";
    public static final String MOBILE_ACCOUNT_TYPE = "mobile";
    public static final String DEVICE_ACCOUNT_TYPE = "device";

    public static final String LIST_ALL = "all";
    public static final String LIST_FOLDER = "only_folder";
    public static final String LIST_FILE = "only_file";

    public static final int MAX_COMMENT_SIZE = 1024;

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

    public static final int API_TYPE_API = 0;
    public static final int API_TYPE_SANDBOX = 1;
    public static final int API_TYPE_PRERELEASE = 2;
    public static final int API_TYPE_ALPHA = 3;
    public static int sApiType = API_TYPE_API;
    static AccountManager accountLoader = null;

    public static final int QRLOGIN_STATUS_SCANNING = 1;
    public static final int QRLOGIN_STATUS_CANEL_LOGIN = 2;
    public static final int QRLOGIN_STATUS_DO_LOGIN = 3;

    public static final int REVIEW = 3;
    public static final int REVIEWED = 4;
    public static final int INVITE_TO_FRIENDS = 5;

    public static final int SHARE_TO_WEIBO = 3;

    public static final int CREATE_MY_CARD = 2;

    public static final int SLEEP_LONG_TIME = 1;

    public static final int REQ_NEED_CAPTCHA = 1;

    static DefaultHandler xmlHandler = new XmlResponseHandler();
    private static String accountMobile;
    private static String accountEmail;
    private static int loginType = USER_LOGIN;
    private static String loginPassword, account, nickname;
    static long lastLoginTime = 0;
    static int retryLimit = 0;

    static boolean debugEnabled = false;

    static int logLevel = 0;

    public static final int LOG_DEBUG = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_ERROR = 3;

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
        String planUrl = "/add_restore_point?token=" + getToken();
        request(planUrl, new RestorePointHandler(newId), SLEEP_LONG_TIME);
    }

    public static void attachBindCardImage(String taskToken) throws TianShuException
    {
        String token = TianShuAPI.getToken();
        String planUrl = "/card/attach_bind_card_image?task_token="
                +taskToken +(token != null ? "&token=" + token : ""); //可能为空

        request(planUrl, new AttachImageHandler(), 0);
    }

    public static String batchCommitFolder(String folderName, int revision,
                                           long uploadSize) throws TianShuException
    {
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
        String planStr = "/batch_convert?token=" + getToken() + "&folder_name=" + filename;
        String[] localName = new String[1];
        BatchConvertHandler localHandler = new BatchConvertHandler(localName, is, ext, fileLength);
        request(planStr, localHandler, SLEEP_LONG_TIME);
        return localName[0];
    }

	public static void batchDownloadProfile(String folderName, String files,
			boolean list, UpdateListener update, ProgressListener progress)
			throws TianShuException {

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
        if (files == null || files.size() <= 0)
            throw new TianShuException(-1, "no input stream");

        String planStr = "/batch_revert_file?token=" + getToken();
        BatchRevertHandler handler = new BatchRevertHandler(files);
        request(planStr, handler, 1);
    }

	public static int batchUpdate(String folderName, int lastRevision,
			UpdateListener update, int toRev, boolean withInfo, ProgressListener progress)
			throws TianShuException {

		String planStr = "/batch_update?token=" + getToken() + "&folder_name="
				+ UrlEncoder.encodeUTF8(folderName) + "&client_revision=" + lastRevision
                + "&only_list=" + (withInfo ? "1" : "0");
        if (toRev > 0)
		    planStr += "&target_revision=" + toRev;

		int[] localRevision = { lastRevision };
		BatchUpdateHandler handler = new BatchUpdateHandler(progress, update,
				localRevision);
		request(planStr, handler, SLEEP_LONG_TIME, true, TIMETOU_LONG);
		if (progress != null) {
			progress.onComplete();
		}
		return localRevision[0];
	}

    public static UploadResult batchUpload(String folderName, Vector files,
                                           ProgressListener progress) throws TianShuException
    {

        return batchUpload(folderName, files, 0, progress);
    }

    public static UploadResult batchUploadProfile(Vector files,
                                                  String baseUrl, ProgressListener update) throws TianShuException
    {
        return batchUploadProfile(files, baseUrl, update, true);
    }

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
        String planStr = "/bind_mobile?token=" + getToken() + "&sms_token="
                + mobileToken + "&mobile=" + UrlEncoder.encodeUTF8(mobile);
        request(planStr, new BindMobileHandler(), 0);
    }

    public static void bugReport(String platformInfo, String clientPlatform, String clientVersion, String clientModel, String armv, String userName, String email, String message, String computerName, InputStream in) throws TianShuException
    {
        StringBuffer localStringBuilder = new StringBuffer();
        localStringBuilder.append("/bug_report?P="
                + platformInfo + "&PL=" + UrlEncoder.encodeUTF8(clientPlatform) + "&PV="
                + UrlEncoder.encodeUTF8(clientVersion));
        if (message != null)
            localStringBuilder.append("&LANG=" + message);
        if (clientModel != null)
            localStringBuilder.append("&M=" + UrlEncoder.encodeUTF8(clientModel));
        if (computerName != null)
            localStringBuilder.append("&N=" + computerName);
        if (email != null)
            localStringBuilder.append("&E=" + email);
        if (userName != null)
            localStringBuilder.append("&T=" + userName);
        if (armv != null)
            localStringBuilder.append("&CID=" + armv);
        BugReportHandler localBugReportHandler = new BugReportHandler(in);
        request(localStringBuilder.toString(), localBugReportHandler, 6);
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
		String token = userInfo.getToken();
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
        if (commitContent != null && commitContent.trim().length() > 0) {
            String planStr = "/commit?version=1.0&token=" + userInfo.getToken();
            CommitHandler localHandler = new CommitHandler(commitContent,
                    commitResult);
            request(planStr, localHandler, SLEEP_LONG_TIME + 16);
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
		String completeURL = createFile(filename, ext, filesize, baseRevision,
				null, URL, mimeType);
		if (progress != null) {
			progress.onConnection();
		}
        long position = 0L;
        UploadResult uploadResult;
        while (true)
		{
            uploadResult = uploadFile(completeURL, position, is, ctime, null);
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
        String planStr = "/create_folder?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
        request(planStr, null, 1);
    }

    public static String dataCheck() throws TianShuException
    {
        String planStr = "/data_check?token=" + getToken();
        String[] checkResult = new String[1];
        request(planStr, new DataCheckHandler(checkResult), 1);
        return checkResult[0];
    }

    public static void declareDocUpdate(String token, String contentId,
                                        String filename, String keywords) throws TianShuException
    {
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
        String planUrl =
                "/delete_file?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(path) + "&file_name=" + UrlEncoder.encodeUTF8(file) + "&client_revision=" + revision + "&delete_time=" + last_edit;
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
        request(String.format("/deregister_user ?token=%s",
                getToken()), null,  0);
    }

    /**
     * 删除指定token对应账号的服务端数据
     *
     * @throws TianShuException
     */
    public static boolean deregisterUser(String token) throws TianShuException
    {
        String planUrl = "/deregister_user?token=" + token;
        StringBuilder devid =new StringBuilder();
        DeregisterUserHandler handler = new DeregisterUserHandler(devid);
        request(planUrl, handler, 0);
        return devid.length() > 0;
    }

    public static boolean downLoad5dByUserId(String aUserId,
                                             OutputStream out, boolean ymy5d) throws TianShuException
    {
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
        request(stag + "/down_camcard_profile?file_name=" + file + "&user_id=" + access, new DownloadCamCardHandler(out),
                -1, true, 10000);
    }

}
