package com.pelrofen.tianshu.base;

/**
 * An error of the account and web APIs: the server's code, and for a second-step login (901)
 * the data the server sent with it.
 */
public class BaseException extends com.pelrofen.camcard.sales.api.exception.BaseException {
    private static final long serialVersionUID = 1L;
    private String data;

    public BaseException() {
        super();
    }

    public BaseException(int code) {
        super(code);
    }

    public BaseException(int code, Throwable cause) {
        super(code, cause);
    }

    public BaseException(int code, String data) {
        super(code);
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
