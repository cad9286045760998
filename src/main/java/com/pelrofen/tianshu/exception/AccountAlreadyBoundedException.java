/*
 * Error for an account that is already bound; the two-string constructor fixes code 257 and keeps
 * the bound account name.
 */
package com.pelrofen.tianshu.exception;

public class AccountAlreadyBoundedException extends TianShuException {

    private String bindedAccount;

    public AccountAlreadyBoundedException(String tip, String username) {
        super(257, tip);
        this.bindedAccount = username;
    }

    public AccountAlreadyBoundedException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public String getBindedAccount() {
        return this.bindedAccount;
    }

}
