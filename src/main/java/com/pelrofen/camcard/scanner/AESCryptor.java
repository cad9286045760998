/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, for both the Cryptor
 * and ByteCodec contracts. The constructor builds one cipher per direction from the static key and
 * IV strings. encode and decode each run one doFinal on the matching cipher.
 */
package com.pelrofen.camcard.scanner;

import com.pelrofen.tianshu.issocket.Cryptor;
import app.websocket.ByteCodec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptor implements Cryptor, ByteCodec {
    static String IV = "YOUR_AES_IV_16B_";
    static String encryptionKey = "YOUR_AES_KEY_16B";
    Cipher cipher_en;
    Cipher cipher_de;

    SecretKeySpec key;

    public AESCryptor() {
        try {
            cipher_de = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher_en = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            // Both strings are turned into bytes as UTF-8, and the cipher direction is fixed once
            // here, so the two Cipher objects are never switched between modes.
            key = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            cipher_en.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV.getBytes("UTF-8")));
            cipher_de.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] decode(byte[] src) {
        try {
            // doFinal resets the cipher to its initialized state, so every call starts again from
            // the same key and IV. If the call throws, the trace is printed and the input array
            // comes back unchanged.
            src = cipher_de.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return src;
    }

    @Override
    public byte[] encode(byte[] src) {
        try {
            src = cipher_en.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return src;
    }
}
