package unnamed;

import android.content.Context;

public final class ItemRemover extends PreferenceBase {
    public final KeyguardChecker connectionState;

    public ItemRemover(KeyguardChecker connectionState, BitBuffer connectionInstance, ThreatCallback configManager) {
        super(connectionInstance, configManager);
        this.connectionState = connectionState;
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
        setAltOptionResetting(connectionState.isDeviceSecure());
    }

    public final void processItem(KeyHolder key) {
        boolean secure = connectionState.isDeviceSecure();
        boolean execute = false;
        if (!secure) {
            setOptionResetting(false);
            return;
        }
        try {
            execute = tryExecute(key);
            if (execute) {
                removeAndRelease(key);
            }
        } catch (GuardException unused) {
        }
        setOptionResetting(execute);
    }

    public final boolean tryExecute(KeyHolder keyHolder) throws GuardException {
        try {
            keyHolder.getKey();
            return false;
        } catch (GuardException e) {
            if (e.getCode() == -7779) {
                return true;
            }
            throw e;
        }
    }

    public final void releaseUnused(KeyHolder key) {
        try {
            if (!key.isValid()) {
                key.invalidate();
            }
        } catch (GuardException unused) {
        }
    }

    public final void removeAndRelease(KeyHolder key) throws GuardException {
        if (key.isValid()) {
            key.remove();
        }
        releaseUnused(key);
    }

    public final void processPending() {
        setAltOptionResetting(connectionState.isDeviceSecure());
    }

    public final boolean hasPending(KeyHolder keyHolder) throws GuardException {
        return keyHolder.isValid();
    }
}
