package unnamed;

import android.content.Context;

public final class SessionLoader implements Runnable {
    public final ServiceContainer controller;
    public final Context context;
    public final KeyHolder session;

    public SessionLoader(ServiceContainer container, Context context) {
        this.controller = container;
        this.context = context;
        this.session = loadSession();
    }

    @Override
    public void run() {
        controller.reporter.initialize(context);
        controller.scanner.initialize(context);
        controller.monitor.start(context);
        ItemRemover emulatorChecker = controller.emulatorChecker;
        if (emulatorChecker != null) {
            emulatorChecker.processPending();
        }
        if (session != null) {
            controller.remoteConfig.updateEnabledState();
            ItemRemover notifierForSession = controller.emulatorChecker;
            if (notifierForSession != null) {
                notifierForSession.releaseUnused(session);
                controller.emulatorChecker.processItem(session);
            }
        }
        controller.rootDetector.initialize(context);
        controller.screenProtector.start(context);
        controller.sensorMonitor.initialize(context);
        controller.locationSpoofDetector.initialize(context);
        controller.trueTimeGuard.initialize(context);
    }

    public final KeyHolder loadSession() {
        try {
            return KeyProviders.createProvider();
        } catch (GuardException e) {
            return null;
        }
    }
}
