package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServiceContainer {
    public final EventTracker settings;
    public final ThreatCallback logger;

    public final EmulatorDetector checker;
    public ItemRemover emulatorChecker;
    public final NativeSecurityCheck hookDetector;
    public final KeyStoreSetup vault;
    public final DeveloperSettingsCheck screenProtector;
    public final PermissionWatcher storageChecker;
    public final VpnChecker sensorMonitor;
    public final AgentSettingsController remoteConfig;
    public final DailyCheckTask keyboardGuard;
    public final ClipboardGuard clipboardGuard;
    public final RootDetector monitor;
    public final DebugDetector scanner;
    public final SecureSettingCheck rootDetector;
    public final RootChecker proxyDetector;
    public final RootChecker2 reporter;
    public final SignatureIntegrityChecker cryptoChecker1;
    public final RemoteConfigInvoker appIntegrity;
    public SuspiciousAppScanner session;
    public final LocationSpoofDetector locationSpoofDetector;
    public final WifiSecurityChecker wifiSecurityChecker;
    public final TrueTimeGuard trueTimeGuard;
    public final SecurityMonitor securityMonitor;
    public final BroadcastReporter broadcastReporter;
    public final ForegroundReceiver foregroundReceiver;

    public ServiceContainer(Context context, BitBuffer buffer, EventTracker settings, AppContext dataStore, SettingsProvider stateHolder, ThreatCallback logger) {
        this.settings = settings;
        this.logger = logger;

        KeyguardChecker system = KeyguardChecker.create(context);

        reporter = new RootChecker2(settings, buffer, logger, new SecureStore2(context));
        scanner = new DebugDetector(settings, buffer, logger);
        checker = new EmulatorDetector(settings, buffer, logger);
        monitor = new RootDetector(settings, buffer, logger);
        cryptoChecker1 = new SignatureIntegrityChecker(settings, buffer, logger, dataStore.getRequestParams(), stateHolder);
        hookDetector = new NativeSecurityCheck(settings, buffer, logger, dataStore.getRequestParams());
        storageChecker = new PermissionWatcher(settings, context);
        vault = new KeyStoreSetup(settings, logger, context, dataStore.getStorage());
        remoteConfig = new AgentSettingsController(context, buffer, logger);
        appIntegrity = new RemoteConfigInvoker(settings, logger);

        if (system != null) {
            emulatorChecker = new ItemRemover(system, buffer, logger);
        }

        rootDetector = new SecureSettingCheck(settings, logger);
        screenProtector = new DeveloperSettingsCheck(settings, logger);
        sensorMonitor = new VpnChecker(settings, logger);
        clipboardGuard = new ClipboardGuard(settings, logger, KeyValueStore.getInstance(new SecurePreferences(context)));
        keyboardGuard = new DailyCheckTask(settings, logger, KeyValueStore.getInstance(new SecurePreferences(context)));
        proxyDetector = new RootChecker(settings, logger);
        locationSpoofDetector = new LocationSpoofDetector(settings, logger, context);
        wifiSecurityChecker = new WifiSecurityChecker(settings, logger);
        trueTimeGuard = new TrueTimeGuard(settings, logger);
        securityMonitor = new SecurityMonitor(settings, logger);
        // The heartbeat: BroadcastReporter's broadcasts (every 6-9.5 s) reach SecurityMonitor through the receiver.
        broadcastReporter = new BroadcastReporter(context);
        foregroundReceiver = new ForegroundReceiver(context, securityMonitor, broadcastReporter);
        // ForegroundReceiver.start observes ProcessLifecycleOwner, which must be done on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> { broadcastReporter.start(); foregroundReceiver.start(context); });
    }

    public DebugDetector getScanner() {
        return scanner;
    }

    public SuspiciousAppScanner getSession() {
        return session;
    }

    public RootDetector getCryptoChecker() {
        return monitor;
    }

    public PermissionWatcher getStorageChecker() {
        return storageChecker;
    }

    public VpnChecker getSensorMonitor() {
        return sensorMonitor;
    }

    public DailyCheckTask getKeyboardGuard() {
        return keyboardGuard;
    }

    public ArrayList<SecurityModule> getModules() {
        List<SecurityModule> moduleList = Arrays.asList(cryptoChecker1, scanner,
       hookDetector, checker, reporter, monitor, appIntegrity,
       remoteConfig, emulatorChecker, vault, storageChecker, rootDetector,
       screenProtector, sensorMonitor, clipboardGuard, keyboardGuard, proxyDetector, locationSpoofDetector, wifiSecurityChecker, trueTimeGuard, securityMonitor);
        return new ArrayList<>(moduleList);
    }

    public void initSession(KeyListSource session, Startable appSession) {
        if (this.session == null && session != null) {
            this.session = new SuspiciousAppScanner(settings, logger,
           session, appSession);
        }
    }

    public AgentSettingsController getRemoteConfig() {
        return remoteConfig;
    }

    public ClipboardGuard getClipboardGuard() {
        return clipboardGuard;
    }

    public ItemRemover getEmulatorChecker() {
        return emulatorChecker;
    }

    public RootChecker getProxyDetector() {
        return proxyDetector;
    }

    public RootChecker2 getReporter() {
        return reporter;
    }

    public SecureSettingCheck getRootDetector() {
        return rootDetector;
    }

    public DeveloperSettingsCheck getScreenProtector() {
        return screenProtector;
    }
}
