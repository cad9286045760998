package com.pelrofen.tianshu.base;

/** The connections web API's base: BaseApi with the callback name its subclass uses. */
public abstract class BaseWebApi extends BaseApi {
    public abstract static class RequestCallback extends ResponseListener {
    }
}
