/*
 * Runs a card-scanning request made by another app and returns recognized contact data to it. On
 * start it posts device data to a server. It stores the returned authorization in default
 * SharedPreferences and checks it. It then steps through optional login, capture or a given image,
 * image viewing, optional trimming and contact editing. Each step is a child activity started for
 * a result; onActivityResult merges that child's extras into the shared bundle and starts the next
 * step. A successful finish spends one credit, logs the call time and returns vCard text and/or an
 * image path. Any failure or cancel ends with RESULT_CANCELED plus error-code and error-message
 * extras.
 */
package com.pelrofen.camcard.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.snslogin.HttpsUtil;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Acts as a small state machine: the request codes below name the states, and each go2* method
 * starts one state's activity.
 */
public class OpenApiActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult run from 1000 to 1007, and onActivityResult
     * dispatches on them; MESSAGE_END (1008) is one past the last.
     */
    static final int MESSAGE_BASE = 1000;
    static final int MESSAGE_START = MESSAGE_BASE;
    /** 进入授权方式登录 */
    static final int MESSAGE_CHECK_LOGIN = MESSAGE_BASE + 1;
    /** 取照片选择方式 */
    static final int MESSAGE_GET_IMAGE = MESSAGE_BASE + 2;
    /** 拍照 */
    static final int MESSAGE_GET_IMAGE_CAPTURE = MESSAGE_BASE + 3;
    /** 选择照片 */
    static final int MESSAGE_GET_IMAGE_CHOOSE = MESSAGE_BASE + 4;
    /** showImageActivity，显示原图 */
    static final int MESSAGE_VIEW_IMAGE = MESSAGE_BASE + 5;
    /** 裁切图片 */
    static final int MESSAGE_TRIM_IMAGE = MESSAGE_BASE + 6;
    /** 编辑通讯录 */
    static final int MESSAGE_EDIT = MESSAGE_BASE + 7;
    /** 标识所有状态的结束的ID,每个状态Activity都在此标识上面 */
    static final int MESSAGE_END = MESSAGE_EDIT + 1;

    /**
     * The same Statics instance is fetched again inside requestBcrSdk, so values set in onCreate
     * are what the update request sends.
     */
    Statics statics;//保存所有动态信息

    /**
     * Carries state across steps: the client AuthInfo, the EXTRA_OPEN_API flag, the current image
     * uri under DATA_URI, and every extra a child returns with RESULT_OK. Each go2* method copies
     * it into its outgoing intent.
     */
    private Bundle bundle = new Bundle();
    private UploadBackEnd uploadBackEnd;

    /**
     * mServerAuthInfo is parsed from the stored preference string, and its credit is decremented
     * in finish. mClientAuthInfo is built from it plus the caller's extras; checkLogin reads
     * mustLogin and go2ViewImage reads language from it.
     */
    AuthInfo mServerAuthInfo;
    AuthInfo mClientAuthInfo;
    /**
     * Set once in go2Start and reused when the successful result is sent.
     */
    ErrorType mErrorType;

    // @formatter:off
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TRIM_PATH = "result_trimed_image";
    public static final String EXTRA_VCF_RESULT = "result_vcf";
    public static final String EXTRA_OPEN_API = "com.pelrofen.camcard.api.OpenApiActivity.EXTRA_OPEN_API";

    /**
     * Bundle key for the image uri the next step should use; onActivityResult drops it on every OK
     * result and the matching case puts a new one.
     */
    private static final String DATA_URI = "data-uri";
    // @formatter:on

    private static final int HTTP_TIME_OUT = 5 * 1000;

    /**
     * Reads the caller's identity, then defers all flow to the update task's callback.
     * getCallingPackage is null unless the activity was started for a result, so appId is null in
     * that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openapi);
        statics = Statics.instance(getApplicationContext());
        // The app id comes from the calling package name, not from an extra.
        statics.appId = getCallingPackage();
        statics.appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
        statics.userID = getIntent().getStringExtra(EXTRA_USER_ID);

        // Released in onDestroy.
        uploadBackEnd = new UploadBackEnd(getApplicationContext());
        // True when nothing is stored yet under this app's preference key; then there is no cached
        // authorization to fall back on if the request fails.
        final boolean mFirstInvoke = !Util.hasLocalPreference(
                PreferenceManager.getDefaultSharedPreferences(this),
                statics.getPreferenceKey());

        // The POST body is statics.toString(). Passing true shows a non-cancelable progress dialog
        // until the response arrives.
        BcrSdkUpdateTask task = new BcrSdkUpdateTask(statics.toString(), true);
        task.setOnUpdatedCallback(new UpdateCallback() {
            @Override
            public void onBcrSdkUpdated(HttpResponse result) {
                // On HTTP 200 the body is parsed into AuthInfo and saved, then go2Start reads it
                // back. A null result comes from any exception in requestBcrSdk; that or a non-200
                // status ends with NETWORK_INVALID on a first call. Otherwise it goes on with the
                // cached authorization.
                if (result != null && result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Same lock as go2Start and finish, which read and write this same preference
                    // entry.
                    synchronized (OpenApiActivity.this) {
                        Util.saveAuthInfo2Preference(
                                PreferenceManager.getDefaultSharedPreferences(OpenApiActivity.this),
                                statics.getPreferenceKey(), new AuthInfo(Util.entity2String(result
                                        .getEntity())));
                    }
                    // The local invoke log is reset only after a successful update; after failures
                    // it keeps growing through appendInvokeTimes.
                    statics.clearInvokeTimes();
                    go2Start();
                } else if (mFirstInvoke) {
                    putErrorTypeAndFinish(new Intent(), ErrorType.NETWORK_INVALID);
                } else {
                    go2Start();
                }
            }
        });
        task.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uploadBackEnd.destroy();
    }

    /**
     * Called on the main thread from onPostExecute with the response, or null when the request
     * threw.
     */
    interface UpdateCallback {
        public void onBcrSdkUpdated(HttpResponse result);
    }

    /**
     * Posts the device data off the main thread and hands the raw response to the callback on the
     * main thread.
     */
    class BcrSdkUpdateTask extends AsyncTask<String, Void, HttpResponse> {
        private static final String BAPI_RELEASE = "https://bcr-api.example/bcr";
        private static final String BAPI_SANDBOX = "https://bcr-api-sandbox.example/bcr";
        /**
         * Passed through UserInfo.rebase before the path and query are added.
         */
        private static final String BAPI = BAPI_RELEASE;

        private ProgressDialogCompat mDialog;
        private UpdateCallback callback;
        private String deviceInfos;
        private boolean showProgress;

        public BcrSdkUpdateTask(String deviceInfos, boolean showProgress) {
            this.deviceInfos = deviceInfos;
            this.showProgress = showProgress;
        }

        public void setOnUpdatedCallback(UpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            // The execute() arguments are ignored; the body comes from the constructor.
            return requestBcrSdk(deviceInfos);
        }

        /**
         * The dialog is dismissed before the callback runs, because the callback may finish the
         * activity.
         */
        @Override
        protected void onPostExecute(HttpResponse result) {
            super.onPostExecute(result);
            if (showProgress && mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (callback != null) {
                callback.onBcrSdkUpdated(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                mDialog = new ProgressDialogCompat(OpenApiActivity.this);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        /**
         * Builds the URL with app_id and app_key query parameters from statics and posts
         * deviceInfos as the body. Any exception is printed and null is returned, which the
         * callback treats as a failed update.
         */
        private HttpResponse requestBcrSdk(String deviceInfos) {
            Statics statics = Statics.instance(getApplicationContext());
            HttpPost httppost = new HttpPost(UserInfo.rebase(BAPI) + "/BCRSDK_Update_Usage_2?app_id="
                    + statics.appId + "&app_key=" + statics.appKey);
            HttpResponse response = null;
            HttpConnectionParams.setConnectionTimeout(new BasicHttpParams(), HTTP_TIME_OUT);
            try {
                httppost.setEntity(new StringEntity(deviceInfos));
                // Both timeout arguments are HTTP_TIME_OUT, 5000 ms.
                HttpClient client = HttpsUtil.getNewHttpClient(HTTP_TIME_OUT, HTTP_TIME_OUT);
                response = client.execute(httppost);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * Checks run in order and the first match wins. Server-reported error codes are checked first,
     * then local checks on credit, deadline, version and the caller's signature. OK is returned
     * only when every check passes.
     */
    private ErrorType getErrorType(AuthInfo authInfo) {

        ErrorType error = ErrorType.OK;

        if (authInfo == null) {
            error = ErrorType.AUTHINFO_INVALID;
        } else if (authInfo.error == ErrorType.ERROR_DEVICEID.code) {
            error = ErrorType.ERROR_DEVICEID;
        } else if (authInfo.error == ErrorType.ERROR_APPID.code) {
            error = ErrorType.ERROR_APPID;
        } else if (authInfo.error == ErrorType.ERROR_APPKEY.code) {
            error = ErrorType.ERROR_APPKEY;
        } else if (authInfo.error == ErrorType.ERROR_TIME_EXCEEDED.code) {
            error = ErrorType.ERROR_TIME_EXCEEDED;
        } else if (authInfo.error == ErrorType.ERROR_DEVICE_EXCEEDED.code) {
            error = ErrorType.ERROR_DEVICE_EXCEEDED;
        } else if (authInfo.error == ErrorType.ERROR_CARD_EXCEEDED.code) {
            error = ErrorType.ERROR_CARD_EXCEEDED;
        } else if (authInfo.error == ErrorType.ERROR_SUBAPPKEY.code) {
            error = ErrorType.ERROR_SUBAPPKEY;
        } else if (authInfo.credit <= 0) {
            error = ErrorType.ERROR_CARD_EXCEEDED;
        } else if (authInfo.deadLine <= System.currentTimeMillis() / 1000) {
            error = ErrorType.ERROR_TIME_EXCEEDED;
        } else if (Util.compareVersion(getIntent())) {
            error = ErrorType.VERSION_UNMATCH;
        } else if (!verifySignature(getCallingPackage(), authInfo.signature)) {
            error = ErrorType.SIGNATURE_INVALID;
        }

        return error;
    }

    /**
     * Reads the stored authorization, or "" when none is stored, and derives the client view from
     * it and the caller's extras. Both fields are read later without further locking.
     */
    private void go2Start() {
        synchronized (this) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String key = statics.getPreferenceKey();
            String authInfo = sp.getString(key, "");
            mServerAuthInfo = new AuthInfo(authInfo);
            mClientAuthInfo = mServerAuthInfo.makeClientFromServerAndIntent(getIntent().getExtras());
        }
        // The guard keeps an AuthInfo already present in the bundle from being replaced.
        if (!bundle.containsKey("com.pelrofen.camcard.openapi.AuthInfo")) {
            bundle.putSerializable("com.pelrofen.camcard.openapi.AuthInfo", mClientAuthInfo);
            bundle.putBoolean(EXTRA_OPEN_API, true);
        }

        mErrorType = getErrorType(mServerAuthInfo);
        if (mErrorType.isOk())
            checkLogin();
        else
            putErrorTypeAndFinish(new Intent(), mErrorType);
    }

    /**
     * Attaches error-code and error-message when an error type is given. Null or OK means
     * RESULT_OK and any other type means RESULT_CANCELED. It always finishes the activity.
     */
    private void putErrorTypeAndFinish(Intent intent, ErrorType errorType) {
        if (errorType != null){
            intent.putExtra("error-code", errorType.code);
            intent.putExtra("error-message", errorType.message);
        }
        if (errorType == null || errorType.isOk())
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * When the auth requires login and the account is logged out, it starts LoginAccountActivity.
     * That activity's OK result returns under MESSAGE_CHECK_LOGIN and continues with go2GetImage.
     */
    private void checkLogin() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (bundle.containsKey(DATA_URI)){
            intent.setData((Uri) bundle.getParcelable(DATA_URI));
        }

        if (mClientAuthInfo.mustLogin != 0 && com.pelrofen.camcard.CardUtils.isAccountLogOut(this)) {
            intent.setClass(this, LoginAccountActivity.class);
            startActivityForResult(intent, MESSAGE_CHECK_LOGIN);
        } else {
            go2GetImage();
        }
    }

    /**
     * An image uri on the calling intent skips capture: it becomes DATA_URI and goes straight to
     * viewing.
     */
    private void go2GetImage() {
        if (getIntent().getData() == null) {
            go2Capture();
        } else {
            bundle.putParcelable(DATA_URI, getIntent().getData());
            go2ViewImage();
        }
    }

    /**
     * Applies the caller's recognition languages before viewing. onActivityResult restores the
     * user's own setting when this request returns, whatever its result code.
     */
    private void go2ViewImage() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (bundle.containsKey(DATA_URI)){
            intent.setData((Uri) bundle.getParcelable(DATA_URI));
        }

        intent.putExtras(bundle);
        setRecognizeLangue(mClientAuthInfo.language);

        intent.setClass(this, ViewImageActivity.class);
        startActivityForResult(intent, MESSAGE_VIEW_IMAGE);
    }

    /**
     * Its result is handled under MESSAGE_TRIM_IMAGE, where a cancel maps to REGNIZE_FAILED.
     */
    private void go2TrimImage() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (bundle.containsKey(DATA_URI)){
            intent.setData((Uri) bundle.getParcelable(DATA_URI));
        }

        intent.setClass(this, ImageProcessFragment.Activity.class);
        startActivityForResult(intent, MESSAGE_TRIM_IMAGE);
    }

    /**
     * Its OK result leads to go2Finish.
     */
    private void go2EditContact() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (bundle.containsKey(DATA_URI)) {
            intent.setData((Uri) bundle.getParcelable(DATA_URI));
        }

        intent.setClass(this, EditContactActivity2.class);
        startActivityForResult(intent, MESSAGE_EDIT);
    }

    /**
     * Copies only the vCard text and trimmed-image path from the accumulated bundle into a fresh
     * intent, so other step extras are not returned to the caller.
     */
    private void go2Finish() {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (bundle.containsKey(DATA_URI)) {
            intent.setData((Uri) bundle.getParcelable(DATA_URI));
        }

        Intent result = new Intent();
        if (intent.hasExtra(EXTRA_VCF_RESULT)) {
            result.putExtra(EXTRA_VCF_RESULT, intent.getStringExtra(EXTRA_VCF_RESULT));
        }
        if (intent.hasExtra(EXTRA_TRIM_PATH)) {
            result.putExtra(EXTRA_TRIM_PATH, intent.getStringExtra(EXTRA_TRIM_PATH));
        }

        finish(result);
    }

    /**
     * 进行扣费，包括记录本地日志，用于查询次数的校验
     */
    private void finish(Intent intent) {
        // putErrorTypeAndFinish below calls setResult again with the same intent and adds the
        // error extras.
        setResult(RESULT_OK, intent);
        synchronized (this) {
            // Persisted under the lock so the next call's getErrorType sees the reduced credit.
            mServerAuthInfo.credit--;
            Util.saveAuthInfo2Preference(PreferenceManager.getDefaultSharedPreferences(this),
                    statics.getPreferenceKey(), mServerAuthInfo);
        }

        // Call time is logged in epoch seconds.
        statics.appendInvokeTimes(System.currentTimeMillis() / 1000);
        // The flow only reaches here after go2Start found mErrorType OK, so the caller gets
        // RESULT_OK with an OK error code.
        putErrorTypeAndFinish(intent, mErrorType);
    }

    /**
     * On OK it merges the child's extras into the bundle and advances by request code. Any other
     * result ends the whole request: a trim result of RESULT_CANCELED becomes REGNIZE_FAILED and
     * everything else becomes CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs before the result check so the user's language setting returns even when viewing
        // was cancelled.
        if (requestCode == MESSAGE_VIEW_IMAGE) {
            restoreRecognizeLanguage();
        }

        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                bundle.putAll(data.getExtras());
            }
            // Removed after merging so a stale uri is not forwarded; the cases below put the new
            // image's uri.
            bundle.remove(DATA_URI);

            switch (requestCode) {
            case MESSAGE_CHECK_LOGIN:
                go2GetImage();
                break;
            case MESSAGE_GET_IMAGE_CAPTURE:
            case MESSAGE_GET_IMAGE_CHOOSE:
                // Resolves the file path, points DATA_URI at it as a file uri and uploads the file
                // name with the JSON log. Without data it still goes on to viewing, with no
                // DATA_URI.
                if (data != null) {// 上传文件到后台
                    String path = Util.getImagePathFromUri(getContentResolver(), data);
                    bundle.putParcelable(DATA_URI, Uri.parse("file://" + path));
                    uploadBackEnd.upload(new File(path).getName(), statics.getJsonLog());
                }
                go2ViewImage();
                break;
            case MESSAGE_VIEW_IMAGE:
                // The viewer's returned uri becomes the image for the next step. A non-zero
                // trim_enhance sends it to trimming, otherwise to contact editing.
                if (data != null) {
                    bundle.putParcelable(DATA_URI, data.getData());
                }
                AuthInfo authInfo = (AuthInfo) bundle.getSerializable("com.pelrofen.camcard.openapi.AuthInfo");
                if (authInfo.trim_enhance != 0)
                    go2TrimImage();
                else
                    go2EditContact();
                break;
            case MESSAGE_TRIM_IMAGE:
                AuthInfo authInfo2 = (AuthInfo) bundle.getSerializable("com.pelrofen.camcard.openapi.AuthInfo");
                // saveCard 1 routes through contact editing, which ends in go2Finish. Otherwise
                // the result is built directly from the trim step's extras.
                if (authInfo2.saveCard == 1) {
                    go2EditContact();
                    break;
                }
                String org_img = data.getStringExtra("image_path");
                String mTrimedCardImg = data.getStringExtra("trimed_image_path");
                // Null when the result has no card object or no items; the null is still put under
                // result_vcf.
                String vcfString = getVcfString(data);
                AuthInfo authInfo3 = (AuthInfo) bundle.getSerializable("com.pelrofen.camcard.openapi.AuthInfo");
                Intent finalIntent = new Intent();
                // When returnCorpImage is set, the trimmed path is returned, falling back to the
                // original image path if the trimmed one is empty. These literal keys equal
                // EXTRA_TRIM_PATH and EXTRA_VCF_RESULT.
                if(authInfo3.returnCorpImage!=0){
                    if(!TextUtils.isEmpty(mTrimedCardImg)){
                        finalIntent.putExtra("result_trimed_image", mTrimedCardImg);
                    }else{
                        finalIntent.putExtra("result_trimed_image", org_img);
                    }
                }
                finalIntent.putExtra("result_vcf", vcfString);
                finish(finalIntent);
                break;
            case MESSAGE_EDIT:
                go2Finish();
                break;
            default:
                break;
            }
        } else {
            if (requestCode == MESSAGE_TRIM_IMAGE && resultCode == RESULT_CANCELED) {
                putErrorTypeAndFinish(new Intent(), ErrorType.REGNIZE_FAILED);
            } else {
                putErrorTypeAndFinish(new Intent(), ErrorType.CANCELED);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the serialized recognition result under result_card_object into vCard text.
     */
    private String getVcfString(Intent data) {
        BCREngine.ResultCard resultcard = (BCREngine.ResultCard) data.getSerializableExtra("result_card_object");
        VCardBuilder vCardBuilder = change2VCardBuilder(resultcard);
        return vCardBuilder == null ? null : vCardBuilder.toString();
    }

    /*
     * 函数功能说明：将ResultCard转换为VCardBuilder，以便得到vcf paramenter ：card原始扫描Card List
     * return:转化完毕的VCardBulider
     */
    static VCardBuilder change2VCardBuilder(BCREngine.ResultCard card) {
        // Returns null when the card or its item list is null. Otherwise each item is routed by
        // its numeric type: names and organizations are collected first and appended after the
        // loop, and all other kinds are appended as they come.
        VCardBuilder vBuilder = new VCardBuilder();
        if (card == null) {
            return null;
        }

        if (card.getItems() == null) {
            return null;
        }

        BCREngine.ResultItem[] items = card.getItems();

        // 获取各种信息

        final String[] orgs = new String[9]; // org
        // Holds name slots 0..2 for item types 0, 1 and 2; a repeated type overwrites the earlier
        // value.
        final String[] name = new String[3]; // names

        // Slices of this array are copied per organization below; nothing in this method fills it.
        final int[][] orgImg = new int[9][];

        // Items whose type has no case are skipped.
        for (BCREngine.ResultItem elem : items) {
            String data = elem.getContent();
            switch (elem.getType()) {
                case 0: // 姓名
                    name[0] = data;
                    break;
                case 1:
                    name[1] = data;
                    break;
                case 2:
                    name[2] = data;
                    break;
                case 17: // 昵称
                    vBuilder.appendNickName(data);
                    break;
                // Organizations are three triples: type 10 fills slots 0/3/6, type 16 fills 1/4/7
                // and type 9 fills 2/5/8. Example: three type-10 items fill slots 0, 3 and 6, and
                // a fourth overwrites slot 6.
                case 10: // 组织字段，依次填入三组
                    if (orgs[0] == null)
                        orgs[0] = data;
                    else if (orgs[3] == null)
                        orgs[3] = data;
                    else
                        orgs[6] = data;
                    break;
                case 16:
                    if (orgs[1] == null)
                        orgs[1] = data;
                    else if (orgs[4] == null)
                        orgs[4] = data;
                    else
                        orgs[7] = data;
                    break;
                case 9:
                    if (orgs[2] == null)
                        orgs[2] = data;
                    else if (orgs[5] == null)
                        orgs[5] = data;
                    else
                        orgs[8] = data;
                    break;
                // Recognition types 3, 4, 5 and 6 map to builder phone types 3, 1, 4 and 2, each
                // labelled with kind 2.
                case 3: // 电话
                    vBuilder.appendPhone(3, getLabel(2, 3), data, false);
                    break;
                case 4:
                    vBuilder.appendPhone(1, getLabel(2, 1), data, false);
                    break;
                case 5:
                    vBuilder.appendPhone(4, getLabel(2, 4), data, false);
                    break;
                case 6:
                    vBuilder.appendPhone(2, getLabel(2, 2), data, false);
                    break;
                // A postcode recognized as part of an AddressItem is passed on; addAddressField
                // uses a parsed one only when this stays null.
                case 11: // 地址
                    if (data != null) {
                        String code = null;
                        if (elem instanceof BCREngine.AddressItem) {
                            BCREngine.AddressItem addressItem = (BCREngine.AddressItem) elem;
                            BCREngine.ResultItem codeItem = addressItem.postCodeItem;
                            if (codeItem != null) {
                                code = codeItem.getContent();
                            }
                        }
                        addAddressField(data, code, vBuilder);
                    }
                    break;
                case 7: // 邮箱
                    vBuilder.appendEmail(2, getLabel(5, 2), data, false);
                    break;
                case 14: // IM
                    // Both the IM type and its value are derived from the same raw string.
                    int imType = com.pelrofen.camcard.CardUtils.checkIm(data);
                    String imValue = com.pelrofen.camcard.CardUtils.imValue(data);
                    vBuilder.appendIm(imType, getLabel(6, imType), imValue, false);
                    break;
                case 15: // SNS
                    int snsType = com.pelrofen.camcard.CardUtils.checkSns(data);
                    String sns = com.pelrofen.camcard.CardUtils.snsValue(data);
                    vBuilder.appendSNS(snsType, getLabel(10, snsType), sns);
                    break;
                case 8: // 网址
                    vBuilder.appendWebsite(5, getLabel(7, 5), data);
                    break;
                default:
                    break;
            }
        }

        // 以下对信息进行构造

        // 1.names

        if (name[1] == null)
            name[1] = name[0];

        // If no type-1 item came, name[0] has just been copied into name[1], so the given name
        // falls back to it. name[2] becomes the family name.
        HashMap<Integer, String> names = new HashMap<Integer, String>();

        names.put(Contacts.StructuredName.FAMILY_NAME, name[2]);
        names.put(Contacts.StructuredName.GIVEN_NAME, name[1]);

        vBuilder.appendNameProperties(names);

        // 2.orgs
        String[] tempOrgs = null;
        int[] tempOrgImg[] = null;

        // Group i uses slots 3i..3i+2 and is appended only if one of them is set. Example: slots
        // {"A", null, "T"} yield one organization with fields A, null, T.
        for (int i = 0; i < 3; i++) {

            if (orgs[i * 3] == null && orgs[i * 3 + 1] == null && orgs[i * 3 + 2] == null)
                continue;

            tempOrgs = new String[3];
            tempOrgs[0] = orgs[i * 3];
            tempOrgs[1] = orgs[i * 3 + 1];
            tempOrgs[2] = orgs[i * 3 + 2];
            tempOrgImg = new int[3][];
            tempOrgImg[0] = orgImg[i * 3];
            tempOrgImg[1] = orgImg[i * 3 + 1];
            tempOrgImg[2] = orgImg[i * 3 + 2];

            vBuilder.appendOrganization(1, getLabel(4, 1),
                    tempOrgs[0], tempOrgs[1], tempOrgs[2], false);
        }

        return vBuilder;
    }

    /**
     * Splits the address with BCREngine.ParseAddress. Only a 5-element result is used; otherwise
     * every field but a given postcode stays null.
     */
    static void addAddressField(String address, String postcode, VCardBuilder vBuilder) {
        String[] addr = null;
        if (address != null) {
            addr = BCREngine.ParseAddress(address);
        }

        // 解析结果顺序：国家、地区、城市、邮编、街道
        String streets = null;
        String locality = null;
        String region = null;
        String country = null;
        if (addr != null && addr.length == 5) {
            if (addr[4] != null)
                streets = addr[4].trim();
            if (addr[2] != null)
                locality = addr[2].trim();
            if (addr[1] != null)
                region = addr[1].trim();
            if (addr[0] != null)
                country = addr[0].trim();
            // The postcode from the recognition item takes priority over the parsed one.
            if (postcode == null)
                if (addr[3] != null)
                    postcode = addr[3].trim();
        }

        // Map keys 1 to 5 hold postcode, street, locality, region and country in that order.
        HashMap<Integer, String> address_properties = new HashMap<Integer, String>();
        address_properties.put(5, country);
        address_properties.put(4, region);
        address_properties.put(3, locality);
        address_properties.put(2, streets);
        address_properties.put(1, postcode);
        vBuilder.appendPostal(2, getLabel(3, 2),
                address_properties, false);
    }

    /**
     * Uses the application's resources so the static builders need no Activity.
     */
    private static String getLabel(int kind, int type) {
        return com.pelrofen.camcard.CardUtils.getLabel(BcrApplication.getApplication().getResources(), kind, type);
    }

    /**
     * Reapplies the recognition languages from the user's stored preferences.
     */
    private void restoreRecognizeLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LanguageSettingDelegate.updateLang(prefs);
    }

    /**
     * Char i of lang set to '1' enables Const.LANG_IDS[i], and the list ends with -1. The array
     * has one extra slot so the marker fits even when all are on. Example: "101" gives
     * LANG_IDS[0], LANG_IDS[2], -1. Missing positions count as off, and an empty or null string
     * leaves the engine unchanged.
     */
    protected void setRecognizeLangue(String lang) {

        if (!TextUtils.isEmpty(lang)) {
            int[] reg_langs = new int[Const.SETTING_REG_LANGS.length + 1];
            int index = 0;
            for (int i = 0; i < Const.SETTING_REG_LANGS.length; i++) {
                if (i < lang.length() && lang.charAt(i) == '1') {
                    reg_langs[index] = Const.LANG_IDS[i];
                    index++;
                }
            }
            reg_langs[index] = -1;
            BCREngine.setLangs(reg_langs);
        }
    }

    /**
     * With too little internal space only a toast is shown and no capture is started.
     */
    private void go2Capture() {
        if (com.pelrofen.camcard.CardUtils.hasEnoughInternalSpace()) {
            CameraUtil.captureImage(this, MESSAGE_GET_IMAGE_CAPTURE);
        } else {
            Toast.makeText(this, R.string.db_full_capture, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns false if the package is not installed. A certificate matches when either
     * Util.stringMD5 of its bytes or its toCharsString form equals the stored signature, and the
     * first match returns true.
     */
    private boolean verifySignature(String packageName, String signature) {

        boolean result = false;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
        for (Signature sig : packageInfo.signatures) {
            if (TextUtils.equals(Util.stringMD5(sig.toByteArray()), signature)
                    || TextUtils.equals(sig.toCharsString(), signature)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
