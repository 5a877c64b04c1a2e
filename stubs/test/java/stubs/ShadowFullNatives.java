/*
 * Stand-in for the native library's cryptogram, config and kill functions
 * (com.zallador.talsec_security.security.FullNatives, whose library can't be had here): a Robolectric
 * shadow registered in robolectric.properties.
 * - z: the cryptogram of a report for the given RSA public key (below), or null when the report does
 *   not match its CRC32 or the key is unusable.
 * - y: the config payload that RemoteConfig checks: metadata (the config JSON) + a 4-byte salt taken
 *   from the SHA-256 of the signed envelope a + the CRC32 (little-endian) of both, XORed with
 *   SecureConfigStore.XOR_KEY; an empty array on failure. It has no vendor key, so it verifies no
 *   signature.
 * - x: ends the process on a device; here it throws ProcessEnded so that a test can observe it.
 */
package stubs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.CryptogramProvider;
import unnamed.SecureConfigStore;

@Implements(className = "com.zallador.talsec_security.security.FullNatives", isInAndroidSdk = false)
public class ShadowFullNatives {

    /** The cryptogram's RSA padding (the AES key is wrapped with it). */
    public static final String KEY_WRAP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /** The cryptogram's cipher; the challenge is its additional authenticated data. */
    public static final String CIPHER = "AES/GCM/NoPadding";

    /** KEY_WRAP's parameters: SHA-256 for the digest and for MGF1. */
    public static final OAEPParameterSpec OAEP =
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    /** What x throws in place of ending the process. */
    public static final class ProcessEnded extends Error {
        public final int code;

        public ProcessEnded(int code) {
            super("FullNatives.x(" + code + "): the process would end here");
            this.code = code;
        }
    }

    /**
     * The cryptogram: keyId "." wrappedKey "." iv "." ciphertext (Base64 URL, no padding), where a
     * fresh AES-256 key, wrapped with KEY_WRAP under the public key, encrypts the report (xorReport
     * decoded with CryptogramProvider.xorKey) with CIPHER and the challenge as associated data.
     */
    @Implementation
    protected String z(Context context, byte[] publicKey, String keyId, byte[] challenge, byte[] xorReport, long crc32) {
        if (publicKey == null || keyId == null || challenge == null || xorReport == null) {
            return null;
        }
        byte[] key = CryptogramProvider.xorKey;
        byte[] report = new byte[xorReport.length];
        for (int i = 0; i < report.length; i++) {
            report[i] = (byte) (xorReport[i] ^ key[i % key.length]);
        }
        CRC32 crc = new CRC32();
        crc.update(report);
        if (crc.getValue() != crc32) {
            return null;
        }
        try {
            PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey aes = generator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, iv));
            cipher.updateAAD(challenge);
            byte[] sealed = cipher.doFinal(report);
            Cipher wrap = Cipher.getInstance(KEY_WRAP);
            wrap.init(Cipher.WRAP_MODE, rsa, OAEP);
            byte[] wrapped = wrap.wrap(aes);
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return keyId + "." + base64.encodeToString(wrapped) + "." + base64.encodeToString(iv)
                    + "." + base64.encodeToString(sealed);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] y(byte[] a, byte[] b, byte[] metadata, byte[] signatureBytes) {
        if (a == null || metadata == null || metadata.length == 0) {
            return new byte[0];
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(metadata));
            byte[] salt = new byte[4];
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(a), 0, salt, 0, 4);
            CRC32 crc = new CRC32();
            crc.update(metadata);
            crc.update(salt);
            byte[] payload = ByteBuffer.allocate(metadata.length + 8).order(ByteOrder.LITTLE_ENDIAN)
                    .put(metadata).put(salt).putInt((int) crc.getValue()).array();
            byte[] key = SecureConfigStore.XOR_KEY;
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) (payload[i] ^ key[i % key.length]);
            }
            return payload;
        } catch (CharacterCodingException | java.security.NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }

    @Implementation
    protected Void x(int code) {
        throw new ProcessEnded(code);
    }
}
