/*
 * Builds key-holder objects over a loaded KeyStore. buildSpec assembles one parameter set (alias,
 * length, algorithm, encrypt purpose, block mode and padding), and the create methods pass it with
 * the store to one of three holder classes. createProvider loads the store itself and chooses the
 * holder by SDK level. Every string in this class is first restored by decodeBytes from a byte
 * array, then read as UTF-8 and interned. decodeBytes runs a state loop that transforms its data
 * array in place, in four-byte words and in single tail bytes, using the key array.
 */
package unnamed;

import android.os.Build;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyProviders {

    /**
     * Passed as the second constructor argument of every SecretKeyParams that buildSpec creates.
     */
    public static final int KEY_LENGTH = 16;

    public static final String PRIMARY_NAME;
    public static final String SECONDARY_NAME;

    static {
        // decodeBytes returns nothing and only alters the array, so each UTF-8 conversion must
        // come after its call.
        byte[] primaryBytes = {};
        decodeBytes(primaryBytes, new byte[]{});
        PRIMARY_NAME = new String(primaryBytes, StandardCharsets.UTF_8).intern();
        byte[] secondaryBytes = {};
        decodeBytes(secondaryBytes, new byte[]{});
        SECONDARY_NAME = new String(secondaryBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * The three create methods share buildSpec and differ only in the holder class they return,
     * whatever the SDK level.
     */
    public static KeyHolder createEntryFactory(String alias, KeyStore keyStore) {
        SecretKeyEntryFactory.SecretKeyParams spec = buildSpec(alias);
        return new SecretKeyEntryFactory(spec, keyStore);
    }

    public static KeyHolder createSecretKeyHolder(String alias, KeyStore keyStore) {
        SecretKeyEntryFactory.SecretKeyParams spec = buildSpec(alias);
        return new KeyStoreSecretKeyHolder(spec, keyStore);
    }

    public static KeyHolder createHardwareKeyCheck(String alias, KeyStore keyStore) {
        SecretKeyEntryFactory.SecretKeyParams spec = buildSpec(alias);
        return new SecureHardwareKeyCheck(spec, keyStore);
    }

    // Picks the key holder implementation by API level.
    public static KeyHolder createProvider() throws GuardException {
        // The store is loaded before the SDK check, so a load failure throws GuardException on
        // every branch.
        KeyStore keyStore = loadKeyStore();
        int sdk = Build.VERSION.SDK_INT;
        // The S check must come first: S is a later level than P, so testing P first would send S
        // devices down the P branch.
        if (sdk >= Build.VERSION_CODES.S) {
            byte[] aliasBytes = {};
            decodeBytes(aliasBytes, new byte[]{});
            SecretKeyEntryFactory.SecretKeyParams spec = buildSpec(new String(aliasBytes, StandardCharsets.UTF_8).intern());
            return new SecureHardwareKeyCheck(spec, keyStore);
        }
        if (sdk >= Build.VERSION_CODES.P) {
            byte[] aliasBytes = {};
            decodeBytes(aliasBytes, new byte[]{});
            SecretKeyEntryFactory.SecretKeyParams spec = buildSpec(new String(aliasBytes, StandardCharsets.UTF_8).intern());
            return new KeyStoreSecretKeyHolder(spec, keyStore);
        }
        // Below P the holder is SecretKeyEntryFactory; each branch decodes its own alias array.
        byte[] aliasBytes = {};
        decodeBytes(aliasBytes, new byte[]{});
        SecretKeyEntryFactory.SecretKeyParams spec = buildSpec(new String(aliasBytes, StandardCharsets.UTF_8).intern());
        return new SecretKeyEntryFactory(spec, keyStore);
    }

    public static KeyStore loadKeyStore() throws GuardException {
        try {
            byte[] typeBytes = {};
            decodeBytes(typeBytes, new byte[]{});
            KeyStore keyStore = KeyStore.getInstance(new String(typeBytes, StandardCharsets.UTF_8).intern());
            // KeyStore.load(null) initializes a store that needs no input stream or password.
            keyStore.load(null);
            return keyStore;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            byte[] messageBytes = {};
            decodeBytes(messageBytes, new byte[]{});
            throw new GuardException(-7772, new String(messageBytes, StandardCharsets.UTF_8).intern(), e);
        }
    }

    /**
     * Only the alias varies between calls; the length is KEY_LENGTH and the purpose is
     * PURPOSE_ENCRYPT alone.
     */
    public static SecretKeyEntryFactory.SecretKeyParams buildSpec(String alias) {
        byte[] algorithmBytes = {};
        decodeBytes(algorithmBytes, new byte[]{});
        String algorithm = new String(algorithmBytes, StandardCharsets.UTF_8).intern();
        byte[] blockModeBytes = {};
        decodeBytes(blockModeBytes, new byte[]{});
        String blockMode = new String(blockModeBytes, StandardCharsets.UTF_8).intern();
        byte[] paddingBytes = {};
        decodeBytes(paddingBytes, new byte[]{});
        return new SecretKeyEntryFactory.SecretKeyParams(alias, KEY_LENGTH, algorithm, KeyProperties.PURPOSE_ENCRYPT, blockMode, new String(paddingBytes, StandardCharsets.UTF_8).intern());
    }

    // De-obfuscates data in place with the given key; the control flow is flattened into a state machine.
    public static void decodeBytes(byte[] data, byte[] key) {
        // target and keyBytes stay null until the setup case assigns them, so any case that reads
        // them must run after it.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int tailCount = 0;
        // The starting state picks the first case through the mixing steps below. A pass then
        // either continues with the state a case set, breaks to the state set after the switch, or
        // returns.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            // high, shifted, mixed and next turn the state into the switch value; changing any
            // constant here or in a case label changes which case a state reaches.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = shifted + high - (shifted & high);
            int next = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            // Reset before the switch, so a case that continues without assigning state reuses
            // this value.
            state = -34715366;
            // flag starts at 1 on every pass and is cleared only by the checks in the setup and
            // tail-sign cases.
            int flag = 1;
            switch (next - 1434379843 + (~next & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // This case writes into keyBytes, which is the caller's key array itself,
                        // so the caller's key changes.
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int notNegIndex = ~negIndex;
                        int pos = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((negIndex | 0x23ed3929) & length);
                        byte current = keyBytes[pos];
                        int length1 = target.length;
                        byte previous = keyBytes[(length1 ^ notNegIndex) + (negIndex | length1) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        // Using 2(a & ~b) - (a ^ b) = a - b with b = -current, the stored byte is
                        // previous + current, truncated to a byte.
                        keyBytes[pos] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                        continue;
                    }
                case -1882653318:
                    {
                        // For an offset that is a multiple of 4, offset - 1 - (offset | -4) is
                        // offset + 3, and index2 below is offset + 2; for example, offset 4 gives
                        // indices 7 and 6.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        // The key bytes at the four word positions are merged into keyWord, and
                        // the data bytes at the same positions into dataWord.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int index1 = IntAddSub.addThenSubtract(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (0xe56f6087 | ~dataMid)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = target[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = (dataLow + dataUpper - (dataLow & dataUpper) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1 and 1 >>> 31
                        // is 0: keyWord is shifted by zero and used as it is.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) is a ^ b, so xored is the key word XOR the data word
                        // before the final mixing into result.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The result goes back little-endian: its low byte to offset, then the
                        // next bytes to index1, index2 and index3.
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, moving to the next
                        // word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long current = offset;
                        // limit is length - length % 4, the end of the last whole word; for
                        // example, length 10 gives limit 8, so words start at 0 and 4 and bytes 8
                        // and 9 fall outside this loop.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // more is 1 while another whole word remains, and it picks the state for
                        // the next pass.
                        int more = 1 & (current < limit ? -1 : current == limit ? 0 : 1) >>> 31;
                        state = more != 0 ? 196573321 : 145880015;
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        // Reads the key byte at length - tailCount. Its double value compared with
                        // NaN gives 1, which is never <= -1, so flag stays 1 and state becomes
                        // -34715366.
                        int length = target.length;
                        int negCount = 0 - tailCount;
                        double tailValue = (byte) keyBytes[(length ^ negCount) + (length & negCount) * 2];
                        if ((tailValue < Double.NaN ? -1 : tailValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailIndex takes tailCount here, so the tail-byte case starts from this
                        // count.
                        tailIndex = tailCount;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int maskedIndex = MulAddOps.multiplyAddSubtract(negIndex, -4, 1, length);
                        int length1 = target.length;
                        // (a ^ b) + (a & b) * 2 is a + b, so with b = -tailIndex the data byte is
                        // target[length - tailIndex]; the key index on the next line works out to
                        // the same position.
                        byte dataByte = target[(length1 ^ negIndex) + (length1 & negIndex) * 2];
                        int length2 = target.length;
                        int posIndex = 0 - negIndex;
                        byte keyByte = keyBytes[(~posIndex & length2) * 2 - (length2 ^ posIndex)];
                        // The sum minus twice the AND is keyByte ^ dataByte, so a tail byte is
                        // XORed with the key byte at its own index.
                        target[SubAddOps.subtractAndAdd(0, length & 2 | maskedIndex, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants add up to -1, and (c | t) + (~c | t) = t - 1 for any
                        // c, so tailCount becomes tailIndex - 1.
                        tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long limit = 2;
                        // done is 1 when tailIndex is below 2; tailIndex 1 addresses target[length
                        // - 1], the last byte.
                        int done = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = done != 0 ? 196573321 : 1298988808;
                        if (done != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // In the setup case, remainder is data.length % 4 (negated twice), and
                        // length - remainder <= 0 clears flag when there is no whole word; for
                        // example, length 3 gives 0.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // Assigned after the length check, which reads data directly, so that
                        // check does not depend on target.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // tailCount is the number of bytes past the last whole word, and single is
                        // 1 when that count is 0.
                        tailCount = target.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        int single = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = single != 0 ? 196573321 : 1298988808;
                        if (single != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // Any switch value without a case maps to 196573321 for the next pass.
                    state = 196573321;
                    continue;
            }
            // Only cases that break reach this assignment.
            state = -518432968;
        }
    }
}
