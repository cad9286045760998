package com.pelrofen.tianshu.base;

/** The web API reported an expired token: handled like the token error 105. */
public class WebTokenExpireException extends BaseException {
    private static final long serialVersionUID = 1L;

    public WebTokenExpireException() {
        super(105);
    }
}
