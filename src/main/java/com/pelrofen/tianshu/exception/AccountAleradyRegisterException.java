/*
 * Error 202 that also carries the email state, products and bound account sent with it. All of
 * them are fixed once it is built.
 */
package com.pelrofen.tianshu.exception;

/** Error 202: the account is already registered (X-IS-Email-State, -Products, -Bound-Account). */
public class AccountAleradyRegisterException extends TianShuException {
    private static final long serialVersionUID = 1L;
    private final int emailState;
    private final String products;
    private final String boundAccount;

    public AccountAleradyRegisterException(int emailState, String errorMsg, String products, String boundAccount) {
        // The code is always 202 here; only the message comes from the caller.
        super(202, errorMsg);
        this.emailState = emailState;
        this.products = products;
        this.boundAccount = boundAccount;
    }

    public int getEmailState() {
        return emailState;
    }

    public String getProducts() {
        return products;
    }

    public String getBoundAccount() {
        return boundAccount;
    }
}
