/*
 * Static helpers that choose between plain and decrypting file access. getCorrectInputStream asks
 * the native library whether a file is encrypted and returns either a decrypting stream or a plain
 * FileInputStream. Whole-file encryption, decryption and original-size queries are passed on to
 * ISEncryptFile. The File overloads turn a null file into null or 0.
 */
package com.pelrofen.encryptfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCryptUtil
{
    static boolean isMakeEncryptionHappySuccessful = false;

    static public void setIsMakeEncryptionHappySuccessful(boolean isMakeEncryptionHappySuccessful)
    {
        FileCryptUtil.isMakeEncryptionHappySuccessful = isMakeEncryptionHappySuccessful;
    }
    static public InputStream decryptFile(String szSrcFilePath) throws IOException
    {
        InputStream tmpInputStream = new FileInputStream(szSrcFilePath);
        try
        {
            // If the decrypting stream fails while skipping the header, the file stream is closed
            // before rethrowing so that its descriptor is not left open.
            return new ISDecryptInputStream(tmpInputStream);
        }
        catch (IOException e)
        {
            tmpInputStream.close();
            throw e;
        }
    }
    /**
     * 根据路径返回输入流，已加密的文件返回解密流
     * @param szPath 文件路径
     * @return 输入流，路径为null时返回null
     * @throws IOException
     */
    static public InputStream getCorrectInputStream(String szPath) throws IOException
    {
        if(szPath == null)
            return null;
        InputStream inputStream = null;
        // Files written by the encrypting FileOutputStream start with the crypter header, and this
        // check decides which kind of stream is returned.
        if(isFileEncrypted(szPath))
            inputStream = FileCryptUtil.decryptFile(szPath);
        else
            inputStream = new FileInputStream(szPath);

        return inputStream;
    }

    static  public  void encryptFile(String szSrcFilePath)
    {
        // Source and target are the same path, so the file is encrypted in place. The native
        // status code is not returned.
        ISEncryptFile.EncryptFileToFile(szSrcFilePath,szSrcFilePath);
    }
    static public void decryptFile(String szSrcFilePath,String  szDstFilePath)
    {
        ISEncryptFile.DecryptFileToFile(szSrcFilePath,szDstFilePath);
    }
    /**
     * 检测文件是否被加密
     * @param szSrcFilePath 文件路径
     */
    static  public  boolean isFileEncrypted(String szSrcFilePath)
    {
        return ISEncryptFile.FileEncryptedByISCrypter(szSrcFilePath);
    }
    /**
     * 获取文件未加密时的大小
     * @param szSrcFilePath 文件路径
     */
    static public long getSizeOfFile(String szSrcFilePath)
    {
        return ISEncryptFile.SizeOfFile(szSrcFilePath);
    }
    static public long getSizeOfFile(File srcFile)
    {
        // A null file gives a size of 0 instead of an exception.
        return srcFile == null ? 0 : getSizeOfFile(srcFile.getAbsolutePath());
    }

    static public InputStream getCorrectInputStream(File srcFile)throws IOException
    {
        return srcFile == null ? null : getCorrectInputStream(srcFile.getAbsolutePath());
    }
}
