package com.pelrofen.tianshu;

import com.pelrofen.jcard.SharedCardInfo;
import com.pelrofen.tianshu.account.AccountApi;
import com.pelrofen.tianshu.account.AccountManager;
import com.pelrofen.tianshu.account.EUAuthInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.captcha.CaptchaResult;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.LiteLimitInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class TianShuAPI {
	public interface DownloadListener {
		public void onUpdate(String s, int i, int j, long m, long n, InputStream is);
	}

	public interface ProgressListener {
		/**
		 * Names share values: STEP_ONE and STEP_POST are both 0, while STEP_READ, STEP_TWO and
		 * STEP_THREE are all 1.
		 */
		public static final int STEP_ONE = 0; 
		
		public static final int STEP_POST = 0;
		public static final int STEP_READ = 1;
		public static final int STEP_THREE = 1;
		public static final int STEP_TWO = 1;
		boolean onCancel();

		void onComplete();

		void onConnection();

		void onProgress(int i, long m, long n);
	}

	/**
	 * type is one of these values. innerUpdateToken passes TYPE_UPDATE.
	 */
	public interface TokenUpdateListener {
		public static final int TYEP_LOGIN = 0;

		public static final int TYPE_RELOGIN = 2;
		public static final int TYPE_UPDATE = 1;
		void onTokenUpdate(UserInfo userInfo, int type);
	}

	/**
	 * post does nothing unless overridden. Subclasses must implement onResponseOk.
	 */
	abstract static class ResponseHandler {
		void post(ApiListener output) throws IOException {
		}

		abstract void onResponseOk(ApiListener output, int result)
				throws TianShuException;
	}
	/**
	 * Last credentials kept for reloginByTokenPwd. They are process-wide and shared by every
	 * caller.
	 */
	private static String loginPassword = null;
	private static String account = null;
	private static String accountEmail = null;
	private static String client = null;
	private static String clientId = null;
	private static String clientApp = null;
	private static String clientId2 = null;
	private static String cachedToken = null;
	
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

	/**
	 * CR LF line terminator bytes.
	 */
	static final byte[] crlf = { 13, 10 };
    /**
     * A single shared instance. getUserInfo returns this same object, so changes made through it
     * are seen everywhere.
     */
    static final UserInfo userInfo = new UserInfo();
	static AccountManager accountLoader = null;
	static DefaultHandler xmlHandler = new XmlResponseHandler();
	static AccountApi accountApi;
	static TokenUpdateListener tokenUpdateListener;
	static boolean debugEnabled = false;

	public static void downloadCardImage(String fileName, int width, int height,
			OutputStream os) throws TianShuException {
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
		request("/download_multimedia?token=" + getToken()
				+ "&url=" + UrlEncoder.encodeUTF8(url),
				new MultimediaStreamHandler(output), 1);
	}

	public static void downloadPersonData(String personId, String fileType,
			String fileSuffix, String value, OutputStream output)
			throws TianShuException {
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
		request(
				"/query_profile_key_by_token?token=" + getToken(),
				new ProfileKeyHandler(result), 16);
		return result[0];
	}

	public static AccountApi getAccountAPI() {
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
		String url = "/get_doc_info?token=" + getToken() + "&co_token="
				+ projName + (fileName != null ? "&option=" + fileName : "");
		String[] ret = new String[1];
		request(url, new DocInfoHandler(ret), 9);
		return ret[0];
	}

	public static String getDocsList() throws TianShuException {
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
		request("/get_jmsg?token=" + getToken() + "&channel="
				+ policy + "&client_msg_num=" + msgId + "&batch_mode=" + mostRecent + "&max_msg_num=" + waitTimeS,
				new JsonMessageHandler(jsonMsg), 4);
		return jsonMsg[0];
	}

	public static void getLatinPromotion(String vendor, String product)
			throws TianShuException {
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
		return loginViaVerifyCode("login_via_vcode", phoneNumber, "mobile",
				areaCode, accountFlag, identifyCode);
	}

	public static void getPromotion(String appId, String imei, String operator,
			String productName) throws TianShuException {
		request("/get_promotion?user_id=" + appId + "&device="
				+ imei + "&vendor=" + operator + "&product=" + productName, new PromotionHandler(), 7);
	}

	public static String getQrImage() throws TianShuException {
		String[] imgDate = new String[1];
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
		request(url, new FileListHandler(files), 1);
		return files;
	}

	public static Vector listFolder() throws TianShuException {
		String url = "/list_folders?token=" + getToken();
		Vector files = new Vector();
		request(url, new FolderListHandler(files), 1);
		return files;
	}
}
