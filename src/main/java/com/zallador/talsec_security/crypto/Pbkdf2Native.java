/*
 * Declares a native PBKDF2 entry point and, when the class loads, decrypts three library names in
 * place and loads each one, so the native code is present before pbkdf2 can run. The decrypt
 * routine runs as a state machine. It builds four 16-bit round keys from the first 8 key bytes,
 * then runs each whole 4-byte block through 32 TEA-style rounds, then XORs any leftover tail bytes
 * with the key.
 */
package com.zallador.talsec_security.crypto;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import unnamed.IntMulAdd;
import unnamed.MulAddOps;

public class Pbkdf2Native {

    static {
        // Library names are stored encrypted and decrypted in place before loading.
        byte[] firstLibraryName = {};
        // decrypt changes the array in place, so the String on the next lines is built from the
        // same array after the call.
        decrypt(firstLibraryName, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        Charset charset = StandardCharsets.UTF_8;
        System.loadLibrary(new String(firstLibraryName, charset).intern());
        byte[] secondLibraryName = {};
        decrypt(secondLibraryName, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        System.loadLibrary(new String(secondLibraryName, charset).intern());
        byte[] thirdLibraryName = {};
        decrypt(thirdLibraryName, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        System.loadLibrary(new String(thirdLibraryName, charset).intern());
    }

    public static native byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int keyLength, int prf);

    /**
     * Decrypts data in place: whole 4-byte blocks with a TEA-style cipher keyed by the
     * first 8 bytes of key, the trailing bytes by XOR with the key.
     */
    public static void decrypt(byte[] data, byte[] key) {
        // This starting state selects the round-key setup. Each case sets the next state, and the
        // loop ends only at case 1314339506.
        var state = -1740520186;
        short[] r = null;
        int j = 0;
        int n = 0;
        short sum = 0;
        short b0 = 0;
        short b1 = 0;
        int c = 0;
        loop:
        while (true) {
            switch (state) {
                case 1734050766:
                    if (!(j > 0)) {
                        state = 1314339506;
                        break;
                    }
                    state = -473033593;
                    break;
                case -473033593:
                    data[data.length - j] = (byte) (data[data.length - j] ^ key[j % 8]);
                    --j;
                    state = 1734050766;
                    break;
                case 1314339506:
                    break loop;
                case -1740520186:
                    r = new short[4];
                    j = 0;
                    state = 766056152;
                    break;
                case 766056152:
                    if (!(j < 4)) {
                        state = 998066383;
                        break;
                    }
                    state = -1489518479;
                    break;
                case -1489518479:
                    // r[j] is the little-endian 16-bit word made from key[2j] and key[2j+1]. For
                    // example, j=1 gives (~1&2)*(1-0)+(0)*3 = 2, so key[2] is the low byte and
                    // key[3] the high byte.
                    r[j] = (short) (key[((~j & 2) * (j - (j & 2))) + (j & 2) * (j | 2)] & 0xFF ^ ((key[2 * j + 1] & 0xFF) << 8));
                    ++j;
                    state = 766056152;
                    break;
                case 998066383:
                    // Rounds the length down to a multiple of 4. A length of 10 gives n=8 and
                    // leaves 2 tail bytes.
                    n = data.length - data.length % 4;
                    j = 0;
                    state = -2143294076;
                    break;
                case -2143294076:
                    if (!(j < n)) {
                        state = 974072829;
                        break;
                    }
                    state = -1809249287;
                    break;
                case -1809249287:
                    // Both 16-bit halves of the block are read little-endian.
                    b0 = (short) (((data[j + 1] & 0xFF) << 8) | (data[j] & 0xFF));
                    b1 = (short) ((data[j + 2] & 0xFF) | ((data[j + 3] & 0xFF) << 8));
                    // sum starts from a fixed value and drops by 40503 each round, wrapping within
                    // 16 bits.
                    sum = -14624;
                    c = 0;
                    state = 2093236949;
                    break;
                case 2093236949:
                    if (!(c < 32)) {
                        state = 1771480224;
                        break;
                    }
                    state = -2038999444;
                    break;
                case -2038999444:
                    // b1 is updated from the current b0 first, then b0 from the new b1, in the
                    // order of a TEA decryption round.
                    int left = (short) ((b0 << 4) + r[2]) ^ (b0 + sum);
                    int right = (b0 >>> 5) + r[3];
                    int mix = -(left ^ right);
                    b1 = (short) IntMulAdd.addThenSubtractProduct(b1, 3, -(MulAddOps.multiplyAddSubtract(b1, -4, 1, mix) | mix & 2), 1);
                    b0 -= (short) ((b1 << 4) + r[0]) ^ (sum + b1) ^ ((b1 >>> 5) + r[1]);
                    sum -= 40503;
                    ++c;
                    state = 2093236949;
                    break;
                case 1771480224:
                    // Writes the block back little-endian, over the bytes it was read from.
                    data[j] = (byte) (b0 & 0xFF);
                    data[j + 1] = (byte) ((b0 >> 8) & 0xFF);
                    data[j + 2] = (byte) (b1 & 0xFF);
                    data[j + 3] = (byte) ((b1 >> 8) & 0xFF);
                    j += 4;
                    state = -2143294076;
                    break;
                case 974072829:
                    // The tail is walked from the front with j counting down. For a length of 10,
                    // data[8] is XORed with key[2] and then data[9] with key[1].
                    j = data.length % 4;
                    state = 1734050766;
                    break;
                default:
                    state = 2093236949;
                    break;
            }
        }
    }
}
