/*
 * Builds and owns the full set of device and app security checks. It hands each check the shared
 * event tracker and threat callback and, for several, the shared BitBuffer. getModules exposes the
 * checks as SecurityModule instances in a fixed order, while the suspicious-app scanner is created
 * later on demand and kept out of that list. Construction also posts a main-thread task that
 * starts the heartbeat sender and the foreground receiver.
 */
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

    public final EmulatorDetector emulatorDetector;
    /**
     * Not final because it is assigned only when a keyguard checker exists.
     */
    public ItemRemover deviceLockCheck;
    public final NativeSecurityCheck nativeSecurityCheck;
    public final KeyStoreSetup keyStoreSetup;
    public final DeveloperSettingsCheck developerSettingsCheck;
    public final PermissionWatcher obscuredTouchCheck;
    public final VpnChecker vpnChecker;
    public final AgentSettingsController agentSettingsController;
    public final DailyCheckTask dailyCheckTask;
    public final ClipboardGuard clipboardGuard;
    public final RootDetector rootDetector;
    public final DebugDetector debugDetector;
    public final SecureSettingCheck secureSettingCheck;
    public final RootChecker rootChecker;
    public final RootChecker2 rootChecker2;
    public final SignatureIntegrityChecker signatureIntegrityChecker;
    public final RemoteConfigInvoker remoteConfigInvoker;
    /**
     * Assigned later by initSuspiciousAppScanner, so it is not final.
     */
    public SuspiciousAppScanner suspiciousAppScanner;
    public final LocationSpoofDetector locationSpoofDetector;
    public final WifiSecurityChecker wifiSecurityChecker;
    public final TrueTimeGuard trueTimeGuard;
    public final SecurityMonitor securityMonitor;
    public final BroadcastReporter broadcastReporter;
    public final ForegroundReceiver foregroundReceiver;

    public ServiceContainer(Context context, BitBuffer buffer, EventTracker eventTracker, AppContext appInfo, SettingsProvider settingsProvider, ThreatCallback threatCallback) {
        this.eventTracker = eventTracker;
        this.threatCallback = threatCallback;

        // KeyguardChecker.create may return null; deviceLockCheck then stays null.
        KeyguardChecker keyguardChecker = KeyguardChecker.create(context);

        rootChecker2 = new RootChecker2(eventTracker, buffer, threatCallback, new SecureStore2(context));
        debugDetector = new DebugDetector(eventTracker, buffer, threatCallback);
        emulatorDetector = new EmulatorDetector(eventTracker, buffer, threatCallback);
        rootDetector = new RootDetector(eventTracker, buffer, threatCallback);
        signatureIntegrityChecker = new SignatureIntegrityChecker(eventTracker, buffer, threatCallback, appInfo.getRequestParams(), settingsProvider);
        nativeSecurityCheck = new NativeSecurityCheck(eventTracker, buffer, threatCallback, appInfo.getRequestParams());
        obscuredTouchCheck = new PermissionWatcher(eventTracker, context);
        keyStoreSetup = new KeyStoreSetup(eventTracker, threatCallback, context, appInfo.getStorage());
        agentSettingsController = new AgentSettingsController(context, buffer, threatCallback);
        remoteConfigInvoker = new RemoteConfigInvoker(eventTracker, threatCallback);

        if (keyguardChecker != null) {
            deviceLockCheck = new ItemRemover(keyguardChecker, buffer, threatCallback);
        }

        secureSettingCheck = new SecureSettingCheck(eventTracker, threatCallback);
        developerSettingsCheck = new DeveloperSettingsCheck(eventTracker, threatCallback);
        vpnChecker = new VpnChecker(eventTracker, threatCallback);
        clipboardGuard = new ClipboardGuard(eventTracker, threatCallback, KeyValueStore.getInstance(new SecurePreferences(context)));
        dailyCheckTask = new DailyCheckTask(eventTracker, threatCallback, KeyValueStore.getInstance(new SecurePreferences(context)));
        rootChecker = new RootChecker(eventTracker, threatCallback);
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

    public DebugDetector getDebugDetector() {
        return debugDetector;
    }

    public SuspiciousAppScanner getSuspiciousAppScanner() {
        // Null until initSuspiciousAppScanner has run with a non-null scanConfig.
        return suspiciousAppScanner;
    }

    public RootDetector getRootDetector() {
        return rootDetector;
    }

    public PermissionWatcher getObscuredTouchCheck() {
        return obscuredTouchCheck;
    }

    public VpnChecker getVpnChecker() {
        return vpnChecker;
    }

    public DailyCheckTask getDailyCheckTask() {
        return dailyCheckTask;
    }

    /**
     * Lists 21 checks in this order. deviceLockCheck is included even when null, since
     * Arrays.asList accepts nulls, so callers must skip null entries. broadcastReporter,
     * foregroundReceiver and suspiciousAppScanner are not included. Copying into a new ArrayList
     * lets callers change the result without touching this container.
     */
    public ArrayList<SecurityModule> getModules() {
        List<SecurityModule> moduleList = Arrays.asList(signatureIntegrityChecker, debugDetector,
       nativeSecurityCheck, emulatorDetector, rootChecker2, rootDetector, remoteConfigInvoker,
       agentSettingsController, deviceLockCheck, keyStoreSetup, obscuredTouchCheck, secureSettingCheck,
       developerSettingsCheck, vpnChecker, clipboardGuard, dailyCheckTask, rootChecker, locationSpoofDetector, wifiSecurityChecker, trueTimeGuard, securityMonitor);
        return new ArrayList<>(moduleList);
    }

    public void initSuspiciousAppScanner(KeyListSource scanConfig, Startable updateMonitor) {
        // Creates the scanner at most once; a second call, or a null scanConfig, does nothing.
        if (this.suspiciousAppScanner == null && scanConfig != null) {
            this.suspiciousAppScanner = new SuspiciousAppScanner(eventTracker, threatCallback,
           scanConfig, updateMonitor);
        }
    }

    public AgentSettingsController getAgentSettingsController() {
        return agentSettingsController;
    }

    public ClipboardGuard getClipboardGuard() {
        return clipboardGuard;
    }

    public ItemRemover getDeviceLockCheck() {
        // Null when no KeyguardChecker was available at construction.
        return deviceLockCheck;
    }

    public RootChecker getRootChecker() {
        return rootChecker;
    }

    public RootChecker2 getRootChecker2() {
        return rootChecker2;
    }

    public SecureSettingCheck getSecureSettingCheck() {
        return secureSettingCheck;
    }

    public DeveloperSettingsCheck getDeveloperSettingsCheck() {
        return developerSettingsCheck;
    }
}
