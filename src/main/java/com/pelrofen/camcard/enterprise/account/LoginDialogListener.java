/*
 * Positive-button handler for the registration-error dialog; it logs in through the activity using
 * the email and password held by the callback, whichever button index arrives.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.DialogInterface;

class LoginDialogListener implements DialogInterface.OnClickListener {
  final CorpRegisterCallback callback;

  LoginDialogListener(CorpRegisterCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    final CorpRegisterCallback ctx = this.callback;
    ctx.activity.autoLogin(ctx.email, ctx.password);
  }
}
