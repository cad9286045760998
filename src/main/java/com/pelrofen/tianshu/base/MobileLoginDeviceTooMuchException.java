package com.pelrofen.tianshu.base;

/** Error 290: too many devices logged in; the server names its maximum. */
public class MobileLoginDeviceTooMuchException extends BaseException {
    private static final long serialVersionUID = 1L;
    private final int maxLoginDeviceCount;

    public MobileLoginDeviceTooMuchException(int code, int maxLoginDeviceCount) {
        super(code);
        this.maxLoginDeviceCount = maxLoginDeviceCount;
    }

    public int getMaxLoginDeviceCount() {
        return maxLoginDeviceCount;
    }
}
