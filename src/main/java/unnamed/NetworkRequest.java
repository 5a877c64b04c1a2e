/*
 * Builds the JSON payload for one report event. toJson takes the object from BaseEvent, throws
 * when both item lists are empty, and stores the result of buildJsonBody under a decoded key.
 * buildJsonBody gives each non-empty list its own nested object, filled by letting every non-null
 * JsonWritable write into it, and always adds reportKey. All keys and the error message come from
 * decodeBytes4, which rewrites a byte array in place, XORing whole four-byte little-endian words
 * first and then the leftover bytes one at a time, before the bytes are read as UTF-8.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event whose JSON body holds two groups of JSON writers and the key they were reported under.
 */
public final class NetworkRequest extends BaseEvent {

    /**
     * Decoded once during class initialisation; the instance methods decode their own keys afresh
     * on each call.
     */
    public static final String primaryKey;
    public static final String secondaryKey;
    public static final String contentKey;
    public static final String wrapperKey;

    public final String reportKey;
    public final List<JsonWritable> primaryItems;
    public final List<JsonWritable> secondaryItems;

    public NetworkRequest(AppContext appContext,
                          ResultHolder report,
                          String reportKey,
                          List<JsonWritable> primaryItems,
                          List<JsonWritable> secondaryItems,
                          MetricsRegistry metricsRegistry,
                          String configVersion,
                          boolean hasToken) {
        // Everything but the key and the two lists goes to BaseEvent, whose toJson supplies the
        // outer object.
        super(appContext, report, metricsRegistry, configVersion, hasToken);

        this.reportKey = reportKey;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
    }

    public final JSONObject buildJsonBody() throws JSONException {
        JSONObject data = new JSONObject();

        // An empty list adds no key at all rather than an empty object.
        if (!primaryItems.isEmpty()) {
            JSONObject primaryObj = new JSONObject();
            for (JsonWritable w : primaryItems) if (w != null) w.writeTo(primaryObj);
            final byte[] ciphertext = new byte[]{};
            final byte[] key = new byte[]{};
            // The bytes are rewritten in place, so the String is created from ciphertext only
            // after the call.
            decodeBytes4(ciphertext, key);
            data.put(new String(ciphertext, StandardCharsets.UTF_8).intern(), primaryObj);
        }

        if (!secondaryItems.isEmpty()) {
            JSONObject secondaryObj = new JSONObject();
            for (JsonWritable w : secondaryItems) if (w != null) w.writeTo(secondaryObj);
            final byte[] ciphertext = new byte[]{};
            final byte[] key = new byte[]{};
            decodeBytes4(ciphertext, key);
            data.put(new String(ciphertext, StandardCharsets.UTF_8).intern(), secondaryObj);
        }

        final byte[] ciphertext = new byte[]{};
        final byte[] key = new byte[]{};
        decodeBytes4(ciphertext, key);
        // Written even when reportKey is null; with org.json, putting null removes the key instead
        // of storing a value.
        data.put(new String(ciphertext, StandardCharsets.UTF_8).intern(), reportKey);

        return data;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject wrapper = super.toJson();

        // At least one of the two item lists must be present
        if (primaryItems.isEmpty() && secondaryItems.isEmpty()) {
            final byte[] ciphertext = new byte[]{};
            final byte[] key = new byte[]{};
            decodeBytes4(ciphertext, key);
            // Thrown before buildJsonBody runs, so no body is built for an event with nothing to
            // report.
            throw new JSONException(new String(ciphertext, StandardCharsets.UTF_8).intern());
        }

        JSONObject body = buildJsonBody();
        final byte[] ciphertext = new byte[]{};
        final byte[] key = new byte[]{};
        decodeBytes4(ciphertext, key);
        // put replaces any value already stored under the same key in the wrapper.
        wrapper.put(new String(ciphertext, StandardCharsets.UTF_8).intern(), body);

        return wrapper;
    }
    static {
        final byte[] ciphertext = new byte[]{};
        final byte[] key = new byte[]{};
        decodeBytes4(ciphertext, key);
        primaryKey = new String(ciphertext, StandardCharsets.UTF_8).intern();
        final byte[] ciphertext2 = new byte[]{};
        final byte[] key2 = new byte[]{};
        decodeBytes4(ciphertext2, key2);
        secondaryKey = new String(ciphertext2, StandardCharsets.UTF_8).intern();
        final byte[] ciphertext3 = new byte[]{};
        final byte[] key3 = new byte[]{};
        decodeBytes4(ciphertext3, key3);
        contentKey = new String(ciphertext3, StandardCharsets.UTF_8).intern();
        final byte[] ciphertext4 = new byte[]{};
        final byte[] key4 = new byte[]{};
        decodeBytes4(ciphertext4, key4);
        wrapperKey = new String(ciphertext4, StandardCharsets.UTF_8).intern();
    }

    /**
     * Decodes {@code data} in place with the given key, four bytes at a time.
     */
    private static void decodeBytes4(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int blockIndex = 0;
        int tailIndex = 0;
        // Seed of the dispatch state; each pass turns state into a switch selector and each case
        // sets the state for the next pass.
        int state = 1180709023;
        byte[] dataBytes = null;
        while (true) {
            // (s & c)*(s | c) + (s & ~c)*(~s & c) equals s*c, so stateBit is state shifted left by
            // 24.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int flag = 1;
            int mixed = IntAddSub.addAll(high, stateBit, 1, -1 - high | -1 - stateBit);
            int scrambled = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                // Starts the tail: the index expression reduces to length - remainder, the first
                // byte after the last full word, and tailIndex takes the count of leftover bytes.
                case -2000520841: {
                    int length = dataBytes.length;
                    int offset = 0 - (0 - remainder);
                    double d = (byte) keyBytes[(length & ~offset) * 2 - (length ^ offset)];
                    if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    state = flag != 0 ? 1565752577 : 1621215041;
                    if (flag == 0) {
                        state = -1164716566;
                    }
                    tailIndex = remainder;
                    continue;
                }
                // Handles one four-byte word at blockIndex, a multiple of 4: idx3 and idx2 reduce
                // to blockIndex + 3 and blockIndex + 2, and idx1 from the helper receives bits 8
                // to 15 of the result.
                case -870579640: {
                    int idx3 = blockIndex - 1 - (blockIndex | 0xfffffffc);
                    byte keyByte3 = (byte) keyBytes[idx3];
                    int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                    int idx2 = blockIndex + 3 + (-1 - blockIndex | 0xfffffffd);
                    int keyByte2 = keyBytes[idx2] & 0xff;
                    int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyUpper = ~((keyPart3 | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                    int idx1 = IntAddSub.addThenSubtract(0xf821c5cc & blockIndex, blockIndex, 1, 0xf821c5cd & blockIndex);
                    int keyByte1 = keyBytes[idx1] & 0xff;
                    int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                    int keyByte0 = keyBytes[blockIndex] & 0xff;
                    // Each part multiplies a byte by 2^24, 2^16 or 2^8 and keyUpper reduces to
                    // their OR, so keyWord is the four key bytes as a little-endian int; key bytes
                    // 01 02 03 04 give 0x04030201.
                    int keyWord = (keyPart1 + keyUpper - (keyPart1 & keyUpper) & ~keyByte0) + keyByte0;
                    byte dataByte3 = (byte) dataBytes[idx3];
                    int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                    int dataByte2 = dataBytes[idx2] & 0xff;
                    int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                    int dataUpper = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (dataPart2 & 0xaf2f3113 | dataPart3));
                    int dataByte1 = dataBytes[idx1] & 0xff;
                    int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataHigh = IntAddSub.addAll(dataPart1, dataUpper, 1, -1 - dataPart1 | -1 - dataUpper);
                    // h - 1 - (~b0 | h) equals h | b0, which puts dataBytes[blockIndex] in the low
                    // byte of the data word.
                    int dataWord = dataHigh - 1 - (~(dataBytes[blockIndex] & 0xff) | dataHigh);
                    double d = keyWord;
                    // The NaN comparison yields 1 and 1 >>> 31 is 0, so shifted equals keyWord.
                    int shifted = keyWord << ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) >>> 31);
                    int salted = (shifted ^ 0xe715d017) + (shifted & 0xe715d017) * 2;
                    // salted is keyWord + 0xe715d017, and salted + w - 2*(salted & w) is salted
                    // XOR w, so the data word is XORed with the offset key word.
                    int result = salted + dataWord - (salted & dataWord) * 2;
                    // The result goes back little-endian to the four positions it was read from.
                    dataBytes[blockIndex] = (byte) result;
                    dataBytes[idx1] = (byte) (result >>> 8);
                    dataBytes[idx2] = (byte) (result >>> 16);
                    dataBytes[idx3] = (byte) (result >>> 24);
                    // (b ^ 4) + (b & 4) * 2 equals b + 4, advancing to the next word.
                    blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                    int length = dataBytes.length;
                    int padding = PaddingMath.paddingFor(dataBytes.length, 4, 0, 0);
                    long current = blockIndex;
                    // (a & ~p)*2 - (a ^ p) equals a - p, so words continue while blockIndex is
                    // below length minus the padding value.
                    long limit = (length & ~padding) * 2 - (length ^ padding);
                    if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                        state = 1910359311;
                        continue;
                    }
                    break;
                }
                case -97532338: {
                    // For 11 bytes remainder is 3.
                    remainder = dataBytes.length % 4;
                    long rest = remainder;
                    long one = 1;
                    // below is 1 only when remainder is 0, that is when no bytes are left after
                    // the words.
                    int below = (rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1;
                    state = below != 0 ? 986083301 : 1621215041;
                    if (below != 0) {
                        continue;
                    }
                    state = -1138188205;
                    continue;
                }
                // Adjusts one key byte before a tail byte is decoded: (o ^ c) + 2*(o & c) equals o
                // + c, so keyBytes[target] becomes the byte sum of itself and another key byte,
                // both indices derived from length and tailIndex by helper calls.
                case 298177592: {
                    int length = dataBytes.length;
                    int negTail = 0 - tailIndex;
                    int target = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1);
                    byte current = keyBytes[target];
                    int otherLength = dataBytes.length;
                    int tail = 0 - negTail;
                    int tailOrLength = tail | otherLength;
                    byte other = keyBytes[IntMulAdd.addThenSubtractProduct(tail, 2, tailOrLength, otherLength ^ tail ^ tailOrLength)];
                    keyBytes[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                    state = 1565752577;
                    continue;
                }
                case 373627814:
                    return;
                case 975213712: {
                    int length = dataBytes.length;
                    int negTail = 0 - tailIndex;
                    int readLength = dataBytes.length;
                    int notNegTail = ~negTail;
                    // The read index reduces to length - tailIndex; with 11 bytes and tailIndex 3
                    // that is index 8.
                    byte dataByte = dataBytes[(readLength | negTail) - (0xd8e528c6 & notNegTail & readLength) + ((0xd8e528c6 | negTail) & readLength)];
                    int keyLength = dataBytes.length;
                    byte keyByte = keyBytes[(keyLength ^ notNegTail) + (keyLength | negTail) * 2 + 1];
                    // k - d + 2*(~k & d) equals k XOR d, stored back at length - tailIndex using
                    // the key byte at that same index.
                    dataBytes[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                            + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                    // ~t + 2t equals t - 1, so remainder counts down one leftover byte per pass.
                    remainder = ~tailIndex + tailIndex * 2;
                    long tail = tailIndex;
                    long two = 2;
                    // tailIndex below 2 means the byte just handled was the last one, at length -
                    // 1.
                    int below = (tail < two ? -1 : tail == two ? 0 : 1) >>> 31 & 1;
                    state = below != 0 ? 986083301 : 1621215041;
                    if (below != 0) {
                        continue;
                    }
                    state = -1138188205;
                    continue;
                }
                // Entry state: (a & ~o) - (~a & o) is length - length % 4, so flag is cleared when
                // data has fewer than four bytes and the word loop is skipped; the key must be at
                // least as long as the data.
                case 1548321255: {
                    int length = data.length;
                    int offset = 0 - (0 - data.length % 4);
                    if ((length & ~offset) - (~length & offset) <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1910359311;
                    } else {
                        state = 1621215041;
                    }
                    keyBytes = key;
                    dataBytes = source;
                    blockIndex = 0;
                    continue;
                }
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
