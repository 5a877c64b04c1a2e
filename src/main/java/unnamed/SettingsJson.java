/*
 * Supplies string keys and serialises device security data as JSON. Sixteen string constants are
 * set up once in the static initializer, and toJson builds a new object on each call, decoding
 * every key on the spot through the same transformBytes pass. transformBytes rewrites its data
 * array in place as a loop over a state value: each pass picks a switch case from the state, and
 * each case does one piece of work and sets the next state. The pieces are setup, whole 4-byte
 * words combined with key words, then the leftover tail bytes, until the returning case is
 * reached.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsJson {

    public static final String KEY_1;
    public static final String KEY_10;
    public static final String KEY_11;
    public static final String KEY_12;
    public static final String KEY_13;
    public static final String KEY_14;
    public static final String KEY_15;
    public static final String KEY_16;
    public static final String KEY_2;
    public static final String KEY_3;
    public static final String KEY_4;
    public static final String KEY_5;
    public static final String KEY_6;
    public static final String KEY_7;
    public static final String KEY_8;
    public static final String KEY_9;

    static {
        // Every constant is built the same way: decode the array in place, read it as UTF-8 and
        // intern it so that equal values share one String instance.
        byte[] key1Bytes = {};
        transformBytes(key1Bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        KEY_1 = new String(key1Bytes, charset).intern();
        byte[] key2Bytes = {};
        transformBytes(key2Bytes, new byte[]{});
        KEY_2 = new String(key2Bytes, charset).intern();
        byte[] key3Bytes = {};
        transformBytes(key3Bytes, new byte[]{});
        KEY_3 = new String(key3Bytes, charset).intern();
        byte[] key4Bytes = {};
        transformBytes(key4Bytes, new byte[]{});
        KEY_4 = new String(key4Bytes, charset).intern();
        byte[] key5Bytes = {};
        transformBytes(key5Bytes, new byte[]{});
        KEY_5 = new String(key5Bytes, charset).intern();
        byte[] key6Bytes = {};
        transformBytes(key6Bytes, new byte[]{});
        KEY_6 = new String(key6Bytes, charset).intern();
        byte[] key7Bytes = {};
        transformBytes(key7Bytes, new byte[]{});
        KEY_7 = new String(key7Bytes, charset).intern();
        byte[] key8Bytes = {};
        transformBytes(key8Bytes, new byte[]{});
        KEY_8 = new String(key8Bytes, charset).intern();
        byte[] key9Bytes = {};
        transformBytes(key9Bytes, new byte[]{});
        KEY_9 = new String(key9Bytes, charset).intern();
        byte[] key10Bytes = {};
        transformBytes(key10Bytes, new byte[]{});
        KEY_10 = new String(key10Bytes, charset).intern();
        byte[] key11Bytes = {};
        transformBytes(key11Bytes, new byte[]{});
        KEY_11 = new String(key11Bytes, charset).intern();
        byte[] key12Bytes = {};
        transformBytes(key12Bytes, new byte[]{});
        KEY_12 = new String(key12Bytes, charset).intern();
        byte[] key13Bytes = {};
        transformBytes(key13Bytes, new byte[]{});
        KEY_13 = new String(key13Bytes, charset).intern();
        byte[] key14Bytes = {};
        transformBytes(key14Bytes, new byte[]{});
        KEY_14 = new String(key14Bytes, charset).intern();
        byte[] key15Bytes = {};
        transformBytes(key15Bytes, new byte[]{});
        KEY_15 = new String(key15Bytes, charset).intern();
        byte[] key16Bytes = {};
        transformBytes(key16Bytes, new byte[]{});
        KEY_16 = new String(key16Bytes, charset).intern();
    }

    // Decodes data in place using key; runs as a state machine driven by state.
    public static void transformBytes(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remaining = 0;
        // Each case assigns the next state, and case -1135475043 returns. A case that breaks, or
        // an unmatched value, falls to the assignment after the switch, which sets -365117735.
        int state = 1516727821;
        byte[] buffer = null;

        while (true) {
            // Both products together equal state << 24. With bit 24 set, the first term is state
            // times 0x1000000 and the second is zero. Otherwise the first is zero and the second
            // is state times 0x1000000.
            int scrambled = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~scrambled & high, high, scrambled, (scrambled | 0x26cc2060) & high);
            // (a ^ b) + (a & b) * 2 equals a + b, so selector is mixed + 0x264c5215 with 32-bit
            // wraparound.
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            // ~s + (s | 1) * 2 equals s ^ 1 (odd s gives s - 1, even s gives s + 1), so the label
            // is selector ^ 1 ^ 0x3962f1ef.
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        // Reduces to length - tail, for example 10 - 2 = 8.
                        int position = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[position];
                        int otherLength = buffer.length;
                        int tailValue = 0 - negTail;
                        int orValue = tailValue | otherLength;
                        byte other = keyBytes[IntMulAdd.addThenSubtractProduct(tailValue, 2, orValue, otherLength ^ tailValue ^ orValue)];
                        // 2 * (a | b) - (a ^ b) equals a + b, so this key byte becomes the byte
                        // sum of two key bytes; the key array is modified as well as data.
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // remaining is length % 4, for example 2 for length 10. When it is 0,
                        // control goes to -458924450; otherwise the break leads to -365117735.
                        remaining = buffer.length % 4;
                        long value = remaining;
                        long limit = 1;
                        if (((value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // offset is a multiple of 4 here. offset | 0xfffffffd is then -3 and
                        // offset | 0xfffffffe is -2, so index2 and index1 below resolve to offset
                        // + 2 and offset + 1.
                        int index3 = IntAddSub.addThenSubtract(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) keyBytes[index3];
                        // Same identity as the state step, giving keyTop << 24. Bytes 2 and 1 are
                        // multiplied by 0x10000 and 0x100, because a value below 256 has bits 16
                        // and 8 clear, and these pieces are merged with byte 0 into keyWord.
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetBefore = offset - 1;
                        int index2 = offsetBefore - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = IntAddSub.addAll(keyShift2, keyTopShifted, 1, -1 - keyShift2 | -1 - keyTopShifted);
                        int index1 = offsetBefore - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = keyShift1 - 1 - (~keyHigh | keyShift1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = IntAddSub.addAll(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                        // The data word is read from the same four positions as the key word, so
                        // key must reach at least as far as the data being processed.
                        byte dataTop = (byte) buffer[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataHigh = (dataByte2 * (~dataByte2 & 0x10000) & ~dataTopShifted) + dataTopShifted;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = ~((~dataShift1 | 0x3652d953 | dataHigh) - (dataShift1 & 0x3652d953 | dataHigh));
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataWord = ~((~dataUpper | 0x557285b4 | dataByte0) - (dataUpper & 0x557285b4 | dataByte0));
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, its bit 31
                        // is 0 and the shift count is zero: keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjusted = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // a + b - (a & b) * 2 equals a ^ b. The result is written back
                        // little-endian, with its lowest byte at offset.
                        int result = adjusted + dataWord - (adjusted & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Equals offset + 4 while offset is a multiple of 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        // The loop repeats with -1605440657, the same state used to enter it,
                        // while offset is below a bound derived from length and length % 4.
                        // Otherwise it moves on with -169475207.
                        long bound = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int more = (position < bound ? -1 : position == bound ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // The expression equals length - length % 4, the bytes covered by whole
                        // words. For lengths 0 to 3 it is 0 and the word loop is skipped; for
                        // length 10 it is 8 and the loop is entered.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Set on both paths, so the word and tail steps always see the caller's
                        // arrays and start at offset zero.
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int tailValue = 0 - negTail;
                        int readLength = buffer.length;
                        // Every index here reduces to length - tail: (a | b) * 2 - (a ^ b) and (a
                        // ^ b) + (a & b) * 2 are a + b with b = -tail, and (a ^ b) - (~a & b) * 2
                        // is a - b.
                        byte current = buffer[(readLength | negTail) * 2 - (readLength ^ negTail)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ keyLength) + (keyLength & negTail) * 2];
                        // (k - c) + 2 * (~k & c) equals k ^ c, so the data byte is XORed with the
                        // key byte at the same index.
                        buffer[(length ^ tailValue) - (~length & tailValue) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        remaining = IntMulAdd.multiplyThenAdd(tail, 3, ~tail * 2, 1);
                        long value = tail;
                        long limit = 2;
                        // tail below 2 sends control to -458924450; otherwise the break leads to
                        // -365117735.
                        if (((value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRemaining = 0 - remaining;
                        double keyValue = (byte) keyBytes[(length | negRemaining) - (0x9dab291 & ~negRemaining & length) + ((negRemaining | 0x9dab291) & length)];
                        // The NaN comparison always yields 1, so flag stays 1 and the next state
                        // is -746753280; tail takes the value of remaining.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = remaining;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    /**
     * Each key is decoded like the static constants. Eight getters fill the top level, six more
     * fill a nested object that is stored under its own key, and the security patch entry goes
     * last. JSONException from put propagates to the caller.
     */
    public static JSONObject toJson(DeviceSecurityInfo deviceInfo) throws JSONException {
        JSONObject jsonResult = new JSONObject();
        byte[] rootStatusKey = {};
        transformBytes(rootStatusKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        jsonResult.put(new String(rootStatusKey, charset).intern(), deviceInfo.checkRootStatus());
        byte[] biometricStatusKey = {};
        transformBytes(biometricStatusKey, new byte[]{});
        jsonResult.put(new String(biometricStatusKey, charset).intern(), deviceInfo.getBiometricStatus());
        byte[] biometricInfoKey = {};
        transformBytes(biometricInfoKey, new byte[]{});
        jsonResult.put(new String(biometricInfoKey, charset).intern(), deviceInfo.getBiometricInfo());
        byte[] adbStatusKey = {};
        transformBytes(adbStatusKey, new byte[]{});
        jsonResult.put(new String(adbStatusKey, charset).intern(), deviceInfo.getAdbStatus());
        byte[] playServicesKey = {};
        transformBytes(playServicesKey, new byte[]{});
        jsonResult.put(new String(playServicesKey, charset).intern(), deviceInfo.getPlayServicesAvailable());
        byte[] packageInstalledKey = {};
        transformBytes(packageInstalledKey, new byte[]{});
        jsonResult.put(new String(packageInstalledKey, charset).intern(), deviceInfo.getPackageInstalled());
        byte[] unknownSourcesKey = {};
        transformBytes(unknownSourcesKey, new byte[]{});
        jsonResult.put(new String(unknownSourcesKey, charset).intern(), deviceInfo.getUnknownSourcesStatus());
        byte[] developerOptionsKey = {};
        transformBytes(developerOptionsKey, new byte[]{});
        jsonResult.put(new String(developerOptionsKey, charset).intern(), deviceInfo.getDeveloperOptionsStatus());
        JSONObject rootDetail = new JSONObject();
        byte[] buildTagsKey = {};
        transformBytes(buildTagsKey, new byte[]{});
        rootDetail.put(new String(buildTagsKey, charset).intern(), deviceInfo.getBuildTags());
        byte[] securityInfoKey = {};
        transformBytes(securityInfoKey, new byte[]{});
        rootDetail.put(new String(securityInfoKey, charset).intern(), deviceInfo.getSecurityInfoText());
        byte[] romPropertyKey = {};
        transformBytes(romPropertyKey, new byte[]{});
        rootDetail.put(new String(romPropertyKey, charset).intern(), deviceInfo.getRomProperty());
        byte[] rootFileKey = {};
        transformBytes(rootFileKey, new byte[]{});
        rootDetail.put(new String(rootFileKey, charset).intern(), deviceInfo.getRootFileStatus());
        byte[] reflectiveCheckAKey = {};
        transformBytes(reflectiveCheckAKey, new byte[]{});
        rootDetail.put(new String(reflectiveCheckAKey, charset).intern(), deviceInfo.getReflectiveCheckA());
        byte[] reflectiveCheckBKey = {};
        transformBytes(reflectiveCheckBKey, new byte[]{});
        rootDetail.put(new String(reflectiveCheckBKey, charset).intern(), deviceInfo.getReflectiveCheckB());
        byte[] rootDetailKey = {};
        transformBytes(rootDetailKey, new byte[]{});
        jsonResult.put(new String(rootDetailKey, charset).intern(), rootDetail);
        byte[] securityPatchKey = {};
        transformBytes(securityPatchKey, new byte[]{});
        jsonResult.put(new String(securityPatchKey, charset).intern(), deviceInfo.getSecurityPatch());
        return jsonResult;
    }
}
