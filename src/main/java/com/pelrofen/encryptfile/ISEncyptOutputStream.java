/*
 * Wraps an output stream so that everything written passes through the native ISEncryptFile
 * cipher. The constructor opens a handle, starts encryption and writes the ISCrypter header. Each
 * write sends encrypted bytes, and close ends the process and frees the handle.
 */
package com.pelrofen.encryptfile;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts a stream into the ISCrypter format: the header first, then every byte encrypted, so
 * ISDecryptInputStream reads it back.
 */
public class ISEncyptOutputStream extends FilterOutputStream {
    private long mHandle;//原生加密句柄
    public ISEncyptOutputStream(OutputStream out) throws IOException {
        super(out);
        mHandle = ISEncryptFile.InitHandle();
        ISEncryptFile.BeginEncryptionProcess(mHandle);
        try {
            byte[] bytes = ISEncryptFile.ISCrypterHeader();
            out.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            // If the header write fails, the handle is ended and freed here, because the caller
            // never gets an object to close.
            ISEncryptFile.EndEncryptionProcess(mHandle);
            ISEncryptFile.CloseHandle(mHandle);
            mHandle = 0;
            throw e;
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        byte[] buffer = {(byte) oneByte};
        write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // A handle of 0 marks a stream that is closed or failed to start.
        if (mHandle == 0)
            throw new IOException("mHandle hasn't init");
        // Writes count bytes from the start of the returned array, so the native output is taken
        // to be as long as its input.
        out.write(ISEncryptFile.EncryptDataToData(mHandle, buffer, offset, count), 0, count);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The finally block frees the handle even when closing the inner stream throws.
            // Zeroing the handle makes a second close do no native work.
            if (mHandle != 0) {
                ISEncryptFile.EndEncryptionProcess(mHandle);
                ISEncryptFile.CloseHandle(mHandle);
                mHandle = 0;
            }
        }
    }
}
