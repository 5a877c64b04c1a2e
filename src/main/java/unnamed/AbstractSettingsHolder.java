/*
 * Holds a shared bit store and threat callback and turns an enabled/disabled choice into an
 * ENABLED flag in that store, with reports to the callback. setEnabled reports the session's
 * current status code, writes the flag, and on disable sends a second status code together with a
 * decoded message. persistEnabled writes the flag without any reporting. transformBytes is the
 * static decoding routine used for DECODED_TEXT and for the disable message: a loop whose selector
 * is derived from an int state rewrites the source array in place with the key array.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractSettingsHolder implements SecurityModule {

    /**
     * Assigned once in the static initializer from the bytes that transformBytes produced, decoded
     * as UTF-8 and interned so equal strings share one instance.
     */
    public static final String DECODED_TEXT;

    /**
     * Receives every ENABLED flag write from setEnabled and persistEnabled.
     */
    public final BitBuffer store;
    /**
     * Supplies the status code sent with each setEnabled call and receives the error report sent
     * when disabling.
     */
    public final ThreatCallback session;

    static {
        byte[] textBytes = {};
        // The array is transformed in place before decoding, so the String is built from the
        // transformed bytes, not the literal ones.
        transformBytes(textBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        DECODED_TEXT = new String(textBytes, charset).intern();
    }

    public AbstractSettingsHolder(BitBuffer bits, ThreatCallback threatCallback) {
        this.store = bits;
        this.session = threatCallback;
    }

    @Override
    public boolean isActive() {
        // Always reports inactive regardless of store; a subclass must override it to answer
        // otherwise.
        return false;
    }

    public void setEnabled(boolean enabled) {
        // The status code is reported before the flag is written, so this report reflects the
        // state seen before the change.
        session.reportCode(session.getStatus().getCode());
        store.applyFlag(PrefKeys.Flag.ENABLED, enabled);
        if (!enabled) {
            // Read again after the flag was applied, so it can differ from the code reported on
            // entry.
            Integer code = session.getStatus().getCode();
            byte[] messageBytes = {};
            transformBytes(messageBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            session.reportError(code, new String(messageBytes, charset).intern());
        }
    }

    @Override
    public boolean isEnabled() {
        // Always returns false and does not read the ENABLED flag from store.
        return false;
    }

    public final void persistEnabled(boolean enabled) {
        // Same flag write as setEnabled, but the method is final and sends nothing to session.
        store.applyFlag(PrefKeys.Flag.ENABLED, enabled);
    }

    // Decodes the given bytes in place with the key bytes, driven by an obfuscated state machine.
    public static void transformBytes(byte[] source, byte[] key) {
        byte[] sourceAlias = source;
        byte[] data = null;
        int state = -585497720;
        int index = 0;
        int wordIndex = 0;
        int tailIndex = 0;
        byte[] keyData = null;
        // Each pass derives a selector from state through bit arithmetic and switches on it. State
        // is reset first, so a case that sets nothing falls back to that value, and only the
        // 769572960 case leaves the loop.
        while (true) {
            int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xf1cb17fb | spread) - (shifted & 0xf1cb17fb | spread));
            int folded = -1081514022 - (mixed & 2 | -10362931 - mixed);
            int selector = LinearArithmetic.combine(folded | 0xe67a7917, 2, folded, -428181225);
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                case -1819084085: {
                    int length = data.length;
                    int negIndex = 0 - index;
                    int dataLength = data.length;
                    int posIndex = 0 - negIndex;
                    // These index expressions reduce to length - index, and the stored value
                    // 2(k|d) - k - d equals k ^ d, so the byte at length - index is XORed with the
                    // key byte at the same position.
                    byte dataByte = data[(dataLength & ~posIndex) - (~dataLength & posIndex)];
                    int keyLength = data.length;
                    byte keyByte = keyData[(keyLength | negIndex) - (0x9bfb9859 & ~negIndex & keyLength)
                            + ((negIndex | 0x9bfb9859) & keyLength)];
                    data[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2
                            * (byte) (keyByte | dataByte)) - (byte) keyByte) - (byte) dataByte);
                    tailIndex = 4 - (5 - index | index & 2);
                    long current = index;
                    long limit = 2;
                    // Compared as longs, below is 1 only when index is less than 2.
                    int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    if (below != 0) {
                        state = 2100390411;
                    } else {
                        state = -897645243;
                    }
                    if (below != 0) {
                        continue;
                    }
                    break;
                }
                case -1350640889: {
                    int length = source.length;
                    int negRemainder = 0 - source.length % 4;
                    // The expression reduces to length + negRemainder, i.e. source.length minus
                    // source.length % 4, the byte count of whole 4-byte words; for length 10 that
                    // is 8. flag is cleared when there is no whole word.
                    if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length)
                            + ((negRemainder | 0x3831aa16) & length) <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -897645243 : 1251644638;
                    if (flag != 0) {
                        state = -1469476344;
                    }
                    // The aliases are assigned after the next state is chosen, and every later
                    // case reads and writes through them.
                    keyData = key;
                    data = sourceAlias;
                    wordIndex = 0;
                    continue;
                }
                case -477594107: {
                    int length = data.length;
                    int negIndex = 0 - index;
                    int keyPos = (length | negIndex) - (0xe14783f0 & ~negIndex & length) + ((negIndex | 0xe14783f0) & length);
                    byte keyByte = keyData[keyPos];
                    int otherLength = data.length;
                    // Both reads use position length - index, the same slot that is then
                    // overwritten, so the key byte is rewritten from its own value.
                    byte otherByte = keyData[(negIndex | otherLength) * 2 - (otherLength ^ negIndex)];
                    int negated = (byte) 0 - (byte) keyByte;
                    int combined = negated | otherByte;
                    keyData[keyPos] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                            + (byte) (otherByte ^ negated ^ combined));
                    continue;
                }
                case 769572960:
                    return;
                case 783648904: {
                    // For a wordIndex that is a multiple of 4, the OR with 0xfffffffc yields -1,
                    // so highPos is wordIndex+3, thirdPos wordIndex+2 and secondPos wordIndex+1;
                    // wordIndex 8 gives bytes 8 to 11 as a little-endian word.
                    int highPos = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                    byte keyHigh = (byte) keyData[highPos];
                    int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                            + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                    int lowBits = wordIndex & 2;
                    int thirdPos = wordIndex + 2 - lowBits;
                    int keyThird = keyData[thirdPos] & 0xff;
                    int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                    int keyUpper = ~((keyHighShifted | (~keyThirdShifted | 0x1bdaa809))
                            - (keyThirdShifted & 0x1bdaa809 | keyHighShifted));
                    int secondPos = wordIndex + 1 - (wordIndex & 1);
                    int keySecond = keyData[secondPos] & 0xff;
                    int keySecondShifted = keySecond * (~keySecond & 0x100);
                    int keyPartial = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef))
                            - (keySecondShifted & 0x4f34c9ef | keyUpper));
                    int keyFirst = keyData[wordIndex] & 0xff;
                    int keyWord = IntAddSub.addAll(keyPartial, keyFirst, 1, -1 - keyPartial | -1 - keyFirst);
                    byte dataHigh = (byte) data[highPos];
                    int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                            + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                    int dataThird = data[thirdPos] & 0xff;
                    int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                    int dataUpper = IntAddSub.addThenSubtract(~dataHighShifted & 0x622bed86 & dataThirdShifted, dataThirdShifted,
                            dataHighShifted, (0x622bed86 | dataHighShifted) & dataThirdShifted);
                    int dataSecond = data[secondPos] & 0xff;
                    int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                    int dataPartial = ~((dataUpper | (~dataSecondShifted | 0x853f6546))
                            - (0x853f6546 & dataSecondShifted | dataUpper));
                    int dataFirst = data[wordIndex] & 0xff;
                    int dataWord = IntAddSub.addAll(dataPartial, dataFirst, 1, -1 - dataPartial | -1 - dataFirst);
                    double keyWordValue = keyWord;
                    // Any comparison with NaN is false, so the ternary yields 1, and 1 >>> 31 is
                    // 0, which leaves the key word unshifted.
                    int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                    // a + b - 2(a & b) equals a ^ b, so the data word is XORed with the key word
                    // and written back low byte first.
                    int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                    data[wordIndex] = (byte) result;
                    data[secondPos] = (byte) (result >>> 8);
                    data[thirdPos] = (byte) (result >>> 16);
                    data[highPos] = (byte) (result >>> 24);
                    // With lowBits 0 this is -11 - (-15 - wordIndex) = wordIndex + 4, the start of
                    // the next word.
                    wordIndex = -11 - (-15 - wordIndex | lowBits);
                    int length = data.length;
                    int remainder = PaddingMath.paddingFor(data.length, 4, 0, 0);
                    long current = wordIndex;
                    long limit = (length & ~remainder) * 2 - (length ^ remainder);
                    int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    if (below != 0) {
                        state = -897645243;
                    } else {
                        state = 1251644638;
                    }
                    if (below != 0) {
                        state = -1469476344;
                    }
                    continue;
                }
                case 1758587480: {
                    int length = data.length;
                    int negTail = 0 - tailIndex;
                    // The index reduces to length - tailIndex, the first byte after the whole
                    // words; for length 10 and tailIndex 2 it is 8.
                    double keyValue = (byte) keyData[(length | negTail) - (~negTail & 0x310b7971 & length)
                            + ((0x310b7971 | negTail) & length)];
                    // As at the word step, the NaN comparison yields 1, so flag stays 1 and state
                    // is set to -1057239115.
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = -1057239115;
                    } else {
                        state = -897645243;
                    }
                    index = tailIndex;
                    continue;
                }
                case 2013813686: {
                    // Counts the bytes left after the whole words, 0 to 3.
                    tailIndex = data.length % 4;
                    long current = tailIndex;
                    long limit = 1;
                    int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    state = below != 0 ? 2100390411 : -897645243;
                    if (below != 0) {
                        continue;
                    }
                    break;
                }
                default:
                    state = -897645243;
                    continue;
            }
            // Reached only through a break, which overrides the state the case had just set.
            state = -2079636786;
        }
    }
}
