/*
 * FileOutputStream replacement that encrypts what is written through a native handle. A new file,
 * or an empty file opened for append, first gets the crypter header and then encrypted data.
 * Appending to a non-empty encrypted file seeks the handle to the existing size so encryption
 * continues from that offset. Appending to a non-empty plain file leaves the handle at 0 and
 * writes bytes unchanged. close ends and frees the handle after closing the file.
 */
package com.pelrofen.encryptfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileOutputStream extends java.io.FileOutputStream{
    private long mHandle;//原生加密句柄，0表示直接写入不加密
    public FileOutputStream(File file) throws FileNotFoundException {
        this(file, false);
    }

    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
        try {
            byte[] bytes = ISEncryptFile.ISCrypterHeader();
            if(append)
            {
            	// The native size, described as the file's original size, decides whether the file
            	// already has content and is also the offset the handle seeks to.
            	long dwsize = ISEncryptFile.SizeOfFile(file.getPath());
            	if(dwsize > 0 )
            	{
            		if(!ISEncryptFile.FileEncryptedByISCrypter(file.getPath()))
            		{
            			mHandle = 0;
            			return;
            		}
            	}
            	
            	mHandle = ISEncryptFile.InitHandle();		
                ISEncryptFile.BeginEncryptionProcess(mHandle); 
                if (dwsize > 0)
                {
                	ISEncryptFile.SeekOffset(mHandle, dwsize, false);
                }
                else
                {
                	// The file is empty, so the header is written unencrypted by the parent before
                	// any data.
                	super.write(bytes, 0, bytes.length);
                }
            }
            else
            {
            	mHandle = ISEncryptFile.InitHandle();
                ISEncryptFile.BeginEncryptionProcess(mHandle); 
                super.write(bytes, 0, bytes.length);
            }
            
        } catch (IOException e) {
            // close also ends and frees a native handle if one was created. The IOException is
            // rewrapped because these constructors only declare FileNotFoundException.
            try {
                close();
            } catch (IOException ignored) {
            }
            FileNotFoundException fnf = new FileNotFoundException(e.getMessage());
            fnf.initCause(e);
            throw fnf;
        }
    }

    public FileOutputStream(String path) throws FileNotFoundException {
        this(new File(path));
    }

    public FileOutputStream(String path, boolean append) throws FileNotFoundException {
        this(new File(path), append);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Single bytes take the array path so that they are encrypted too.
        byte[] buffer = {(byte) oneByte};
        write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Android's FileOutputStream sends write(byte[]) through write(byte[], int, int); a plain
        // JVM's does not, so whole arrays are routed here to be encrypted too.
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (mHandle != 0) {
    		// The helper returns a new array of count bytes that starts at index 0, so the write
    		// below uses 0 rather than offset.
    		byte[] bytes = ISEncryptFile.EncryptDataToData(mHandle, buffer, offset, count);
    		super.write(bytes, 0, count);
    	} else {
    		super.write(buffer, offset, count);
    	}
    }

    @Override
    public void close() throws IOException {
        // The file is closed first, and then the handle is ended and freed. Zeroing the handle
        // makes a second close skip the native calls.
        super.close();

    	if (mHandle != 0)
    	{
    		ISEncryptFile.EndEncryptionProcess(mHandle);
    		ISEncryptFile.CloseHandle(mHandle); 
    		mHandle = 0;
    	}
    }
}
