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
        container.reporter.initialize(context);
        container.scanner.initialize(context);
        container.monitor.start(context);
        ItemRemover deviceLockCheck = container.emulatorChecker;
        if (deviceLockCheck != null) {
            deviceLockCheck.processPending();
        }
        if (keyHolder != null) {
            container.remoteConfig.updateEnabledState();
            ItemRemover deviceLockCheckForKey = container.emulatorChecker;
            if (deviceLockCheckForKey != null) {
                deviceLockCheckForKey.releaseUnused(keyHolder);
                container.emulatorChecker.checkKeyInvalidated(keyHolder);
            }
        }
        container.rootDetector.initialize(context);
        container.screenProtector.start(context);
        container.sensorMonitor.initialize(context);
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
