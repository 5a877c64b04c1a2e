/*
 * Checks under Robolectric that MemoryRewrite.rewriteWithRandomness changes the contents of byte
 * and char arrays in place and accepts a null array without throwing.
 */
package com.zallador.talsec_security.security.api;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryRewriteTest {

    @Test
    public void overwritesBytesAndCharsAndLeavesNullAlone() {
        byte[] bytes = new byte[64];
        MemoryRewrite.rewriteWithRandomness(bytes);
        assertFalse(Arrays.equals(new byte[64], bytes));

        char[] chars = "secretsecretsecretsecret".toCharArray();
        MemoryRewrite.rewriteWithRandomness(chars);
        assertFalse(Arrays.equals("secretsecretsecretsecret".toCharArray(), chars));

        // The cast picks the byte[] overload, because a bare null would be ambiguous between the
        // byte[] and char[] overloads.
        MemoryRewrite.rewriteWithRandomness((byte[]) null);
    }
}
