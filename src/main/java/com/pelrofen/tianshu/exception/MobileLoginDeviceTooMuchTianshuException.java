package com.pelrofen.tianshu.exception;

/** Error 290 through TianShuAPI: too many devices logged in; the server names its maximum. */
public class MobileLoginDeviceTooMuchTianshuException extends TianShuException {
    private static final long serialVersionUID = 1L;
    private final int maxLoginDeviceCount;

    public MobileLoginDeviceTooMuchTianshuException(int errorCode, String errorMsg, int maxLoginDeviceCount) {
        super(errorCode, errorMsg);
        this.maxLoginDeviceCount = maxLoginDeviceCount;
    }

    public int getMaxLoginDeviceCount() {
        return maxLoginDeviceCount;
    }
}
