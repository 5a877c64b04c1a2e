package com.zallador.talsec_security.crypto;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J33: Pbkdf2Native.pbkdf2 derives the key for each PRF (the RFC 6070 case, 4096 iterations). Not
 * named Pbkdf2NativeTest: robolectric.properties' entries are name prefixes, and that name would be
 * instrumented too.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDerivationTest {

    @Test
    public void derivesTheKeyForEachPrf() {
        assertEquals("4b007901b765489abead49d926f721d065a429c1", derive(20, 0));
        assertEquals("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a", derive(32, 1));
        assertEquals("d197b1b33db0143e018b12f3d1d1479e6cdebdcc97c5c0f87f6902e072f457b5"
                + "143f30602641b3d55cd335988cb36b84376060ecd532e039b742a239434af2d5", derive(64, 2));
    }

    private static String derive(int keyLength, int prf) {
        byte[] key = Pbkdf2Native.pbkdf2("password".getBytes(StandardCharsets.UTF_8),
                "salt".getBytes(StandardCharsets.UTF_8), 4096, keyLength, prf);
        return String.format("%0" + keyLength * 2 + "x", new BigInteger(1, key));
    }
}
