/*
 * Abstract base for events serialized to JSON. It adds an app context, a result holder, a metrics
 * registry and a config version to the fields its parent serializes. Each string key and fixed
 * value starts as a byte array that decode rewrites in place with a key; the result is then turned
 * into UTF-8 text and interned. The static block decodes ten shared constants once at class load,
 * while toJson and getEventName decode their own keys on every call.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent extends DeviceInfoBase {
    public static final String firstConstant;
    public static final String secondConstant;
    public static final String thirdConstant;
    public static final String fourthConstant;
    public static final String fifthConstant;
    public static final String sixthConstant;
    public static final String seventhConstant;
    public static final String eighthConstant;
    /**
     * Kept here as well as passed to the parent, so toJson and getEventName can read the session
     * id, user agent and request params from it.
     */
    public final AppContext infoProvider;
    public static final String ninthConstant;
    public static final String tenthConstant;
    /**
     * Supplies both the primary-settings entry and the whole-pair entry in toJson.
     */
    public final ResultHolder report;
    public final MetricsRegistry eventStore;
    public final String configVersion;

    static {
        byte[] firstBytes = {};
        decode(firstBytes,
                new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstConstant = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        secondConstant = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decode(thirdBytes, new byte[]{});
        thirdConstant = new String(thirdBytes, charset).intern();
        byte[] fourthBytes = {};
        decode(fourthBytes, new byte[]{});
        fourthConstant = new String(fourthBytes, charset).intern();
        byte[] fifthBytes = {};
        decode(fifthBytes, new byte[]{});
        fifthConstant = new String(fifthBytes, charset).intern();
        byte[] sixthBytes = {};
        decode(sixthBytes, new byte[]{});
        sixthConstant = new String(sixthBytes, charset).intern();
        byte[] seventhBytes = {};
        decode(seventhBytes, new byte[]{});
        seventhConstant = new String(seventhBytes, charset).intern();
        byte[] eighthBytes = {};
        decode(eighthBytes, new byte[]{});
        eighthConstant = new String(eighthBytes, charset).intern();
        byte[] ninthBytes = {};
        decode(ninthBytes, new byte[]{});
        ninthConstant = new String(ninthBytes, charset).intern();
        byte[] tenthBytes = {};
        decode(tenthBytes, new byte[]{});
        tenthConstant = new String(tenthBytes, charset).intern();
    }

    /**
     * hasToken goes only to the parent constructor; the four final fields are assigned after super
     * returns.
     */
    public BaseEvent(AppContext infoProvider, ResultHolder report, MetricsRegistry eventStore,
              String configVersion, boolean hasToken) {
        super(infoProvider, hasToken);
        this.infoProvider = infoProvider;
        this.report = report;
        this.eventStore = eventStore;
        this.configVersion = configVersion;
    }

    // Decodes data in place with the given key, driven by a flattened state machine.
    public static void decode(byte[] data, byte[] key) {
        // buffer aliases data and keyBuffer aliases key, so callers read the result from the array
        // they passed in, and the key-mixing step also writes into the caller's key array.
        byte[] source = data;
        byte[] keyBuffer = null;
        // Only state decides which block runs next: each pass mixes it into a selector, the switch
        // maps the selector to a case, and unmatched values fall to default, which loops again.
        int state = -1003175592;
        int tailCount = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMix = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
            int selector = -1171264002 - (stateMix & 2 | -130029571 - stateMix);
            // Reset before every dispatch, so a block that sets no next state of its own falls
            // back to this value.
            state = 935800592;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                // Every comparison with NaN is false, so the ternary yields 1, flag stays 1 and
                // the next state is always 935800592; tailIndex then takes the current tailCount.
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailCount;
                        double keyValue = (byte) keyBuffer[SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length),
                                negTail * 3, 1)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                // Setup binds buffer and keyBuffer to the arguments and starts offset at 0.
                // (length & ~r) - (~length & r) equals length - r, so flag is 0 when fewer than
                // four bytes exist: length 3 gives 3 - 3 = 0, which skips the four-byte loop.
                case -1486048729:
                    {
                        int length = data.length;
                        int lengthRemainder = 0 - (0 - data.length % 4);
                        if ((length & ~lengthRemainder) - (~length & lengthRemainder) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                // keyIndex reduces to length - tailIndex, and the key byte there is replaced by a
                // mix of itself and a second key byte, so later tail bytes depend on earlier key
                // updates.
                case -497756741:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = (length | negIndex) * 2 - (length ^ negIndex);
                        byte keyByte = keyBuffer[keyIndex];
                        int bufferLength = buffer.length;
                        byte mixByte = keyBuffer[(negIndex | bufferLength) - (0x45569591 & ~negIndex & bufferLength) + ((negIndex | 0x45569591) & bufferLength)];
                        keyBuffer[keyIndex] = (byte) ((byte) ((byte) (mixByte ^ ~keyByte) + (byte) ((byte) 2 * (byte) (mixByte | keyByte))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                // For offsets that are multiples of four the indices reduce to offset+3, offset+2
                // and offset+1 (offset 8: 8 - 1 - (8 | -4) = 11). Four key bytes and four data
                // bytes are each assembled little-endian into one word, combined, and written back
                // to the same four data positions.
                case 256719606:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBuffer[index3];
                        int keyPart3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperMid = keyPart1 - 1 - (~keyUpper | keyPart1);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpperMid | 0xd2faa664)) - (keyUpperMid & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) buffer[index3];
                        int dataPart3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        double keyWordValue = keyWord;
                        // Both NaN comparisons are false, so the ternary gives 1, 1 >>> 31 is 0,
                        // and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataMix1 = -659933419 - (1983400305 - dataPart3 | dataPart3 & 2);
                        int dataMix2 = (dataMix1 ^ ~dataPart2) + (dataMix1 | dataPart2) * 2 + 1;
                        int dataMix3 = (dataMix2 ^ dataByte0) + (dataMix2 & dataByte0) * 2;
                        int dataWord = (dataMix3 | dataPart1) - (0x8249843b & ~dataPart1 & dataMix3) + ((dataPart1 | 0x8249843b) & dataMix3);
                        int result = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // With offset a multiple of four, the XOR and doubled AND add exactly 4 (4
                        // gives 0 + 8 = 8).
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long offsetValue = offset;
                        // (length | r) * 2 - (length ^ r) equals length + r, which is length
                        // rounded down to a multiple of four; length 10 gives limit 8 and leaves
                        // two tail bytes.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        // The comparison yields -1 only when offset < limit, and >>> 31 & 1 turns
                        // that into 1 and the other results into 0.
                        int hasMore = (offsetValue < limit ? -1 : offsetValue == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                // tailCount is the 0 to 3 leftover bytes; a count below 1 jumps straight to
                // another state without touching any byte.
                case 1429728656:
                    {
                        tailCount = buffer.length % 4;
                        long countValue = tailCount;
                        long one = 1;
                        int isEmpty = (countValue < one ? -1 : countValue == one ? 0 : 1) >>> 31 & 1;
                        if (isEmpty != 0) {
                            state = -1216566512;
                        }
                        if (isEmpty != 0) {
                            continue;
                        }
                        break;
                    }
                // The only normal return from the loop.
                case 1870596681:
                    return;
                // Both index expressions reduce to length - tailIndex, so with length 10 and
                // tailIndex 2 the step reads and rewrites position 8 using the key byte at that
                // same position. tailCount becomes tailIndex - 1, and a tailIndex below 2 ends the
                // tail.
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int bufferLength = buffer.length;
                        byte dataByte = buffer[(index ^ bufferLength) - (~bufferLength & index) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(negIndex | keyLength) * 2 - (keyLength ^ negIndex)];
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        tailCount = ~tailIndex + tailIndex * 2;
                        long indexValue = tailIndex;
                        long two = 2;
                        int isLast = (indexValue < two ? -1 : indexValue == two ? 0 : 1) >>> 31 & 1;
                        if (isLast != 0) {
                            state = -1216566512;
                        }
                        if (isLast != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    continue;
            }
            // Reached only when a tail block breaks out of the switch because more work remains;
            // the next pass dispatches from this state.
            state = -1058029970;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        byte[] providerKeyBytes = {};
        decode(providerKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        json.put(new String(providerKeyBytes, charset).intern(), JsonPayloads.toJson(infoProvider));
        byte[] primaryKeyBytes = {};
        decode(primaryKeyBytes, new byte[]{});
        json.put(new String(primaryKeyBytes, charset).intern(), SettingsJson.toJson(report.getPrimary()));
        byte[] reportKeyBytes = {};
        decode(reportKeyBytes, new byte[]{});
        json.put(new String(reportKeyBytes, charset).intern(), PairJson.toJson(report));
        byte[] storeKeyBytes = {};
        decode(storeKeyBytes, new byte[]{});
        json.put(new String(storeKeyBytes, charset).intern(), eventStore.toJson());
        byte[] versionKeyBytes = {};
        decode(versionKeyBytes, new byte[]{});
        // The value stored here is the session id from infoProvider.
        json.put(new String(versionKeyBytes, charset).intern(), infoProvider.getSessionId());
        byte[] fixedKeyBytes = {};
        decode(fixedKeyBytes, new byte[]{});
        String fixedKey = new String(fixedKeyBytes, charset).intern();
        byte[] fixedValueBytes = {};
        decode(fixedValueBytes, new byte[]{});
        // Key and value are both decoded constants, so this entry is the same on every call.
        json.put(fixedKey, new String(fixedValueBytes, charset).intern());
        byte[] paramsKeyBytes = {};
        decode(paramsKeyBytes, new byte[]{});
        // The same package name that getEventName appends to its prefix.
        json.put(new String(paramsKeyBytes, charset).intern(), infoProvider.getRequestParams().getFirstAllowedPackageName());
        byte[] userAgentKeyBytes = {};
        decode(userAgentKeyBytes, new byte[]{});
        json.put(new String(userAgentKeyBytes, charset).intern(), infoProvider.getUserAgent());
        byte[] secondFixedKeyBytes = {};
        decode(secondFixedKeyBytes, new byte[]{});
        String secondFixedKey = new String(secondFixedKeyBytes, charset).intern();
        byte[] secondFixedValueBytes = {};
        decode(secondFixedValueBytes, new byte[]{});
        json.put(secondFixedKey, new String(secondFixedValueBytes, charset).intern());
        byte[] configVersionKeyBytes = {};
        decode(configVersionKeyBytes,
                new byte[]{});
        json.put(new String(configVersionKeyBytes, charset).intern(), configVersion);
        return json;
    }

    /**
     * Returns a decoded prefix joined to the first allowed package name; string concatenation
     * renders a null name as "null".
     */
    public String getEventName() {
        byte[] prefixBytes = {};
        decode(prefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return new String(prefixBytes, charset).intern() + infoProvider.getRequestParams().getFirstAllowedPackageName();
    }

}
