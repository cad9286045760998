/*
 * Encrypts and decrypts text with AES. The key is the first 16 bytes of the SHA-256 of the seed's
 * UTF-8 bytes, and the ciphertext travels as unwrapped Base64, so both sides must use the same
 * seed.
 */
package com.pelrofen.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES with a 128-bit key taken from the seed's SHA-256; the text travels as Base64. */
public class AESCrypto {

    private static SecretKeySpec key(String seed) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        // Takes bytes 0..15 of the 32-byte digest, giving a 128-bit AES key.
        return new SecretKeySpec(d, 0, 16, "AES");
    }

    public static String encrypt(String seed, String cleartext) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(seed));
        return Base64.encodeToString(c.doFinal(cleartext.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key(seed));
        return new String(c.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }
}
