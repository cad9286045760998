/*
 * Picks AES or XOR for string encryption through one static flag, which starts false and is set
 * only by the AESCheck round-trip test. Call AESCheck first. Encrypt and decrypt read the same
 * flag, so text must be decrypted under the same setting it was encrypted with.
 */
package com.pelrofen.crypto;

/**
 * 在加密时候提供一个校验，如果AES校验通过则使用AES，
 * 否则使用异或加密
 * 
 */
public class CryptoUtil {
	static boolean aesaviable = false;
	
	/**
	 * 用AES加密再解密一段样例文本，校验AES是否可用
	 */
	public static void AESCheck()
	{
		try {
			String input= "sample";
			String data = "www.sample.example";
			String encrypt = AESCrypto.encrypt(input, data);
			encrypt = AESCrypto.decrypt(input, encrypt);
			if (data.equals(encrypt))
			{
				aesaviable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			aesaviable = false;
		}
		
	}
	
	/**
	 * 如果AES不可用则使用XOR算法进行加密
	 */
	public static String encrypt(String seed, String cleartext) throws Exception {
		if (aesaviable)
			return AESCrypto.encrypt(seed, cleartext);
		else 
			return XOR.encrypt(seed, cleartext);
	}
	
	/**
	 * 如果AES不可用则使用XOR算法进行解密
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		if (aesaviable)
			return AESCrypto.decrypt(seed, encrypted);
		else 
			return XOR.decrypt(seed, encrypted);
	}
	
}
