/*
 * Reads values from a SettingsProvider's response metadata and wraps them in SecretVaultResult
 * objects, using mixBytes to transform the byte buffers that become error texts. readString and
 * readInt first pass the provider's expiry date, when expiry info is present, to TalsecWarning's
 * grace-period check. Both then cast getResponseMeta() to SettingsRegistry.Payload: readString
 * looks a key up in its headers map, and readInt returns its status code. A missing map, status
 * code or key yields an Error whose text is decoded as UTF-8 from buffers run through mixBytes.
 * mixBytes changes its data array in place and may also write to its key array.
 */
package unnamed;

import com.zallador.talsec_security.security.api.SecretVaultResult;
import com.zallador.talsec_security.security.api.TalsecWarning;

import java.nio.charset.StandardCharsets;

public class SecretVaultAccessor {
    /**
     * Shared by both readers; final, so it is fixed at construction, but public, so outside code
     * can read it.
     */
    public final SettingsProvider vault;

    public SecretVaultAccessor(SettingsProvider settings) {
        vault = settings;
    }

    public SecretVaultResult<String> readString(String key) {
        SettingsRegistry.Payload payload;

        // Runs on every call before the lookup, so the grace-period check happens even when the
        // lookup then fails.
        if (vault.getExpiryInfo() != null) {
            TalsecWarning.INSTANCE.checkGracePeriod(vault.getExpiryInfo().getExpiryDate());
        }

        payload = (SettingsRegistry.Payload) vault.getResponseMeta();
        // A null headers map is reported as its own error, and that error's text does not include
        // the requested key.
        if (payload.getHeaders() == null) {
            byte[] message = {};
            mixBytes(message, new byte[]{});
            return new SecretVaultResult.Error<>(new String(message, StandardCharsets.UTF_8).intern());
        }
        // The value is cast to String, so a key present but mapped to null falls through to the
        // missing-key error below.
        String value = (String) payload.getHeaders().get(key);
        if (value != null) {
            return new SecretVaultResult.Success<>(value);
        }
        byte[] prefix = {};
        mixBytes(prefix, new byte[]{});
        String prefixText = new String(prefix, StandardCharsets.UTF_8).intern();
        byte[] suffix = {};
        mixBytes(suffix, new byte[]{});
        // The error text is built as prefix + key + suffix, each outer part decoded from its own
        // buffer after mixBytes and interned.
        return new SecretVaultResult.Error<>(prefixText + key + new String(suffix, StandardCharsets.UTF_8).intern());
    }

    /**
     * Takes no key; the integer returned is the payload's status code, behind the same expiry
     * check and cast as readString.
     */
    public SecretVaultResult<Integer> readInt() {
        if (vault.getExpiryInfo() != null) {
            TalsecWarning.INSTANCE.checkGracePeriod(vault.getExpiryInfo().getExpiryDate());
        }

        SettingsRegistry.Payload payload = (SettingsRegistry.Payload) vault.getResponseMeta();
        if (payload.getStatusCode() == null) {
            byte[] message = {};
            mixBytes(message, new byte[]{});
            return new SecretVaultResult.Error<>(new String(message, StandardCharsets.UTF_8).intern());
        }
        return new SecretVaultResult.Success<>(payload.getStatusCode());
    }

    /**
     * Transforms {@code data} in place using {@code key}; used to decode the embedded strings.
     * Driven by a flattened state machine.
     */
    public static void mixBytes(byte[] data, byte[] key) {
        // source, keyBuf, dataBuf, offset, tail and tailIndex carry values from one loop pass to
        // the next, because each case does one step and then continues.
        byte[] source = data;
        byte[] keyBuf = null;
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] dataBuf = null;
        // Each pass turns state into a switch key. A case sets the next state and continues; a
        // case that breaks gets state -1058029970 at the bottom of the loop.
        while (true) {
            int scrambled = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xbeb383ec | scrambled) - (shifted & 0xbeb383ec | scrambled));
            int selector = -1171264002 - (folded & 2 | -130029571 - folded);
            // Reset before the switch, so a case that doesn't assign state, like the default, runs
            // the next pass from this value.
            state = 935800592;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tail;
                        double probe = (byte) keyBuf[SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length),
                                negTail * 3, 1)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // 0 - (0 - x) is x, so remainder is data.length % 4, and the test is
                        // length - remainder <= 0, meaning there is no whole 4-byte block. For
                        // example, length 10 gives 8, so blocks are processed.
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // keyBuf is the caller's key array itself, so writes to keyBuf change the
                        // caller's key.
                        keyBuf = key;
                        dataBuf = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        // (a|b)*2 - (a^b) equals a + b, so target is length - tailIndex; previous
                        // reads the same index, which makes the stored value 2 * current truncated
                        // to a byte.
                        int target = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBuf[target];
                        int lengthForRead = dataBuf.length;
                        byte previous = keyBuf[(negIndex | lengthForRead) - (0x45569591 & ~negIndex & lengthForRead) + ((negIndex | 0x45569591) & lengthForRead)];
                        keyBuf[target] = (byte) ((byte) ((byte) (previous ^ ~current) + (byte) ((byte) 2 * (byte) (previous | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // With offset a multiple of 4, these expressions give offset+3, offset+2
                        // and offset+1. For offset 4, they are 7, 6 and 5.
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuf[byte3Index];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int byte2Index = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuf[byte2Index] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int byte1Index = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuf[byte1Index] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBuf[offset] & 0xff;
                        // keyWord is assembled from the four key bytes at offset..offset+3;
                        // dataWord is assembled the same way from the data bytes at those
                        // positions.
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) dataBuf[byte3Index];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuf[byte2Index] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = dataBuf[byte1Index] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuf[offset] & 0xff;
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int dataUpper = (dataPartial ^ ~dataMid) + (dataPartial | dataMid) * 2 + 1;
                        int dataCombined = (dataUpper ^ dataByte0) + (dataUpper & dataByte0) * 2;
                        int dataWord = (dataCombined | dataLow) - (0x8249843b & ~dataLow & dataCombined) + ((dataLow | 0x8249843b) & dataCombined);
                        int mixed = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The combined word goes back into dataBuf with its low byte at offset and
                        // its high byte at byte3Index.
                        dataBuf[offset] = (byte) mixed;
                        dataBuf[byte1Index] = (byte) (mixed >>> 8);
                        dataBuf[byte2Index] = (byte) (mixed >>> 16);
                        dataBuf[byte3Index] = (byte) (mixed >>> 24);
                        // x ^ 4 + (x & 4) * 2 equals x + 4, so this advances to the next block.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        int blockRemainder = 0 - dataBuf.length % 4;
                        long position = offset;
                        // blockLimit is length - length % 4. Length 10 gives 8, so blocks start at
                        // offsets 0 and 4, and bytes 8 and 9 are left for the tail steps. State
                        // -1515449616 repeats the block step, and -10521562 ends it, as in the
                        // setup case.
                        long blockLimit = (length | blockRemainder) * 2 - (length ^ blockRemainder);
                        int more = (position < blockLimit ? -1 : position == blockLimit ? 0 : 1) >>> 31 & 1;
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
                        // tail is the count of bytes past the last whole block; a tail below 1
                        // jumps straight to state -1216566512.
                        tail = dataBuf.length % 4;
                        long remaining = tail;
                        long limit = 1;
                        int noTail = (remaining < limit ? -1 : remaining == limit ? 0 : 1) >>> 31 & 1;
                        if (noTail != 0) {
                            state = -1216566512;
                        }
                        if (noTail != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // The loop's only return, reached when the state selects this case.
                    return;
                case 1879000533:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        int position = 0 - negIndex;
                        int combined = position | length;
                        int lengthForData = dataBuf.length;
                        // (p ^ L) - (~L & p) * 2 equals L - p, so data, key and output all use
                        // index length - tailIndex.
                        byte dataByte = dataBuf[(position ^ lengthForData) - (~lengthForData & position) * 2];
                        int lengthForKey = dataBuf.length;
                        byte keyByte = keyBuf[(negIndex | lengthForKey) * 2 - (lengthForKey ^ negIndex)];
                        // ~k + 2*(k|1) equals k ^ 1 for any k, so the stored byte is key ^ data.
                        // For example, key 0x0F and data 0x3C give 0x33.
                        dataBuf[combined - position * 2 + (length ^ position ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2t is t - 1, and the step stops once tailIndex is below 2. Length
                        // 10 with tail 2 handles index 8 and then index 9.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long limit = 2;
                        int finished = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (finished != 0) {
                            state = -1216566512;
                        }
                        if (finished != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any unmatched key runs the next pass from the state 935800592 that was set
                    // at the top of the loop.
                    continue;
            }
            // Reached only from cases that break instead of continuing.
            state = -1058029970;
        }
    }
}
