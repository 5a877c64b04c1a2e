package unnamed;

import android.content.Context;

import com.zallador.talsec_security.security.api.RemoteConfigHandler;

import java.nio.charset.StandardCharsets;

/**
 * Runs a one-time reflective call and records whether it succeeded. A class is loaded by a decoded
 * name, and one of its static methods is called with a context. initialize hands the context to
 * invokeRemoteCheck, which wraps tryInvokeRemoteConfig in the inherited execute and passes the
 * resulting ThreatState to writeOut. The private decode routine rebuilds each class name, method
 * name and stored text from byte arrays just before use. isEnabled depends on the status code held
 * by the inherited state, and isActive always reports false.
 */
public class RemoteConfigInvoker extends SecureTask {

    public RemoteConfigInvoker(final EventTracker tracker, final ThreatCallback threatCallback) {
        super(tracker, threatCallback);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only while the status code of the inherited state passes isCodeValid; the code
        // is read afresh on every call.
        return isCodeValid(state.getStatus().getCode());
    }

    @Override
    public void initialize(final Context context) {
        // Each initialize call makes one reflective attempt through invokeRemoteCheck.
        invokeRemoteCheck(context);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public void invokeRemoteCheck(final Context context) {
        // The first ThreatState argument is the negation of the attempt's outcome, so a successful
        // call yields false and any caught failure yields true; the other two arguments are fixed
        // at true.
        super.writeOut(execute(() -> {
            return new ThreatState(!tryInvokeRemoteConfig(context), true, true);
        }));
    }


    // Calls a static method looked up by name via reflection; false if anything fails.
    public final boolean tryInvokeRemoteConfig(Context context) {
        // The Throwable catch turns any failure in the steps below into false. That covers a
        // missing class, a missing method with the (Context, handler) signature, access errors,
        // and anything thrown inside the invoked method or storeValue.
        try {
            byte[] className = {};
            decode(className, new byte[]{});
            // The decoded bytes are read as UTF-8 and interned before Class.forName resolves them.
            Class<?> injectedClass = Class.forName(new String(className, StandardCharsets.UTF_8).intern());
            byte[] methodName = {};
            decode(methodName, new byte[]{});
            // The method is looked up as a public method taking Context and the imported handler
            // type. It is invoked with a null receiver, so it has to be static, and it receives
            // null as its handler argument.
            injectedClass.getMethod(new String(methodName, StandardCharsets.UTF_8).intern(), Context.class, RemoteConfigHandler.class)
                         .invoke(null, context, null);
            byte[] tag = {};
            decode(tag, new byte[]{});
            String tagText = new String(tag, StandardCharsets.UTF_8).intern();
            byte[] message = {};
            decode(message, new byte[]{});
            // The tag and message are stored only after the invocation returns normally, so a
            // failed attempt never reaches storeValue.
            storeValue(tagText, new String(message, StandardCharsets.UTF_8).intern());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Decodes data in place with key; the key array is modified as well.
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tailPos = 0;
        int wordPos = 0;
        int tailCount = 0;
        // The loop is a dispatcher: each pass turns state into a case key, runs one step and sets
        // state to choose the next step; the method ends only through the case that returns.
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            // stateLow works out to state shifted left by 24 bits: when bit 24 is set the first
            // product gives it and the second is zero, otherwise the reverse. stateHigh is state
            // shifted right by 8 without sign.
            int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~stateLow & stateHigh, stateHigh, stateLow, (stateLow | 0x26cc2060) & stateHigh);
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            // A key matching no case reaches the default, whose break leads to the fixed state
            // assigned after the switch.
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                // Key update step: target is buffer.length - tailPos. The stored value is previous
                // + current, because 2*(a|b) - (a^b) equals a+b in byte arithmetic that wraps
                // modulo 256.
                case -1896910703: {
                    int length = buffer.length;
                    int negPos = 0 - tailPos;
                    int target = (length ^ negPos) + (length & negPos) * 2;
                    byte current = keyBytes[target];
                    int otherLength = buffer.length;
                    int pos = 0 - negPos;
                    int merged = pos | otherLength;
                    byte previous = keyBytes[IntMulAdd.addThenSubtractProduct(pos, 2, merged, otherLength ^ pos ^ merged)];
                    keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
                    state = -746753280;
                    continue;
                }
                case -1725904394: {
                    // Counts the bytes after the last full 4-byte word; a length of 10 gives a
                    // tailCount of 2. A count below 1 picks a new state here, otherwise the break
                    // falls to the state set after the switch.
                    tailCount = buffer.length % 4;
                    long count = tailCount;
                    long one = 1;
                    if (((count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1) != 0) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case -1399959314: {
                    // Word step: wordPos is the start of a 4-byte group. index2 and index1 reduce
                    // to wordPos + (~wordPos & 2) and wordPos + (~wordPos & 1), which are
                    // wordPos+2 and wordPos+1 when wordPos is a multiple of 4.
                    int index3 = IntAddSub.addThenSubtract(0xb82b9fa4 & wordPos, wordPos, 3, 0xb82b9fa7 & wordPos);
                    byte keyByte3 = (byte) keyBytes[index3];
                    // For a sign-extended byte, this product form equals the byte shifted left by
                    // 24, whatever the byte's sign.
                    int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                    int before = wordPos - 1;
                    int index2 = before - (wordPos | 0xfffffffd);
                    int keyByte2 = keyBytes[index2] & 0xff;
                    // Because keyByte2 is at most 255, ~keyByte2 & 0x10000 is always 0x10000,
                    // which makes this a shift left by 16; keyPart1 below does the same with
                    // 0x100, a shift by 8.
                    int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyHigh = IntAddSub.addAll(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                    int index1 = before - (wordPos | 0xfffffffe);
                    int keyByte1 = keyBytes[index1] & 0xff;
                    int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                    // keyPart1 - 1 - (~keyHigh | keyPart1) equals keyPart1 + (keyHigh &
                    // ~keyPart1), which is keyHigh | keyPart1.
                    int keyUpper = keyPart1 - 1 - (~keyHigh | keyPart1);
                    int keyByte0 = keyBytes[wordPos] & 0xff;
                    int keyWord = IntAddSub.addAll(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                    byte dataByte3 = (byte) buffer[index3];
                    int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                    int dataByte2 = buffer[index2] & 0xff;
                    int dataHigh = (dataByte2 * (~dataByte2 & 0x10000) & ~dataPart3) + dataPart3;
                    int dataByte1 = buffer[index1] & 0xff;
                    int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataUpper = ~((~dataPart1 | 0x3652d953 | dataHigh) - (dataPart1 & 0x3652d953 | dataHigh));
                    int dataByte0 = buffer[wordPos] & 0xff;
                    int dataWord = ~((~dataUpper | 0x557285b4 | dataByte0) - (dataUpper & 0x557285b4 | dataByte0));
                    double keyValue = keyWord;
                    // Any comparison with NaN is false, so the three-way value is 1, its unsigned
                    // shift by 31 is 0, and shiftedKey equals keyWord.
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                    // x + y - 2*(x & y) is x ^ y, so result is the masked key XOR-ed with the data
                    // word. The four writes below store it little-endian, with the lowest byte at
                    // wordPos.
                    int result = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                    buffer[wordPos] = (byte) result;
                    buffer[index1] = (byte) (result >>> 8);
                    buffer[index2] = (byte) (result >>> 16);
                    buffer[index3] = (byte) (result >>> 24);
                    // (w ^ 4) + (w & 4) * 2 equals w + 4, which moves to the next word. The step
                    // repeats while wordPos stays below a limit derived from the length and its
                    // remainder by 4.
                    wordPos = (wordPos ^ 4) + (wordPos & 4) * 2;
                    int length = buffer.length;
                    int negTail = 0 - buffer.length % 4;
                    long position = wordPos;
                    long limit = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1);
                    int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                    state = more != 0 ? -1605440657 : -365117735;
                    if (more != 0) {
                        continue;
                    }
                    state = -169475207;
                    continue;
                }
                case -1135475043:
                    return;
                // Setup step: the test value is data.length - data.length % 4, the number of bytes
                // in full words. A length of 10 gives 8 and keeps flag at 1, while input shorter
                // than 4 bytes clears flag and picks a different next state.
                case 180635757: {
                    int length = data.length;
                    int negTail = 0 - data.length % 4;
                    if ((length ^ ~negTail) + (length | negTail) * 2 + 1 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1605440657 : -365117735;
                    if (flag == 0) {
                        state = -169475207;
                    }
                    // keyBytes and buffer alias the caller's arrays, so every later write changes
                    // key and data in place.
                    keyBytes = key;
                    buffer = source;
                    wordPos = 0;
                    continue;
                }
                case 511524454: {
                    int length = buffer.length;
                    int negPos = 0 - tailPos;
                    int pos = 0 - negPos;
                    int dataLength = buffer.length;
                    // Tail step: the read index, key index and write index all reduce to
                    // buffer.length - tailPos. Since (k - d) + 2*(~k & d) equals k ^ d, one tail
                    // byte is XOR-ed with the key byte at the same position.
                    byte dataByte = buffer[(dataLength | negPos) * 2 - (dataLength ^ negPos)];
                    int tailLength = buffer.length;
                    byte keyByte = keyBytes[(negPos ^ tailLength) + (tailLength & negPos) * 2];
                    buffer[(length ^ pos) - (~length & pos) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                            + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                    tailCount = IntMulAdd.multiplyThenAdd(tailPos, 3, ~tailPos * 2, 1);
                    long position = tailPos;
                    long limit = 2;
                    // While tailPos is below 2 the next state is set here; otherwise the break
                    // leads to the state fixed after the switch.
                    if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case 961838909: {
                    int length = buffer.length;
                    int negCount = 0 - tailCount;
                    double keyValue = (byte) keyBytes[(length | negCount) - (0x9dab291 & ~negCount & length) + ((negCount | 0x9dab291) & length)];
                    // Both NaN comparisons are false, so the compare yields 1 and flag stays 1.
                    // That makes the next state -746753280, and tailPos takes the value of
                    // tailCount.
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    state = flag != 0 ? -365117735 : 1093626513;
                    if (flag != 0) {
                        state = -746753280;
                    }
                    tailPos = tailCount;
                    continue;
                }
                default:
                    break;
            }
            state = -365117735;
        }
    }
}
