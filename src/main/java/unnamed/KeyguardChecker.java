package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Tells whether the device is protected by a PIN, pattern or password.
 */
public final class KeyguardChecker {
    public final KeyguardManager keyguardManager;

    public KeyguardChecker(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    /** Returns null when the device has no KeyguardManager. */
    public static KeyguardChecker create(Context context) {
        KeyguardManager manager = context.getSystemService(KeyguardManager.class);
        return manager == null ? null : new KeyguardChecker(manager);
    }

    public boolean isDeviceSecure() {
        return keyguardManager.isDeviceSecure();
    }
}
