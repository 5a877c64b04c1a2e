/*
 * Runnable that starts the device checks held by a ServiceContainer in a fixed order, with
 * key-dependent steps in the middle. The key holder is created once, in the constructor. If
 * creation throws GuardException it stays null, and run then skips the enabled-state update and
 * the key cleanup.
 */
package unnamed;

import android.content.Context;

public final class SessionLoader implements Runnable {
    public final ServiceContainer container;
    public final Context context;
    public final KeyHolder keyHolder;

    public SessionLoader(ServiceContainer container, Context context) {
        this.container = container;
        this.context = context;
        this.keyHolder = loadKeyHolder();
    }

    @Override
    public void run() {
        container.rootChecker2.initialize(context);
        container.debugDetector.initialize(context);
        container.rootDetector.start(context);
        ItemRemover deviceLockCheck = container.deviceLockCheck;
        // deviceLockCheck may be null, so each use of it is guarded.
        if (deviceLockCheck != null) {
            deviceLockCheck.processPending();
        }
        if (keyHolder != null) {
            container.agentSettingsController.updateEnabledState();
            ItemRemover deviceLockCheckForKey = container.deviceLockCheck;
            if (deviceLockCheckForKey != null) {
                deviceLockCheckForKey.releaseUnused(keyHolder);
                // Reads the container field again instead of using the local copy that was checked
                // for null.
                container.deviceLockCheck.checkKeyInvalidated(keyHolder);
            }
        }
        container.secureSettingCheck.initialize(context);
        container.developerSettingsCheck.start(context);
        container.vpnChecker.initialize(context);
        container.locationSpoofDetector.initialize(context);
        container.trueTimeGuard.initialize(context);
    }

    public final KeyHolder loadKeyHolder() {
        try {
            return KeyProviders.createProvider();
        } catch (GuardException e) {
            return null;
        }
    }
}
