package com.pelrofen.tianshu;

import com.pelrofen.tianshu.base.BaseJsonObj;
import com.pelrofen.tianshu.captcha.VerifyTokenData;
import com.pelrofen.tianshu.enterpriseinfo.EmployeeListResult;
import com.pelrofen.tianshu.exception.TianShuException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import org.json.JSONObject;

public class TianShuAPI {
	private static String loginAccount;
	private static String loginPassword;
	private static String client;
	private static String clientId;
	private static String clientApp;
	// carriage return + line feed
	static final byte[] CRLF = { 13, 10 };
	static TianShuAdapter adapter = new DefaultTianShuAdapter();
	static final UserInfo userInfo = new UserInfo();
	public static String uploadVersion = "1.0";
	static boolean debugMode = false;

	public static interface ProgressListener {
		static final int STEP_ONE = 0;
		static final int STEP_TWO = 1;
		static final int STEP_THREE = 1;
		static final int STEP_POST = 0;
		static final int STEP_READ = 1;

		public boolean onCancel();

		public void onProgress(int mode, long max, long progress);

		public void onConnection();

		public void onComplete();
	}

	public static interface DownloadListener {
		public void onUpdate(String fileName, int errorCode, int retryCount,
				long max, long progress, InputStream is);
	}

	static abstract class ResponseHandler {
		void post(ApiListener handler) throws IOException {
		}

		abstract void onResponseOk(ApiListener handler, int errorCode)
				throws TianShuException;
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

	public static class AccountInfo {
		String userId;
		int emailState;
		int mobileState;
		String products;
		String boundAccount;
		String user;
		String type;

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

		public void setProducts(String products) {
			this.products = products;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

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

	public static class VerifyCodeResult {
		public int errorCode;
		public String vCode;
		public String accountFlag;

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

	public static int downloadFile(String folderName, String fileName, OutputStream out, ProgressListener listener,
			long startPos, long size, int fileRev, String type) throws TianShuException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("/download_file?token=" + getToken() + "&folder_name=" + TianShuUtil.encodeUTF8(folderName)
				+ "&file_name=" + TianShuUtil.encodeUTF8(fileName));
		if (startPos > 0L && size > 0L) {
			buffer.append("&start_pos=" + startPos + "&size=" + size);
		}
		if (fileRev > 0) {
			buffer.append("&file_rev=" + fileRev);
		}
		if (type != null) {
			buffer.append("&type=" + TianShuUtil.encodeUTF8(type));
		}
		String url = buffer.toString();
		int[] revHolder = new int[1];
		request(url, new DownloadCallback(listener, revHolder, out), 1);
		if (listener != null) {
			listener.onComplete();
		}
		return revHolder[0];
	}

	public static void downloadPersonData(String personId, String fileName, String type, String folderName,
			OutputStream out, int[] revHolder) throws TianShuException {
		downloadPersonData(null, personId, fileName, type, folderName, out, revHolder);
	}

	public static QueriedUserInfo getUserInfo(String method) {
		String url = "/get_user_info?method=" + method + "&token=" + getToken();
		QueriedUserInfo[] infos = new QueriedUserInfo[1];
		try {
			request(url, new UserInfoCallback(infos), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infos[0];
	}

	public static void loadUserInfo(boolean facebook, String showInfo, String clientApp) throws TianShuException {
		request(new StringBuilder().append("/user_info?token=").append(getToken()).append("&facebook=")
				.append(facebook ? "1" : "0").append(showInfo != null ? "&show_info=" + showInfo : "")
				.append(clientApp != null ? "&client_app=" + clientApp : "").toString(),
				new LoadUserInfoCallback(), 0, false);
	}

	public static LogReportResult logReport(String id, String device, String product, String platform,
			String language, String productVersion, String model, String vendor, String network, String location,
			String operator, String imei, InputStream stream, int lnn, String serialNumber)
			throws TianShuException {
		return logReport(id, device, product, platform, language, productVersion, model, vendor, network, location,
				operator, imei, stream, lnn, serialNumber, null);
	}

	public static void logd(String message, Throwable throwable) {
		TianShuAdapter adapter = TianShuAPI.adapter;
		if (adapter != null) {
			adapter.log(1, message, throwable);
		}
	}

	public static void loge(String message, Throwable throwable) {
		TianShuAdapter adapter = TianShuAPI.adapter;
		if (adapter != null) {
			adapter.log(3, message, throwable);
		}
	}

	public static void logi(String message, Throwable throwable) {
		TianShuAdapter adapter = TianShuAPI.adapter;
		if (adapter != null) {
			adapter.log(2, message, throwable);
		}
	}

	public static void modifyPassword(String oldPassword, String newPassword) throws TianShuException {
		request("/modify_password?&old_pass=" + toMD516(oldPassword + "_Example") + "&new_pass="
				+ toMD516(newPassword + "_Example") + "&token=" + getToken(), null, 0);
	}

	public static void modifyPassword2(String oldPassword, String newPassword, String salt, boolean hashOld)
			throws TianShuException {
		request(new StringBuilder().append("/modify_password2?old_pass=")
				.append(hashOld ? toMD516(toMD516(oldPassword + "_Example") + "_" + salt) : oldPassword)
				.append("&new_pass=").append(toMD516(toMD516(newPassword + "_Example") + "_" + salt))
				.append("&token=").append(getToken()).toString(), null, 0);
	}

	public static EmployeeListResult queryEmployeeList(String lang, String companyId) {
		String url = lang == null ? "/get_employee_list?token=" + getToken() + "&company_id=" + companyId
				: "/get_employee_list?token=" + getToken() + "&lang=" + lang + "&company_id=" + companyId;
		EmployeeListResult[] results = new EmployeeListResult[1];
		EmployeeListCallback callback = new EmployeeListCallback(results);
		try {
			request(url, callback, 1, true, 20000, false, false);
		} catch (TianShuException e) {
			e.printStackTrace();
			results[0] = new EmployeeListResult(e.getErrorCode());
		}
		return results[0];
	}

	public static int queryHyperCard(String cardId, long timeUpdated, OutputStream out, int ymy5d)
			throws TianShuException {
		String token = getToken();
		String url = new StringBuilder().append("/card/query_card_5d?&token=").append(token == null ? "" : token)
				.append("&5d_cid=").append(cardId).append("&time_updated=").append(timeUpdated).append("&ymy5d=")
				.append(ymy5d).toString();
		int[] revHolder = new int[1];
		request(url, new HyperCardCallback(ymy5d, revHolder, out), 0);
		return revHolder[0];
	}

	public static FeatureResult recognizeFeature(String clientId, String clientApp, String account, String key,
			byte[] data, boolean feature2, String userId, String vcfId) throws TianShuException {
		return recognizeFeature(clientId, clientApp, account, key, data, feature2, userId, vcfId,
				"/sdcard/bcr/.tmp/");
	}

	public static String register(String email, String password, String firstName, String lastName,
			String language, String mobile, String invitation, String appName) throws TianShuException {
		return register(email, password, firstName, lastName, language, mobile, invitation, appName, null);
	}

	public static void registerByMobile(String smsToken, String password, String firstName, String lastName,
			String language, String email, String invitation, String appName, String promote)
			throws TianShuException {
		request(new StringBuilder().append("/reg_mobile?sms_token=").append(smsToken).append("&password=")
				.append(toMD516(password + "_Example")).append(firstName == null ? "" : "&first_name=" + firstName)
				.append(lastName == null ? "" : "&last_name=" + lastName)
				.append(language == null ? "" : "&language=" + language).append(email == null ? "" : "&email=" + email)
				.append(invitation == null ? "" : "&invitation=" + invitation)
				.append(appName == null ? "" : "&app_name=" + appName)
				.append(promote != null ? "&promote=" + TianShuUtil.encodeUTF8(promote) : "").toString(), null, 0);
	}

	public static String resetPassword(String email, String language, String appName) throws TianShuException {
		String url = new StringBuilder().append("/reset_password?email=")
				.append(email != null ? TianShuUtil.encodeUTF8(email) : "")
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
		TianShuAPI.client = client;
		TianShuAPI.clientId = clientId;
		TianShuAPI.clientApp = clientApp;
		request(new StringBuilder().append("/use_verify_token?type=").append(type).append("&verify_token=")
				.append(verifyToken != null ? TianShuUtil.encodeUTF8(verifyToken) : "").append("&password=")
				.append(toMD516(password + "_Example")).append("&client=")
				.append(client != null ? TianShuUtil.encodeUTF8(client) : "").append("&client_id=").append(clientId)
				.append(clientApp != null ? "&client_app=" + TianShuUtil.encodeUTF8(clientApp) : "").toString(),
				new VerifyTokenCallback(datas), 0, false);
		return datas[0];
	}

	public static void downloadPersonData(String baseUrl, String personId, String fileName, String type,
			String folderName, OutputStream out) throws TianShuException {
		downloadPersonData(baseUrl, personId, fileName, type, folderName, out, null);
	}

	public static LogReportResult logReport(String id, String device, String product, String platform,
			String language, String productVersion, String model, String vendor, String network, String location,
			String operator, String imei, InputStream stream, int lnn, String serialNumber, String gcmToken)
			throws TianShuException {
		StringBuffer buffer = new StringBuffer();
		String userID = userInfo.getUserID();
		buffer.append(new StringBuilder().append("/query_updates2?ID=").append(id).append("&D=").append(device)
				.append("&P=").append(TianShuUtil.encodeUTF8(product)).append("&PL=")
				.append(TianShuUtil.encodeUTF8(platform)).append("&PV=").append(TianShuUtil.encodeUTF8(productVersion))
				.append("&LANG=").append(TianShuUtil.encodeUTF8(language))
				.append(userID == null ? "" : "&USERID=" + userID).toString());
		if (vendor != null) {
			buffer.append("&VE=" + TianShuUtil.encodeUTF8(vendor));
		}
		if (model != null) {
			buffer.append("&M=" + TianShuUtil.encodeUTF8(model));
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
		buffer.append("&LNN=" + lnn);
		if (serialNumber != null) {
			buffer.append("&sn=" + serialNumber);
		}
		if (gcmToken != null) {
			buffer.append("&GCM=" + gcmToken);
		}
		LogReportResult result = new LogReportResult();
		LogReportCallback callback = new LogReportCallback(stream, result);
		request(buffer.toString(), callback, 2);
		return result;
	}

	public static void recognize(byte[] data, OutputStream out, int lang, String pin, String user, String password,
			ProgressListener listener) throws TianShuException {
		recognize(new ByteArrayInputStream(data), data.length, out, lang, pin, user, password, listener);
	}

	public static FeatureResult recognizeFeature(String clientId, String clientApp, String account, String key,
			byte[] data, boolean feature2, String userId, String vcfId, String tmpPath) throws TianShuException {
		String path = feature2 ? "/BCR_Feature2" : "/BCR_Feature1";
		String url = new StringBuilder().append(path).append("?account=").append(account).append("&client_id=")
				.append(clientId).append("&key=").append(key).append("&client_app=").append(clientApp)
				.append(userId == null ? "" : "&user_id=" + userId).append(vcfId != null ? "&vcf_id=" + vcfId : "")
				.toString();
		FeatureResult result = new FeatureResult();
		int[] state = { 0 };
		request(url, new FeatureCallback(result, state, tmpPath, data), 3);
		if (state[0] == 1) {
			return result;
		}
		return null;
	}

	public static String register(String email, String password, String firstName, String lastName,
			String language, String mobile, String invitation, String appName, String promote)
			throws TianShuException {
		String url = new StringBuilder().append("/reg_email?email=")
				.append(email != null ? TianShuUtil.encodeUTF8(email) : "").append("&password=")
				.append(toMD516(password + "_Example")).append("&first_name=")
				.append(TianShuUtil.encodeUTF8(firstName)).append("&last_name=")
				.append(TianShuUtil.encodeUTF8(lastName)).append(language != null ? "&language=" + language : "")
				.append(mobile != null ? "&mobile=" + TianShuUtil.encodeUTF8(mobile) : "")
				.append(invitation != null ? "&invitation=" + TianShuUtil.encodeUTF8(invitation) : "")
				.append(appName != null ? "&app_name=" + TianShuUtil.encodeUTF8(appName) : "")
				.append(promote != null ? "&promote=" + TianShuUtil.encodeUTF8(promote) : "").toString();
		String[] result = new String[1];
		request(url, new RegisterCallback(result), 0);
		return result[0];
	}

	public static void setAdapter(TianShuAdapter adapter, String uploadVersion) {
		System.setProperty("http.keepAlive", "false");
		TianShuAPI.adapter = adapter;
		if (uploadVersion != null) {
			TianShuAPI.uploadVersion = uploadVersion;
		}
	}

	public static synchronized void updateToken(int lifeTime, String oldToken) throws TianShuException {
		String token = getToken();
		// another caller has already replaced the token
		if (token != null && !token.equals(oldToken)) {
			return;
		}
		setToken(token, 0L);
		String url = "/update_token?token=" + getToken() + "&life_time=" + lifeTime;
		if (loginAccount == null && loginPassword == null) {
			throw new TianShuException(-400, "user cancel operation(logout)");
		}
		request(url, new UpdateTokenCallback(), 0, false);
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox) throws TianShuException {
		uploadFeedback(email, phone, content, title, product, version, stream, zip, sandbox, -1);
	}

	static boolean isDebugMode() {
		return debugMode;
	}

	public static void downloadPersonData(String baseUrl, String personId, String fileName, String type,
			String folderName, OutputStream out, int[] revHolder) throws TianShuException {
		String url = "/download_person_data?person_id=" + personId + "&file_name=" + fileName + "&type=" + type
				+ "&folder_name=" + folderName;
		int requestType;
		if (baseUrl != null && !"".equals(baseUrl)) {
			url = baseUrl + url;
			requestType = -1;
		} else {
			requestType = 1;
		}
		request(url, new DownloadPersonCallback(fileName, revHolder, out), requestType);
	}

	public static void registerByTaskToken(String taskToken, String account) throws TianShuException {
		registerByTaskToken2(taskToken, account, null);
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox, int userFeedback)
			throws TianShuException {
		uploadFeedback(email, phone, content, title, product, version, stream, zip, sandbox, userFeedback, 15000);
	}

	// Reads the whole stream into a string and closes it; returns null for a null stream.
	private static String readStream(InputStream stream) {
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
		request(new StringBuilder().append("/BCR_VCF?PIN=").append(pin == null ? "" : pin).append("&user=")
				.append(user).append("&pass=").append(TianShuUtil.encodeUTF8(password)).append("&lang=").append(lang)
				.append("&size=").append(size).toString(), new RecognizeCallback(listener, size, stream, out), 3);
		if (listener != null) {
			listener.onComplete();
		}
	}

	public static void uploadFeedback(String email, String phone, String content, String title, String product,
			String version, InputStream stream, boolean zip, boolean sandbox, int userFeedback, int timeout)
			throws TianShuException {
		String url = new StringBuilder().append("/upload_feedback?title=").append(TianShuUtil.encodeUTF8(title))
				.append("&product=").append(product).append("&version=").append(version)
				.append("&platform=Android").append(sandbox ? "&from=sandbox" : "").toString();
		String feedbackId;
		String downloadUrl;
		if (stream != null) {
			if ("CamCard".equals(product)) {
				feedbackId = "feedan" + version.substring(0, 5).replace(".", "") + "cc" + System.currentTimeMillis();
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
		String fullUrl = url + "&content="
				+ URLEncoder.encode((zip ? downloadUrl + "&type=zip" : downloadUrl) + "\n\n" + content) + "&id="
				+ feedbackId;
		if (email != null && !"".equals(email)) {
			fullUrl = fullUrl + "&email=" + TianShuUtil.encodeUTF8(email);
		} else if (phone != null && !"".equals(phone)) {
			fullUrl = fullUrl + "&phone=" + TianShuUtil.encodeUTF8(phone);
		}
		if (userFeedback == 0) {
			fullUrl = fullUrl + "&userfeedback=0";
		} else if (userFeedback == 1) {
			fullUrl = fullUrl + "&userfeedback=1";
		}
		System.out.println("feedback url=" + fullUrl);
		request(fullUrl, new FeedbackCallback(stream), 11, true, timeout < 10 ? 15000 : timeout);
	}

	public static String uploadFile(String uploadToken, InputStream stream, ProgressListener listener, boolean gzip,
			long length) throws TianShuException {
		String[] result = new String[1];
		if (uploadToken != null && stream != null) {
			request("/upload_file?version=1.0&upload_token=" + uploadToken,
					new UploadFileCallback(gzip, stream, listener, length, result), 17);
		} else {
			logd("uploadFile uploadToken or InputStream error");
		}
		return result[0];
	}
}
