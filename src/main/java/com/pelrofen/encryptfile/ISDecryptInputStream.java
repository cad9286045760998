/*
 * Input stream wrapper that decrypts bytes as they are read through a native handle. The
 * constructor starts a decryption process and skips the crypter header at the start of the data.
 * Reads then decrypt each chunk in place, skip moves both the stream and the handle's position,
 * and close releases the handle. If skipping the header fails, the handle is freed before the
 * exception propagates, and the caller still owns the wrapped stream.
 */
package com.pelrofen.encryptfile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ISDecryptInputStream extends FilterInputStream {
    private long mHandle;//原生解密句柄
    public ISDecryptInputStream(InputStream in) throws IOException {
        super(in);
        mHandle = ISEncryptFile.InitHandle();
        ISEncryptFile.BeginEncryptionProcess(mHandle);
        //当前一个文件里首部添加一段描述加密状态的字符后，就不能从头部读取数据了。下面操作是跳过该描述字符串。
        byte[] bytes = ISEncryptFile.ISCrypterHeader();
        long remainBytes = bytes.length;

        try {
            long skipBytes = in.skip(remainBytes);
            // skip may pass fewer bytes than asked, so it repeats until the whole header is behind
            // or the stream ends.
            while (skipBytes < remainBytes) {
                long skipped = in.skip(remainBytes - skipBytes);
                if (skipped <= 0) {
                    // skip may return 0 before the end, so a single read tells the two apart.
                    if (in.read() == -1) {
                        break;
                    }
                    skipped = 1;
                }
                skipBytes += skipped;
            }
        } catch (IOException e) {
            ISEncryptFile.EndEncryptionProcess(mHandle);
            ISEncryptFile.CloseHandle(mHandle);
            mHandle = 0;
            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        // A single-byte read reuses the array path so the byte is decrypted. The mask maps it to
        // 0–255, so a byte 0xFF is not read as end of stream (-1).
        if (ISDecryptInputStream.this.read(buffer, 0, 1) == -1) {
            return -1;
        }
        return buffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int len = in.read(buffer, byteOffset, byteCount);
        if (in == null)
            throw new IOException("mInputStream can't be null");
        if (mHandle == 0)
            throw new IOException("mHandle hasn't init");
        if (len > 0) {
            // Decrypts in place, with the same array region as source and target, and only over
            // the len bytes actually read.
            ISEncryptFile.DecryptDataToData(mHandle, buffer, byteOffset, len, buffer, byteOffset);
        }

        return len;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (mHandle != 0) {
            ISEncryptFile.EndEncryptionProcess(mHandle);
            ISEncryptFile.CloseHandle(mHandle);
            mHandle = 0;
        }
    }

    @Override
    public long skip(long count) throws IOException {
        long skipped = in.skip(count);
        // The handle moves by the bytes actually skipped, not the count requested, so decryption
        // stays aligned with the file position.
        ISEncryptFile.SeekOffset(mHandle, skipped, true);
        return skipped;
    }
}
