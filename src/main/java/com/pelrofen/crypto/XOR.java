/*
 * Masks the text's UTF-8 bytes by XOR with the seed's bytes repeated, and carries the result as
 * Base64. XOR undoes itself, so decrypt runs the same xor on the decoded bytes.
 */
package com.pelrofen.crypto;

import android.util.Base64;

/** XORs the text's bytes with the seed's bytes, repeated; the text travels as Base64. */
public class XOR {

    private static byte[] xor(String seed, byte[] data) throws Exception {
        byte[] k = seed.getBytes("UTF-8");
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Byte i uses seed byte i mod the seed length, so a 3-byte seed repeats every 3 bytes.
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    public static String encrypt(String seed, String cleartext) throws Exception {
        return Base64.encodeToString(xor(seed, cleartext.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        return new String(xor(seed, Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }
}
