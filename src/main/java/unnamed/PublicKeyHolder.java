/*
 * Keeps two values in SecurePreferences under key names built once in the static block: a pinned
 * string, and an RSA public key stored as Base64 of its X.509 encoding. setPublicKey and
 * getPublicKey are inverses, both using Base64 without line wraps, and getPublicKey rebuilds the
 * key with an RSA KeyFactory.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Keeps the value that KeyStoreSetup pins and the public half of its keystore key pair.
 */
public final class PublicKeyHolder extends SecurePreferences {
    public static final String PINNED_VALUE_KEY;
    public static final String PUBLIC_KEY;

    static {
        // Each name is a filled buffer passed through mixBytes with a mask of the same length,
        // then decoded as UTF-8 and interned.
        byte[] textBytes = {-1, -1, -1, -1, -1};
        mixBytes(textBytes, new byte[]{92, 18, -114, -99, 0});
        PINNED_VALUE_KEY = new String(textBytes, StandardCharsets.UTF_8).intern();
        byte[] keyBytes = {-1, -1, -1, -1, -1, -1};
        mixBytes(keyBytes, new byte[]{92, 18, -114, -99, 0, 0});
        PUBLIC_KEY = new String(keyBytes, StandardCharsets.UTF_8).intern();
    }

    public PublicKeyHolder(Context context) {
        super(context);
    }

    public boolean hasPinnedValue() {
        return hasKey(PINNED_VALUE_KEY);
    }

    public String getPinnedValue() {
        return transform(PINNED_VALUE_KEY);
    }

    public void setPinnedValue(String value) {
        store(PINNED_VALUE_KEY, value);
    }

    /** The stored public key (X.509, Base64), or null when none is stored. */
    public PublicKey getPublicKey() throws GeneralSecurityException {
        String encoded = transform(PUBLIC_KEY);
        if (encoded == null) {
            return null;
        }
        // Stored text that is not valid Base64, or not an X.509 RSA key, makes this throw instead
        // of returning null.
        return KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)));
    }

    public void setPublicKey(PublicKey publicKey) {
        store(PUBLIC_KEY, Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
    }
}
