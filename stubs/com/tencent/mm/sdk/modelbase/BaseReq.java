/*
 * Stand-in for WeChat's old Android SDK (com.tencent.mm.sdk), which can't be had here: a request
 * between the app and WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
