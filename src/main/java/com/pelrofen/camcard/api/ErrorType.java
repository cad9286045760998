/*
 * Enumerates result codes for the recognition API, each with a description and a deprecated print
 * flag. The two-argument constructor delegates to the three-argument one with the flag set to
 * false. isOk classifies a code by its hundreds digit.
 */
package com.pelrofen.camcard.api;

/**
 * 一般错误码，此枚举，为一个成功信息和一些一般错误信息枚举<br/>如：
 *
 * <pre>
 * Result result = new Result();
 * result.error = ErrorType.OK;// 成功,没有错误错误信息
 * </pre>
 * <p>code为错误码，message为code的描述
 */
public enum ErrorType {
    /**
     * 成功码
     */
    OK(200, "正常识别"),

    /**
     * CamCard版本过低
     */
    VERSION_UNMATCH(501, "CamCard版本过低"),

    /**
     * 网络错误
     */
    NETWORK_INVALID(511, "网络错误", true),

    /**
     * 签名验证错误
     */
    SIGNATURE_INVALID(516, "签名验证错误", true),

    /**
     * 无法获取验证信息
     */
    AUTHINFO_INVALID(616, "无法获取验证信息", true),

    /**
     * 用户取消了当前页面，没有继续完成操作
     */
    CANCELED(300, "用户取消"),
    REGNIZE_FAILED(301, "识别失败"),

    /**
     * Codes 100 to 106 all set shouldPrint, and isOk treats none of them as success.
     */
    ERROR_DEVICEID(100, "device_id错误", true),
    ERROR_APPID(101, "app_id错误", true),
    ERROR_APPKEY(102, "app_key错误", true),
    ERROR_TIME_EXCEEDED(103, "使用时间超出限制", true),
    ERROR_DEVICE_EXCEEDED(104, "设备数量超出限制", true),
    ERROR_CARD_EXCEEDED(105, "识别张数超出限制", true),
    ERROR_SUBAPPKEY(106, "userId错误", true),;

    /**
     * 错误码
     */
    public int code;

    /**
     * 对应于错误码的错误描述
     */
    public String message;

    /**
     * 是否输出错误<br>
     * <strong>过时属性，请尽量不要使用此属性</strong>
     */
    @Deprecated
    public boolean shouldPrint;

    ErrorType(int code, String message) {
        this(code, message, false);
    }

    ErrorType(int code, String message, boolean shouldPrint) {
        this.code = code;
        this.message = message;
        this.shouldPrint = shouldPrint;
    }

    /**
     * Integer division keeps only the hundreds: 200 / 100 is 2, so OK passes, while 300 / 100 is 3
     * and 511 / 100 is 5, so those fail.
     */
    boolean isOk() {
        return code / 100 == 2;
    }
}
