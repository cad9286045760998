/*
 * Stand-in for WeChat's old Android SDK (com.tencent.mm.sdk), which can't be had here. The IWXAPI
 * it makes looks for the WeChat app (package com.tencent.mm) on the device: without it WeChat is
 * "not installed" and nothing is sent. With it, a request goes to that package as an intent, and
 * handleIntent reads WeChat's requests and answers from the intents it sends back (extras
 * wx_command_type, wx_transaction, wx_err_code, wx_err_str, wx_file_path, wx_file_data).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Builds an IWXAPI that looks up WeChat through the package manager and talks to it with plain
 * intents. The checkSignature flag is ignored in this stub, unlike the WeChat SDK, which, when the
 * flag is set, verifies the installed WeChat's signature.
 */
public final class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String id) {
            appId = id;
            return id != null && !id.isEmpty() && isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** Whether the installed WeChat tells its API version (a version code above 0). */
        @Override
        public boolean isWXAppSupportAPI() {
            return getWXAppSupportAPI() > 0;
        }

        /** The installed WeChat's version code, 0 when it isn't installed. */
        @Override
        public int getWXAppSupportAPI() {
            // This stub returns WeChat's package version code, whereas the WeChat SDK returns the
            // API level that WeChat reports.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        @Override
        public boolean openWXApp() {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
            if (launch == null) {
                return false;
            }
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isWXAppInstalled()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("wx_app_id", appId)
                    .putExtra("wx_command_type", req.getType())
                    .putExtra("wx_transaction", req.transaction);
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                WXMediaMessage message = send.message;
                if (message == null || message.mediaObject == null || !message.mediaObject.checkArgs()) {
                    return false;
                }
                intent.putExtra("wx_scene", send.scene).putExtra("wx_title", message.title)
                        .putExtra("wx_description", message.description).putExtra("wx_thumb", message.thumbData);
                if (message.mediaObject instanceof WXWebpageObject) {
                    intent.putExtra("wx_url", ((WXWebpageObject) message.mediaObject).webpageUrl);
                }
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra("wx_command_type")) {
                return false;
            }
            int type = intent.getIntExtra("wx_command_type", 0);
            if (type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
                WXAppExtendObject file = new WXAppExtendObject();
                file.filePath = intent.getStringExtra("wx_file_path");
                file.fileData = intent.getByteArrayExtra("wx_file_data");
                ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
                req.transaction = intent.getStringExtra("wx_transaction");
                req.message = new WXMediaMessage(file);
                handler.onReq(req);
            } else {
                BaseResp resp = new BaseResp(type);
                resp.transaction = intent.getStringExtra("wx_transaction");
                resp.errCode = intent.getIntExtra("wx_err_code", BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.errStr = intent.getStringExtra("wx_err_str");
                handler.onResp(resp);
            }
            return true;
        }
    }
}
