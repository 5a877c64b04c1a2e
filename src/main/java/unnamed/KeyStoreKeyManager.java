/*
 * Manages one key in a java.security.KeyStore under a fixed alias, leaving entry building,
 * protection, key extraction and cipher setup to subclasses. The constructor accepts a store only
 * when its provider name matches a text decoded from a byte array. createKey builds an entry and a
 * protection parameter from one shared timestamp and stores them. getKey checks that a secret-key
 * entry exists, loads it, extracts the key and test-initialises a cipher with it. KeyStore
 * failures become GuardException with numeric codes, and message texts are decoded with
 * transformBytes where they are used.
 */
package unnamed;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

public abstract class KeyStoreKeyManager implements KeyHolder {
    /**
     * Set once in the static initializer by decoding a byte array with transformBytes and
     * interning the result.
     */
    public static final String decodedText;

    static {
        byte[] bytes = {};
        transformBytes(bytes, new byte[]{});
        decodedText = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Pairs the keystore alias with an algorithm name; this class reads only the alias, through
     * getAlias.
     */
    public static class KeyAliasPair {
        public final String alias;
        public final String algorithm;

        public KeyAliasPair(String alias, String algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getAlias() {
            return alias;
        }
    }

    public final KeyAliasPair config;
    public final KeyStore keyStore;

    /**
     * If the provider check fails, the constructor throws IllegalArgumentException, so no instance
     * ever holds a store from a provider with another name.
     */
    public KeyStoreKeyManager(KeyAliasPair config, KeyStore keyStore) {
        this.config = config;
        if (isValidProvider(keyStore)) {
            this.keyStore = keyStore;
        } else {
            byte[] bytes = {};
            transformBytes(bytes, new byte[]{});
            throw new IllegalArgumentException(new String(bytes, StandardCharsets.UTF_8).intern());
        }
    }

    /**
     * Compares only the provider's name; a null keyStore makes getProvider throw
     * NullPointerException.
     */
    public final boolean isValidProvider(KeyStore keyStore) {
        byte[] bytes = {};
        transformBytes(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern().equals(keyStore.getProvider().getName());
    }

    /**
     * Unlike deleteKeyEntry, a failure here comes back as GuardException code -7772 instead of a
     * raw KeyStoreException.
     */
    @Override
    public void remove() throws GuardException {
        try {
            keyStore.deleteEntry(config.getAlias());
        } catch (KeyStoreException e) {
            byte[] bytes = {};
            transformBytes(bytes, new byte[]{});
            throw new GuardException(-7772, new String(bytes, StandardCharsets.UTF_8).intern(), e);
        }
    }

    @Override
    public boolean keyExists() throws GuardException {
        return checkKeyExists();
    }

    public GuardException wrapException(Exception e) {
        byte[] bytes = {};
        transformBytes(bytes, new byte[]{});
        return new GuardException(-7773, new String(bytes, StandardCharsets.UTF_8).intern(), e);
    }

    /**
     * Code -7779 marks a key that the platform has permanently invalidated; the exception carries
     * neither a message text nor a cause.
     */
    public GuardException permanentlyInvalidatedException() {
        return new GuardException(-7779, null);
    }

    public abstract Class<? extends KeyStore.Entry> getEntryClass();

    public final boolean checkKeyExists() throws GuardException {
        try {
            return hasSecretKeyEntry();
        } catch (KeyStoreException e) {
            byte[] bytes = {};
            transformBytes(bytes, new byte[]{});
            throw new GuardException(-7772, new String(bytes, StandardCharsets.UTF_8).intern(), e);
        }
    }

    /**
     * getEntry is called with null protection, and an absent entry becomes the -7778
     * GuardException from createKeyException instead of a null return.
     */
    public KeyStore.Entry loadEntry()
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, GuardException, UnsupportedOperationException {
        KeyStore.Entry entry = keyStore.getEntry(config.getAlias(), null);

        if (entry != null) {
            return entry;
        } else {
            throw createKeyException(null);
        }
    }

    @Override
    public void createKey() throws GuardException {
        // One Date is passed to both createEntry and createProtection, so the entry and its
        // protection parameter share the same timestamp.
        Date date = new Date();
        KeyStore.Entry entry = createEntry(date);
        KeyStore.ProtectionParameter protection = createProtection(date);
        // KeyStore.setEntry replaces any entry already stored under the alias.
        storeEntry(entry, protection);
    }

    public boolean hasSecretKeyEntry() throws KeyStoreException {
        boolean containsAlias = keyStore.containsAlias(config.getAlias());
        boolean isSecretKeyEntry = keyStore.entryInstanceOf(config.getAlias(), KeyStore.SecretKeyEntry.class);
        // Both checks must hold, so an alias that holds a private-key or certificate entry counts
        // as absent.
        return containsAlias && isSecretKeyEntry;
    }

    /**
     * A GuardException thrown by loadEntry passes through unchanged; the listed keystore,
     * algorithm, recovery and unsupported-operation failures become code -7772.
     */
    public KeyStore.Entry loadEntryChecked() throws GuardException {
        try {
            return loadEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException | UnsupportedOperationException e) {
            byte[] bytes = {};
            transformBytes(bytes, new byte[]{});
            throw new GuardException(-7772, new String(bytes, StandardCharsets.UTF_8).intern(), e);
        }
    }

    public final void deleteKeyEntry() throws KeyStoreException {
        keyStore.deleteEntry(config.getAlias());
    }

    public final GuardException newKeyStoreException(String message, Exception e) {
        return new GuardException(-7772, message, e);
    }

    @Override
    public Key getKey() throws GuardException {
        // A missing entry is caught here before loading, which gives code -7778 without calling
        // getEntry.
        if (checkKeyExists()) {
            KeyStore.Entry entry = loadEntryChecked();
            Key key = extractKey(entry);
            // The key is returned only after a cipher accepts it, so a permanently invalidated key
            // surfaces here as code -7779.
            checkKey(key);
            return key;
        }
        throw createKeyException(null);
    }

    public abstract Key extractKey(KeyStore.Entry entry);

    public GuardException createKeyException(Exception e) {
        byte[] bytes = {};
        transformBytes(bytes, new byte[]{});
        return new GuardException(-7778, new String(bytes, StandardCharsets.UTF_8).intern(), e);
    }

    public abstract KeyStore.Entry createEntry(Date date) throws GuardException;

    public abstract KeyStore.ProtectionParameter createProtection(Date date) throws GuardException;

    public final void storeEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws GuardException {
        try {
            keyStore.setEntry(config.getAlias(), entry, protection);
        } catch (KeyStoreException e) {
            byte[] bytes = {};
            transformBytes(bytes, new byte[]{});
            throw new GuardException(-7772, new String(bytes, StandardCharsets.UTF_8).intern(), e);
        }
    }

    public final void checkKey(Key key) throws GuardException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw wrapException(e);
        } catch (InvalidKeyException e) {
            // A key that needs fresh user authentication is kept, so this case falls through and
            // getKey still returns the key.
            if (e instanceof UserNotAuthenticatedException) {
                // expected exception
            } else if (e instanceof KeyPermanentlyInvalidatedException) {
                throw permanentlyInvalidatedException();
            } else {
                byte[] bytes = {};
                transformBytes(bytes, new byte[]{});
                throw new GuardException(-7772, new String(bytes, StandardCharsets.UTF_8).intern(), e);
            }
        }
    }

    public abstract void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    // Decodes input in place using the key bytes at the same positions
    public static void transformBytes(byte[] input, byte[] key) {
        // Example: with 6 input bytes, remainder is 2 and wordEnd is 4, so positions 0 to 3 form
        // one word and positions 4 and 5 go through the tail loop. The key is read at the same
        // positions as the input, so it must be at least as long, or an
        // ArrayIndexOutOfBoundsException follows.
        int remainder = input.length % 4;
        int wordEnd = input.length - remainder;
        // whole 4-byte little-endian words
        for (int pos = 0; pos < wordEnd; pos += 4) {
            // The top byte is left unmasked; its sign bits are shifted out of the 32-bit int, so
            // the assembled word is the same as with masking.
            int keyWord = (key[pos] & 0xff)
                    | (key[pos + 1] & 0xff) << 8
                    | (key[pos + 2] & 0xff) << 16
                    | key[pos + 3] << 24;
            int dataWord = (input[pos] & 0xff)
                    | (input[pos + 1] & 0xff) << 8
                    | (input[pos + 2] & 0xff) << 16
                    | input[pos + 3] << 24;
            // The addition wraps modulo 2^32, and the result is written back in place as four
            // little-endian bytes.
            int value = (keyWord + 0xe715d017) ^ dataWord;
            input[pos] = (byte) value;
            input[pos + 1] = (byte) (value >>> 8);
            input[pos + 2] = (byte) (value >>> 16);
            input[pos + 3] = (byte) (value >>> 24);
        }
        // trailing bytes that do not fill a word
        for (int left = remainder; left >= 1; left--) {
            int index = input.length - left;
            // Tail bytes use a plain XOR with the key byte at the same index, without the added
            // constant.
            input[index] = (byte) (key[index] ^ input[index]);
        }
    }
}
