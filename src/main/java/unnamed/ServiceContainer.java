package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServiceContainer {
    public final EventTracker eventTracker;
    public final ThreatCallback threatCallback;

    public final EmulatorDetector checker;
    public ItemRemover emulatorChecker;
    public final NativeSecurityCheck hookDetector;
    public final KeyStoreSetup vault;
    public final DeveloperSettingsCheck screenProtector;
    public final PermissionWatcher obscuredTouchCheck;
    public final VpnChecker sensorMonitor;
    public final AgentSettingsController remoteConfig;
    public final DailyCheckTask dailyCheckTask;
    public final ClipboardGuard clipboardGuard;
    public final RootDetector monitor;
    public final DebugDetector scanner;
    public final SecureSettingCheck rootDetector;
    public final RootChecker proxyDetector;
    public final RootChecker2 reporter;
    public final SignatureIntegrityChecker cryptoChecker1;
    public final RemoteConfigInvoker remoteConfigInvoker;
    public SuspiciousAppScanner session;
    public final LocationSpoofDetector locationSpoofDetector;
    public final WifiSecurityChecker wifiSecurityChecker;
    public final TrueTimeGuard trueTimeGuard;
    public final SecurityMonitor securityMonitor;
    public final BroadcastReporter broadcastReporter;
    public final ForegroundReceiver foregroundReceiver;

    public ServiceContainer(Context context, BitBuffer buffer, EventTracker eventTracker, AppContext appInfo, SettingsProvider settingsProvider, ThreatCallback threatCallback) {
        this.eventTracker = eventTracker;
        this.threatCallback = threatCallback;

        KeyguardChecker keyguardChecker = KeyguardChecker.create(context);

        reporter = new RootChecker2(eventTracker, buffer, threatCallback, new SecureStore2(context));
        scanner = new DebugDetector(eventTracker, buffer, threatCallback);
        checker = new EmulatorDetector(eventTracker, buffer, threatCallback);
        monitor = new RootDetector(eventTracker, buffer, threatCallback);
        cryptoChecker1 = new SignatureIntegrityChecker(eventTracker, buffer, threatCallback, appInfo.getRequestParams(), settingsProvider);
        hookDetector = new NativeSecurityCheck(eventTracker, buffer, threatCallback, appInfo.getRequestParams());
        obscuredTouchCheck = new PermissionWatcher(eventTracker, context);
        vault = new KeyStoreSetup(eventTracker, threatCallback, context, appInfo.getStorage());
        remoteConfig = new AgentSettingsController(context, buffer, threatCallback);
        remoteConfigInvoker = new RemoteConfigInvoker(eventTracker, threatCallback);

        if (keyguardChecker != null) {
            emulatorChecker = new ItemRemover(keyguardChecker, buffer, threatCallback);
        }

        rootDetector = new SecureSettingCheck(eventTracker, threatCallback);
        screenProtector = new DeveloperSettingsCheck(eventTracker, threatCallback);
        sensorMonitor = new VpnChecker(eventTracker, threatCallback);
        clipboardGuard = new ClipboardGuard(eventTracker, threatCallback, KeyValueStore.getInstance(new SecurePreferences(context)));
        dailyCheckTask = new DailyCheckTask(eventTracker, threatCallback, KeyValueStore.getInstance(new SecurePreferences(context)));
        proxyDetector = new RootChecker(eventTracker, threatCallback);
        locationSpoofDetector = new LocationSpoofDetector(eventTracker, threatCallback, context);
        wifiSecurityChecker = new WifiSecurityChecker(eventTracker, threatCallback);
        trueTimeGuard = new TrueTimeGuard(eventTracker, threatCallback);
        securityMonitor = new SecurityMonitor(eventTracker, threatCallback);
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

    public RootDetector getMonitor() {
        return monitor;
    }

    public PermissionWatcher getObscuredTouchCheck() {
        return obscuredTouchCheck;
    }

    public VpnChecker getSensorMonitor() {
        return sensorMonitor;
    }

    public DailyCheckTask getDailyCheckTask() {
        return dailyCheckTask;
    }

    public ArrayList<SecurityModule> getModules() {
        List<SecurityModule> moduleList = Arrays.asList(cryptoChecker1, scanner,
       hookDetector, checker, reporter, monitor, remoteConfigInvoker,
       remoteConfig, emulatorChecker, vault, obscuredTouchCheck, rootDetector,
       screenProtector, sensorMonitor, clipboardGuard, dailyCheckTask, proxyDetector, locationSpoofDetector, wifiSecurityChecker, trueTimeGuard, securityMonitor);
        return new ArrayList<>(moduleList);
    }

    public void initSuspiciousAppScanner(KeyListSource scanConfig, Startable updateMonitor) {
        if (this.session == null && scanConfig != null) {
            this.session = new SuspiciousAppScanner(eventTracker, threatCallback,
           scanConfig, updateMonitor);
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
