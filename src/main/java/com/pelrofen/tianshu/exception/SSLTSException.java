package com.pelrofen.tianshu.exception;

import javax.net.ssl.SSLException;

/** A TLS failure while talking to the server. */
public class SSLTSException extends TianShuException {
    private static final long serialVersionUID = 1L;

    public SSLTSException(String url, SSLException cause) {
        super(-107, url, cause);
    }
}
