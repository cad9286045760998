package com.pelrofen.tianshu.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * The web APIs' base (enterprise search): ApiRequester's requests under the names its subclasses
 * use, and the modes a subclass sets.
 */
public abstract class BaseApi extends ApiRequester {
    protected int modeOne;
    protected int modeTwo;
    protected int modeThree;

    public abstract static class ResponseCallback extends ResponseListener {
    }

    protected String readString(InputStream in) throws IOException {
        return readStream(in);
    }

    protected boolean isEmpty(String info) {
        return isBlank(info);
    }
}
