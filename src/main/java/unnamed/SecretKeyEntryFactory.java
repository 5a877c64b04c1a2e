/*
 * Builds a secret-key keystore entry and its Android KeyProtection from a parameter set, then
 * reads the stored key back to describe it. getKeyInfo takes the key from the inherited getKey,
 * turns it into a KeyInfo through the provider's SecretKeyFactory in readKeyInfo, and then checks
 * it against the parameters in validateKeyInfo. isInsideSecureHardware reports the hardware flag
 * only after that check passes. Failures surface as GuardException with a numeric code.
 */
package unnamed;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encapsulates a {@link KeyStore.Entry} and its {@link KeyStore.ProtectionParameter}
 *
 * The entry created holds a {@link javax.crypto.spec.SecretKeySpec} whose bytes
 * are all zeros.
 *
 * Instances of this class may be used to check whether the stored key lives within secure hardware.
 *
 */
public class SecretKeyEntryFactory
    extends KeyStoreKeyManager {
  /**
   * Holds a fixed key description. keySize counts bytes: createEntry allocates that many bytes,
   * and validateKeyInfo compares it against the reported bit size divided by 8.
   */
  public static class SecretKeyParams
      extends KeyStoreKeyManager.KeyAliasPair {
    public String getBlockModes() {
      return blockModes;
    }

    public String getEncryptionPaddings() {
      return encryptionPaddings;
    }

    public final String blockModes;
    public final String encryptionPaddings;
    public final int keySize;
    public final int purposes;

    public SecretKeyParams(String alias,
                           int keySize,
                           String algorithm,
                           int purposes,
                           String blockModes,
                           String encryptionPaddings) {
      super(alias, algorithm);

      // A size of zero or less is rejected before any field is assigned, so no instance ever holds
      // one.
      if (keySize <= 0) {
        byte[] messageBytes = {};
        decodeWithOffset(messageBytes, new byte[]{});
        throw new IllegalArgumentException(new String(messageBytes, StandardCharsets.UTF_8).intern());
      }
      this.blockModes = blockModes;
      this.encryptionPaddings = encryptionPaddings;
      this.keySize = keySize;
      this.purposes = purposes;
    }

    /**
     * XORs {@code data} in place with {@code key}. Full four-byte little-endian words
     * are additionally offset by a fixed constant; the remaining tail bytes are only XORed.
     */
    public static void decodeWithOffset(byte[] data, byte[] key) {
      // Example: with 6 data bytes, tail is 2 and aligned is 4, so bytes 0 to 3 form one word and
      // bytes 4 and 5 are handled singly. key must be at least as long as data, or indexing throws
      // ArrayIndexOutOfBoundsException.
      int tail = data.length % 4;
      int aligned = data.length - tail;
      for (int offset = 0; offset < aligned; offset += 4) {
        // The top byte needs no mask because shifting left by 24 pushes its sign-extension bits
        // out of the int.
        int keyWord = (key[offset + 3] << 24)
            | ((key[offset + 2] & 0xff) << 16)
            | ((key[offset + 1] & 0xff) << 8)
            | (key[offset] & 0xff);
        int dataWord = (data[offset + 3] << 24)
            | ((data[offset + 2] & 0xff) << 16)
            | ((data[offset + 1] & 0xff) << 8)
            | (data[offset] & 0xff);
        // The addition wraps modulo 2^32 under Java int overflow. Carries can cross byte
        // boundaries, so this step only works on whole words.
        int word = (keyWord ^ dataWord) + 0x9D8E125C;
        data[offset] = (byte) word;
        data[offset + 1] = (byte) (word >>> 8);
        data[offset + 2] = (byte) (word >>> 16);
        data[offset + 3] = (byte) (word >>> 24);
      }
      // The loop counts down from tail to 1, so index runs upward from length minus tail to the
      // last byte.
      for (int remaining = tail; remaining >= 1; remaining--) {
        int index = data.length - remaining;
        data[index] = (byte) (data[index] ^ key[index]);
      }
    }

    public int getPurposes() {
      return purposes;
    }

    public int getKeySize() {
      return keySize;
    }
  }

  /**
   * This is the same object passed to super, kept with its subclass type so the mode, padding,
   * purpose and size getters can be reached.
   */
  public final SecretKeyParams parameters;

  public SecretKeyEntryFactory(SecretKeyParams parameters,
                               KeyStore keyStore) {
    super(parameters,
        keyStore);

    this.parameters = parameters;
  }

  public KeyInfo getKeyInfo()
      throws GuardException {
    // The cast assumes getKey yields a SecretKey. A key read from a SecretKeyEntry satisfies this.
    Key key = getKey();
    KeyInfo keyInfo = readKeyInfo((SecretKey) key);
    validateKeyInfo(key, keyInfo);
    return keyInfo;
  }

  @Override
  public KeyStore.Entry createEntry(Date generationDate) {
    // The array length equals the configured byte count, and that count is the size that
    // validateKeyInfo later expects.
    byte[] keyBytes = new byte[parameters.getKeySize()];
    return new KeyStore.SecretKeyEntry(new SecretKeySpec(keyBytes, parameters.getAlgorithm()));
  }

  @Override
  public KeyStore.ProtectionParameter createProtection(Date generationDate)
      throws GuardException {
    try {
      // Authentication is turned off and the validity duration is set to Integer.MAX_VALUE.
      return new KeyProtection.Builder(parameters.getPurposes())
          .setBlockModes(parameters.getBlockModes())
          .setEncryptionPaddings(parameters.getEncryptionPaddings())
          .setUserAuthenticationRequired(false)
          .setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE)
          .build();
    } catch (NoSuchMethodError ex) {
      // NoSuchMethodError is an Error, not an Exception. It arises when the running platform lacks
      // a builder method, and here it becomes GuardException code -7780.
      byte[] messageBytes = {};
      decode(messageBytes, new byte[]{});
      String message = new String(messageBytes, StandardCharsets.UTF_8).intern();
      throw new GuardException(-7780,
                               message);
    }
  }

  @Override
  public Class<? extends KeyStore.Entry> getEntryClass() {
    return KeyStore.SecretKeyEntry.class;
  }

  /**
   * XORs {@code data} in place with {@code key}, four bytes at a time as
   * little-endian words and then byte by byte for the remaining tail.
   */
  public static void decode(byte[] data, byte[] key) {
    int tail = data.length % 4;
    int aligned = data.length - tail;
    for (int offset = 0; offset < aligned; offset += 4) {
      int keyWord = (key[offset + 3] << 24)
          | ((key[offset + 2] & 0xff) << 16)
          | ((key[offset + 1] & 0xff) << 8)
          | (key[offset] & 0xff);
      int dataWord = (data[offset + 3] << 24)
          | ((data[offset + 2] & 0xff) << 16)
          | ((data[offset + 1] & 0xff) << 8)
          | (data[offset] & 0xff);
      int word = keyWord ^ dataWord;
      data[offset] = (byte) word;
      data[offset + 1] = (byte) (word >>> 8);
      data[offset + 2] = (byte) (word >>> 16);
      data[offset + 3] = (byte) (word >>> 24);
    }
    for (int remaining = tail; remaining >= 1; remaining--) {
      int index = data.length - remaining;
      data[index] = (byte) (data[index] ^ key[index]);
    }
  }

  public final KeyInfo readKeyInfo(SecretKey key)
      throws
      GuardException {
    try {
      byte[] providerBytes = {};
      decode(providerBytes, new byte[]{});
      // Gets a SecretKeyFactory for the key's own algorithm from a named provider. getKeySpec with
      // KeyInfo.class then returns the key's keystore metadata.
      final SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(),
                                                                    new String(providerBytes, StandardCharsets.UTF_8).intern());

      return (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
    } catch (final InvalidKeySpecException e) {
      // Spec conversion failures go through createKeyException. Lookup and provider failures go
      // through wrapException.
      throw super.createKeyException(e);
    } catch (final NoSuchAlgorithmException |
        NoSuchProviderException |
        ProviderException e) {
      throw super.wrapException(e);
    }
  }

  public final void validateKeyInfo(Key key, KeyInfo keyInfo)
      throws GuardException {
    final int purposes = keyInfo.getPurposes();
    // KeyInfo reports bits. For example, a 256-bit key gives 32, which matches a keySize of 32.
    final int keySizeInBytes = keyInfo.getKeySize() / 8;
    final String algorithm = key.getAlgorithm();

    // Any single mismatch among purposes, byte size or algorithm is enough to raise code -7779
    // with a null message.
    if (purposes != parameters.getPurposes() ||
        keySizeInBytes != parameters.getKeySize() ||
        !(parameters.getAlgorithm().equals(algorithm))) {
      throw new GuardException(-7779,
                               null);
    }
  }

  @Override
  public boolean isInsideSecureHardware()
      throws GuardException {
    // Every call re-reads and re-validates the key, so a stored key that no longer matches throws
    // instead of returning a flag.
    final KeyInfo keyInfo = getKeyInfo();
    return keyInfo.isInsideSecureHardware();
  }

  @Override
  public Key extractKey(KeyStore.Entry entry) {
    // The cast relies on the entry being of the type given by getEntryClass.
    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
  }

  @Override
  public void initCipher(Key key)
      throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
    byte[] transformationBytes = {};
    decode(transformationBytes, new byte[]{});
    // The Cipher is not returned. Success means the key was accepted for encryption under this
    // transformation, and any failure propagates as one of the declared exceptions.
    Cipher cipher = Cipher.getInstance(new String(transformationBytes, StandardCharsets.UTF_8).intern());
    cipher.init(Cipher.ENCRYPT_MODE,
           key);
  }
}
