/*
 * Stores two counters and two matching millisecond timestamps as strings in a StringTransform,
 * reached through a lazily created shared instance. Each key is rebuilt at call time by decode,
 * which copies an encoded byte array and runs unpack over it with a key array. Calls that pass
 * identical arrays get identical keys, and that is how readers and writers reach the same slot.
 * incrementCounter works with readCounter, resetMarker and the time slot read by readLongValue;
 * bumpCounter works with readSecondCounter, resetFlag and the slot read by readTimestamp. A
 * missing value reads as zero or null.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class KeyValueStore {
    static {
        // Class initialisation decodes four shared string constants once. They are assigned here,
        // before their declarations, which Java allows for simple assignment.
        keyA = decode(new byte[]{}, new byte[]{});

        keyB = decode(new byte[]{}, new byte[]{});

        keyC = decode(new byte[]{}, new byte[]{});

        keyD = decode(new byte[]{}, new byte[]{});
    }
    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    public static volatile KeyValueStore instance;
    public final StringTransform store;
    public static final String keyA;
    public static final String keyB;
    public static final String keyC;
    public static final String keyD;

    public KeyValueStore(StringTransform store) {
        this.store = store;
    }

    /**
     * Only the first call's store is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static KeyValueStore getInstance(StringTransform store) {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore(store);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the slot that recordTime writes, since both pass the same encoded and key arrays.
     * Returns null when the slot is absent, and throws NumberFormatException if the stored text is
     * not a long.
     */
    public Long readLongValue() {
        String keyStr = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 0, 0, 0});
        String value = store.transform(keyStr);
        return value != null ? Long.parseLong(value) : null;
    }

    /**
     * Overwrites the counter slot shared with readCounter and incrementCounter, so the next
     * readCounter parses whatever value is stored here.
     */
    public void resetMarker() {
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99});
        String value = decode(new byte[]{}, new byte[]{});
        store.store(key, value);
    }

    /**
     * Stamps the time first, then reads the count, adds one and writes it back. Example: a stored
     * "4" becomes "5" and 5 is returned; an absent slot reads as 0, so "1" is stored.
     */
    public int incrementCounter() {
        recordTime();
        int count = readCounter();
        count++;

        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99});
        String value = String.valueOf(count);
        store.store(key, value);

        return count;
    }

    /**
     * Stores System.currentTimeMillis as decimal text and returns that same value, so the caller
     * and readLongValue see one instant.
     */
    public long recordTime() {
        long time = System.currentTimeMillis();
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 0, 0, 0});
        String value = String.valueOf(time);
        store.store(key, value);
        return time;
    }

    /**
     * A missing slot counts as zero; a non-numeric stored value throws NumberFormatException.
     */
    public int readCounter() {
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99});
        String value = store.transform(key);
        return value != null ? Integer.parseInt(value) : 0;
    }
    /**
     * Like recordTime, but writes the nine-byte slot that readTimestamp reads and that bumpCounter
     * updates.
     */
    public long recordTimestamp() {
        long time = System.currentTimeMillis();
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99, 0});
        String value = String.valueOf(time);
        store.store(key, value);
        return time;
    }

    public Long readTimestamp() {
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99, 0});
        String value = store.transform(key);
        return value != null ? Long.parseLong(value) : null;
    }
    /**
     * Overwrites the second counter's slot, the one that readSecondCounter and bumpCounter use.
     */
    public void resetFlag() {
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99, 0, 0});
        String value = decode(new byte[]{}, new byte[]{});
        store.store(key, value);
    }

    public int readSecondCounter() {
        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99, 0, 0});
        String value = store.transform(key);
        return value != null ? Integer.parseInt(value) : 0;
    }

    /**
     * Mirrors incrementCounter for the second counter: it records the timestamp through
     * recordTimestamp, then reads, adds one and stores. Example: an absent slot reads as 0, so 1
     * is stored and returned.
     */
    public int bumpCounter() {
        recordTimestamp();
        int count = readSecondCounter();
        count++;

        String key = decode(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new byte[]{92, 18, -114, -99, 92, 18, -114, -99, 0, 0});
        String value = String.valueOf(count);
        store.store(key, value);

        return count;
    }

    // Decodes buf in place with secret; the control flow is a flattened state machine.
    public static void unpack(byte[] buf, byte[] secret) {
        // These names alias the caller's arrays, so each write to target lands in buf and each
        // write to keyBytes lands in secret.
        byte[] data = buf;
        byte[] keyBytes = null;
        // Starting state. On each pass a dispatch value is mixed from state, and the chosen case
        // sets state for the next pass.
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int pos = 0;
        byte[] target = null;
        while (true) {
            int rotated = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | rotated) - (shifted & 0xbeb383ec | rotated));
            int next = -1171264002 - (mixed & 2 | -130029571 - mixed);
            // Set before the switch so that the default branch, which only continues, still
            // carries a defined state.
            state = 935800592;
            int flag = 1;
            switch (0xbdd888e4 ^ ~next + (next | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        // For any double, both d < NaN and d == NaN are false, so the comparison
                        // yields 1, flag stays 1 and state becomes 935800592.
                        double d = (byte) keyBytes[SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length),
                                negTail * 3, 1)];
                        if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        // Copies tail into tailIndex, the position counter that the tail cases
                        // read.
                        tailIndex = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = buf.length;
                        int remainder = 0 - (0 - buf.length % 4);
                        // (length & ~r) - (~length & r) equals length - r, the number of bytes in
                        // whole 4-byte words. Length 7 gives 7 - 3 = 4, so the word loop runs;
                        // length 3 gives 0 and skips it.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // Binds the two working arrays and starts the word cursor at byte 0.
                        keyBytes = secret;
                        target = data;
                        pos = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        // (a | b) * 2 - (a ^ b) equals a + b, so with b = -tailIndex the index is
                        // length - tailIndex. This case writes into keyBytes, which is the
                        // caller's secret.
                        int index = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        byte other = keyBytes[(negIndex | length1) - (0x45569591 & ~negIndex & length1) + ((negIndex | 0x45569591) & length1)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For a pos that is a multiple of 4, idx3, idx2 and idx1 come out as
                        // pos+3, pos+2 and pos+1. For pos 4, 4|0xfffffffc is -4, so idx3 = 4 - 1 +
                        // 4 = 7.
                        int idx3 = pos - 1 - (pos | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int posPlus2 = pos + 2;
                        int idx2 = posPlus2 - (pos & 2);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                        int idx1 = posPlus2 + (-1 - pos | 0xfffffffe);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyHigh = keyPart1 - 1 - (~keyUpper | keyPart1);
                        // The four key bytes at pos through pos+3 are folded into keyWord, and the
                        // four data bytes below are folded into dataWord, before
                        // LinearArithmetic.combine merges the two.
                        int keyByte0 = keyBytes[pos] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyHigh | 0xd2faa664)) - (keyHigh & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) target[idx3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[idx2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = target[idx1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[pos] & 0xff;
                        double d = keyWord;
                        // The NaN comparison always yields 1, and 1 >>> 31 is 0, so the shift is
                        // by zero and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) >>> 31);
                        int sum3 = -659933419 - (1983400305 - dataPart3 | dataPart3 & 2);
                        int sum2 = (sum3 ^ ~dataPart2) + (sum3 | dataPart2) * 2 + 1;
                        int sum0 = (sum2 ^ dataByte0) + (sum2 & dataByte0) * 2;
                        int dataWord = (sum0 | dataPart1) - (0x8249843b & ~dataPart1 & sum0) + ((dataPart1 | 0x8249843b) & sum0);
                        int word = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result is written back little-endian: the low byte goes to pos and
                        // the high byte to pos+3.
                        target[pos] = (byte) word;
                        target[idx1] = (byte) (word >>> 8);
                        target[idx2] = (byte) (word >>> 16);
                        target[idx3] = (byte) (word >>> 24);
                        // (pos ^ 4) + (pos & 4) * 2 equals pos + 4 here, which moves on by one
                        // word.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long current = pos;
                        // limit is length - length % 4, the end of the last whole word. Length 10
                        // gives limit 8, so the words at 0 and 4 are processed and bytes 8 and 9
                        // are left to the tail cases.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                case 1429728656:
                    {
                        // tail counts the bytes left after the whole words. Zero means none are
                        // left (for example length 8), and the code then moves to state
                        // -1216566512.
                        tail = target.length % 4;
                        long remaining = tail;
                        long one = 1;
                        int done = (remaining < one ? -1 : remaining == one ? 0 : 1) >>> 31 & 1;
                        if (done != 0) {
                            state = -1216566512;
                        }
                        if (done != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // The only return in the loop.
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int length1 = target.length;
                        // All three indices reduce to length - tailIndex. (byte)~k + 2*(k|1)
                        // equals k ^ 1 and the final ^ 1 cancels it, so the byte is XORed with the
                        // key byte at the same position.
                        byte value = target[(index ^ length1) - (~length1 & index) * 2];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(negIndex | length2) * 2 - (length2 ^ negIndex)];
                        target[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ value ^ 1);
                        // ~t + 2t equals t - 1, so the tail position counts down. The tail work
                        // ends once tailIndex drops below 2, after the byte at length - 1.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long two = 2;
                        int done = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        if (done != 0) {
                            state = -1216566512;
                        }
                        if (done != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    continue;
            }
            // Every case that breaks instead of continuing resumes from this state.
            state = -1058029970;
        }
    }

    /**
     * Decodes a copy, so the encoded array passed in stays unchanged. The result is interned, so
     * repeated decodes of one key share a single String instance.
     */
    private static String decode(byte[] encoded, byte[] key) {
        byte[] tmp = Arrays.copyOf(encoded, encoded.length);
        unpack(tmp, key);
        return new String(tmp, StandardCharsets.UTF_8).intern();
    }

}
