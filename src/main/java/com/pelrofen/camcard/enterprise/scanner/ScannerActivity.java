/*
 * Specialises the shared scanner screen for the business app: it supplies the image loader, the
 * server address from the launching intent, the client id and the connect request built from the
 * current login. Opening the screen marks the company client list as needing an update, and
 * closing it after at least one scan flags the main frame. Scanned card thumbnails are looked up
 * in the scanner thumbnail directory by card id.
 */
package com.pelrofen.camcard.enterprise.scanner;

import android.os.Bundle;
import android.os.Handler;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.fragments.CompanyClientListFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.scanner.ScannerAPI;
import com.pelrofen.tianshu.account.LoginInfo;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import util.ImageLoader;

public class ScannerActivity extends com.pelrofen.camcard.scanner.ScannerActivity {

    @Override
    protected ImageLoader createImageLoader() {
        // The Handler created here binds to the looper of whichever thread calls this method.
        return ImageLoader.getInstance(new Handler());
    }

    @Override
    protected String getServerUrl() {
        // Null when the activity was started without the scanner_qrtext extra.
        return getIntent().getStringExtra("scanner_qrtext");
    }

    @Override
    protected String getClientId() {
        CCSAPI ccsapi = MainApplication.getCCSApi();
        // Yields null instead of throwing when no API object exists yet.
        return ccsapi == null ? null : ccsapi.getAPI(10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompanyClientListFragment.mNeedUpdate = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // scannedNum is kept by the base class, so leaving the screen without scanning anything
        // leaves the main frame flag untouched.
        if (scannedNum > 0) {
            MainFrameActivity.isBackFromScanner = true;
        }
    }

    @Override
    protected String resolveThumbnailUrl(String vcfid) {
        // Whatever id getVcfId derives, the path is that id plus _front.jpg inside the scanner
        // thumbnail directory.
        return Const.DIR_IMG_THUMB_SCANNER + CCEUtils.getVcfId(vcfid) + "_front.jpg";
    }

    @Override
    protected ScannerAPI.ConnectReq.ConnectReqParams getConnectRequestData() {
        // A missing login, or any exception such as a null API object at getLoginInfo, gives a
        // null result; the display name falls back to the account email.
        try {
            CCSAPI ccsapi = MainApplication.getCCSApi();
            LoginInfo loginInfo = ccsapi.getLoginInfo();
            if (loginInfo != null) {
                int corpId = loginInfo.corp_id;
                int userId = loginInfo.user_id;
                String apiToken = ccsapi.getToken();
                String syncApi = loginInfo.getSyncAPI();
                String email = ((MainApplication) getApplicationContext()).getCurrentAccount().getEmail();
                String name = CCEUtils.getCurrentAccountName(this);
                if (name == null) name = email;
                return new ScannerAPI.ConnectReq.ConnectReqParams(corpId, userId, apiToken, syncApi, email, name, "CamCard_Business");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
