/*
 * Reports a failed request write as error CODE_ERROR_OPENCONN and keeps the cause.
 */
package com.pelrofen.tianshu.base;

/** Writing a request failed. */
public class PostException extends BaseException {
    private static final long serialVersionUID = 1L;

    public PostException(Throwable cause) {
        super(CODE_ERROR_OPENCONN, cause);
    }
}
