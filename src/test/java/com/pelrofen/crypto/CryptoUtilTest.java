/*
 * With aesaviable false, CryptoUtil.encrypt gives the same text as XOR.encrypt and decrypts back.
 * After AESCheck sets the flag to true, it gives different ciphertext that still decrypts with the
 * same seed.
 */
package com.pelrofen.crypto;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void roundTripsWithXorThenWithAesOnceChecked() throws Exception {
        // aesaviable is a static field, so setting it directly forces the XOR path, and that state
        // carries into any later code in the same JVM.
        CryptoUtil.aesaviable = false;
        String x = CryptoUtil.encrypt("seed", "secret text");
        assertNotEquals("secret text", x);
        assertEquals("secret text", CryptoUtil.decrypt("seed", x));
        CryptoUtil.AESCheck();
        assertTrue(CryptoUtil.aesaviable);
        String a = CryptoUtil.encrypt("seed", "secret text");
        assertEquals("secret text", CryptoUtil.decrypt("seed", a));
        assertEquals(XOR.encrypt("seed", "secret text"), x);
        assertNotEquals(x, a);
    }
}
