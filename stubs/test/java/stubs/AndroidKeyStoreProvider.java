/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory JCA provider under
 * that name, holding keys by alias for the life of the process. It offers what KeyProviders,
 * KeyStoreKeyManager, SecretKeyEntryFactory and KeyStoreSetup call: KeyStore "AndroidKeyStore"
 * (load(null), aliases, containsAlias, entryInstanceOf, getEntry, setEntry with KeyProtection,
 * getKey, deleteEntry), KeyGenerator "AES" and KeyPairGenerator "RSA" initialised with a
 * KeyGenParameterSpec, and SecretKeyFactory "AES" for getKeySpec(key, KeyInfo.class). Keys are plain
 * JDK keys (usable by the default Cipher); a key pair's certificate is a stand-in that only carries
 * the public key. The host side (the example, the tests) registers it with install(), as the OS does.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One stored key: its entry and the properties it was generated or imported with. */
    static final class Stored {
        final KeyStore.Entry entry;
        final Date created = new Date();
        final boolean generated;
        final int purposes;
        final int keySize;
        final String[] blockModes;
        final String[] paddings;
        final String[] digests;

        Stored(KeyStore.Entry entry, boolean generated, int purposes, int keySize,
               String[] blockModes, String[] paddings, String[] digests) {
            this.entry = entry;
            this.generated = generated;
            this.purposes = purposes;
            this.keySize = keySize;
            this.blockModes = blockModes;
            this.paddings = paddings;
            this.digests = digests;
        }
    }

    /** The keys by alias, shared by every KeyStore instance, as on a device. */
    static final Map<String, Stored> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("SecretKeyFactory.AES", AesKeyFactory.class.getName());
    }

    /** Registers a fresh, empty AndroidKeyStore (replacing one registered before). */
    public static void install() {
        Security.removeProvider(NAME);
        KEYS.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no load parameter");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore can't be stored");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Stored stored = KEYS.get(alias);
            return stored != null && !(stored.entry instanceof KeyStore.TrustedCertificateEntry);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Stored stored = KEYS.get(alias);
            return stored != null && stored.entry instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            Stored stored = KEYS.get(alias);
            return stored != null && entryClass.isInstance(stored.entry);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Stored stored = KEYS.get(alias);
            return stored == null ? null : stored.entry;
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                KEYS.put(alias, new Stored(entry, false, 0, 0, new String[0], new String[0], new String[0]));
                return;
            }
            if (protection != null && !(protection instanceof KeyProtection)) {
                throw new KeyStoreException("AndroidKeyStore takes a KeyProtection: " + protection);
            }
            KeyProtection params = (KeyProtection) protection;
            Key key = entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey()
                    : entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey() : null;
            if (key == null) {
                throw new KeyStoreException("AndroidKeyStore stores no " + entry);
            }
            KEYS.put(alias, new Stored(entry, false, params == null ? 0 : params.getPurposes(), keySize(key),
                    params == null ? new String[0] : params.getBlockModes(),
                    params == null ? new String[0] : params.getEncryptionPaddings(),
                    params == null || !params.isDigestsSpecified() ? new String[0] : params.getDigests()));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Stored stored = KEYS.get(alias);
            if (stored == null) {
                return null;
            }
            if (stored.entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) stored.entry).getSecretKey();
            }
            if (stored.entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) stored.entry).getPrivateKey();
            }
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Stored stored = KEYS.get(alias);
            return stored != null && stored.entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) stored.entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Stored stored = KEYS.get(alias);
            if (stored != null && stored.entry instanceof KeyStore.TrustedCertificateEntry) {
                return ((KeyStore.TrustedCertificateEntry) stored.entry).getTrustedCertificate();
            }
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (String alias : KEYS.keySet()) {
                if (certificate.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = KEYS.get(alias);
            return stored == null ? null : stored.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof SecretKey) {
                engineSetEntry(alias, new KeyStore.SecretKeyEntry((SecretKey) key), null);
            } else if (key instanceof PrivateKey) {
                engineSetEntry(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain), null);
            } else {
                throw new KeyStoreException("AndroidKeyStore stores no " + key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidKeyStore takes no encoded keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            KEYS.put(alias, new Stored(new KeyStore.TrustedCertificateEntry(certificate), false, 0, 0,
                    new String[0], new String[0], new String[0]));
        }
    }

    /** KeyGenerator "AES": a key of the spec's size (128 bits by default) stored under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore's KeyGenerator needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore takes a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore's KeyGenerator needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("AndroidKeyStore's KeyGenerator is not initialised");
            }
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(size);
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), new Stored(new KeyStore.SecretKeyEntry(key), true,
                        spec.getPurposes(), size, spec.getBlockModes(), spec.getEncryptionPaddings(),
                        spec.isDigestsSpecified() ? spec.getDigests() : new String[0]));
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new java.security.ProviderException(e);
            }
        }
    }

    /** KeyPairGenerator "RSA": a pair of the spec's size (2048 bits by default) stored under its alias. */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore's KeyPairGenerator needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore takes a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("AndroidKeyStore's KeyPairGenerator is not initialised");
            }
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(size);
                KeyPair pair = generator.generateKeyPair();
                KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new PublicKeyCertificate(pair.getPublic())});
                KEYS.put(spec.getKeystoreAlias(), new Stored(entry, true, spec.getPurposes(), size,
                        spec.getBlockModes(), spec.getEncryptionPaddings(),
                        spec.isDigestsSpecified() ? spec.getDigests() : new String[0]));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new java.security.ProviderException(e);
            }
        }
    }

    /** SecretKeyFactory "AES": the KeyInfo of a stored secret key (software-backed). */
    public static final class AesKeyFactory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("AndroidKeyStore imports keys through KeyStore.setEntry");
        }

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            if (keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("AndroidKeyStore gives a KeyInfo only");
            }
            for (Map.Entry<String, Stored> item : KEYS.entrySet()) {
                Stored stored = item.getValue();
                if (stored.entry instanceof KeyStore.SecretKeyEntry
                        && ((KeyStore.SecretKeyEntry) stored.entry).getSecretKey().equals(key)) {
                    return new KeyInfo(item.getKey(), false,
                            stored.generated ? KeyProperties.ORIGIN_GENERATED : KeyProperties.ORIGIN_IMPORTED,
                            stored.keySize, null, null, null, stored.purposes, stored.paddings, new String[0],
                            stored.digests, stored.blockModes, false, 0, 0, false, false, false, false, false,
                            false, KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
            throw new InvalidKeySpecException("Not a key of this AndroidKeyStore");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("AndroidKeyStore translates no keys");
        }
    }

    /** The stand-in certificate of a generated key pair: it carries the public key and nothing else. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("A stand-in certificate can't be verified");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("A stand-in certificate can't be verified");
        }

        @Override
        public String toString() {
            return "AndroidKeyStore stand-in certificate for " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    private static int keySize(Key key) {
        if (key instanceof java.security.interfaces.RSAKey) {
            return ((java.security.interfaces.RSAKey) key).getModulus().bitLength();
        }
        byte[] encoded = key.getEncoded();
        return encoded == null ? 0 : encoded.length * 8;
    }
}
