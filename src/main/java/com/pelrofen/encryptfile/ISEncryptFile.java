package com.pelrofen.encryptfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JNI bindings to the encryptfile native library plus small Java helpers. Handles are native
 * values held as long, and 0 means none.
 */
public class ISEncryptFile
{
	/**
	 * Result codes of the file-level native functions, where 0 is success and negatives are
	 * errors.
	 */
	public static final int ISCRYPTER_SUCCESS = 0;
	public static final int ISCRYPTER_ERROR = -1;		                //未知错误
	public static final int ISCRYPTER_ERROR_FILE_NOT_FOUND =-2;	        //文件无法打开或者无权访问	
	public static final int ISCRYPTER_ERROR_INVALID_KEY = -3;	        //RSA无效秘钥
	public static final int ISCRYPTER_ERROR_NOT_ENCRYPTED = -4;		    //文件没有加密，无法解密	
	static
	{
		// Loaded once on first use of this class. Every native method here fails with
		// UnsatisfiedLinkError if the library cannot load.
		System.loadLibrary("encryptfile");
	}
	/**
	 * Nested alias of com.pelrofen.encryptfile.FileOutputStream with identical behaviour, reachable
	 * as ISEncryptFile.FileOutputStream.
	 */
	public static class FileOutputStream extends com.pelrofen.encryptfile.FileOutputStream{

		public FileOutputStream(File arg0) throws FileNotFoundException {
			super(arg0);
		}

		public FileOutputStream(File arg0, boolean arg1)
				throws FileNotFoundException {
			super(arg0, arg1);
		}

		public FileOutputStream(String arg0) throws FileNotFoundException {
			super(arg0);
		}

		public FileOutputStream(String arg0, boolean arg1)
				throws FileNotFoundException {
			super(arg0, arg1);
		}
	}
	/**
	 * 初始化原生句柄
	 * @return 句柄的long值
	 */
	public static native long InitHandle();
    /**
     * 释放原生句柄
     * @param pHandle 待释放的句柄
     * @return  true:OK; false:错误
     */
	public static native boolean CloseHandle(long pHandle);
	/**
	 * 获取ISCrypter的文件头
	 * @return ISCrypter的文件头
	 */
	public static native byte[] ISCrypterHeader();
	/**
	 * 检测文件是否由ISCrypter加密
	 * @param szFilePath 待检测的文件路径
	 * @return 检测结果 : false没有加密 true已加密
	 */
	public static native boolean FileEncryptedByISCrypter(String szFilePath);
	/**
	 * 开始加解密过程
	 * @param handle 句柄
	 * @return true:OK; false:错误
	 */
	public static native boolean BeginEncryptionProcess(long handle);
	/**
	 * 结束加解密过程
	 * @param handle 句柄
	 * @return true:OK; false:错误
	 */
	public static native boolean EndEncryptionProcess(long handle);

    /**
     * 加密文件并保存为文件
     * @param szOriginalPath  待加密文件路径
     * @param szTargetPath  加密后文件保存路径
     * @return  ISCRYPTER_SUCCESS 表示成功；其他见错误码
     */
	public static native int EncryptFileToFile(String szOriginalPath, String szTargetPath);
	/**
	 * 用RSA和AES加密文件，然后保存到文件
	 * @param szOriginalPath 待加密文件路径
	 * @param szTargetPath 文件保存路径
	 * @return ISCRYPTER_SUCCESS表示成功，其他见错误码
	 */
	public static native int EncryptFileToRSAAESFile(String szOriginalPath, String szTargetPath);
	/**
	 * 解密文件
	 * @param szOriginalPath 待解密文件路径
	 * @param szTargetPath 文件保存路径
	 * @return ISCRYPTER_SUCCESS表示成功；其他见错误码
	 */
	public static native int DecryptFileToFile(String szOriginalPath, String szTargetPath);
	/**
	 * RSA和AES解密加密的文件
	 * @param szOriginalPath 待解密文件路径
	 * @param szTargetPath 文件保存路径
	 * @return ISCRYPTER_SUCCESS表示成功，其他见错误码
	 */
	public static native int DecryptRSAAESFileToFile(String szOriginalPath, String szTargetPath);
    /**
     * 获取文件原始大小
     * @param szFilePath 文件路径
     */
	public static native long SizeOfFile(String szFilePath);
	/**
	 * 加密数据，结果存在szTargetPath路径下
	 * @param original 待加密的数据
	 * @param length 数据长度
	 * @param szTargetPath 加密结果存放的文件路径
	 */
	public static native int EncryptDataToFile(byte[] original, long length, String szTargetPath);
	/**
	 * 加密数据，结果存在targetBuffer数组里
	 * @param handle 句柄
	 * @param originBuffer 待加密的数据
	 * @param originByteOffset 待加密的数据的偏移量
	 * @param originByteCount 待加密的数据的字节数
	 * @param targetBuffer 存放加密结果的数组
	 * @param targetByteOffset 加密结果的数组的偏移量
	 */
	public static native long EncryptDataToData(long handle, byte[] originBuffer, int originByteOffset, long originByteCount, byte[] targetBuffer, int targetByteOffset);
	/**
	 * 解读加密文件
	 * @param szFilePath 加密文件的路径
	 */
	public static native byte[] DecryptFileToData(String szFilePath);
	/**
	 * 解密数据
	 * @param handle 句柄
	 * @param encrypt 待解密的数据
	 * @param encryptByteOffset 待解密的数据的偏移量
	 * @param encryptByteCount 待解密的数据的字节数
	 * @param decryptData 保存解密结果的数组
	 * @param decryptByteOffset 存放解密结果的数组的偏移量
	 */
	public static native long DecryptDataToData(long handle, byte[] encrypt, int encryptByteOffset, long encryptByteCount, byte[] decryptData, int decryptByteOffset);
	/**
	 * 跳过指定字节数
	 * @param handle 句柄
	 * @param offset 跳过的字节数
	 * @param isDecrypt 是解密过程则为true
	 * @return  true:OK;false:错误
	 */
	public static native boolean SeekOffset(long handle, long offset, boolean isDecrypt);
	public static native boolean MakeLibraryOpenReadCloseHappy(String filePath);
	public static native boolean MakeLibraryOpenReadCloseUnHappy(String filePath);
	
	/**
	 * The caller must close the returned stream to release its native handle.
	 */
	public static InputStream ISDecryptFileInStream(String szFilePath) throws IOException
    {
        InputStream tmpInputStream = new FileInputStream(szFilePath);
        boolean opened = false;
        try
        {
            InputStream result = new ISDecryptInputStream(tmpInputStream);
            opened = true;
            return result;
        }
        finally
        {
            if (!opened)
            {
                try
                {
                    tmpInputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
    /**
     * Wraps a plain java.io.FileOutputStream, not this package's encrypting one.
     */
    public static OutputStream ISEncryptFileOutStream(String szPath) throws IOException
    {
        OutputStream tmpOutputStream = new java.io.FileOutputStream(szPath);
        return new ISEncyptOutputStream(tmpOutputStream);
    }
    /**
     * The result is exactly originByteCount long and filled from index 0 whatever the offset. For
     * example, offset 10 and count 5 give a 5-byte array.
     */
    public static byte[] EncryptDataToData(long handle, byte[] original, int originByteOffset, int originByteCount)
    {
        byte[] results = new byte[originByteCount];
    	EncryptDataToData(handle, original, originByteOffset, originByteCount, results, 0);
    	return results;
    }
    /**
     * 解密字节块数据
     * @param original 待解密的数据
     * @param length 数据长度
     * @return 返回解密后的数据
     */
    public static byte[] DecryptBlockDataToData(byte[] original, long length)
    {
    	// The result is sized by original.length, not by length.
    	byte[] decrypt = new byte[original.length];
    	DecryptBlockDataToData(original, 0, length, decrypt, 0);
    	return decrypt;
    }
    public static byte[] EncryptBlockDataToData(byte[] original, long length)
    {
    	// The result is sized by original.length, not by length.
    	byte[] encrypt = new byte[original.length];
    	EncryptBlockDataToData(original, 0, length, encrypt, 0);
    	return encrypt;
    }
    /**
     * 加密字节块数据，结果存在encrypt数组里
     * @param original 待加密的数据
     * @param originByteOffset 待加密数据的偏移量
     * @param originByteCount 待加密数据的字节长度
     * @param encrypt 存放加密结果的数组
     * @param encryptByteOffset 存放加密结果的数组的偏移量
     */
    public static native long EncryptBlockDataToData(byte[] original, int originByteOffset, long originByteCount, byte[] encrypt, int encryptByteOffset);
    /**
     * 解密字节块数据，结果存在original数组里
     * @param encrypt 待解密的数据
     * @param encryptByteOffset 待解密数据的偏移量
     * @param encryptByteCount 待解密数据的字节数
     * @param original 存放解密结果的数组
     * @param originByteOffset 存放解密结果的数组的偏移量
     */
    public static native long DecryptBlockDataToData(byte[] encrypt, int encryptByteOffset, long encryptByteCount, byte[] original, int originByteOffset);
    /**
     * Unlike the block helpers, this uses the handle's running position. The result is sized by
     * encrypt.length.
     */
    public static byte[] DecryptDataToData(long handle, byte[] encrypt, long encryptByteCount)
    {
    	byte[] results = new byte[encrypt.length];
    	DecryptDataToData(handle, encrypt, 0, encryptByteCount, results, 0);
    	return results;
    }
}
