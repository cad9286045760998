package com.pelrofen.tianshu.issocket;

/**
 * 加密和解密接口，需同时提供加密解密能力，否则容易造成错误
 *
 */
public interface Cryptor {
    /**
     * 加密方法
     */
    byte[] encode(byte[] o);
    /**
     * 解密方法
     */
    byte[] decode(byte[] o);
}
