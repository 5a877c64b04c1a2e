/*
 * Holds fixed constants for other code: the ints 0 to 3, boolean flags, zero-length String arrays,
 * null boxed values, and six Strings that are set only in the static block at the end. Java runs
 * static initializers in textual order, so every field above that block is set before the six
 * texts are computed. transformBytes follows the same plan as the method of that name in
 * InstallIdStore: a state loop that mixes whole 4-byte words of two arrays, then their trailing
 * bytes, and rewrites both arrays in place. Its per-word arithmetic and state constants differ.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StringConstants2 {
    /**
     * These int and boolean fields are compile-time constants, so the compiler copies their values
     * into the code that uses them, and a change here takes effect only after that code is
     * recompiled.
     */
    public static final int stateZero = 0;

    public static final int stateOne = 1;

    public static final int stateTwo = 2;

    public static final int stateThree = 3;

    /**
     * Declared without a value; assigned in the static block at the end of the class.
     */
    public static final String emptyText1;

    public static final String emptyText2;

    public static final String emptyText3;

    public static final String emptyText4;

    public static final String emptyText5;

    public static final String emptyText6;

    public static final boolean flagA = false;

    /**
     * Zero-length arrays hold nothing to change, so sharing one instance is harmless.
     */
    public static final String[] emptyArray1 = new String[0];

    public static final boolean flagB = false;

    public static final String[] emptyArray2 = new String[0];

    public static final boolean flagC = false;

    public static final String[] emptyArray3 = new String[0];

    public static final boolean flagD = true;

    /**
     * These null fields are not compile-time constants and are read at run time; unboxing any null
     * Long or Integer field throws a NullPointerException.
     */
    public static final String nullText1 = null;

    public static final Long nullLong1 = null;

    public static final String nullText2 = null;

    public static final Long nullLong2 = null;

    public static final Integer nullInt1 = null;

    public static final Integer nullInt2 = null;

    public static final Integer nullInt3 = null;

    public static final Integer nullInt4 = null;

    public static final boolean flagE = false;

    public static final Integer nullInt5 = null;

    public static final Integer nullInt6 = null;

    public static final Integer nullInt7 = null;

    public static final Integer nullInt8 = null;

    public static final boolean flagF = false;

    public static final Integer nullInt9 = null;

    public static final Integer nullInt10 = null;

    public static final Integer nullInt11 = null;

    public static final boolean flagG = false;

    public static final Integer nullInt12 = null;

    public static final Integer nullInt13 = null;

    public static final Integer nullInt14 = null;

    public static final Integer nullInt15 = null;

    public static final Integer nullInt16 = null;

    public static final Integer nullInt17 = null;

    public static final Integer nullInt18 = null;

    public static final Integer nullInt19 = null;

    public static final Integer nullInt20 = null;

    // Transforms the first array in place with the second one; the second array is changed as well.
    public static void transformBytes(byte[] transformedData, byte[] originalData) {
        byte[] source = transformedData;
        byte[] key = null;
        // Starting state; each pass derives a case label from it, and the label is what the switch
        // matches.
        int state = -1003175592;
        int remaining = 0;
        int current = 0;
        int position = 0;
        byte[] target = null;
        while (true) {
            // Equals state << 24, by the same multiply identity used in InstallIdStore.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int rotated = ~((~low | 0xbeb383ec | high) - (low & 0xbeb383ec | high));
            int mixed = -1171264002 - (rotated & 2 | -130029571 - rotated);
            // Default next state, which the default branch leaves unchanged.
            state = 935800592;
            int flag = 1;
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                case -1922532006: {
                    int length = target.length;
                    int negated = 0 - remaining;
                    double value = (byte) key[SubAddOps.subtractAndAdd(0,
                            length & 2 | MulAddOps.multiplyAddSubtract(negated, -4, 1, length), negated * 3, 1)];
                    // A comparison with NaN is always false, so the ternary yields 1, flag stays
                    // 1, and the state set at 331 is kept.
                    if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 935800592;
                    } else {
                        state = -1671996003;
                    }
                    current = remaining;
                    continue;
                }
                case -1486048729: {
                    int length = transformedData.length;
                    int rest = 0 - (0 - transformedData.length % 4);
                    // (length & ~rest) - (~length & rest) is length - rest, so a positive result
                    // means at least one whole 4-byte word exists; otherwise the word case is
                    // skipped.
                    if ((length & ~rest) - (~length & rest) <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1515449616 : 935800592;
                    if (flag == 0) {
                        state = -10521562;
                    }
                    // key and target alias the caller's arrays, so the changes that follow write
                    // into both of them.
                    key = originalData;
                    target = source;
                    position = 0;
                    continue;
                }
                case -497756741: {
                    int length = target.length;
                    int negated = 0 - current;
                    // (a | b) * 2 - (a ^ b) is a + b, so with negated = -current this is length -
                    // current; the index for otherByte reduces to the same value.
                    int keyIndex = (length | negated) * 2 - (length ^ negated);
                    byte keyByte = key[keyIndex];
                    int targetLength = target.length;
                    byte otherByte = key[(negated | targetLength) - (0x45569591 & ~negated & targetLength)
                            + ((negated | 0x45569591) & targetLength)];
                    // With both bytes equal to k, k ^ ~k is -1, so this is -1 + 2k + 1 = 2k, which
                    // doubles the key byte modulo 256.
                    key[keyIndex] = (byte) ((byte) ((byte) (otherByte ^ ~keyByte)
                            + (byte) ((byte) 2 * (byte) (otherByte | keyByte))) + (byte) 1);
                    state = 935800592;
                    continue;
                }
                case 256719606: {
                    // For a position that is a multiple of 4, idx1, idx2 and idx3 are position+1,
                    // +2 and +3, and the key and data words are assembled little-endian from them.
                    int idx3 = position - 1 - (position | 0xfffffffc);
                    byte key3 = (byte) key[idx3];
                    int keyHigh = (key3 & 0x1000000) * (key3 | 0x1000000) + (key3 & 0xfeffffff) * (~key3 & 0x1000000);
                    int plusTwo = position + 2;
                    int idx2 = plusTwo - (position & 2);
                    int key2 = key[idx2] & 0xff;
                    int key2Shifted = key2 * (~key2 & 0x10000);
                    int keyUpper = IntAddSub.addAll(key2Shifted, keyHigh, 1, -1 - key2Shifted | -1 - keyHigh);
                    int idx1 = plusTwo + (-1 - position | 0xfffffffe);
                    int key1 = key[idx1] & 0xff;
                    int key1Shifted = key1 * (~key1 & 0x100);
                    int keyUpper3 = key1Shifted - 1 - (~keyUpper | key1Shifted);
                    int key0 = key[position] & 0xff;
                    int keyWord = ~((key0 | (~keyUpper3 | 0xd2faa664)) - (keyUpper3 & 0xd2faa664 | key0));
                    byte data3 = (byte) target[idx3];
                    int dataHigh = (data3 & 0x1000000) * (data3 | 0x1000000) + (data3 & 0xfeffffff) * (~data3 & 0x1000000);
                    int data2 = target[idx2] & 0xff;
                    int data2Shifted = data2 * (~data2 & 0x10000);
                    int data1 = target[idx1] & 0xff;
                    int data1Shifted = data1 * (~data1 & 0x100);
                    int data0 = target[position] & 0xff;
                    double wordValue = keyWord;
                    // As with the other NaN comparisons, the shift count is 0.
                    int shiftedKey = keyWord << ((wordValue < Double.NaN ? -1 : wordValue == Double.NaN ? 0 : 1) >>> 31);
                    int step1 = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                    int step2 = (step1 ^ ~data2Shifted) + (step1 | data2Shifted) * 2 + 1;
                    int step3 = (step2 ^ data0) + (step2 & data0) * 2;
                    int dataWord = (step3 | data1Shifted) - (0x8249843b & ~data1Shifted & step3)
                            + ((data1Shifted | 0x8249843b) & step3);
                    int mixedWord = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                    target[position] = (byte) mixedWord;
                    target[idx1] = (byte) (mixedWord >>> 8);
                    target[idx2] = (byte) (mixedWord >>> 16);
                    target[idx3] = (byte) (mixedWord >>> 24);
                    // Advances position by 4 to the next word.
                    position = (position ^ 4) + (position & 4) * 2;
                    int length = target.length;
                    int negRest = 0 - target.length % 4;
                    long pos = position;
                    // (a | b) * 2 - (a ^ b) is a + b, so this is length - length % 4; for length 7
                    // the limit is 4 and one word runs.
                    long limit = (length | negRest) * 2 - (length ^ negRest);
                    int more = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
                    if (more != 0) {
                        state = -1515449616;
                    } else {
                        state = 935800592;
                    }
                    if (more != 0) {
                        continue;
                    }
                    state = -10521562;
                    continue;
                }
                case 1429728656: {
                    // A remainder below 1 moves to the end state; otherwise the break sends the
                    // loop on to the trailing bytes.
                    remaining = target.length % 4;
                    long rest = remaining;
                    long one = 1;
                    int less = (rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1;
                    if (less != 0) {
                        state = -1216566512;
                    }
                    if (less != 0) {
                        continue;
                    }
                    break;
                }
                case 1870596681:
                    return;
                case 1879000533: {
                    int length = target.length;
                    int negated = 0 - current;
                    int back = 0 - negated;
                    int combined = back | length;
                    int dataLength = target.length;
                    // Both reads use index length - current; the write index combined - 2c +
                    // (length ^ c ^ combined) also reduces to length - current, since combined ^
                    // length ^ c is length & c.
                    byte dataByte = target[(back ^ dataLength) - (~dataLength & back) * 2];
                    int targetLength = target.length;
                    byte keyByte = key[(negated | targetLength) * 2 - (targetLength ^ negated)];
                    target[combined - back * 2 + (length ^ back ^ combined)] = (byte) ((byte) ~keyByte
                            + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                    // ~c + 2c is c - 1.
                    remaining = ~current + current * 2;
                    long cur = current;
                    long two = 2;
                    // Stops once current is below 2, so the last step handled byte length - 1.
                    int less = (cur < two ? -1 : cur == two ? 0 : 1) >>> 31 & 1;
                    if (less != 0) {
                        state = -1216566512;
                    }
                    if (less != 0) {
                        continue;
                    }
                    break;
                }
                default:
                    continue;
            }
            // Cases that break out of the switch, rather than continue, all end up with this
            // state.
            state = -1058029970;
        }
    }

    static {
        // The same steps as in InstallIdStore: transform in place, decode as UTF-8, then intern.
        byte[] firstBytes = {};
        transformBytes(firstBytes, new byte[] {  });
        Charset charset = StandardCharsets.UTF_8;
        emptyText1 = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        transformBytes(secondBytes, new byte[] {  });
        emptyText2 = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        transformBytes(thirdBytes, new byte[] {  });
        emptyText3 = new String(thirdBytes, charset).intern();
        byte[] fourthBytes = {};
        transformBytes(fourthBytes, new byte[] {  });
        emptyText4 = new String(fourthBytes, charset).intern();
        byte[] fifthBytes = {};
        transformBytes(fifthBytes, new byte[] {  });
        emptyText5 = new String(fifthBytes, charset).intern();
        byte[] sixthBytes = {};
        transformBytes(sixthBytes, new byte[] {  });
        emptyText6 = new String(sixthBytes, charset).intern();
    }
}
