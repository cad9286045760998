package com.pelrofen.issocket;

import com.pelrofen.camcard.CardUtils;

public class ISSocketSDKLoger {
    final static int DEBUG = 1;
    public static void issocketsdklog(int type, String msg) {
        // Only DEBUG (1) goes to the debug log; every other type, such as 2, is logged as an
        // error.
        if (type == DEBUG) {
            CardUtils.debug("ISSOCKET", msg);
        } else {
            CardUtils.error("ISSOCKET", msg);
        }
    }
}
