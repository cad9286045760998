package com.pelrofen.tianshu;

import com.pelrofen.jcard.SharedCardUrl;
import com.pelrofen.tianshu.account.AccountApi;
import com.pelrofen.tianshu.captcha.VerifyTokenData;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.privacy.PrivacyInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Vector;
import org.json.JSONObject;

public class TianShuAPI {
    private static String account;
    private static String accountEmail;
    private static String client;
    private static String clientApp;
    private static String clientId;
    private static String cachedToken = null;
    static final byte[] crlf = {13, 10};

    static boolean syncTerminated = false;
    static ApiAdapter adapter = new DefaultAdapter();
    static AccountApi accountApi;
    static final UserInfo userInfo = new UserInfo();
    private static int loginType = 0;
    static int retryLimit = 0;
    static TokenUpdateListener tokenUpdateListener;

    public interface TokenUpdateListener {
        public static final int TYEP_LOGIN = 0;
        public static final int TYPE_RELOGIN = 2;
        public static final int TYPE_UPDATE = 1;

        void onTokenUpdate(UserInfo userInfo, int i);
    }

    public interface ProgressListener {
        public static final int STEP_ONE = 0;
        public static final int STEP_POST = 0;
        public static final int STEP_READ = 1;
        public static final int STEP_THREE = 1;
        public static final int STEP_TWO = 1;

        boolean onCancel();

        void onComplete();

        void onConnection();

        void onProgress(int i, long j, long j2);
    }

    public interface DownloadListener {
        void onUpdate(String str, int i, int i2, long j, long j2, InputStream inputStream);
    }

    public static class VerifyCodeResult {
        public int errorCode;
        public String vCode;
        public String accountFlag;

        public VerifyCodeResult(String str, String str2) {
            this.vCode = str;
            this.accountFlag = str2;
        }

        public String getVCode() {
            return this.vCode;
        }

        public void setVCode(String str) {
            this.vCode = str;
        }

        public String getAccountFlag() {
            return this.accountFlag;
        }

        public void setAccountFlag(String str) {
            this.accountFlag = str;
        }
    }

    public static class AccountInfo {
        String boundAccount;
        int emailState;
        int mobileState;
        String products;
        String type;
        String user;
        String userId;

        public AccountInfo(String str, String str2) {
            this.user = str;
            this.type = str2;
        }

        public String getUser() {
            return this.user;
        }

        public String getType() {
            return this.type;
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

        public String getBoundAccount() {
            return this.boundAccount;
        }

        public void setEmailState(int i) {
            this.emailState = i;
        }

        public void setMobileState(int i) {
            this.mobileState = i;
        }

        public void setProducts(String str) {
            this.products = str;
        }

        public void setBoundAccount(String str) {
            this.boundAccount = str;
        }

        public String getUserId() {
            return this.userId;
        }

        public void setUserId(String str) {
            this.userId = str;
        }
    }

    public static String setFilePermission(String str, String str2, String str3, String str4) throws TianShuException {
        String str5;
        String str6;
        String str7;
        StringBuilder sb = new StringBuilder();
        sb.append("/set_file_permission?token=");
        sb.append(getToken());
        sb.append("&folder=");
        if (str2 == null) {
            str5 = "";
        } else {
            str5 = str2;
        }
        sb.append(str5);
        sb.append("&file_name=");
        if (str3 == null) {
            str6 = "";
        } else {
            str6 = str3;
        }
        sb.append(str6);
        sb.append("&co_token=");
        if (str4 == null) {
            str7 = "";
        } else {
            str7 = str4;
        }
        sb.append(str7);
        String sb2 = sb.toString();
        if (str == null) {
            return null;
        }
        String[] strArr = new String[1];
        request(sb2, new FilePermissionHandler(str, strArr), 9);
        return strArr[0];
    }

    public static void setGCMId(String str, String str2) throws TianShuException {
        if (str == null || str.trim().length() <= 0) {
            TianShuException tianShuException = new TianShuException(-1, "user id is null");
            throw tianShuException;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/gcm?method=");
        if (str2 == null || str2.trim().length() <= 0) {
            sb.append("remove_gcm");
        } else {
            sb.append("set_gcm");
        }
        sb.append("&user_id=");
        sb.append(str);
        request(sb.toString(), new GcmIdHandler(str2), 0);
    }

    public static void setLoginMethod(int i) {
        loginType = i;
    }

    public static void setPassword(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/set_password?sms_token=");
        sb.append(str);
        sb.append("&new_pass=");
        sb.append(toMD516(str2 + "_Vendor"));
        request(sb.toString(), null, 0);
    }

    public static synchronized void setToken(String str, long j) {
        synchronized (TianShuAPI.class) {
            userInfo.setToken(str, j);
        }
    }

    public static void setTokenUpdateListener(TokenUpdateListener tokenUpdateListener2) {
        tokenUpdateListener = tokenUpdateListener2;
    }

    public static String shareCard(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/share_card?token=");
        sb.append(getToken());
        sb.append("&folder_name=");
        sb.append(UrlEncoder.encodeUTF8(str));
        sb.append("&file_name=");
        sb.append(UrlEncoder.encodeUTF8(str2));
        StringBuffer stringBuffer = new StringBuffer();
        request(sb.toString(), new ShareCardHandler(stringBuffer), 1);
        return stringBuffer.toString();
    }

    public static String[] shareCards(String[] strArr) throws TianShuException {
        if (strArr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/share_cards?token=");
        sb.append(getToken());
        String[] strArr2 = new String[strArr.length];
        request(sb.toString(), new ShareCardsHandler(strArr, strArr2), 1);
        return strArr2;
    }

    public static String shareFile(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/share_file?token=");
        sb.append(getToken());
        sb.append("&folder_name=");
        sb.append(UrlEncoder.encodeUTF8(str));
        sb.append("&file_name=");
        sb.append(UrlEncoder.encodeUTF8(str2));
        StringBuffer stringBuffer = new StringBuffer();
        request(sb.toString(), new ShareFileHandler(stringBuffer), 1);
        return stringBuffer.toString();
    }

    public static void syncBugReport(String str, String str2, String str3, String str4, int i) throws TianShuException {
        if (str == null || str2 == null || str3 == null) {
            logd("syncBugReport parameters contain null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/bug_report?token=");
        sb.append(userInfo.getToken());
        sb.append("&user_id=");
        sb.append(userInfo.getUserID());
        sb.append("&appname=");
        sb.append(UrlEncoder.encodeUTF8(str));
        sb.append("&platform=");
        sb.append(UrlEncoder.encodeUTF8(str2));
        sb.append("&appversion=");
        sb.append(UrlEncoder.encodeUTF8(str3));
        sb.append("&bugcategory=");
        sb.append(UrlEncoder.encodeUTF8(str4));
        sb.append("&errorcode=");
        sb.append(i);
        request(sb.toString(), new BugReportHandler(), 1);
    }

    public static void terminateSync(boolean z) {
        syncTerminated = z;
    }

    public static String toMD5(String str) {
        String str2;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes("utf-8"));
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(byteHEX(digest[i]));
            }
            str2 = sb.toString();
            return str2;
        } catch (Exception e) {
            e.printStackTrace();
            str2 = str;
            return str2;
        }
    }

    public static String toMD516(String str) {
        String str2;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes("utf-8"));
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(byteHEX(digest[i]));
            }
            str2 = sb.toString().substring(0, 16);
            return str2;
        } catch (Exception e) {
            e.printStackTrace();
            str2 = str;
            return str2;
        }
    }

    public static void tokenCheck(int i) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/token_check?token=");
        sb.append(getToken());
        sb.append("&detail=");
        sb.append(i);
        request(sb.toString(), new TokenCheckHandler(), 1);
    }

    public static void unbindAccount(String str, String str2, String str3) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/unbind_account?token=");
        sb.append(getToken());
        sb.append("&user_id=");
        sb.append(str);
        sb.append("&account=");
        sb.append(UrlEncoder.encodeUTF8(str2));
        sb.append("&type=");
        sb.append(str3);
        request(sb.toString(), new UnbindAccountHandler(), 0);
    }

    public static void updateProfile(UserInfo.Profile profile) throws TianShuException {
        request("/report_status?token=" + getToken(), new ReportStatusHandler(profile), 0, false);
    }

    public static void updateProperty(String str, String str2, String str3, String str4, String str5) throws TianShuException {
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
        sb.append("trial".equals(str) ? "&token=" + getToken() : "");
        sb.append(!isEmpty(str2) ? "&signature=" + str2 : "");
        request(sb.toString(), new UpdateSimpleDbPropertyHandler(str3), 7);
    }

    @Deprecated
    public static synchronized void updateToken(int i) throws TianShuException {
        synchronized (TianShuAPI.class) {
            updateToken(i, getToken());
        }
    }

    @Deprecated
    public static synchronized void updateToken3() throws TianShuException {
        synchronized (TianShuAPI.class) {
            updateToken(86400);
        }
    }

    public static ResponseFromUpdateTokenPwd updateTokenByTokenPwd(String str, String str2, String str3, String str4, String str5) throws TianShuException {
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

    public static void updateUserInfo(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/update_user_info?token=");
        sb.append(getToken());
        sb.append("&node=");
        sb.append(str);
        request(sb.toString(), new UpdateUserInfoHandler(str2), 0, false);
    }

    public static void updateUserProfile(String str) throws TianShuException {
        String str2;
        if (str.contains("@")) {
            str2 = "/update_user_profile?token=" + getToken() + "&key=set_main_email" + "&email=" + UrlEncoder.encodeUTF8(str);
        } else {
            str2 = "/update_user_profile?token=" + getToken() + "&key=set_main_mobile" + "&mobile=" + UrlEncoder.encodeUTF8(str);
        }
        request(str2, new UpdateUserProfileHandler(), 0);
    }

    public static int upload5DVisitHistory(String str) throws TianShuException {
        String sb2 = "/card/upload_card_visit_log?token=" + getToken();
        int[] iArr = {-1};
        request(sb2, new VisitLogUploadHandler(str, iArr), 0);
        return iArr[0];
    }

    public static void uploadCardForExchange(String str, String str2, String str3) throws TianShuException {
        String str4;
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_card_for_exchange?token=");
        sb.append(getToken());
        String sb2 = sb.toString();
        if (str == null) {
            str4 = "";
        } else {
            str4 = str;
        }
        uploadCardForXXX(sb2, str4, str2, str3);
    }

    public static void uploadCardForMessage(String str, String str2, String str3) throws TianShuException {
        uploadCardForXXX("/upload_card_for_message?token=" + getToken(), str, str2, str3);
    }

    public static void uploadCardForXXX(String str, String str2, String str3, String str4) throws TianShuException {
        request(str, new CardUploadHandler(str2, str3, str4), 1);
    }

    public static String uploadCardImage(String str) throws TianShuException {
        return fetchValue("/upload_image?token=" + getToken() + "&jpg=card", str);
    }

    public static void uploadContact(String str, byte[] bArr) throws TianShuException {
        request("/upload_contact?token=" + str, new ContactUploadHandler(bArr), 0, true, 60000, true);
    }

    public static void uploadFeedback(String str, String str2, String str3, String str4, String str5, String str6, InputStream inputStream, boolean z, boolean z2, boolean z3) throws TianShuException {
        uploadFeedback(str, str2, str3, str4, str5, str6, inputStream, z, z2, z3 ? 1 : 0);
    }

    public static UploadResult uploadFile(String str, long j, InputStream inputStream, long j2, ProgressListener progressListener) throws TianShuException {
        UploadResult uploadResult = new UploadResult(str);
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_file?upload_token=");
        sb.append(str);
        sb.append("&start_pos=");
        sb.append(j);
        request(sb.toString(), new FileUploadHandler(j2, inputStream, progressListener, uploadResult), 1, true, 120000);
        return uploadResult;
    }

    public static String uploadHeadImage(String str) throws TianShuException {
        return fetchValue("/upload_image?token=" + getToken() + "&jpg=head", str);
    }

    public static void uploadPDF(InputStream inputStream, String str, int i, String str2, String str3, ProgressListener progressListener) throws TianShuException {
        if (inputStream == null || str == null || i <= 0) {
            TianShuException tianShuException = new TianShuException(-1, "parameter error");
            throw tianShuException;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_pdf?token=");
        sb.append(getToken());
        sb.append("&doc_id=");
        sb.append(str);
        sb.append("&size=");
        sb.append(i);
        sb.append(str2 != null ? "&tag_id=" + str2 : "");
        sb.append((str3 == null || str3.length() <= 0) ? "" : "&title=" + UrlEncoder.encodeUTF8(str3));
        request(sb.toString(), new PdfUploadHandler(i, inputStream, progressListener), 1);
    }

    public static PrivacyInfo uploadPrivacyVersion(JSONObject jSONObject) {
        AccountApi api = accountApi;
        if (api == null) {
            return null;
        }
        try {
            return api.uploadVersion(jSONObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String uploadQrImage(String str) throws TianShuException {
        return fetchValue("/upload_corp_icon?token=" + getToken(), str);
    }

    public static void uploadRegFailedLog(InputStream inputStream) throws TianShuException {
        String str = "https://d2100.sync-host.example/sync/upload_bug?id=" + "failandints" + System.currentTimeMillis();
        logd("uploadRegFailedLog args=" + str);
        request(str, new RegFailedLogHandler(inputStream), -1);
    }

    public static SharedCardUrl uploadSharedCards(String str, ArrayList<String> arrayList, String str2) throws TianShuException {
        if (isEmpty(str)) {
            return null;
        }
        SharedCardUrl[] sharedCardUrlArr = new SharedCardUrl[1];
        int length = str.getBytes().length;
        SharedCardsUploadHandler handler = new SharedCardsUploadHandler(sharedCardUrlArr, str, arrayList);
        if (str2 == null || str2.length() <= 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("/upload_unfinished_shared_vcf?token=");
            sb.append(getToken());
            sb.append("&jsonsize=");
            sb.append(length);
            request(sb.toString(), handler, 1);
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(str2);
            sb2.append("/upload_unfinished_shared_vcf?jsonsize=");
            sb2.append(length);
            request(sb2.toString(), handler, -1);
        }
        return sharedCardUrlArr[0];
    }

    public static void uploadUnregisteredVCF(String str, String str2, String str3) throws TianShuException {
        if (str2 == null || str2.trim().length() <= 0) {
            TianShuException tianShuException = new TianShuException(-1, "msgIds body is null");
            throw tianShuException;
        } else if (str3 == null || str3.length() <= 0) {
            TianShuException tianShuException2 = new TianShuException(-1, "domainName is null");
            throw tianShuException2;
        } else {
            request(str3 + "/upload_unregistered_vcf?device_id=" + str, new UnregisteredVcfHandler(str2), -1);
        }
    }

    public static void uploadUserEUVerifiedResult(boolean z, int i, String str, String str2) {
        StringBuffer stringBuffer = new StringBuffer("/upload_eu_auth?token=" + getToken());
        if (z) {
            stringBuffer.append("&eu_auth=" + 1);
        } else {
            stringBuffer.append("&eu_auth=" + 2);
        }
        stringBuffer.append("&privacy_policy=");
        stringBuffer.append(i);
        if (str != null && str.length() > 0) {
            stringBuffer.append("&country=");
            stringBuffer.append(str);
        }
        if (str2 != null && str2.length() > 0) {
            stringBuffer.append("&language=");
            stringBuffer.append(str2);
        }
        try {
            request(stringBuffer.toString(), new EuAuthHandler(), 20, false);
        } catch (TianShuException e) {
            e.printStackTrace();
        }
    }

    public static VerifyTokenData useVerifyTokenloginViaVcode(String str, String str2, String str3, String str4, String str5) throws TianShuException {
        return useVerifyToken("login_via_vcode", str, str2, str3, str4, str5);
    }

    public static void userReadMessage(String str, String str2) throws TianShuException {
        if (str2 == null || str2.trim().length() <= 0) {
            TianShuException tianShuException = new TianShuException(-1, "msgIds body is null");
            throw tianShuException;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/user_read_jmsg?token=");
        sb.append(getToken());
        sb.append("&channel=");
        sb.append(str);
        request(sb.toString(), new ReadMessageHandler(str2), 4);
    }

    public static String verifyBcrCard(String str, InputStream inputStream, String str2) throws TianShuException {
        String[] strArr = new String[1];
        String token = getToken();
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_bcr_card?");
        sb.append(token == null ? "" : "token=" + token);
        sb.append("&language=");
        sb.append(str2 == null ? "" : str2);
        String sb2 = sb.toString();
        request(sb2, new VerifyBcrCardHandler(strArr, inputStream, str), 0);
        return strArr[0];
    }

    public static void verifyBindCardDigital(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_bind_card_digital?task_token=");
        sb.append(str);
        sb.append(str2 != null ? "&sms_token=" + str2 : "");
        request(sb.toString(), new VerifyBindCardDigitalHandler(), 0);
    }

    public static void verifyBindCardImage(String str, String str2, String str3, String str4) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_bind_card_image?task_token=");
        sb.append(str);
        sb.append(str2 != null ? "&language=" + str2 : "");
        sb.append(str3 != null ? "&email=" + str3 : "");
        sb.append(str4 != null ? "&sms_token=" + str4 : "");
        request(sb.toString(), new VerifyBindCardImageHandler(), 0);
    }

    public static String verifyEmailVcode(String str, String str2) throws TianShuException {
        String[] strArr = new String[1];
        if (str != null && str.length() > 0 && str2 != null && str2.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("/verify_email_vcode?email=");
            sb.append(UrlEncoder.encodeUTF8(str));
            sb.append("&vcode=");
            sb.append(str2);
            sb.append("&reason=");
            sb.append("register");
            request(sb.toString(), new VerifyEmailVcodeHandler(strArr), 0);
        }
        return strArr[0];
    }

    public static LoginResult verifyMobileSmsVcode(String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8) throws TianShuException {
        return loginWithCredentials(str, str2, str3, "login_via_vcode_mobile", str4, str5, str6, str7, str8);
    }

    public static String verifySmsVCode(String str, String str2, String str3, String str4) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/verify_sms_vcode");
        sb.append("?area_code=");
        sb.append(UrlEncoder.encodeUTF8(str));
        sb.append("&mobile=");
        sb.append(UrlEncoder.encodeUTF8(str2));
        sb.append("&reason=");
        sb.append(UrlEncoder.encodeUTF8(str3));
        sb.append("&vcode=");
        sb.append(UrlEncoder.encodeUTF8(str4));
        String sb2 = sb.toString();
        String[] strArr = new String[1];
        request(sb2, new VerifySmsVcodeHandler(strArr), 0);
        return strArr[0];
    }

    public static void verifyVcode(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/card/verify_vcode?task_token=");
        sb.append(str);
        sb.append(str2 != null ? "&vcode=" + str2 : "");
        request(sb.toString(), new VerifyVcodeHandler(), 0);
    }

    public ProductList queryProductList(String str, String str2) throws TianShuException {
        StringBuilder sb = new StringBuilder();
        sb.append("/query_products?property_id=");
        sb.append(UrlEncoder.encodeUTF8(str));
        sb.append("&language=");
        sb.append(str2);
        String sb2 = sb.toString();
        ProductList[] productLists = new ProductList[1];
        request(sb2, new QueryProductsHandler(this, productLists), 7);
        return productLists[0];
    }

    public static UploadResult batchUpload(String str, Vector vector, int i, ProgressListener progressListener) throws TianShuException {
        UploadResult uploadResult = new UploadResult(str);
        StringBuilder sb = new StringBuilder();
        sb.append("/upload_file?upload_token=");
        sb.append(str);
        sb.append("&start_pos=");
        sb.append(0);
        request(sb.toString(), new BatchUploadHandler(i, vector, uploadResult, progressListener), 1, true, 120000);
        return uploadResult;
    }

    public static UploadResult batchUploadProfile(Vector vector, String str, ProgressListener progressListener, boolean z) throws TianShuException {
        UploadResult uploadResult = new UploadResult(null);
        StringBuilder sb = new StringBuilder();
        sb.append("/batch_upload?token=");
        sb.append(getToken());
        sb.append("&folder_name=");
        sb.append(str);
        request(sb.toString(), new BatchUploadProfileHandler(z, vector, uploadResult, progressListener), 1, true, 120000);
        return uploadResult;
    }

    // Reads the whole stream into a string and closes it; returns null if reading fails.
    static String readStreamToString(InputStream inputStream) {
        String str = null;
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
}
