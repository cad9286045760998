/*
 * AES in CBC mode with padding, in two pairs: a password-based pair that uses the password's UTF-8
 * bytes as the key together with a fixed class-wide IV, and a raw pair where the caller supplies
 * both the key bytes and the IV. Each call creates and initialises a fresh Cipher, so the methods
 * hold no state apart from the shared IV field. A decrypt succeeds only with the same key and IV
 * as the matching encrypt, and otherwise usually throws BadPaddingException.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Shared IV for the password-based methods; its UTF-8 bytes must number 16 for AES. The field
     * is not final, so code in this package can change it, and after a change earlier ciphertext
     * no longer decrypts with these methods.
     */
    static String IV = "1230000000000000";

    public static byte[] decrypt(byte[] encrypted, String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        // The password's UTF-8 byte length must be 16, 24 or 32, or init throws
        // InvalidKeyException; for example, a 16-character ASCII password gives AES-128.
        SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(encrypted);
    }

    public static byte[] encrypt(byte[] clear, String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int len = clear.length;
        // Delegates with the full array length, so every byte is encrypted.
        return encrypt(clear, len, password);
    }

    public static byte[] encrypt(byte[] clear, int len, String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // Only bytes 0 to len-1 are encrypted; for example, len 20 pads up to 32 bytes of output,
        // and len 16 gives 32 because a full padding block is added.
        return cipher.doFinal(clear, 0, len);
    }

    public static byte[] decrypt(byte[] credential, byte[] iv, byte[] encryptedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec k =
                new SecretKeySpec(credential, "AES");
        // The IV must be 16 bytes. PKCS5 and PKCS7 padding agree for AES's 16-byte block, so with
        // the same key and IV, output from either pair decrypts with the other.
        c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
        byte[] result = c.doFinal(encryptedData);
        return result;
    }

    public static byte[] encrypt(byte[] credential, byte[] iv, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec k = new SecretKeySpec(credential, "AES");
        c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        byte[] result = c.doFinal(data);
        return result;
    }
}
