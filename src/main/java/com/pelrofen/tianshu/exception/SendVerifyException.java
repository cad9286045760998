/*
 * Error from sending a verification, carrying a token and an error code as public fields, with no
 * message passed to super.
 */
package com.pelrofen.tianshu.exception;

import com.pelrofen.tianshu.base.BaseException;

public class SendVerifyException extends BaseException {

    public String token;

    public int code; // 错误码

    public SendVerifyException(String token, int code) {
        super();
        this.token = token;
        this.code = code;
    }
}
