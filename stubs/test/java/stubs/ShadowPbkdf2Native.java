/*
 * Stand-in for the native PBKDF2 (com.zallador.talsec_security.crypto.Pbkdf2Native.pbkdf2, whose
 * library can't be had here): a Robolectric shadow registered in robolectric.properties that derives
 * the key with javax.crypto. The PRF code is the stand-in's reading (the native has no caller to tell
 * it): PRF_SHA1 = 0, PRF_SHA256 = 1, PRF_SHA512 = 2; keyLength counts bytes. Null for another PRF
 * code, a non-positive length or count, or a null argument.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.zallador.talsec_security.crypto.Pbkdf2Native;

@Implements(value = Pbkdf2Native.class, isInAndroidSdk = false)
public class ShadowPbkdf2Native {
    public static final int PRF_SHA1 = 0;
    public static final int PRF_SHA256 = 1;
    public static final int PRF_SHA512 = 2;

    private static final String[] ALGORITHMS = {
            "PBKDF2WithHmacSHA1", "PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA512"};

    @Implementation
    protected static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int keyLength, int prf) {
        if (password == null || salt == null || iterations <= 0 || keyLength <= 0
                || prf < 0 || prf >= ALGORITHMS.length) {
            return null;
        }
        // PBEKeySpec takes chars: the password bytes are read as UTF-8, which the JDK's PBKDF2 encodes back.
        char[] chars;
        try {
            CharBuffer decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(password));
            chars = Arrays.copyOfRange(decoded.array(), decoded.position(), decoded.limit());
        } catch (CharacterCodingException e) {
            return null;
        }
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, keyLength * 8);
        try {
            return SecretKeyFactory.getInstance(ALGORITHMS[prf]).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            return null;
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }
}
