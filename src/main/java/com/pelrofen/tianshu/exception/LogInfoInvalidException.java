package com.pelrofen.tianshu.exception;

/** Error 206: the account or password is wrong. */
public class LogInfoInvalidException extends TianShuException {
    private static final long serialVersionUID = 1L;

    public LogInfoInvalidException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
