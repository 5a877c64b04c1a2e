package com.zallador.talsec_security.crypto;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J33: Pbkdf2Native.pbkdf2 derives the key ("password", "salt", 4096 iterations, PRF 1 = HmacSHA256).
 * Not named Pbkdf2NativeTest: robolectric.properties' entries are name prefixes, and that name would
 * be instrumented too.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDerivationTest {

    @Test
    public void derivesTheKey() {
        byte[] key = Pbkdf2Native.pbkdf2("password".getBytes(StandardCharsets.UTF_8),
                "salt".getBytes(StandardCharsets.UTF_8), 4096, 32, 1);

        assertEquals("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a",
                String.format("%064x", new BigInteger(1, key)));
    }
}
