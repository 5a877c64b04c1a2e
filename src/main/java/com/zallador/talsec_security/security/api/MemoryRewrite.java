/*
 * Overwrites arrays with pseudo-random content from one shared Random, seeded from the clock when
 * the class loads.
 */
package com.zallador.talsec_security.security.api;

import java.util.Date;
import java.util.Random;

public final class MemoryRewrite {

    public static final Random random = new Random(new Date().getTime());

    public static void rewriteWithRandomness(byte[] byteArray) {

        if (byteArray != null) {
            random.nextBytes(byteArray);
        }

    }

    public static void rewriteWithRandomness(char[] charArray) {

        // Unlike the byte overload, this throws NullPointerException on a null array. Each char
        // becomes a letter from a to z.
        for (int i = 0; i < charArray.length; i++) {
            charArray[i] = (char) (random.nextInt(26) + 'a');
        }
    }

}
