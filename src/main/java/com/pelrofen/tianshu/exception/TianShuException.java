/*
 * Checked exception holding an error code and message, both folded into the Throwable message
 * text.
 */
package com.pelrofen.tianshu.exception;

public class TianShuException extends Exception {

    private static final long serialVersionUID = -1859302587802729115L;

    private int errorCode;
    private String errorMsg;

    public TianShuException(int errorCode, String errorMsg) {
        super("TianshuException (" + errorCode + ", " + errorMsg + ")");
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public TianShuException(int errorCode, String errorMsg, Throwable cause) {
        super("TianshuException (" + errorCode + ", " + errorMsg + ")", cause);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Rebuilds the same text the constructors pass to super, for example code 257 and message
     * "bound" give TianshuException (257, bound).
     */
    @Override
    public String getMessage() {
        return "TianshuException (" + errorCode + ", " + errorMsg + ")";
    }

}
