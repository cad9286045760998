/*
 * Handles the result of the email-based corporate registration that CreateCorpAccountActivity
 * starts through SendActivateEmailTask. On success it opens VerifyEmailActivity and closes the
 * form. On a registration error it offers a login dialog, whose positive button, through
 * LoginDialogListener, signs in with the email and password held here.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;

import com.pelrofen.camcard.enterprise.R;

import app.res.DialogHelper;

class CorpRegisterCallback implements SendActivateEmailTask.SendActivateEmailCallback {
  final CreateCorpAccountActivity activity;
  final String email;
  final String password;

  CorpRegisterCallback(CreateCorpAccountActivity activity, String email, String password) {
    this.activity = activity;
    this.email = email;
    this.password = password;
  }

  @Override
  public void onErrorRegisterForCorp() {
    // The positive button hands this callback to LoginDialogListener, which reads the stored email
    // and password. The negative button only closes the dialog.
    new DialogHelper.AlertDialogBuilder(activity)
            .setTitle(R.string.remind_title)
            .setMessage(R.string.ccb1_7_25)
            .setPositiveButton(R.string.login_btn, new LoginDialogListener(this))
            .setNegativeButton(R.string.cancle_button, null)
            .create().show();
  }

  @Override
  public void onServerOk(int state) {
    // The extras are read from the activity's input fields as they stand now, not from the email
    // and password fields of this callback, so any edits made while the request was running are
    // what gets forwarded.
    Intent intent = new Intent(activity, VerifyEmailActivity.class);
    intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", activity.planCount);
    intent.putExtra(CreateCorpAccountActivity.EXTRA_EMAIL, activity.emailInput.getText().toString().trim());
    intent.putExtra(CreateCorpAccountActivity.EXTRA_PASSWORD, activity.passwordInput.getText().toString().trim());
    intent.putExtra(CreateCorpAccountActivity.EXTRA_NAME, activity.nameInput.getText().toString().trim());
    intent.putExtra(CreateCorpAccountActivity.EXTRA_COMPANY, activity.companyInput.getText().toString().trim());
    // In email mode the optional mobile field is emailMobileInput, so that is what goes into the
    // mobile extra.
    intent.putExtra(CreateCorpAccountActivity.EXTRA_MOBILE, activity.emailMobileInput.getText().toString().trim());
    activity.startActivity(intent);
    activity.finish();
  }
}
