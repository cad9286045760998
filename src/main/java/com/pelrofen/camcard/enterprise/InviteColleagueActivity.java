/*
 * Offers several ways to invite colleagues to the user's company: SMS, email, WeChat, Kakao,
 * copying the link and the system share sheet, plus an entry that opens a verification page. Each
 * share button starts an InviteTask with a mode number from 0 to 5. The task fetches an invite
 * link from the server in the background, and shareInvite then builds a title and body from the
 * company name and URL and dispatches on that mode. The WeChat and Kakao buttons are hidden when
 * their apps are missing. While the activity is started, a loader on message type 8 supplies the
 * count shown on the verify row.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.sales.api.InviteInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.message2.MessageContract;
import eventlog.EventLogger;
import app.kakao.KakaoApi;

public class InviteColleagueActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Byte limit for the encoded WeChat thumbnail; a larger logo is scaled once to half its width
     * and height in shareToWeChat.
     */
    public static final int WX_THUMB_MAX = 32768;

    /**
     * Created in onCreate with the app ID from MainApplication, and used later by shareToWeChat to
     * send the request.
     */
    private IWXAPI wxApi = null;
    private boolean wxInstalled = false;
    private boolean kakaoInstalled = false;

    /**
     * Badge on the verify row; InviteCountCallbacks fills it in or hides it.
     */
    private TextView verifyNumView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_colleague);
        findViewById(R.id.invite_mobile_layout).setOnClickListener(this);
        findViewById(R.id.invite_email_layout).setOnClickListener(this);
        findViewById(R.id.invite_wechat_layout).setOnClickListener(this);
        findViewById(R.id.invite_kakao_layout).setOnClickListener(this);
        findViewById(R.id.invite_copy_layout).setOnClickListener(this);
        findViewById(R.id.invite_share_layout).setOnClickListener(this);
        findViewById(R.id.invite_verify_layout).setOnClickListener(this);
        verifyNumView = (TextView) findViewById(R.id.tv_invite_verify_num);
        String appID = ((MainApplication) getApplication()).getWeiXinAPPID();
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), appID, false);
        // Registers the app ID with the WeChat SDK before the install check and before any later
        // sendReq.
        wxApi.registerApp(appID);

        // The WeChat button stays visible only if the app is installed and also supports the API;
        // otherwise it is GONE.
        wxInstalled = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if(wxInstalled) {
            findViewById(R.id.invite_wechat_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.invite_wechat_layout).setVisibility(View.GONE);
        }
        // kakao invite button
        kakaoInstalled = KakaoApi.isKakaoInstalled(this);
        if (kakaoInstalled) {
            findViewById(R.id.invite_kakao_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.invite_kakao_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loader 1 is destroyed on every pause and created again in onStart, so the verification
        // count is queried afresh each time the screen returns.
        getSupportLoaderManager().destroyLoader(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportLoaderManager().initLoader(1, null, new InviteCountCallbacks());
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        // The mode numbers passed to InviteTask must match the cases in shareInvite: 0 SMS, 1
        // email, 2 WeChat, 3 Kakao, 4 copy link, 5 share sheet. The Kakao branch logs no event.
        if (viewID == R.id.invite_mobile_layout) {
            EventLogger.print(100042);
            new InviteTask(InviteColleagueActivity.this, 0).execute();
        } else if (viewID == R.id.invite_email_layout) {
            EventLogger.print(100043);
            new InviteTask(InviteColleagueActivity.this, 1).execute();
        } else if (viewID == R.id.invite_wechat_layout) {
            EventLogger.print(100041);
            new InviteTask(InviteColleagueActivity.this, 2).execute();
        } else if (viewID == R.id.invite_kakao_layout) {
            new InviteTask(InviteColleagueActivity.this, 3).execute();
        } else if (viewID == R.id.invite_copy_layout) {
            EventLogger.print(100044);
            new InviteTask(InviteColleagueActivity.this, 4).execute();
        } else if (viewID == R.id.invite_share_layout) {
            EventLogger.print(100045);
            new InviteTask(InviteColleagueActivity.this, 5).execute();
        } else if (viewID == R.id.invite_verify_layout) {
            openShowWebData(ShowWebDataActivity.TYPE_INVITE_VERIFY);
        }
    }

    private void openShowWebData(int type) {
        // Checks connectivity first; when offline it shows the network error toast and does not
        // open the page.
        if (CardUtils.isConnectOk(this)) {
            Intent intent = new Intent(this, ShowWebDataActivity.class);
            intent.putExtra("EXTRA_TYPE", type);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareInvite(InviteInfo inviteInfo, int mode) {
        // The body embeds the company name and the link, and the title embeds the current account
        // name and the company. WeChat and Kakao use the title and the raw URL and build their own
        // description from the company name.
        String inviteContent = getString(R.string.ccb1_7_41, inviteInfo.corp_name, inviteInfo.url);
        String inviteTitle = getString(R.string.ccb1_7_39, CCEUtils.getCurrentAccountName(this), inviteInfo.corp_name);

        switch (mode) {
            case 0:
                CCEUtils.smsContact(this, "", inviteContent);
                break;
            case 1:
                sendEmail(inviteTitle, inviteContent);
                break;
            case 2:
                shareToWeChat(inviteTitle, inviteInfo.url, inviteInfo.corp_name);
                break;
            case 3:
                shareViaKakao(inviteTitle, inviteInfo.url, inviteInfo.corp_name);
                break;
            case 4:
                // Copy mode puts only the URL on the clipboard; the confirmation toast appears
                // only if the clipboard service was obtained.
                ClipboardManager copmbModel = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (copmbModel != null) {
                    copmbModel.setText(inviteInfo.url);
                    Toast.makeText(this, R.string.ccb1_7_49, Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                shareText(inviteTitle, inviteContent);
                break;
            // An unknown mode does nothing, and no error is shown.
            default:
                break;
        }
    }

    private void shareViaKakao(String title, String url, String corpName) {
        KakaoApi helper = new KakaoApi(this);
        // Sends the title, a description built from the company name, a fixed image sized 110 by
        // 110, and the invite URL as the link.
        helper.send(title, getString(R.string.ccb1_7_40, corpName),
                "https://static.example/images/ba99505924865.png",
                110, 110, url);
    }

    private void shareText(String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        CCEUtils.startActivityIntent(this, intent);
    }

    private void sendEmail(String emailSubject, String emailContent) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps and leaves the
        // recipient empty for the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_TEXT, emailContent);
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.setData(Uri.parse("mailto:"));
        CCEUtils.startActivityIntent(this, intent,
                getString(R.string.card_category_sendmail_padding_str));
    }

    private void shareToWeChat(String inviteTitle, String url, String corpName) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ccb_logo);
        msg.setThumbImage(thumb);
        msg.title = inviteTitle;
        msg.description = getString(R.string.ccb1_7_40, corpName);
        // thumbData holds the encoded bytes set by setThumbImage. For example, 40000 bytes is more
        // than 32768, so the logo is halved; the scaled result is not checked against the limit
        // again.
        int len = msg.thumbData.length;
        if (len > WX_THUMB_MAX) {
            Matrix m = new Matrix();
            m.postScale(0.5f, 0.5f);
            Bitmap newBmp = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(),
                    thumb.getHeight(), m, true);
            msg.setThumbImage(newBmp);
            // The original bitmap is recycled only after the scaled copy has replaced it in the
            // message.
            thumb.recycle();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction identifier of this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Targets a chat session as the share destination.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Feeds the verify badge from the row stored under message type 8; column data1 carries the
     * count.
     */
    private class InviteCountCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int loaderID, Bundle arg1) {
            // The URI is formed by appending "8" to CONTENT_URI_TYPE.
            final Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "8");
            final String[] projection = {"_id", "data1"};
            final CursorLoader loader = new CursorLoader(InviteColleagueActivity.this, uri, projection, null, null, null);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor or one with no rows hides the badge.
            if (cursor == null || !cursor.moveToFirst()) {
                verifyNumView.setVisibility(View.GONE);
                return;
            }
            // Index 1 is data1, following the projection order in onCreateLoader.
            int verifyNum = cursor.getInt(1);
            // Zero or a negative count hides the badge; a count such as 3 is shown as the text
            // "3".
            if (verifyNum > 0) {
                verifyNumView.setText(verifyNum + "");
                verifyNumView.setVisibility(View.VISIBLE);
            } else {
                verifyNumView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Fetches the invite link off the main thread and returns a code: 0 on success, 1 when
     * offline, or the code of the BaseException from the server call.
     */
    private class InviteTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialogCompat progressDialog = null;
        /**
         * Set only when the fetch succeeds, and read by showResult on the main thread after
         * doInBackground has finished.
         */
        private InviteInfo inviteInfo = null;

        private Context context;
        private int type;

        public InviteTask(Context context, int inviteType) {
            this.context = context;
            this.type = inviteType;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return queryInviteLink(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * Shows a dialog that cannot be dismissed by the user while the link is being fetched;
         * showResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        protected Integer queryInviteLink(Integer... params) {

            int result = 0;
            // The server call is made only with a connection; when offline, the code 1 is returned
            // at once.
            if (CardUtils.isConnectOk(context)) {
                try {
                    inviteInfo = MainApplication.getCCSApi().getInviteLink();
                } catch (BaseException e) {
                    e.printStackTrace();
                    // Replaces the default 0 with the error code from the server, so 0 means the
                    // call returned without an exception.
                    result = e.code;
                }
            } else {
                result = 1;
            }
            return result;
        }

        protected void showResult(Integer result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Sharing needs both code 0 and non-null info; a 0 with null info falls to the last
            // branch and shows "0".
            if (result == 0 && inviteInfo != null) {
                shareInvite(inviteInfo, type);
            } else if (result == 1) {
                Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            } else if (result == 109) {//没有权限
                DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(context);
                builder.setTitle(R.string.dlg_title).setMessage(R.string.s_no_permission)
                        .setPositiveButton(R.string.mycard_first_time_iknow, null).create().show();
            } else {
                // Any other code, whether from the server or unexpected, is shown as a raw number
                // in a toast.
                Toast.makeText(context, result + "", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
