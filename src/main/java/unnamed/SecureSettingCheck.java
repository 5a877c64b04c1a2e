/*
 * Reads one integer from Settings.Secure, whose name is decoded at run time, and reports a
 * ThreatState through the ResultReporter base. initialize and updateEvents both run this check:
 * execute wraps the lambda and report passes its result on. When the setting reads 1, two decoded
 * strings are recorded through storeValue before the result is returned. The private decrypt is an
 * in-place decoder built like EventQueue.decrypt, with its own constants. isActive and isEnabled
 * both return false.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * SecureSettingCheck checks whether a secure system setting is turned on.
 */
public class SecureSettingCheck extends ResultReporter {

    /**
     * Creates SecureSettingCheck instance.
     *
     * @param eventTracker {@link EventTracker} passed to the base reporter.
     * @param listener {@link ThreatCallback} passed to the base reporter.
     */
    public SecureSettingCheck(EventTracker eventTracker, ThreatCallback listener) {
        // The class keeps no state of its own; everything is held by ResultReporter.
        super(eventTracker, listener);
    }

    /**
     *
     * Runs the setting check.
     *
     * @param context context of the current application.
     */
    @Override
    public void initialize(Context context) {
        // Initialization performs one check and nothing else.
        updateEvents(context);
    }

    /**
     * Reports whether the setting is turned off.
     *
     * @param context context of the current application.
     */
    public void updateEvents(Context context) {
        super.report(execute(() -> {
            final boolean settingEnabled = isSettingEnabled(context);
            // The first argument is the negation of the setting, so it is true when the setting is
            // off or missing.
            return new ThreatState(!settingEnabled , true, true);
        }));
    }

    /**
     * Checks if the setting is turned on and records a threat message if so.
     *
     * @param context context of the current application.
     */
    public final boolean isSettingEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] encodedKey = {};
        decrypt(encodedKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // With the default of 0, a missing setting counts as off. Only the exact value 1 counts as
        // on, so a value of 2 also counts as off.
        boolean isEnabled = Settings.Secure.getInt(
                contentResolver,
                new String(encodedKey, charset).intern(),
                0) == 1;
        if (isEnabled) {
            byte[] encodedFirst = {};
            decrypt(encodedFirst, new byte[]{});
            String first = new String(encodedFirst, charset).intern();
            byte[] encodedSecond = {};
            decrypt(encodedSecond, new byte[]{});
            // Called only on the enabled path and once per check, so repeated checks store the
            // same pair again.
            storeValue(first, new String(encodedSecond, charset).intern());
        }

        return isEnabled;
    }

    /**
     * Decodes {@code data} in place using {@code key}.
     */
    private static void decrypt(byte[] data, byte[] key) {
        // A state machine like EventQueue.decrypt: each pass derives a case label from state, and
        // each case sets the next state. buffer aliases data, so the output replaces the input.
        // Words are processed four bytes at a time, then the length % 4 tail bytes one at a time.
        // One case also changes a byte of key.
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~stateHigh & stateShifted, stateShifted, stateHigh, (stateHigh | 0x26cc2060) & stateShifted);
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[index];
                        int bufferLength = buffer.length;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | bufferLength;
                        byte other = keyBytes[IntMulAdd.addThenSubtractProduct(tail, 2, tailOrLength, bufferLength ^ tail ^ tailOrLength)];
                        // Reduces to other + current, so this key byte is increased by the other
                        // key byte.
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // A remainder below 1 means there are no tail bytes to handle.
                        remainder = buffer.length % 4;
                        long current = remainder;
                        long limit = 1;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index3 = IntAddSub.addThenSubtract(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetMinusOne = offset - 1;
                        // For offset a multiple of 4, this is offset + 2; index1 below is offset +
                        // 1, and index3 completes the four bytes of one word.
                        int index2 = offsetMinusOne - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetMinusOne - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperLow = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = IntAddSub.addAll(keyUpperLow, keyByte0, 1, -1 - keyUpperLow | -1 - keyByte0);
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpperLow = ~((~dataLow | 0x3652d953 | dataUpper) - (dataLow & 0x3652d953 | dataUpper));
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataWord = ~((~dataUpperLow | 0x557285b4 | dataByte0) - (dataUpperLow & 0x557285b4 | dataByte0));
                        double keyWordValue = keyWord;
                        // The shift count is 1 >>> 31, which is 0, so shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyStep = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // Reduces to keyStep ^ dataWord.
                        int result = keyStep + dataWord - (keyStep & dataWord) * 2;
                        // The word is written back little-endian to the same four positions it was
                        // read from.
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Advances offset by 4 for offset a multiple of 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negPadding = 0 - buffer.length % 4;
                        long current = offset;
                        long limit = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negPadding, -4, 1, length), negPadding * 3, 1);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        int negPadding = 0 - data.length % 4;
                        // Reduces to length - length % 4 <= 0, so input of fewer than four bytes
                        // goes straight to the tail phase.
                        if ((length ^ ~negPadding) + (length | negPadding) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int bufferLength = buffer.length;
                        // Both this index and the key index reduce to length - tailIndex.
                        byte dataByte = buffer[(bufferLength | negTail) * 2 - (bufferLength ^ negTail)];
                        int lengthAgain = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ lengthAgain) + (lengthAgain & negTail) * 2];
                        // Reduces to keyByte ^ dataByte: each tail byte is XORed with the key byte
                        // at the same index.
                        buffer[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = IntMulAdd.multiplyThenAdd(tailIndex, 3, ~tailIndex * 2, 1);
                        long current = tailIndex;
                        long limit = 2;
                        // Stepping stops once tailIndex is below 2.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        // Every comparison with NaN is false, so this value is always 1 and flag
                        // stays 1.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    @Override
    public boolean isActive() {
        // Always false for this check, whatever the setting holds.
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Always false; it does not depend on EventTracker.isEnabled.
        return false;
    }
}
