/*
 * Answers whether the stored secret key lives in secure hardware by reading its Android KeyInfo,
 * validating it and mapping its reported security level to a boolean; keyExists defers to the
 * inherited checkKeyExists.
 */
package unnamed;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.SecretKey;

public class SecureHardwareKeyCheck extends KeyStoreSecretKeyHolder {
    public SecureHardwareKeyCheck(SecretKeyEntryFactory.SecretKeyParams parameters, KeyStore keyStore) {
        super(parameters, keyStore);
    }

    @Override
    public boolean keyExists() throws GuardException {
        return checkKeyExists();
    }

    @Override
    public boolean isInsideSecureHardware() throws GuardException {
        SecretKey key = (SecretKey) getKey();

        KeyInfo keyInfo = readKeyInfo(key);
        validateKeyInfo(key, keyInfo);

        // StrongBox, trusted-environment and unknown-but-secure levels count as secure hardware;
        // software and any other level give false.
        switch (keyInfo.getSecurityLevel()) {
            case KeyProperties.SECURITY_LEVEL_STRONGBOX:
            case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT:
            case KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE:
                return true;
            default:
                return false;
        }
    }
}
