/*
 * Helpers for the block stream format: exact-length reads, big-endian int decoding and console
 * logging with the "BTEX" prefix.
 */
package com.pelrofen.camcard.cytatia.activitys;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class NFCExUtil {

    /**
     * Keeps reading into the buffer until size bytes have arrived, throwing EOFException if the
     * stream ends first; size 0 reads zero bytes and returns an empty array.
     */
    public static byte[] readBytes(InputStream is, int size) throws IOException
    {
        byte[] buf = new byte[size];
        int offset = 0 ;
        int left = size;
        while(true)
        {
            int len = is.read(buf, offset, left);
            if ( len == -1)
            {
                throw new EOFException();
            }
            offset += len;
            left -= len;
            if(left == 0)
            {
                break;
            }
        }
        return  buf;
    }
    
    public static int readInt(InputStream is) throws IOException
    {
        // Reads exactly 4 bytes and decodes them big-endian.
        return ByteBuffer.wrap(readBytes(is, 4)).getInt();
    }
    
    public static void log ( String msg)
    {
        System.out.println("BTEX"+msg);
    }
    
    /**
     * Decodes the first four bytes big-endian; shorter arrays make ByteBuffer throw.
     */
    public static int bytesToInt(byte[] fourbytes)
    {
        return ByteBuffer.wrap(fourbytes).getInt();
    }

}
