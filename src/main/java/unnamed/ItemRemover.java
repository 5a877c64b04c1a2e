/*
 * Keeps the base class's secure-lock-screen flag current and, while the lock screen is secure,
 * probes a stored key, deleting and recreating it when it has been invalidated. initialize and
 * processPending refresh the flag, and checkKeyInvalidated reports through setKeyRecreated whether
 * recreation took place.
 */
package unnamed;

import android.content.Context;

public final class ItemRemover extends PreferenceBase {
    public final KeyguardChecker keyguardChecker;

    public ItemRemover(KeyguardChecker keyguardChecker, BitBuffer flags, ThreatCallback callback) {
        super(flags, callback);
        this.keyguardChecker = keyguardChecker;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final void initialize(Context context) {
        setDeviceSecure(keyguardChecker.isDeviceSecure());
    }

    /**
     * When the lock screen is not secure, reports false and leaves the key alone. If the probe
     * throws, false is reported; if removal throws after a positive probe, true is still reported
     * because invalidated was already set.
     */
    public final void checkKeyInvalidated(KeyHolder key) {
        boolean secure = keyguardChecker.isDeviceSecure();
        boolean invalidated = false;
        if (!secure) {
            setKeyRecreated(false);
            return;
        }
        try {
            invalidated = isKeyInvalidated(key);
            if (invalidated) {
                removeAndRelease(key);
            }
        } catch (GuardException unused) {
        }
        setKeyRecreated(invalidated);
    }

    /**
     * Reading the key is the probe: ERROR_KEY_INVALIDATED yields true, and any other
     * GuardException code is rethrown.
     */
    public final boolean isKeyInvalidated(KeyHolder keyHolder) throws GuardException {
        try {
            keyHolder.getKey();
            return false;
        } catch (GuardException e) {
            if (e.getCode() == GuardException.ERROR_KEY_INVALIDATED) {
                return true;
            }
            throw e;
        }
    }

    /**
     * Creates the key only when it is missing; creation errors are swallowed.
     */
    public final void releaseUnused(KeyHolder key) {
        try {
            if (!key.keyExists()) {
                key.createKey();
            }
        } catch (GuardException unused) {
        }
    }

    public final void removeAndRelease(KeyHolder key) throws GuardException {
        if (key.keyExists()) {
            key.remove();
        }
        releaseUnused(key);
    }

    public final void processPending() {
        setDeviceSecure(keyguardChecker.isDeviceSecure());
    }

    public final boolean keyExists(KeyHolder keyHolder) throws GuardException {
        return keyHolder.keyExists();
    }
}
