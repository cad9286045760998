package com.pelrofen.tianshu.exception;

/** Error 509: the company's user limit is reached; used is the count the server sent. */
public class UserLimitException extends TianShuException {
    private static final long serialVersionUID = 1L;
    private final int used;

    public UserLimitException(int errorCode, String errorMsg, int used) {
        super(errorCode, errorMsg);
        this.used = used;
    }

    public int getUsed() {
        return used;
    }
}
