/*
 * Receives callbacks from the WeChat SDK. onCreate registers the app id and passes the launching
 * intent to handleIntent, which calls onReq or onResp on this activity. A show-message request
 * carrying an app-extend object becomes a file. The file comes from the given path or, failing
 * that, from the attached bytes written to a temporary file. It is opened in
 * UnZipCardFileActivity. Every path through onReq and onResp ends with finish, so the activity
 * never stays on screen.
 */
package com.pelrofen.camcard.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.UnZipCardFileActivity;
import com.pelrofen.camcard.enterprise.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CardUtils.debug("WXEntryActivity", "WXEntryActivity onCreate");
        super.onCreate(savedInstanceState);
        CardUtils.checkRootDirectory(this.getApplication());
        
        String app_id = ((BcrApplication)getApplication()).getWeiXinAPPID();
        // The third argument asks the SDK to check the WeChat app's signature.
        wxApi = WXAPIFactory.createWXAPI(this, app_id, true);
        boolean register = wxApi.registerApp(app_id);
        CardUtils.debug("WXEntryActivity", "WXEntryActivity weixinapi register " + register);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        CardUtils.debug("WXEntryActivity", "WXEntryActivity onReq");
        int type = req.getType();
        // Only show-message requests are handled; any other request type just closes the activity.
        if (type != ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            finish();
            return;
        }

        ShowMessageFromWX.Req msg = (ShowMessageFromWX.Req) req;
        WXMediaMessage wxMsg = msg.message;

        // The media object is cast directly, so a message with any other object type would throw
        // here.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
        byte[] byteArray = obj.fileData;
        String filePath = obj.filePath;
        if (byteArray == null && TextUtils.isEmpty(filePath)) {
            Toast.makeText(this, R.string.c_receive_wechat_error_content_null, Toast.LENGTH_LONG).show();
            finish();
        } else {
            try {
                Intent intent = new Intent(this, UnZipCardFileActivity.class);
                File file = null;
                // A file path takes priority over the inline bytes when both are present.
                if (!TextUtils.isEmpty(filePath)) {
                    file = new File(filePath);
                    intent.setData(Uri.fromFile(file));
                } else {
                    // Inline bytes are written to one fixed file name, and the false flag
                    // overwrites any earlier received file.
                    file = new File(Const.CARD_TMP_FOLDER + "weixin_file");
                    FileOutputStream fos = new FileOutputStream(file, false);
                    try {
                        fos.write(byteArray);
                    } finally {
                        fos.close();
                    }
                    intent.setData(Uri.fromFile(file));
                }
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        CardUtils.debug("WXEntryActivity", "WXEntryActivity onResp");
        // Responses need no handling beyond closing the activity.
        finish();
    }
}
