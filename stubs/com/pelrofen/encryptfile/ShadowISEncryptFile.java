/*
 * Stand-in for libencryptfile, the native file encryption library behind ISEncryptFile, which
 * can't load here. Robolectric runs these methods in place of ISEncryptFile's native ones (the
 * shadow is listed in robolectric.properties).
 *
 * An encrypted file is the header below followed by the content XORed with a keystream that
 * depends only on the byte's position in the content, so a handle can start, seek and go on at
 * any offset, and encrypting and decrypting are the same step.
 */
package com.pelrofen.encryptfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs under Robolectric in place of ISEncryptFile's native methods. It keeps each handle's
 * content position in a static map, so the streaming calls XOR a buffer from that position and
 * then advance it. The whole-file calls read the file, add or strip the fixed header, and XOR the
 * rest from position zero.
 */
@Implements(ISEncryptFile.class)
public class ShadowISEncryptFile {
    private static final byte[] HEADER = "#STANDIN-ENCRYPTED-FILE#\n".getBytes(StandardCharsets.US_ASCII);
    private static final long KEY = 0x5DEECE66DL;
    private static final AtomicLong NEXT = new AtomicLong(1);
    /** The content position of each open handle. */
    private static final Map<Long, long[]> HANDLES = new ConcurrentHashMap<>();

    private static byte keyAt(long pos) {
        // SplitMix64 of the 8-byte block the position falls in.
        long z = (pos >>> 3) * 0x9E3779B97F4A7C15L + KEY;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (byte) (z >>> ((pos & 7) * 8));
    }

    private static void xor(long pos, byte[] in, int inOff, int count, byte[] out, int outOff) {
        for (int i = 0; i < count; i++) {
            out[outOff + i] = (byte) (in[inOff + i] ^ keyAt(pos + i));
        }
    }

    @Implementation
    protected static long InitHandle() {
        long handle = NEXT.getAndIncrement();
        HANDLES.put(handle, new long[1]);
        return handle;
    }

    @Implementation
    protected static boolean CloseHandle(long pHandle) {
        return HANDLES.remove(pHandle) != null;
    }

    @Implementation
    protected static boolean BeginEncryptionProcess(long handle) {
        long[] pos = HANDLES.get(handle);
        if (pos != null) {
            pos[0] = 0;
        }
        return pos != null;
    }

    @Implementation
    protected static boolean EndEncryptionProcess(long handle) {
        return HANDLES.containsKey(handle);
    }

    @Implementation
    protected static boolean SeekOffset(long handle, long offset, boolean isDecrypt) {
        long[] pos = HANDLES.get(handle);
        if (pos != null) {
            pos[0] += offset;
        }
        return pos != null;
    }

    @Implementation
    protected static byte[] ISCrypterHeader() {
        return HEADER.clone();
    }

    @Implementation
    protected static long EncryptDataToData(long handle, byte[] originBuffer, int originByteOffset, long originByteCount, byte[] targetBuffer, int targetByteOffset) {
        long[] pos = HANDLES.get(handle);
        if (pos == null) {
            return -1;
        }
        xor(pos[0], originBuffer, originByteOffset, (int) originByteCount, targetBuffer, targetByteOffset);
        pos[0] += originByteCount;
        return originByteCount;
    }

    @Implementation
    protected static long DecryptDataToData(long handle, byte[] encrypt, int encryptByteOffset, long encryptByteCount, byte[] decryptData, int decryptByteOffset) {
        return EncryptDataToData(handle, encrypt, encryptByteOffset, encryptByteCount, decryptData, decryptByteOffset);
    }

    @Implementation
    protected static boolean FileEncryptedByISCrypter(String szFilePath) {
        byte[] head = new byte[HEADER.length];
        try (InputStream in = new FileInputStream(szFilePath)) {
            int n = 0;
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
            return n == head.length && Arrays.equals(head, HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static long SizeOfFile(String szFilePath) {
        long length = new File(szFilePath).length();
        return FileEncryptedByISCrypter(szFilePath) ? length - HEADER.length : length;
    }

    @Implementation
    protected static int EncryptFileToFile(String szOriginalPath, String szTargetPath) {
        if (FileEncryptedByISCrypter(szOriginalPath)) {
            return ISEncryptFile.ISCRYPTER_SUCCESS;
        }
        try {
            byte[] plain = Files.readAllBytes(new File(szOriginalPath).toPath());
            byte[] out = Arrays.copyOf(HEADER, HEADER.length + plain.length);
            xor(0, plain, 0, plain.length, out, HEADER.length);
            Files.write(new File(szTargetPath).toPath(), out);
            return ISEncryptFile.ISCRYPTER_SUCCESS;
        } catch (IOException e) {
            return ISEncryptFile.ISCRYPTER_ERROR_FILE_NOT_FOUND;
        }
    }

    @Implementation
    protected static int DecryptFileToFile(String szOriginalPath, String szTargetPath) {
        if (!new File(szOriginalPath).isFile()) {
            return ISEncryptFile.ISCRYPTER_ERROR_FILE_NOT_FOUND;
        }
        if (!FileEncryptedByISCrypter(szOriginalPath)) {
            return ISEncryptFile.ISCRYPTER_ERROR_NOT_ENCRYPTED;
        }
        try {
            byte[] data = Files.readAllBytes(new File(szOriginalPath).toPath());
            byte[] plain = new byte[data.length - HEADER.length];
            xor(0, data, HEADER.length, plain.length, plain, 0);
            Files.write(new File(szTargetPath).toPath(), plain);
            return ISEncryptFile.ISCRYPTER_SUCCESS;
        } catch (IOException e) {
            return ISEncryptFile.ISCRYPTER_ERROR;
        }
    }

    /** The native libraries' file hook: nothing to install here, files are read through FileCryptUtil. */
    @Implementation
    protected static boolean MakeLibraryOpenReadCloseHappy(String filePath) {
        return true;
    }
}
