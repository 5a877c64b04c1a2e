/*
 * Checks whether an Android KeyStore key pair and a pinned configuration value have changed, and
 * reports the outcome as a ThreatState. buildState runs two checks. checkStoredValue compares the
 * configuration's secondary key with the value pinned in PublicKeyHolder, and pins it the first
 * time it sees one. inspectKeyStore confirms that the keystore entry still matches the saved
 * public key by an encrypt-then-decrypt round trip, and calls regenerateKey when no usable pair
 * exists. Every provider name, alias, transformation and report text is produced at run time by
 * decode, and initialize and refresh route buildState through the inherited execute and dispatch.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.Cipher;

public class KeyStoreSetup extends ConnectionHandler {
    /**
     * Assigned once by the static block at class load, each decoded from its own byte array, read
     * as UTF-8 and interned.
     */
    public static final String PRIMARY_TEXT;
    public static final String SECONDARY_TEXT;
    public static final String TERTIARY_TEXT;
    /**
     * Built from the context in the constructor; it holds the saved public key and the pinned
     * value, the state both checks read and write.
     */
    public final PublicKeyHolder keyStorage;
    /**
     * Supplies the secondary key that checkStoredValue compares with the pinned value.
     */
    public final ConfigKeys configKeys;

    static {
        // decode rewrites both arrays in place, so each call gets fresh literals before the data
        // is wrapped in a String.
        byte[] primaryBytes = {};
        decode(primaryBytes, new byte[]{});
        PRIMARY_TEXT = new String(primaryBytes, StandardCharsets.UTF_8).intern();
        byte[] secondaryBytes = {};
        decode(secondaryBytes, new byte[]{});
        SECONDARY_TEXT = new String(secondaryBytes, StandardCharsets.UTF_8).intern();
        byte[] tertiaryBytes = {};
        decode(tertiaryBytes, new byte[]{});
        TERTIARY_TEXT = new String(tertiaryBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Immutable result of inspectKeyStore: invalid means the round trip failed, and generated
     * means the alias had vanished while a public key was still saved.
     */
    public static class CheckResult {
        public final boolean invalid;
        public final boolean generated;

        public CheckResult(boolean invalid, boolean generated) {
            this.invalid = invalid;
            this.generated = generated;
        }

        public boolean getInvalid() {
            return invalid;
        }

        public boolean getGenerated() {
            return generated;
        }
    }

    /**
     * Tracker and callback go to ConnectionHandler; the key holder is created here from the
     * context.
     */
    public KeyStoreSetup(EventTracker tracker, ThreatCallback callback, Context context, ConfigKeys configKeys) {
        super(tracker, callback);
        this.keyStorage = new PublicKeyHolder(context);
        this.configKeys = configKeys;
    }

    /**
     * Encrypts testValue with the saved public key and decrypts the result with the keystore
     * private key; an equal string means the two halves still belong together. The two
     * transformations are decoded separately.
     */
    public final boolean verifyKeyPair(PublicKey publicKey, KeyStore.PrivateKeyEntry privateKeyEntry, String testValue) {
        try {
            byte[] encryptTransformation = {};
            decode(encryptTransformation, new byte[]{});
            Cipher cipher = Cipher.getInstance(new String(encryptTransformation, StandardCharsets.UTF_8).intern());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(testValue.getBytes(StandardCharsets.UTF_8));

            byte[] decryptTransformation = {};
            decode(decryptTransformation, new byte[]{});
            cipher = Cipher.getInstance(new String(decryptTransformation, StandardCharsets.UTF_8).intern());
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            byte[] decrypted = cipher.doFinal(encrypted);

            return testValue.equals(new String(decrypted, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, such as an unknown transformation or a key the cipher rejects, is
            // treated as a match, so inspectKeyStore raises no integrity issue when the round trip
            // cannot run.
            return true;
        }
    }

    /**
     * Looks up the decoded alias with no protection parameter and returns the entry only if it
     * holds a private key. A missing alias, another entry type or any exception gives null, and
     * inspectKeyStore answers null by regenerating.
     */
    public final KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore) {
        try {
            byte[] aliasBytes = {};
            decode(aliasBytes, new byte[]{});
            KeyStore.Entry entry = keyStore.getEntry(new String(aliasBytes, StandardCharsets.UTF_8).intern(), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Each ThreatState flag is true when its check found nothing: the pin still matches, the round
     * trip succeeded and no vanished key had to be recreated.
     */
    public final ThreatState buildState() {
        boolean pinUnchanged = !checkStoredValue();
        CheckResult result = inspectKeyStore();
        boolean keyPairIntact = !result.getInvalid();
        boolean keyNotRegenerated = !result.getGenerated();
        return new ThreatState(pinUnchanged, keyPairIntact, keyNotRegenerated);
    }

    /**
     * Returns true only when a pinned value exists and differs from the secondary key. The report
     * then carries the old and new values joined by a decoded prefix and separator. A null
     * secondary key returns false and pins nothing. The first non-null key is pinned and also
     * returns false, so a mismatch can only show up on a later call.
     */
    public final boolean checkStoredValue() {
        String secretFromServer = configKeys.getSecondaryKey();
        if (secretFromServer == null) return false;

        if (keyStorage.hasPinnedValue()) {
            String secretFromStorage = keyStorage.getPinnedValue();
            if (!secretFromServer.equals(secretFromStorage)) {
                byte[] titleBytes = {};
                decode(titleBytes, new byte[]{});
                String title = new String(titleBytes, StandardCharsets.UTF_8).intern();
                byte[] prefixBytes = {};
                decode(prefixBytes, new byte[]{});
                String prefix = new String(prefixBytes, StandardCharsets.UTF_8).intern();
                byte[] separatorBytes = {};
                decode(separatorBytes, new byte[]{});
                storeValue(title, prefix +
                        secretFromStorage + new String(separatorBytes, StandardCharsets.UTF_8).intern() + secretFromServer);
                return true;
            }
        } else {
            // First sighting: store the value so later calls have something to compare against.
            keyStorage.setPinnedValue(secretFromServer);
        }

        return false;
    }

    /**
     * Returns both flags false unless one specific branch is taken: a saved key whose alias is
     * gone sets generated, and a failed round trip sets invalid.
     */
    public final CheckResult inspectKeyStore() {
        boolean integrityIssue = false;
        boolean keyRegenerated = false;
        try {
            byte[] providerBytes = {};
            decode(providerBytes, new byte[]{});
            KeyStore keyStore = KeyStore.getInstance(new String(providerBytes, StandardCharsets.UTF_8).intern());
            // The Android keystore must be loaded, here with a null parameter, before aliases can
            // be queried.
            keyStore.load(null);

            PublicKey publicKey = keyStorage.getPublicKey();
            // With no saved public key there is nothing to compare, so a pair is created with
            // neither flag set and no report.
            if (publicKey != null) {
                byte[] aliasBytes = {};
                decode(aliasBytes, new byte[]{});
                // A saved public key whose keystore entry has disappeared is reported and flagged
                // as regenerated before the pair is recreated.
                if (!keyStore.containsAlias(new String(aliasBytes, StandardCharsets.UTF_8).intern())) {
                    byte[] titleBytes = {};
                    decode(titleBytes, new byte[]{});
                    String title = new String(titleBytes, StandardCharsets.UTF_8).intern();
                    byte[] messageBytes = {};
                    decode(messageBytes, new byte[]{});
                    storeValue(title, new String(messageBytes, StandardCharsets.UTF_8).intern());
                    keyRegenerated = true;
                    regenerateKey(keyStore);
                } else {
                    KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyStore);
                    if (privateKeyEntry != null) {
                        // A new random UUID gives every round trip a different plaintext.
                        if (!verifyKeyPair(publicKey, privateKeyEntry, UUID.randomUUID().toString())) {
                            byte[] titleBytes = {};
                            decode(titleBytes, new byte[]{});
                            String title = new String(titleBytes, StandardCharsets.UTF_8).intern();
                            byte[] messageBytes = {};
                            decode(messageBytes, new byte[]{});
                            storeValue(title, new String(messageBytes, StandardCharsets.UTF_8).intern());
                            integrityIssue = true;
                        }
                    } else {
                        // The alias exists but holds no private key entry, so it is replaced
                        // without a report.
                        regenerateKey(keyStore);
                    }
                }
            } else {
                regenerateKey(keyStore);
            }
        } catch (Exception ignored) {
        }

        // An exception leaves the flags as they were set. regenerateKey swallows its own errors,
        // so keyRegenerated survives a failed regeneration.
        return new CheckResult(integrityIssue, keyRegenerated);
    }

    /**
     * Hands buildState to the inherited execute and passes what it returns to dispatch.
     */
    public void refresh() {
        dispatch(execute(this::buildState));
    }

    /**
     * Deletes any entry under the decoded alias, then asks the provider for a 2048-bit pair for
     * encryption and decryption, with the decoded padding and no user authentication. The provider
     * keeps the private half under the new alias. The public half is saved only if that alias is
     * present afterwards, so a failed generation leaves the previous saved key in place.
     */
    public final void regenerateKey(KeyStore keyStore) {
        try {
            byte[] existingAliasBytes = {};
            decode(existingAliasBytes, new byte[]{});
            if (keyStore.containsAlias(new String(existingAliasBytes, StandardCharsets.UTF_8).intern())) {
                byte[] deleteAliasBytes = {};
                decode(deleteAliasBytes, new byte[]{});
                keyStore.deleteEntry(new String(deleteAliasBytes, StandardCharsets.UTF_8).intern());
            }
            byte[] algorithmBytes = {};
            decode(algorithmBytes, new byte[]{});
            String algorithm = new String(algorithmBytes, StandardCharsets.UTF_8).intern();
            byte[] providerBytes = {};
            decode(providerBytes, new byte[]{});
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    algorithm, new String(providerBytes, StandardCharsets.UTF_8).intern());
            byte[] newAliasBytes = {};
            decode(newAliasBytes, new byte[]{});
            String newAlias = new String(newAliasBytes, StandardCharsets.UTF_8).intern();
            byte[] paddingBytes = {};
            decode(paddingBytes, new byte[]{});
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            newAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(2048)
                            .setEncryptionPaddings(new String(paddingBytes, StandardCharsets.UTF_8).intern())
                            .setUserAuthenticationRequired(false)
                            .build());
            // Only the public half is kept here; the private half stays in the keystore.
            PublicKey publicKey = keyPairGenerator.generateKeyPair().getPublic();
            byte[] checkAliasBytes = {};
            decode(checkAliasBytes, new byte[]{});
            if (keyStore.containsAlias(new String(checkAliasBytes, StandardCharsets.UTF_8).intern())) {
                keyStorage.setPublicKey(publicKey);
            }
        } catch (Exception | NoSuchMethodError ignored) {
        }
    }

    @Override
    public void initialize(Context context) {
        // Initialization runs one full check immediately.
        refresh();
    }

    // Decodes data in place with the given key bytes; the key array is modified as well.
    private static void decode(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // decode works as a state machine. Each pass turns state into a switch selector, and each
        // case sets the next state. Whole 4-byte words are processed first, then leftover tail
        // bytes one at a time, and the case returning on selector 373627814 ends it.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // The selector is recomputed from state on every pass through the loop.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int flag = 1;
            int mixedState = IntAddSub.addAll(shiftedState, stateHigh, 1, -1 - shiftedState | -1 - stateHigh);
            int adjustedState = (mixedState ^ 0xf3f8baed) + (mixedState & 0xf3f8baed) * 2;
            switch (adjustedState - 814310662 - (adjustedState & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - (0 - remainder);
                        // The index works out to length minus remainder, because (a & ~b) * 2 - (a
                        // ^ b) equals a - b. For length 10 and remainder 2 it is 8.
                        double value = (byte) keyBytes[(length & ~negRemainder) * 2 - (length ^ negRemainder)];
                        // Every comparison with NaN is false, so the ternary yields 1, flag is
                        // never cleared and the next state is 1565752577.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // For offsets divisible by four, index3 and index2 are offset+3 and
                        // offset+2. Bytes are read as little-endian words from both the key and
                        // the buffer, matching the write-back order below.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int index1 = IntAddSub.addThenSubtract(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyPart1 + keyHigh - (keyPart1 & keyHigh) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) buffer[index3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (dataPart2 & 0xaf2f3113 | dataPart3));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = IntAddSub.addAll(dataPart1, dataHigh, 1, -1 - dataPart1 | -1 - dataHigh);
                        int dataWord = dataUpper - 1 - (~(buffer[offset] & 0xff) | dataUpper);
                        double keyWordValue = keyWord;
                        // The NaN comparison yields 1, and 1 >>> 31 is 0, so the key word is used
                        // unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // Together with the next line this adds a constant to the key word and
                        // XORs the sum into the data word, since (a ^ b) + 2(a & b) is a + b and a
                        // + b - 2(a & b) is a ^ b.
                        int adjustedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Advances offset by exactly 4 when it is a multiple of four, since
                        // (offset ^ 4) + 2(offset & 4) equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int blockTail = PaddingMath.paddingFor(buffer.length, 4, 0, 0);
                        long position = offset;
                        // limit is length minus the value from PaddingMath.paddingFor, by the same
                        // a - b identity; the word step repeats while offset is below it.
                        long limit = (length & ~blockTail) * 2 - (length ^ blockTail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Tail handling begins with the count of bytes past the last whole word; a
                        // count of 0 takes the 986083301 branch.
                        remainder = buffer.length % 4;
                        long remainderValue = remainder;
                        long one = 1;
                        int below = (remainderValue < one ? -1 : remainderValue == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int targetIndex = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[targetIndex];
                        int otherLength = buffer.length;
                        int positiveTail = 0 - negTail;
                        int combined = positiveTail | otherLength;
                        byte other = keyBytes[IntMulAdd.addThenSubtractProduct(positiveTail, 2, combined, otherLength ^ positiveTail ^ combined)];
                        // Replaces the key byte with the byte sum of the two key bytes read, since
                        // (x ^ y) + 2(x & y) equals x + y.
                        keyBytes[targetIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int otherLength = buffer.length;
                        int notNegTail = ~negTail;
                        byte dataByte = buffer[(otherLength | negTail) - (0xd8e528c6 & notNegTail & otherLength) + ((0xd8e528c6 | negTail) & otherLength)];
                        int thirdLength = buffer.length;
                        byte keyByte = keyBytes[(thirdLength ^ notNegTail) + (thirdLength | negTail) * 2 + 1];
                        // Stores keyByte XOR dataByte, because (k - d) + 2(~k & d) equals k ^ d.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // remainder becomes tailIndex - 1, and the tail continues only while
                        // tailIndex is at least 2, one byte per pass.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailValue = tailIndex;
                        long two = 2;
                        int below = (tailValue < two ? -1 : tailValue == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        // The test reduces to length - tail > 0, meaning at least one whole word.
                        // For example, length 10 gives tail 2, and 8 > 0 selects 1910359311, the
                        // state the word step also uses to repeat.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // The working references point at the caller's arrays, so every later case
                        // edits them directly.
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Cases that break out of the switch, and any unlisted selector, reset state to this
            // value.
            state = 1621215041;
        }
    }

    @Override
    public boolean isActive() {
        // Reports inactive unconditionally, whatever the checks found.
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Always false, independent of the key and pin checks.
        return false;
    }
}
