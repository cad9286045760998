package com.pelrofen.tianshu.issocket;

/**
 * unzip must exactly reverse zip; Wrapper.wrap applies zip before encryption.
 */
public interface Zipper {
    /**
     * 对待压缩数据的压缩
     * @param o 待压缩的数据
     * @return 压缩后的数据
     */
    byte[] zip(byte[] o);
    /**
     * 对待解压的数据进行解压
     * @param o 待解压的数据
     * @return 解压后的数据
     */
    byte[] unzip(byte[] o);
 
}
