/*
 * Stand-in for WeChat's old Android SDK (com.tencent.mm.sdk), which can't be had here: WeChat's
 * answer to a request, as it comes back in an intent (see IWXAPI.handleIntent).
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public static final class ErrCode {
        public static final int ERR_USER_CANCEL = -2;

        private ErrCode() {
        }
    }

    public int errCode;
    public String errStr;
    public String transaction;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
