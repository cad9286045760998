/*
 * Checks files written through ISEncryptFile and read through FileCryptUtil. An encrypted file
 * starts with the bytes of ISCrypterHeader, does not contain the plain text, and is reported as
 * encrypted. FileCryptUtil gives its plain length and streams back its plain bytes. A plain file
 * reads as it is until encryptFile rewrites it in place, after which it reads the same as before.
 */
package com.pelrofen.encryptfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCryptUtilTest {

    /**
     * Reads one byte at a time until read returns -1, then closes the stream. Callers pass
     * ownership of the stream to this method.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void encryptedFileHasTheHeaderAndReadsBackPlain() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.vcf");
        byte[] plain = "BEGIN:VCARD\nFN:Alice Zhang\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new ISEncryptFile.FileOutputStream(file)) {
            // The first 20 bytes go into a new file, and the rest are appended through the append
            // constructor. Reading back the whole plain text shows that both writes decrypt as one
            // stream.
            out.write(plain, 0, 20);
        }
        try (OutputStream out = new ISEncryptFile.FileOutputStream(file, true)) {
            out.write(plain, 20, plain.length - 20);
        }

        byte[] raw = Files.readAllBytes(file.toPath());
        byte[] header = ISEncryptFile.ISCrypterHeader();
        assertArrayEquals(header, java.util.Arrays.copyOf(raw, header.length));
        assertFalse(new String(raw, StandardCharsets.UTF_8).contains("Alice"));
        assertTrue(FileCryptUtil.isFileEncrypted(file.getPath()));
        // getSizeOfFile gives the plain length, not the raw file length, which includes the
        // header.
        assertEquals(plain.length, FileCryptUtil.getSizeOfFile(file));
        assertArrayEquals(plain, readAll(FileCryptUtil.getCorrectInputStream(file)));
    }

    @Test
    public void plainFileReadsAsItIsAndEncryptsInPlace() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain.txt");
        byte[] plain = "plain text".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), plain);
        assertFalse(FileCryptUtil.isFileEncrypted(file.getPath()));
        assertArrayEquals(plain, readAll(FileCryptUtil.getCorrectInputStream(file.getPath())));

        // encryptFile takes the path and rewrites that same file. The plain bytes must still read
        // back through getCorrectInputStream.
        FileCryptUtil.encryptFile(file.getPath());
        assertTrue(FileCryptUtil.isFileEncrypted(file.getPath()));
        assertArrayEquals(plain, readAll(FileCryptUtil.getCorrectInputStream(file.getPath())));
    }
}
