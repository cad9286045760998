package com.pelrofen.tianshu;

import com.pelrofen.tianshu.account.AccountApi;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.enterpriseinfo.EmployeeListResult;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.Notification;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class TianShuAPI
{
	private static String account;
	private static String loginPassword;
	private static String oauthSite;
	private static String oauthAccessToken;
	private static String oauthRefreshToken;
	private static String client;
	private static String clientId;
	private static String clientApp;
	private static String clientId2;
	static AccountApi accountApi;
	static final byte[] CRLF = {13, 10};
	static ApiAdapter adapter = new DefaultAdapter();
	static final UserInfo userInfo = new UserInfo();
	private static int loginType = 0;
	static long lastLoginTime = 0L;

	public static class AccountInfo
	{
		String boundAccount;
		int emailState;
		int mobileState;
		String products;
		String type;
		String user;
		String userId;

		public AccountInfo(String user, String type)
		{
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

		public void setProducts(String products)
		{
			this.products = products;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

	public static class EmailQueryResult
	{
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

		public void setResult(int paramInt)
		{
			this.result = paramInt;
		}

		public EmailQueryResult(int result, String[] emails)
		{
			this.result = result;
			this.emails = emails;
		}
	}

	public static abstract interface DownloadListener
	{
		public abstract void onUpdate(String s, int i, int j, long l1, long l2, InputStream inputstream);
	}

	static abstract class ResponseHandler
	{
		abstract void onResponseOk(ApiListener apilistener, int i) throws TianShuException;

		void post(ApiListener apilistener) throws IOException
		{
		}
	}

	public static abstract interface ProgressListener
	{
		public static final int STEP_ONE = 0;
		public static final int STEP_POST = 0;
		public static final int STEP_READ = 1;
		public static final int STEP_THREE = 1;
		public static final int STEP_TWO = 1;

		public abstract boolean onCancel();

		public abstract void onComplete();

		public abstract void onConnection();

		public abstract void onProgress(int i, long l1, long l2);

	}

	public static class Template
	{
		String id;
		String name;
		int size;
		String version;


		public String getId()
		{
			return this.id;
		}

		public String getName()
		{
			return this.name;
		}

		public int getSize()
		{
			return this.size;
		}

		public String getVersion()
		{
			return this.version;
		}
	}

	public static class TemplateList
	{
		int timestamp;
		ArrayList<TianShuAPI.Template> templates;
		DefaultHandler handler;


		public TemplateList()
		{
			this.timestamp = -1;
			this.templates = new ArrayList<>();
			handler = new TemplateHandler(this);
		}

		public ArrayList<TianShuAPI.Template> getTemplates()
		{
			return this.templates;
		}

		public int getTimestamp()
		{
			return this.timestamp;
		}

		public void parse(InputStream inputstream)
		{
			try
			{
				SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
				// Keep external entities out of the parsed template list where the parser allows it
				try
				{
					saxparserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxparserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(Exception ignored)
				{
				}
				saxparserfactory.newSAXParser().parse(inputstream, handler);

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static class VerifyCodeResult
	{
		public int errorCode;
		public String vCode;
		public String accountFlag;
		
		public VerifyCodeResult(String vCode, String flag)
		{
			this.vCode = vCode;
			this.accountFlag = flag;
		}

		public String getAccountFlag()
		{
			return accountFlag;
		}
		
		public String getVCode()
		{
			return vCode;
		}
		
		public void setAccountFlag(String flag)
		{
			accountFlag = flag;
		}
		
		public void setVCode(String code)
		{
			vCode = code;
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
		return downloadToStream(s, os, listen);
	}

	public static Notification loadNotification(String s)
			throws TianShuException
	{
		Notification ann[] = new Notification[1];
		ann[0] = null;
		request(s, new NotificationHandler(ann), -1, false);
		return ann[0];
	}


	public static void loadUserInfo() throws TianShuException {
		loadUserInfo(false, null, null);
	}

	public static int loadVCard(String s, OutputStream os, ProgressListener listen)
			throws TianShuException
	{
		return downloadToStream((new StringBuilder("/load_card_vcf?token=")).append(s).toString(), os, listen);
	}

	public static LogReportResult logReport(String userId, String cardId, String warning1, String warning2, String note1, String note2, String warning3, String error, String error2, String error3, String loglevel, String logtype, InputStream is, int length)
			throws TianShuException
	{
		return logReport(userId, cardId, warning1, warning2, note1, note2, warning3, error, error2, error3, loglevel, logtype, is, length, null);
	}

	public static LogReportResult logReportAndUpdateStateQuery(String userId, String cardId, String warning1, String warning2, String note1, String note2, String warning3, String error, String error2, String error3, String loglevel, String logtype, InputStream is, int length, String status1, String status2)
			throws TianShuException
	{
		LogReportResult result = new LogReportResult();
		request("/query_updates3", new UpdateStateQueryHandler(userId, cardId, warning1, warning2, note1, note2, warning3, error, error2, error3, loglevel, logtype, length, status1, status2, is, result), 2);
		return result;
	}

	public static void logd(String message) {
		loge(message, null);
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
		if ((account == null) || (account.trim().length() < 1)) {
			throw new TianShuException(206, "email is empty");
		}
		if ((password == null) || (password.length() < 1)) {
			throw new TianShuException(206, "password is empty");
		}

		if ((account.equals(TianShuAPI.account)) && (password.equals(loginPassword))) {
			logd(getToken() + "(" + userInfo.isTokenAvailable() + ")");
			if (userInfo.isTokenAvailable()) {
				return;
			}
		} else if ((oauthSite != null) && (userInfo.isTokenAvailable())) {
			return;
		}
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
		stringbuilder.append(account);
		stringbuilder.append("&password=");
		stringbuilder.append(toMD516(password + "_PelroFen"));
		stringbuilder.append("&client=");
		stringbuilder.append(UrlEncoder.encodeUTF8(client));
		stringbuilder.append("&client_id=");
		stringbuilder.append(clientId);
		stringbuilder.append(clientApp == null ? "" : (new StringBuilder("&client_app="))
				.append(UrlEncoder.encodeUTF8(clientApp)).toString());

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

		long dt = System.currentTimeMillis();
		if ((deviceid.equals(account)) && (password.equals(loginPassword))) {
			logd(getToken() + "(" + userInfo.isTokenAvailable() + ")");

			long sub = dt - lastLoginTime;
			loge("getToken()=" + getToken() + " tmp=" + sub);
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
		String path = "/login2?user=" + key + "&password="
				+ toMD516(toMD516(password + "_PelroFen") + "_" + clientId2) + "&client="
				+ (client != null ? UrlEncoder.encodeUTF8(client) : "") + "&client_id=" + clientId
				+ (clientApp == null ? "" : new StringBuilder("&client_app=").append(UrlEncoder.encodeUTF8(clientApp)).toString())
				+ "&type=" + type;
		if ((showInfo != null) && (showInfo.trim().length() > 0)) {
			path = path + "&show_info=" + showInfo;
		}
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

		loginType = 2;

		if ((site == null) || (site.trim().length() < 1)) {
			throw new TianShuException(206, "email is empty");
		}
		if ((access_token == null) || (access_token.trim().length() < 1)) {
			throw new TianShuException(206, "password is empty");
		}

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
		AccountApi api = accountApi;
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

	public static void main(String[] paramArrayOfString)
	{
		System.out.println(toMD516(toMD516("YOUR_PASSWORD_PelroFen") + "_29358326"));
	}

	public static int makeAwesome(String token) throws TianShuException
	{
		String path = "/make_awesome?token=" + getToken() + "&co_token=" + token;
		ResponseHandler handler = null;
		int[] awesomeNumberRes = new int[1];
		awesomeNumberRes[0] = 0;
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
		if (comment == null) {
			return commentIdRes[0];
		}
		handler = new MakeCommentHandler(comment, commentIdRes);
		request(path, handler, 9);
		return commentIdRes[0];
	}

	public static int modifyFile(String path, String name, long size, int mode, long length, InputStream is, ProgressListener pl) throws TianShuException
	{
		String fileid = modifyFile(path, name, size, mode, null);
		if (pl != null) {
			pl.onConnection();
		}
		long offset = 0L;
		UploadResult r;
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
		modifyPassword(oldPassword, newPassword);
	}

	public static void modifyPassword2(String token, String oldPassword, String newPassword)
			throws TianShuException
	{
		modifyPassword2(token, oldPassword, newPassword, true);
	}

	public static String moveFile(String fileContent)
			throws TianShuException
	{
		String fileid[] = new String[1];
		fileid[0] = null;
		if(fileContent != null)
		{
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
		request(path, new NearbyEndHandler(endRes), 1, true, 60000, true);
		return endRes[0];
	}

	public static String nearbyStart(String userId, String location, String name, String companyName, String position, boolean hasCard, String lang, int isFirst)
			throws TianShuException
	{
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
		request(path, new NearbyUsersHandler(invokers, newStatus), 0);
		return invokers;
	}

	public static void oauthAccountTrans2TianshuAccount(String password)
			throws TianShuException
	{
		if(password == null)
			throw new TianShuException(-1, "oauthAccountTrans2TianshuAccount password is null");
		StringBuilder stringbuilder = new StringBuilder();
		String path = stringbuilder.append("/oauth_account_trans?token=").append(userInfo.getToken()).toString();
		path = path + "&password=" + toMD516((new StringBuilder()).append(password).append("_PelroFen").toString());
		request(path, new OauthTransHandler(), 0);
	}

	public static ApiListener openConnection(String path, int timeout1, int timeout2) throws IOException
	{
		return adapter.openConnection(path, timeout1, timeout2);
	}

	public static void qrLoginPush(String qrl_token, int status, String access_token)
			throws TianShuException
	{
		String path = new StringBuilder("/push?qrl_id=").append(qrl_token).append("&status=").append(status)
				.append("&token=").append(access_token).toString();
		QrLoginPushHandler qrlandler = new QrLoginPushHandler();
		request(path, qrlandler, 13);
	}

	public static TemplateList query5DTemplateList()
			throws TianShuException
	{
		TemplateList templatelist = new TemplateList();
		request("template_list.xml", new TemplateListHandler(templatelist), 8);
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
		request("template_list_update.txt", new TemplateTimestampHandler(timestamp), 8);
		return timestamp[0];
	}

	public static int queryAccountType(String email)
			throws TianShuException
	{
		String path = "/query_account_type?email=" + email;
		int types[] = new int[1];
		request(path, new AccountTypeHandler(types), 0);
		return types[0];
	}

	public static LogReportResult queryAppUpdate(String appname, String version, String arch, String apiver, String manut, String hwmac, String source, String mid, String language, String mid2, String mid3)
			throws TianShuException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/query_updates?ID=" + appname + "&D=" + version + "&P=" + arch + "&PL=" + UrlEncoder.encodeUTF8(apiver) + "&pv=" + UrlEncoder.encodeUTF8(manut) + "&ve=" + UrlEncoder.encodeUTF8(source) + "&M=" + UrlEncoder.encodeUTF8(hwmac));
		if (mid != null) sb.append("&N=" + mid);
		if (language != null) sb.append("&L=" + language);
		if (mid2 != null) sb.append("&OP=" + mid2);
		if (mid3 != null) sb.append("&IMEI=" + mid3);
		LogReportResult linkreportresult = new LogReportResult();
		AppUpdateHandler appupdatehandler = new AppUpdateHandler(linkreportresult);
		request(sb.toString(), appupdatehandler, 2);
		return linkreportresult;
	}

	public static JSONObject queryBindEmailsAndMobiles(String s)
			throws TianShuException
	{
		String s1;
		if(s.contains("@")){
			s1 = "/query?email=" + UrlEncoder.encodeUTF8(s) + "&detail=1";
		}else{
			s1 = "/query?mobile=" + UrlEncoder.encodeUTF8(s) + "&detail=1";
		}
		String s2[] = new String[1];
		request(s1, new BindEmailsHandler(s2), 0);
		try
		{
			return new JSONObject(s2[0]);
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
		EmailQueryResult emailqueryresult = new EmailQueryResult();
		String s = "/card/query_bind_card_progress?task_token=" + token;
		BindProgressHandler bindprogresshandler = new BindProgressHandler(emailqueryresult);
		request(s, bindprogresshandler, 0);
		return emailqueryresult;
	}

		public static JSONObject queryBindProgress2(String s)
			throws TianShuException
	{
		String s2[] = new String[1];
		String s1 = "/card/query_bind_card_progress2?task_token=" + s;
		BindProgress2Handler bindprogress2handler = new BindProgress2Handler(s2);
		request(s1, bindprogress2handler, 0);
		try
		{
			return new JSONObject(s2[0]);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return null;
		}
	}

	public static JSONObject queryBindProgress3(String s) throws TianShuException
	{
		String s2[] = new String[1];
		String s1 = "/card/query_bind_card_progress3?task_token=" + s;
		BindProgress3Handler bindprogress3handler = new BindProgress3Handler(s2);
		request(s1, bindprogress3handler, 0);
		try
		{
			return new JSONObject(s2[0]);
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
		String s1 = new StringBuilder("/query_card_profile?token=").append(getToken()).append("&user_id=")
				.append(userId).append("&file_name=").append(UrlEncoder.encodeUTF8(fileName))
				.append(mode ? "&type=HighVersion" : "").toString();
		int ai[] = new int[3];
		CardProfileHandler cardprofilehandler = new CardProfileHandler(pl, ai, fileName, os);
		request(s1, cardprofilehandler, 1);
		if(pl != null)
			pl.onComplete();
		return ai;
	}

	public static void queryEUAuth()
	{
		try
		{
			if(accountApi != null)
			{
				if(accountApi.getToken() == null)
					accountApi.getToken(true);
				String s = "/query_eu_auth?token=" + getToken();
				EuAuthHandler euauthhandler = new EuAuthHandler();
				request(s, euauthhandler, 20, false);
			}
		}
		catch(TianShuException tianshuexception) { tianshuexception.printStackTrace(); }
		catch(BaseException baseexception) { baseexception.printStackTrace(); }
	}

	public static EmployeeListResult queryEmployeeList(String param)
	{
		return queryEmployeeList(null, param);
	}

	public static FolderInfo queryFile(String s, String s1)
			throws TianShuException
	{
		String s2 = "/query_file?token=" + getToken() + "&folder_name=" + UrlEncoder.encodeUTF8(s) + "&file_name=" + UrlEncoder.encodeUTF8(s1);
		Vector vector = new Vector(1);
		FileQueryHandler filequeryhandler = new FileQueryHandler(vector);
		request(s2, filequeryhandler, 1);
		return vector.size() != 1 ? null : (FolderInfo)vector.get(0);
	}

}
