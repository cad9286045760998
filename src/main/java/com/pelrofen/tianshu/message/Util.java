package com.pelrofen.tianshu.message;

import com.pelrofen.tianshu.TianShuAPI;

/** The message modules' log, written through TianShuAPI's. */
class Util {
    static void log(String msg) {
        TianShuAPI.logd(msg);
    }
}
