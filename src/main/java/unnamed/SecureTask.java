/*
 * Links a ThreatCallback to the reporting methods inherited from BaseHandler. isEnabled passes the
 * callback's current status code to the inherited isCodeValid. writeOut pushes one ThreatState out
 * as a progress notification, the status code, the state itself and then extra code or error
 * reports chosen by the state's incomplete and partial flags. Labels for those calls come from
 * byte arrays decoded in place by the static unpack helper, which EMPTY's static initializer also
 * uses.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public abstract class SecureTask extends BaseHandler {
    /**
     * Despite its name, this field holds the callback, not a ThreatState; every report in writeOut
     * goes through it.
     */
    public final ThreatCallback state;
    public static final int PROGRESS_FLAG = 64;
    public static final String EMPTY;

    static {
        byte[] emptyBytes = new byte[]{};
        byte[] emptyMask = new byte[]{};
        unpack(emptyBytes, emptyMask);
        EMPTY = new String(emptyBytes, StandardCharsets.UTF_8).intern();
    }

    public SecureTask(EventTracker tracker, ThreatCallback callback) {
        super(tracker);
        this.state = callback;
    }

    @Override
    public boolean isEnabled() {
        // The status is read from the callback on each call, so the result follows the callback's
        // current code.
        return isCodeValid(this.state.getStatus().getCode());
    }

    public void writeOut(ThreatState threatState) {
        ResultHolder.ProgressListener reporter = this.state.getReportModel();
        // The report model is optional; when it is null, only the progress notification is
        // skipped.
        if (reporter != null) {
            reporter.onProgress(PROGRESS_FLAG);
        }
        // The status code is reported on every call, before the flag-dependent reports.
        this.state.reportCode(this.state.getStatus().getCode());
        byte[] stateKeyBytes = new byte[]{};
        byte[] stateKeyMask = new byte[]{};
        unpack(stateKeyBytes, stateKeyMask);
        reportState(new String(stateKeyBytes, StandardCharsets.UTF_8).intern(), threatState);
        // The two checks are independent, so a state that is both incomplete and partial triggers
        // both the writeCode and the reportError calls.
        if (threatState.isIncomplete()) {
            byte[] labelBytes = new byte[]{};
            byte[] labelMask = new byte[]{};
            unpack(labelBytes, labelMask);
            writeCode(new String(labelBytes, StandardCharsets.UTF_8).intern(), this.state.getStatus().getCode());
        }
        if (threatState.isPartial()) {
            // The status is read again here, so it reflects any change the earlier reports made to
            // the callback.
            Integer statusValue = this.state.getStatus().getCode();
            byte[] messageBytes = new byte[]{};
            byte[] messageMask = new byte[]{};
            unpack(messageBytes, messageMask);
            this.state.reportError(statusValue, new String(messageBytes, StandardCharsets.UTF_8).intern());
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    // Decodes data in place using keyData; keyData is modified as well
    public static void unpack(byte[] data, byte[] keyData) {
        byte[] source = data;
        byte[] key = null;
        // The state machine has the same layout as AsyncUpdateChecker.unpack but uses its own
        // constants and mixing.
        int state = -1003175592;
        int remaining = 0;
        int tailIndex = 0;
        int wordIndex = 0;
        byte[] target = null;
        while (true) {
            // Either product is zero, so stateHigh is state << 24 whatever bit 24 holds.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateLow = state >>> 8;
            int stateMix = ~((~stateLow | 0xbeb383ec | stateHigh) - (stateLow & 0xbeb383ec | stateHigh));
            int stateKey = -1171264002 - (stateMix & 2 | -130029571 - stateMix);
            // This is the default next step. Cases that assign nothing keep it, and the default
            // branch loops again with it.
            state = 935800592;
            int flag = 1;
            switch (0xbdd888e4 ^ ~stateKey + (stateKey | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        double probe = (byte) key[SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemaining, -4, 1, length),
                                negRemaining * 3, 1)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        // tailIndex takes the number of trailing bytes left after the full words.
                        tailIndex = remaining;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        // length - (length % 4) of 0 or less means there are no full words, so
                        // processing starts from the tail path.
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        key = keyData;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        // (a | b) * 2 - (a ^ b) equals a + b, so keyIndex is length - tailIndex.
                        int keyIndex = (length | negTail) * 2 - (length ^ negTail);
                        byte current = key[keyIndex];
                        int len2 = target.length;
                        byte next = key[(negTail | len2) - (0x45569591 & ~negTail & len2) + ((negTail | 0x45569591) & len2)];
                        // (n ^ ~c) + 2 * (n | c) + 1 reduces to n + c, so the key byte becomes the
                        // wrapped sum of two key bytes.
                        key[keyIndex] = (byte) ((byte) ((byte) (next ^ ~current) + (byte) ((byte) 2 * (byte) (next | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For a wordIndex that is a multiple of 4 this is wordIndex + 3; index2
                        // below is wordIndex + 2 and index1 is wordIndex + 1.
                        int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) key[index3];
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int indexPlusTwo = wordIndex + 2;
                        int index2 = indexPlusTwo - (wordIndex & 2);
                        int keyByte2 = key[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                        int index1 = indexPlusTwo + (-1 - wordIndex | 0xfffffffe);
                        int keyByte1 = key[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperMid = keyPart1 - 1 - (~keyUpper | keyPart1);
                        int keyByte0 = key[wordIndex] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpperMid | 0xd2faa664)) - (keyUpperMid & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) target[index3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[wordIndex] & 0xff;
                        double keyProbe = keyWord;
                        // The NaN comparisons are false, so the shift amount is 0 and shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyProbe < Double.NaN ? -1 : keyProbe == Double.NaN ? 0 : 1) >>> 31);
                        int dataMix3 = -659933419 - (1983400305 - dataPart3 | dataPart3 & 2);
                        int dataMix2 = (dataMix3 ^ ~dataPart2) + (dataMix3 | dataPart2) * 2 + 1;
                        int dataMix1 = (dataMix2 ^ dataByte0) + (dataMix2 & dataByte0) * 2;
                        int dataWord = (dataMix1 | dataPart1) - (0x8249843b & ~dataPart1 & dataMix1) + ((dataPart1 | 0x8249843b) & dataMix1);
                        int result = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result overwrites the same four target bytes, low byte first.
                        target[wordIndex] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // Advances wordIndex by 4.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negTail = 0 - target.length % 4;
                        long position = wordIndex;
                        // This equals length - (length % 4); a length of 7 gives a limit of 4, so
                        // there is one word.
                        long limit = (length | negTail) * 2 - (length ^ negTail);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        // The word case repeats while wordIndex is below the limit.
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
                        remaining = target.length % 4;
                        long position = remaining;
                        long limit = 1;
                        // A remainder of 0 means there are no trailing bytes, so processing jumps
                        // straight to finishing.
                        int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | length;
                        int len2 = target.length;
                        // (t ^ l) - (~l & t) * 2 equals l - t, so the current byte is
                        // target[length - tailIndex]; the key byte below and the write index both
                        // resolve to that same position.
                        byte current = target[(tail ^ len2) - (~len2 & tail) * 2];
                        int len3 = target.length;
                        byte keyByte = key[(negTail | len3) * 2 - (len3 ^ negTail)];
                        target[tailOrLength - tail * 2 + (length ^ tail ^ tailOrLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // tailIndex - 1, counting the tail down by one.
                        remaining = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        // Finishes after the last trailing byte, once tailIndex is below 2.
                        int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
            // A case that breaks out of the switch resets state to this value.
            state = -1058029970;
        }
    }
}
