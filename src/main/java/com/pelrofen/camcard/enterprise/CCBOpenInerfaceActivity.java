/*
 * Entry point for camcardbiz deep links: once the privacy step and login are done, it parses the
 * launch intent, forwards the user to the main frame, the account-verifying page or a card detail
 * page, then finishes. A logged-out user is sent through a login dialog whose result comes back on
 * request code 1546, and the firstResume flag keeps the link from being handled twice. Invitation
 * links run InvitationTask, which logs in and loads base permissions off the main thread before
 * routing.
 */
package com.pelrofen.camcard.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelrofen.actionbar.BasePrivacyInterruptActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.account.AccountVerifyingActivity;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.exception.TianShuException;

import com.pelrofen.widget.ProgressDialogCompat;
import app.files.LoginDialogs;

/**
 * 深度链接的入口
 * 未登录时提示登录
 */
public class CCBOpenInerfaceActivity extends BasePrivacyInterruptActivity {

    /**
     * Makes sure the launch intent is handled only once, after login or on the first logged-in
     * resume; it stays true while the user is logged out.
     */
    private boolean firstResume = true;

    /**
     * 已登录的情况下，根据帐号的状态决定进入哪个页面
     */
    private void routeByAccountState() {
        // Account state 5 leads to the verifying page; every other state opens the main frame
        // without the verify flag.
        if (((MainApplication) getApplicationContext()).getCurrentAccount().getState() == 5) {
            goToAccountVerifying();
        } else {
            goToMainFrame(false);
        }
    }

    /**
     * 进入账户审核中心页面
     */
    private void goToAccountVerifying() {
        Intent intent = new Intent(this,
                AccountVerifyingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 进入工作台中心页面
     */
    private void goToMainFrame(boolean gotoVerify) {
        Intent intent = new Intent(this,
                MainFrameActivity.class);
        // The flag is true only from an invitation link whose loaded permission grants
        // show_manage.
        intent.putExtra("EXTRA_GOTO_VERIFY", gotoVerify);
        startActivity(intent);
        finish();
    }

    /**
     * 处理深度链接的跳转
     */
    private void handleDeepLink(Intent intent) {
        // Only ACTION_VIEW intents with a camcardbiz URI are acted on; anything else, including an
        // unknown host or path, returns without navigating or finishing.
        String action = intent.getAction();
        if (TextUtils.equals(Intent.ACTION_VIEW, action)) {
            Uri uri = intent.getData();
            //只支持 scheme = camcardbiz 的链接
            if (uri != null && TextUtils.equals(uri.getScheme(), "camcardbiz")) {
                String host = uri.getHost();
                String path = uri.getPath();
                if (TextUtils.isEmpty(host)) {
                    routeByAccountState();
                } else if (TextUtils.equals(host, "invitation")) {
                    //邀请码链接：登录并查询权限后进入主页
                    new InvitationTask().execute();
                } else if (TextUtils.equals(host, "ccbiz")) {
                    if ("/cardholder".equals(path) && !uri.isOpaque()) {
                        String fromSource = uri.getQueryParameter("from");
                        if (!TextUtils.isEmpty(fromSource)) {
                            LogAgent.action("CCB_CmpCardholder", "jump_from_deeplink",
                                    LogAgent.json().add("source", fromSource).get());
                        } else {
                            LogAgent.action("CCB_CmpCardholder", "jump_from_deeplink", null);
                        }
                        goToMainFrame(false);
                    } else if ("/cardview".equals(path) && !uri.isOpaque()){
                        String vcfId = uri.getQueryParameter("vcfid");
                        String fromSource = uri.getQueryParameter("from");
                        if (!TextUtils.isEmpty(fromSource)) {
                            LogAgent.action("CCB_ViewCardDetail", "jump_from_deeplink",
                                    LogAgent.json().add("source", fromSource).get());
                        } else {
                            LogAgent.action("CCB_ViewCardDetail", "jump_from_deeplink", null);
                        }
                        go2CardView(vcfId);
                    }
                }
            }
        }
    }

    /**
     * 进入个人名片详情
     */
    public void go2CardView(String vcfid) {
        // A null or empty id does nothing and does not finish the activity.
        if (TextUtils.isEmpty(vcfid)){
            return;
        }
        // Normalizes the id to a file name: "123" becomes "123.vcf", while "123.vcf" is kept as
        // is.
        if (!vcfid.endsWith(".vcf")) {
            vcfid = vcfid+".vcf";
        }
        Intent intent = new Intent(this, ClientInfoFragment.Activity.class);
        intent.putExtra("EXTRA_VCF_ID", vcfid);
        intent.putExtra("EXTRA_LOADTYPE", 0);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1546 matches the request code given to the login dialog in onResumeAfterPrivacy.
        // Clearing firstResume before handling means the resume that follows this result does not
        // handle the same link again.
        if (requestCode == 1546 && resultCode == RESULT_OK) {
            firstResume = false;
            handleDeepLink(getIntent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_content);
    }

    @Override
    public void onCreateAfterPrivacy() {
        super.onCreateAfterPrivacy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new link delivered to the running instance is handled at once, without the login check
        // or the firstResume flag.
        handleDeepLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResumeAfterPrivacy() {
        super.onResumeAfterPrivacy();
        //先判断当前是否已经登录
        if (CardUtils.isAccountLogOut(this)) {
            //提示登录
            LoginDialogs.showNeedLoginDialogForResult(this, 1546);
        } else {
            //只在首次恢复时处理链接
            if (firstResume) {
                Intent intent = getIntent();
                if (intent != null) {
                    handleDeepLink(intent);
                }
                firstResume = false;
            }
        }
    }

    /**
     * 处理通过邀请码来链接的跳转
     * 在Intent中添加属性  是否可以进入管理员界面
     */
    private class InvitationTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat progressDialog = null;

        private Permission permission = null;

        /**
         * Returns 0 after login and permission loading succeed, 1 when there is no connection, or
         * the error code of a failed TianShuException; handleResult branches on these values.
         */
        protected Integer loginAndLoadPermission(Void... params) {
            if (CardUtils.isConnectOk(CCBOpenInerfaceActivity.this))
                try {
                    ((MainApplication) getApplicationContext()).login();
                    ((MainApplication) getApplicationContext()).queryBasePermission();
                    permission = ((MainApplication) getApplicationContext()).getBasePermission();
                    return 0;
                } catch (TianShuException e) {
                    e.printStackTrace();
                    return e.getErrorCode();
                }
            else {
                return 1;
            }
        }

        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            try {
                // Dismissing triggers the listener set in onPreExecute, which finishes this
                // activity, so each branch below starts its next page from an activity that is
                // already finishing.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == 0) {
                //拥有管理界面的访问权限
                boolean hasManagerPermission = permission.getPermission("show_manage");
                goToMainFrame(hasManagerPermission);
            } else if (result == 1) {
                // No network: fall back to the same routing as a link without a host.
                routeByAccountState();
            } else if (result == 287) {
                Intent intent = new Intent(CCBOpenInerfaceActivity.this,
                        AccountVerifyingActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Any other error code opens the login page flagged as coming from the intro.
                Intent intent = new Intent(CCBOpenInerfaceActivity.this, LoginAccountActivity.class);
                intent.putExtra("EXTRA_FROM_INTRO", true);
                startActivity(intent);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return loginAndLoadPermission(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(CCBOpenInerfaceActivity.this);
            // Any dismissal of the progress dialog finishes this activity.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            progressDialog.show();
        }
    }
}
