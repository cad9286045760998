/*
 * Produces lowercase hex MD5 digests of strings and files, with byteHEX turning each digest byte
 * into two hex digits. The string form is cut to 16 characters, while the file form keeps all 32.
 */
package com.pelrofen.camcard.sales.api;

import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5 编码操作类。
 */
public class MD5Util
{
    /**
     * Hashes the UTF-8 bytes of str and keeps the first 16 hex characters, i.e. the first 8 of the
     * 16 digest bytes; if hashing fails, str itself is returned.
     */
    public static String toMD516(String str)
    {
        String md5 = str;
        try
        {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes("utf-8"));
            byte[] bytes = digester.digest();
            StringBuilder sBuilder = new StringBuilder();
            for (int i = 0; i < 16; i++)
            {
                sBuilder.append(byteHEX(bytes[i]));
            }
            md5 = sBuilder.toString().substring(0, 16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return md5;
    }

    public static String byteHEX(byte identifier)
    {
        char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', };
        char[] result = new char[2];
        // The unsigned shift and mask take the high nibble without sign extension, so byte -1
        // (0xff) gives "ff" and 10 gives "0a".
        result[0] = digits[(identifier >>> 4) & 0x0f];
        result[1] = digits[identifier & 0x0f];

        String s = new String(result);
        return s;
    }

    /**
     * Returns the full 32-character lowercase digest of the file's bytes, or null if the file
     * cannot be opened or read.
     */
    public static String fileMD5(String inputFile)
    {
        // 缓冲区大小（这个可以抽出一个参数）
        int bufferSize = 8192;

        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = new FileInputStream(inputFile);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[bufferSize];

            int byteCount;
            // Reads 8192-byte chunks and passes only the bytes actually read to the digest; the
            // loop stops when read returns -1 at end of file.
            while ((byteCount = fileInputStream.read(buffer)) > 0)
            {
                messageDigest.update(buffer, 0, byteCount);
            }

            fileInputStream.close();

            byte[] resultByteArray = messageDigest.digest();

            StringBuilder sBuilder = new StringBuilder();
            for (byte b : resultByteArray)
            {
                sBuilder.append(byteHEX(b));
            }

            return sBuilder.toString();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // A second close after the one in the try does no harm, and this path also closes the
            // stream when an exception skipped that close.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Uppercase form with two characters per byte; >>> binds tighter than &, so the shifted value
     * is masked to the high nibble.
     */
    private static String byteArrayToHex(byte[] byteArray) {

        final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        char[] resultCharArray = new char[byteArray.length  * 2];
        int index = 0;
        for (byte b : byteArray)
        {
            resultCharArray[index++] = hexDigits[b>>> 4 & 0xf];
            resultCharArray[index++] = hexDigits[b& 0xf];
        }

        return new String(resultCharArray);
    }
}
