package com.pelrofen.tianshu.exception;

/** The connection gave no HTTP response code (-1). */
public class EurekaException extends TianShuException {
    private static final long serialVersionUID = 1L;

    public EurekaException(String url) {
        super(-1, url);
    }
}
