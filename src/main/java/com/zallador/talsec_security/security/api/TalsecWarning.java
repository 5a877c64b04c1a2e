/*
 * Holds a single shared instance that logs an error once a given expiry time has passed.
 * decodeBytes rebuilds the four message pieces and the log tag from byte arrays at each call. Its
 * layout follows the other decoder: a state loop handles whole 4-byte groups, then the trailing
 * bytes, using its own constants and helper arithmetic. checkGracePeriod joins the decoded pieces
 * in order as the message.
 */
package com.zallador.talsec_security.security.api;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.nio.charset.StandardCharsets;

import unnamed.IntAddSub;
import unnamed.LinearArithmetic;
import unnamed.MulAddOps;
import unnamed.SubAddOps;

public final class TalsecWarning {
    /**
     * Assigned once in the static initializer and never replaced.
     */
    public static final TalsecWarning INSTANCE;

    // Decodes the given bytes in place with the key.
    public static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuffer = null;
        int state = -1003175592;
        int remaining = 0;
        int tailOffset = 0;
        int offset = 0;
        byte[] buffer = null;
        // Each pass derives a case key from state, and cases set state to choose the next case.
        // The loop ends only in the returning case.
        while (true) {
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = ~((~shifted | 0xbeb383ec | highBits) - (shifted & 0xbeb383ec | highBits));
            int mixed = -1171264002 - (combined & 2 | -130029571 - combined);
            // Fallback state for the next pass. The default case keeps it unchanged.
            state = 935800592;
            int flag = 1;
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negRemaining = 0 - remaining;
                        double keyValue = (byte) keyBuffer[SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemaining, -4, 1, length),
                                negRemaining * 3, 1)];
                        // Any comparison with NaN is false, so flag stays 1 and state becomes
                        // 935800592.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        // The tail countdown starts from the number of trailing bytes.
                        tailOffset = remaining;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        // Equals length - length % 4. With no whole group (e.g. 2 bytes) flag is 0
                        // and state goes to -10521562.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // Binds the working buffers and starts the group walk at offset 0.
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negOffset = 0 - tailOffset;
                        // (length | neg) * 2 - (length ^ neg) is length + neg, so this is index
                        // buffer.length - tailOffset.
                        int index = (length | negOffset) * 2 - (length ^ negOffset);
                        byte current = keyBuffer[index];
                        int nextLength = buffer.length;
                        byte next = keyBuffer[(negOffset | nextLength) - (0x45569591 & ~negOffset & nextLength)
                                + ((negOffset | 0x45569591) & nextLength)];
                        keyBuffer[index] = (byte) ((byte) ((byte) (next ^ ~current) + (byte) ((byte) 2 * (byte) (next | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                // Handles one whole 4-byte group. For offset 8, index2 is 8 + 2 - (8 & 2) = 10 and
                // index1 is 9. Key and data bytes are packed into words, combined by the helper,
                // and written back lowest byte first.
                case 256719606:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        double keyValue = keyWord;
                        // NaN comparisons are always false, so the shift amount is 1 >>> 31, zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataUpper = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int dataUpperMid = (dataUpper ^ ~dataMid) + (dataUpper | dataMid) * 2 + 1;
                        int dataPartial = (dataUpperMid ^ dataByte0) + (dataUpperMid & dataByte0) * 2;
                        int dataWord = (dataPartial | dataLow) - (0x8249843b & ~dataLow & dataPartial)
                                + ((dataLow | 0x8249843b) & dataPartial);
                        int result = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = 0 - buffer.length % 4;
                        long current = offset;
                        // (a | b) * 2 - (a ^ b) is a + b, giving the length rounded down to a
                        // multiple of 4.
                        long limit = (length | negTail) * 2 - (length ^ negTail);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        // It loops to the next group while offset is below that limit. Otherwise
                        // it moves on through state -10521562.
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
                        // Trailing bytes after the last whole group. With none, done stays 0 and
                        // the break leads on.
                        remaining = buffer.length % 4;
                        long current = remaining;
                        long limit = 1;
                        int done = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (done != 0) {
                            state = -1216566512;
                        }
                        if (done != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        // Handles one trailing byte. Data and key are both read at buffer.length -
                        // tailOffset, because (p ^ d) - 2 * (~d & p) equals d - p.
                        int length = buffer.length;
                        int negOffset = 0 - tailOffset;
                        int position = 0 - negOffset;
                        int combinedLength = position | length;
                        int dataLength = buffer.length;
                        byte dataByte = buffer[(position ^ dataLength) - (~dataLength & position) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(negOffset | keyLength) * 2 - (keyLength ^ negOffset)];
                        buffer[combinedLength - position * 2 + (length ^ position ^ combinedLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2t equals t - 1, so tailOffset 2 leaves remaining at 1.
                        remaining = ~tailOffset + tailOffset * 2;
                        long current = tailOffset;
                        long limit = 2;
                        // Ends the tail once tailOffset < 2, so every trailing byte is visited
                        // once.
                        int done = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
            // Reached only after a break out of the switch.
            state = -1058029970;
        }
    }

    static {
        INSTANCE = new TalsecWarning();
    }

    public final void checkGracePeriod(final Long expirationTime) {
        // A null expiry disables the check, and nothing is logged.
        if (expirationTime != null) {
            final long expTimeMilis = expirationTime;
            final long currentTimeMilis = System.currentTimeMillis();
            // The comparison is strict. With expiry 1000, a clock of 1000 logs nothing and 1001
            // logs.
            final boolean condition = currentTimeMilis > expTimeMilis;
            if (condition) {
                byte[] firstBytes = {};
                byte[] firstKey = {};
                // Each call decodes a fresh array in place, so every expired check decodes the
                // pieces again.
                decodeBytes(firstBytes, firstKey);
                String first = new String(firstBytes, StandardCharsets.UTF_8).intern();
                byte[] secondBytes = {};
                byte[] secondKey = {};
                decodeBytes(secondBytes, secondKey);
                String second = new String(secondBytes, StandardCharsets.UTF_8).intern();
                byte[] thirdBytes = {};
                byte[] thirdKey = {};
                decodeBytes(thirdBytes, thirdKey);
                String third = new String(thirdBytes, StandardCharsets.UTF_8).intern();
                byte[] fourthBytes = {};
                byte[] fourthKey = {};
                decodeBytes(fourthBytes, fourthKey);
                String fourth = new String(fourthBytes, StandardCharsets.UTF_8).intern();
                byte[] tagBytes = {};
                byte[] tagKey = {};
                decodeBytes(tagBytes, tagKey);
                // The tag bytes are decoded last, and the four pieces are joined in order as one
                // message.
                LogInstrumentation.e(new String(tagBytes, StandardCharsets.UTF_8).intern(), first + second + third + fourth);
            }
        }
    }
}
