/*
 * Big-endian conversions between an int and four bytes, plus a byte copy loop, used to build frame
 * headers.
 */
package com.pelrofen.tianshu.issocket;

public class Util {
	
	/**
	* 计算四个字节的byte数组的整型
	*/
	protected static int byteToInt(byte[] src, int offset) {
	 // Example: bytes 00 00 01 02 give 258.
	 return ((src[offset + 3] & 0xff) <<  0 ) |
	    (	(src[offset + 2] & 0xff) <<  8)	|
	    (	(src[offset + 1] & 0xff) <<  16) |
	    (	(src[offset + 0] & 0xff) <<  24);
	}
	
	/**
	* 整型转换成4字节的byte数组
	*/
	protected static byte[] intToByte( int n) {
	 byte[] b = new byte[4];
	 b[3] = (byte) (n  & 0xff);
	 b[2] = (byte) ((n >>  8) & 0xff);
	 b[1] = (byte) ((n >>  16) & 0xff);
	 b[0] = (byte) ((n >>  24) & 0xff);
	 return b;
	}
	
	/**
	 * 将src数组的前len个字节拷贝到dst中从offset开始的位置
	 */
	protected static void arrayCopy(byte[] dst, int offset, byte[] src, int len) {
		for(int i = 0; i < len; i++){
			dst[offset + i] = src[i]; 
		}
	}
}
