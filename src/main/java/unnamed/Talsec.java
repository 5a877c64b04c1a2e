/*
 * Builds the security runtime from a configuration and runs its modules. The constructor creates
 * the shared parts in a fixed order: device info, report payload, an optional config monitor, the
 * cryptogram provider, the secret vault, the event tracker and finally the ServiceContainer that
 * every module method reads from. runChecks initializes modules in stages across the calling
 * thread and two background threads, and schedules a repeating SessionLoader on a static scheduler
 * that cancelScheduledCheck stops. initModules releases the cryptogram provider's init latch that
 * encryptData relies on. A static initializer decrypts a library name with decryptBytes and loads
 * that native library when the class is first initialized.
 */
package unnamed;

import android.content.Context;
import android.view.InputEvent;

import com.zallador.talsec_security.security.api.CryptogramResult;
import com.zallador.talsec_security.security.api.RemoteConfigHandler;
import com.zallador.talsec_security.security.api.SecretVaultResult;
import com.zallador.talsec_security.security.api.TalsecWarning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Core of the security SDK: wires the configured security modules together and runs them.
 */
public final class Talsec {
    /**
     * Passed to scheduleWithFixedDelay as the delay, so the gap between the end of one check and
     * the start of the next is 180 seconds.
     */
    public static final int PERIOD_SECONDS = 3 * 60;
    /**
     * Initial delay of 180 seconds, so the first periodic check starts three minutes after
     * schedulePeriodicCheck.
     */
    public static final int DELAY_SECONDS = 3 * 60;

    /**
     * The context given to the constructor; initModules, initDeferredModules, notifyModules via
     * startInBackground, and checkInputEvent use it instead of a passed-in context.
     */
    public final Context appContext;
    /**
     * Holds the module list and the named modules (scanner, checkers, guards) that every module
     * method below reaches through this field.
     */
    public final ServiceContainer moduleRegistry;
    public final CryptogramProvider cryptogramProvider;
    public final EventTracker eventTracker;
    public final SecretVaultAccessor secretVault;
    /**
     * The configuration given to the constructor; loadRemoteConfig reads its update settings, not
     * those of the loaded remote configuration.
     */
    public final SettingsProvider config;
    /**
     * Null when the configuration has no expiry info; every grace-period check is skipped in that
     * case.
     */
    public final SettingsProvider.ExpiryInfo gracePeriod;
    /**
     * Chosen once in the constructor and may be null; every use is guarded by a null check.
     */
    public final Startable configMonitor;
    /**
     * Static, so it is shared by all instances; the latest schedulePeriodicCheck call overwrites
     * it and cancelScheduledCheck acts only on that latest future.
     */
    public static ScheduledFuture<?> scheduledCheck = null;
    /** The scheduler that runs scheduledCheck; cancelScheduledCheck shuts it down. */
    public static ScheduledExecutorService scheduler = null;
    /**
     * Replaced by loadRemoteConfig each time update settings are found; stays null until then, and
     * pauseMonitors stops whichever one is current.
     */
    public Startable monitor = null;

    /**
     * Builds the parts in dependency order; the resulting fields are all final except monitor, so
     * the wiring cannot change after construction.
     */
    public Talsec(
            Context context,
            BitBuffer flagBits,
            String token,
            AppContext appInfo,
            SettingsProvider talsecConfig,
            RemoteConfigHandler remoteConfigHandler
    ) {
        DeviceSecurityInfo deviceSecurityInfo = new DeviceSecurityInfo(context);
        // The result holder wraps the device info and is handed to the event tracker; its second
        // argument is null here.
        ResultHolder resultHolder = new ResultHolder(deviceSecurityInfo, null);
        // The reports say whether a token was supplied. A null token means none.
        boolean hasToken = token != null;
        ThreatReportPayload threatReportPayload = new ThreatReportPayload(appInfo, deviceSecurityInfo, hasToken);

        // Three cases pick the config monitor: a supplied handler is used directly; otherwise no
        // monitor is made when either StringConstants2 value is null; otherwise a
        // DefaultRemoteHandler is used.
        if (remoteConfigHandler != null) {
            this.configMonitor = new AsyncUpdateChecker(remoteConfigHandler, talsecConfig, context);
        } else if (StringConstants2.nullText2 == null || StringConstants2.nullLong1 == null) {
            this.configMonitor = null;
        } else {
            this.configMonitor = new AsyncUpdateChecker(new DefaultRemoteHandler(), talsecConfig, context);
        }

        // The responder receives configMonitor, which may be null in the middle case above,
        // together with the configuration's counters.
        ThreatResponder threatResponder = new ThreatResponder(context, talsecConfig.getCounters(), this.configMonitor, null);

        // The fields are assigned only after configMonitor and the responder exist, because the
        // responder is not stored and the later fields do not need it.
        this.config = talsecConfig;
        this.appContext = context;
        this.gracePeriod = talsecConfig.getExpiryInfo();
        // This must be created before eventTracker, because EventTracker takes it as an
        // argument.
        this.cryptogramProvider = CryptogramProvider.getInstance(context, talsecConfig, threatReportPayload);
        // The vault reads from the same configuration object as the other parts.
        this.secretVault = new SecretVaultAccessor(talsecConfig);
        this.eventTracker = new EventTracker(appInfo, resultHolder, token, talsecConfig, cryptogramProvider);
        // moduleRegistry is built last because it needs eventTracker. The module methods below
        // all read their modules from it.
        this.moduleRegistry = new ServiceContainer(context, flagBits, eventTracker, appInfo, talsecConfig, threatResponder);
    }

    /**
     * This method triggers all the checks which are configured.
     */
    public void runChecks() {
        // Order matters: the config monitor starts first, then the grace check, then synchronous
        // initialization of already-active modules, and only after that the background loading,
        // scheduling and startup threads.
        if (configMonitor != null) configMonitor.start();
        if (gracePeriod != null) TalsecWarning.INSTANCE.checkGracePeriod(gracePeriod.getExpiryDate());
        // Runs on the caller's thread, so it finishes before any of the background threads below
        // are started.
        runPendingModules(appContext);
        // Called after the active modules are initialized and before any background work begins.
        ProcessKiller.cancelKill();
        loadRemoteConfigAsync(appContext);
        schedulePeriodicCheck(appContext);
        // Started last, so the remote configuration thread and the scheduler already exist when
        // the startup thread runs.
        runStartupChecks(appContext);
    }

    /**
     * Initializes only modules that already report isActive; null entries in the registry list are
     * skipped. initModules and initDeferredModules cover the inactive ones, split by isEnabled at
     * the time they run.
     */
    public final void runPendingModules(Context context) {
        ArrayList<SecurityModule> modules = moduleRegistry.getModules();
        for (SecurityModule module : modules) {
            if (module != null && module.isActive()) {
                module.initialize(context);
            }
        }
    }

    public final void loadRemoteConfigAsync(Context context) {
        // Starts a new thread on every call; the calling thread does not wait for the
        // configuration to load.
        new Thread(() -> loadRemoteConfig(context)).start();
    }

    /**
     * Loads the stored remote configuration and, when update settings are present, starts a monitor for it.
     */
    public final void loadRemoteConfig(Context context) {
        // Called first, before the stored remote configuration is read.
        SecretStore.INSTANCE.init(context);
        RemoteConfig remoteConfig = RemoteConfig.Companion.getOrCreate(context);

        // When no configuration is obtained, nothing else happens: no monitor is started and the
        // suspicious-app scanner is neither set up nor initialized.
        if (remoteConfig != null) {
            // The update settings come from the constructor's configuration (this.config), not
            // from the loaded one.
            boolean shouldStartMonitor = this.config.getUpdateSettings() != null &&
                (this.config.getUpdateSettings().getUpdateTimeoutPeriodInMillis() != null ||
                 this.config.getUpdateSettings().getUpdateEndpoint() != null);

            // Example: update settings with only an endpoint set give true; settings present but
            // with both timeout and endpoint null give false, and monitor keeps its earlier value.
            if (shouldStartMonitor) {
                // A new monitor is created and started on every call that finds update settings,
                // after the previous one is stopped. The loaded configuration is what it watches.
                if (monitor != null) monitor.stop();
                monitor = new AsyncUpdateChecker(
                    new SettingsRemoteHandler(this.config.getUpdateSettings()),
                    remoteConfig,
                    context
                );
                monitor.start();
            }

            // The scanner receives the current monitor, which is the one just started, an earlier
            // one, or null when no settings were ever found.
            moduleRegistry.initSuspiciousAppScanner(remoteConfig, monitor);
            SuspiciousAppScanner scanner = moduleRegistry.suspiciousAppScanner;
            // The scanner is read back from the registry after initSuspiciousAppScanner and only
            // initialized when it is not null.
            if (scanner != null) scanner.initialize(context);
        }
    }

    /**
     * Each call creates a new single-thread scheduler and replaces the static scheduler and
     * scheduledCheck references.
     */
    public final void schedulePeriodicCheck(Context context) {
        // The task is built before the scheduler so both static fields are set together from one
        // call.
        Runnable task = createCheckTask(context);
        scheduler = Executors.newScheduledThreadPool(1);
        // With scheduleWithFixedDelay, the first run starts after DELAY_SECONDS, and if a run
        // throws, later runs of that future are suppressed.
        scheduledCheck = scheduler
            .scheduleWithFixedDelay(task, DELAY_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Each call makes a fresh SessionLoader bound to the registry and the given context.
     */
    public final Runnable createCheckTask(Context context) {
        return new SessionLoader(moduleRegistry, context);
    }

    public final void runStartupChecks(Context context) {
        // One background thread runs the stages in a fixed order, so enabled modules are
        // initialized and the cryptogram latch released before the deferred modules start.
        new Thread(() -> {
            initModules();
            initDeferredModules();
            // Accessibility services are queued only after both module stages have finished on
            // this thread.
            eventTracker.queueAccessibilityServices(context);
            if (configMonitor != null) configMonitor.isActive();
        }).start();
    }

    /**
     * Picks modules that are enabled but not yet active, so modules handled by runPendingModules
     * are not initialized again here.
     */
    public final void initModules() {
        ArrayList<SecurityModule> modules = moduleRegistry.getModules();

        for (SecurityModule module : modules) {
            if (module != null && !module.isActive() && module.isEnabled()) {
                module.initialize(appContext);
            }
        }
        // Reached only when the loop completes without an exception; this releases the latch that
        // the cryptogram provider uses, after all enabled modules have been initialized.
        cryptogramProvider.getInitLatch().countDown();
    }

    /**
     * Picks modules that are neither active nor enabled at the moment of the call; it runs after
     * initModules on the same thread.
     */
    public final void initDeferredModules() {
        ArrayList<SecurityModule> modules = moduleRegistry.getModules();
        for (SecurityModule module : modules) {
            if (module != null && !module.isActive() && !module.isEnabled()) {
                module.initialize(appContext);
            }
        }
        // The package check runs after every deferred module has been initialized.
        moduleRegistry.rootChecker2.runPackageCheck(appContext);
    }

    /**
     * Initializes all modules on a background thread.
     */
    public void startInBackground() {
        // Unlike runChecks, this starts no monitor and schedules nothing; it only checks the grace
        // period and initializes modules.
        if (gracePeriod != null) TalsecWarning.INSTANCE.checkGracePeriod(gracePeriod.getExpiryDate());
        // The caller returns immediately; initialization happens on a new thread.
        new Thread(() -> notifyModules(appContext)).start();
    }

    /**
     * Initializes every registered module with the given context.
     */
    public final void notifyModules(Context context) {
        // Applies no isActive or isEnabled filter, so a module may be initialized again even if
        // runChecks already did it.
        ArrayList<SecurityModule> modules = moduleRegistry.getModules();
        for (SecurityModule module : modules) {
            if (module != null) module.initialize(context);
        }
    }

    /**
     * Stops the remote configuration monitors.
     */
    public void pauseMonitors() {
        // Only the monitors are stopped; the periodic check stays scheduled until
        // cancelScheduledCheck.
        if (configMonitor != null) configMonitor.stop();
        if (monitor != null) monitor.stop();
    }

    /**
     * Provides access to a previously saved value.
     *
     * @param tag name of the value to be obtained
     * @return the stored value in the string format
     */
    public SecretVaultResult<String> getSecret(String tag) {
        // The result comes from the vault unchanged, including whatever result it gives for an
        // unknown tag.
        return secretVault.readString(tag);
    }

    public void reportStop() {
        // Only DailyCheckTask acts. The monitors and the scheduled check are not
        // affected.
        moduleRegistry.dailyCheckTask.checkAndRotate();
    }

    public void reportStart() {
        // Only ClipboardGuard acts. The periodic check stays scheduled until
        // cancelScheduledCheck.
        moduleRegistry.clipboardGuard.stop();
    }

    /**
     * Reads the integer value without a tag, unlike getSecret.
     */
    public SecretVaultResult<Integer> getIntegerSecret() {
        return secretVault.readInt();
    }

    /**
     * Cancels previously scheduled check.
     */
    public void cancelScheduledCheck() {
        // Passing true interrupts a check that is in progress. The reference is kept, so calling
        // this again only repeats the cancel on the same future. The scheduler's thread then ends.
        if (scheduledCheck != null) scheduledCheck.cancel(true);
        // shutdown lets the scheduler's thread end after cancellation; it does not wait for a
        // running check to finish.
        if (scheduler != null) scheduler.shutdown();
    }

    /**
     * Creates a cryptogram for the given data.
     */
    public CryptogramResult encryptData(String data) {
        // The cryptogram comes from cryptogramProvider, whose init latch is counted down at the end of initModules,
        // after the enabled modules are initialized.
        return cryptogramProvider.waitForCryptogram(data);
    }

    /**
     * Passes the input event to the obscured-touch check.
     */
    public boolean checkInputEvent(InputEvent event) {
        // The grace period is checked on every input event before the touch check runs.
        if (gracePeriod != null) TalsecWarning.INSTANCE.checkGracePeriod(gracePeriod.getExpiryDate());
        // The boolean comes straight from the obscured-touch module for this single event.
        return moduleRegistry.obscuredTouchCheck.check(event);
    }

    /**
     * Loads the native library whose name is stored encrypted.
     */
    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // constructor or static method runs.
        byte[] libraryName = {-101, 56, -103, -112, -125, -80, -5, 73};
        // The array is changed in place, so the same array is then turned into the name.
        decryptBytes(libraryName, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        // If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and
        // class initialization fails.
        System.loadLibrary(new String(libraryName, StandardCharsets.UTF_8).intern());
    }

    /**
     * Decrypts data in place with the given key; the control flow is flattened into a state machine.
     */
    public static void decryptBytes(byte[] data, byte[] key) {
        // The starting values of index, left, right, sum, round and state come from constant
        // expressions; limit also depends on ClassKeyHasher, so it is only known at runtime.
        int inverted = ~"\u3873\u36d3".length();
        int index = (~(("\u3873\u36d3".length() | 0x42fdd19 | inverted) - (inverted | "\u3873\u36d3".length() & 0xfbd022e6)) & 0x8a042208)
                + ("\u3873\u36d3".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        int probe = ClassKeyHasher.subtractNameLength(Talsec.class, -1);
        int limit = (probe | 0x954fecc5) - ((0x14decc5 | probe) ^ 0x9402a001)
                + (("\u3873\u36d3".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"\u3873\u36d3".length() | 0xdda24923) & 0x10824042)
                + ("\u3873\u36d3".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"\u3873\u36d3".length() | 0xbafdfd77) & 0x68a830cc)
                + ("\u3873\u36d3".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumBase = (~"\u3873\u36d3".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "\u3873\u36d3".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumBase;
        int round = (~"\u3873\u36d3".length() | 0xffefbfff) + 689325073
                + ("\u3873\u36d3".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateBase = (~"\u3873\u36d3".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "\u3873\u36d3".length();
        int state = stateBase + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until the allocating state runs; the states that read keyWords depend on the
        // state order to reach it first.
        short[] keyWords = null;
        // The loop ends only through the return in state 1314339506, or through an exception such
        // as an out-of-range index.
        while (true) {
            int nextBase;
            int nextKey;
            int mixBase;
            int mixOffset;
            int mixMask;
            int jumpBase;
            int jumpKey;
            int flipBase;
            int flipKey;
            // Each case does one step of work and then picks the next state, either directly with
            // continue or through nextKey and nextBase after the switch.
            switch (state) {
                // Decides whether to process another block: while index is below limit it jumps to
                // the block-reading state, otherwise it breaks out to the state after the block
                // loop.
                case -2143294076:
                    {
                        int notLen = ~"\u3873\u36d3".length();
                        if (index < limit) {
                            int low = "\u3873\u36d3".length() & 0x10001102 | 0x11001200;
                            int negated = -((notLen | 0xa365f19a) - ((0xa365f098 | notLen) ^ 0x20004192));
                            state = (~negated & low) * 2 - (negated ^ low) ^ 0xa529586b;
                            continue;
                        }
                        nextBase = ((notLen | 0xd3761f18) & 0x91010410) + ("\u3873\u36d3".length() & 0x40010002 | 0x42900022);
                        nextKey = -375509041;
                        break;
                    }
                // One mixing round: right is updated from left, keyWords entries and sum, then
                // left from the new right, then sum is changed by a constant step and round is
                // counted up.
                case -2038999444:
                    {
                        int notLen = ~"\u3873\u36d3".length();
                        int shiftTerm = (("\u3873\u36d3".length() & ~notLen & 0x2f85c3d8) + 797295576 + notLen
                                - (("\u3873\u36d3".length() | notLen) & 0x2f85c3d8) & 0x9a04001)
                                + ("\u3873\u36d3".length() & 0x80200029 | 0x800000ac);
                        // The values are cast to short, so left, right and sum stay within 16 bits
                        // after every round.
                        int mixedLeft = (short) ((left << LinearArithmetic.combine(shiftTerm | 0x89a040a9, 2, -1985986391, shiftTerm))
                                + keyWords[((~"\u3873\u36d3".length() | 0xbf452a29) & 0x4045f890)
                                + ("\u3873\u36d3".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2]) ^ left + sum;
                        int inv = ~"\u3873\u36d3".length();
                        int shiftedLeft = left >>> ((~(("\u3873\u36d3".length() | 0x255d135a | inv)
                                - ("\u3873\u36d3".length() & 0xdaa2eca5 | inv)) & 0x3910d911)
                                + ("\u3873\u36d3".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"\u3873\u36d3".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("\u3873\u36d3".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shiftedLeft;
                        int orPart = negShifted | keyWord;
                        int sumPart = orPart - negShifted * 2 + (negShifted ^ keyWord ^ orPart);
                        int delta = -(sumPart - mixedLeft - (sumPart | ~mixedLeft) * 2 - 2);
                        right = (short) IntMulAdd.addThenSubtractProduct(right, 3, -(MulAddOps.multiplyAddSubtract(right, -4, 1, delta) | delta & 2), 1);
                        int shiftBase = (~"\u3873\u36d3".length() | 0xdf39fdfe) + 1624126210;
                        int shiftMask = "\u3873\u36d3".length() & 0x20c60649 | 0x401044a;
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftMask & shiftBase) + (shiftBase | shiftMask)))
                                + keyWords[((~"\u3873\u36d3".length() | 0xc40a2f76) & 0x9220045)
                                + ("\u3873\u36d3".length() & 0xd200031 | 0x14000030) ^ 0x1d220075]) ^ (sum | right)
                                - ("\u3873\u36d3".length() & ~right & sum) + (("\u3873\u36d3".length() | right) & sum) ^ (right
                                >>> (((~"\u3873\u36d3".length() | 0xfe323fd5) & 0xa4910442)
                                + ("\u3873\u36d3".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453)) + keyWords[((~"\u3873\u36d3"
                                .length() | 0xfe9977dc) & 0x314c5004)
                                + ("\u3873\u36d3".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int stepBase = (~"\u3873\u36d3".length() | 0xe76c8087) & 0x8b301688;
                        int stepMask = "\u3873\u36d3".length() & 0x1812164e | 0x10024046;
                        int negStep = -stepBase;
                        int step = (~negStep & stepMask) * 2 - (negStep ^ stepMask);
                        // sum moves by a constant amount each round, so its value depends only on
                        // how many rounds have run.
                        sum = (short) (sum - ((0x64cd3706 & step) * 2 + (-1691170567 - step)));
                        round++;
                        nextBase = ((~"\u3873\u36d3".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("\u3873\u36d3".length() & 0x90000c9 | 0x8640001);
                        nextKey = 1965034008;
                        break;
                    }
                // Reads four bytes at index plus fixed offsets; left is made from the second byte
                // shifted up and combined with bits of the first, and right from the fourth byte
                // shifted up and OR'd with the third.
                case -1809249287:
                    {
                        byte firstByte = data[(((~"\u3873\u36d3".length() | 0x49851a55) & 0x7816f4a)
                                + ("\u3873\u36d3".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b) + index];
                        int lenMask = ((~"\u3873\u36d3".length() | 0xff938bda) & 0x18044242)
                                + ("\u3873\u36d3".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int probed = ClassKeyHasher.subtractNameLength(Talsec.class, firstByte) + ("\u3873\u36d3".length() & lenMask);
                        int lowBits = ("\u3873\u36d3".length() | lenMask) - (firstByte | lenMask) + probed;
                        int offset = ((~"\u3873\u36d3".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("\u3873\u36d3".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        byte secondByte = data[(offset & index) * 2 + (offset ^ index)];
                        Class<Talsec> self = Talsec.class;
                        int inv = ~"\u3873\u36d3".length();
                        int probedMask = ClassKeyHasher.subtractNameLength(self, 0x21e66ae5 | inv) + ("\u3873\u36d3".length() & 0x82840061);
                        left = (short) ((secondByte & (0x8b85418e ^ ("\u3873\u36d3".length() | 0x82840061) - (inv | 0xa3e66ae5)
                                + probedMask + ("\u3873\u36d3".length() & 0x83004100 | 0x9014110))) << (((~"\u3873\u36d3"
                                .length() | 0xa11abde7) & 0x8626115) + ("\u3873\u36d3".length() & 0x8785410 | 0x189c00)
                                ^ 0x87afd1d) | lowBits);
                        int notLen = ~"\u3873\u36d3".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~notLen & 0xde072d27) + notLen | 0x797d4fbc) - 2038255548
                                + ("\u3873\u36d3".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | thirdOffset;
                        byte thirdByte = data[orIndex - negIndex * 2 + (thirdOffset ^ negIndex ^ orIndex)];
                        int notLength = ~"\u3873\u36d3".length();
                        int maskBase = (0xf41909d4 | notLength) - 1591672428 - (notLength | 0xf53909d4);
                        int maskBits = "\u3873\u36d3".length() & 0x1601008 | 0x10401868;
                        int thirdBits = thirdByte & (0xb1611903 ^ (maskBits | maskBase) - ("\u3873\u36d3".length() & ~maskBase & maskBits)
                                + (maskBits & (maskBase | "\u3873\u36d3".length())));
                        int fourthBase = (~"\u3873\u36d3".length() | 0xc3db662f) & 0x20844001;
                        int fourthMask = "\u3873\u36d3".length() & 0x20042840 | 0x2940;
                        int fourthBits = data[(0x20846942 ^ (fourthMask & fourthBase) + (fourthBase | fourthMask)) + index] & (((~"\u3873\u36d3".length()
                                | 0x47df7d9) & 0x4a0c04a9) + ("\u3873\u36d3".length() & 0x4a801160 | 0xa0801940)
                                ^ 0xea8c1d16);
                        int len = "\u3873\u36d3".length();
                        right = (short) (thirdBits | fourthBits << (((0x6a0f8294 | ~len - len + len) & 0x1ab35a6e)
                                + ("\u3873\u36d3".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumInv = ~"\u3873\u36d3".length();
                        // sum and round are reset for every block, so each block starts the rounds
                        // from the same values.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumInv) + 311432716 - (sumInv | 0xbff617ec)
                                + ("\u3873\u36d3".length() & 0x10500249 | 0xc0400841);
                        int roundInv = ~"\u3873\u36d3".length();
                        int roundBase = 0x540a0512 & ("\u3873\u36d3".length() & ~roundInv & 0x56e9daf) + 91135407 + roundInv
                                - ((roundInv | "\u3873\u36d3".length()) & 0x56e9daf);
                        int roundMask = "\u3873\u36d3".length() & 0xd0100010 | 0x833000a0;
                        int negRound = -roundBase;
                        round = 0xd73a05b2 ^ (~negRound & roundMask) - (negRound & ~roundMask);
                        mixBase = (~"\u3873\u36d3".length() | 0xdfefffff) - -806798471
                                + ("\u3873\u36d3".length() & 0x28382801 | 0x9282829);
                        mixOffset = 1174056570 - mixBase;
                        mixMask = -1174056571;
                        // This state uses a different next-state formula: it is computed from
                        // mixBase, mixMask and mixOffset instead of an XOR of two values.
                        state = (mixBase & mixMask) * 2 + mixOffset;
                        continue;
                    }
                // Allocates keyWords with a constant length and sets index to its starting value
                // before the key words are filled.
                case -1740520186:
                    {
                        keyWords = new short[((~"\u3873\u36d3".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("\u3873\u36d3".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"\u3873\u36d3".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("\u3873\u36d3".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int flipLow = (~"\u3873\u36d3".length() | 0x649dba54) & 0x34011001;
                        int lenBits = "\u3873\u36d3".length() & 0x10006009;
                        flipBase = ("\u3873\u36d3".length() & ~lenBits & 0x406008) + 4218888 + lenBits
                                - ((lenBits | "\u3873\u36d3".length()) & 0x406008) + flipLow;
                        flipKey = 434661073;
                        state = flipKey ^ flipBase;
                        continue;
                    }
                // Builds one 16-bit key word from two key bytes, one masked as the low part and
                // one shifted up as the high part, then moves index to the next slot.
                case -1489518479:
                    {
                        int len = "\u3873\u36d3".length();
                        int offset = (0x85a08468 & 516782023 - len + (-(-1 - len) - 1 | 0xe1328838))
                                + ("\u3873\u36d3".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        int lowByte = key[(~index & offset) * (~offset & index) + (offset & index) * (offset | index)] & (((~"\u3873\u36d3".length()
                                | 0x8fb561ca) & 0xd4011a85) + ("\u3873\u36d3".length() & 0x50101a05 | 0x20900108)
                                ^ 0xf4911b72);
                        int notLen = ~"\u3873\u36d3".length();
                        int strideMask = "\u3873\u36d3".length() & 0x2203110 | 0x200d300;
                        int negStride = -(0x4622098 & (~notLen & 0x965780aa) + notLen);
                        byte highByte = key[(0x662f39a ^ (~negStride & strideMask) * 2 - (negStride ^ strideMask)) * index
                                + ((ClassKeyHasher.subtractNameLength(Talsec.class, -1) | 0xfff7dfff) - -67641369
                                + ("\u3873\u36d3".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int inv = ~"\u3873\u36d3".length();
                        int shiftedHigh = (highByte & ((0x279022c0 & inv + 1314070430 - (inv & 0x4e531f9e))
                                + ("\u3873\u36d3".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassKeyHasher.subtractNameLength(Talsec.class, -1) | 0xfdfffffe) - -1107366402
                                + ("\u3873\u36d3".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // For any two ints, (a ^ b) + (a & b) equals a | b, so the word is the
                        // shifted high byte OR'd with the low byte.
                        keyWords[index] = (short) ((shiftedHigh ^ lowByte) + (lowByte & shiftedHigh));
                        index++;
                        jumpBase = ((ClassKeyHasher.subtractNameLength(Talsec.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("\u3873\u36d3".length() & 0x9843d10 | 0x88801110);
                        jumpKey = -533943416;
                        state = jumpBase ^ jumpKey;
                        continue;
                    }
                // Handles one trailing byte: it reads data[data.length - index], XORs it with a
                // key byte chosen by index modulo a constant, stores it, and decreases index.
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int orPart = negLength | negIndex;
                        byte mirrored = data[data.length - index];
                        int len = "\u3873\u36d3".length();
                        // The modulo makes the key index repeat in a cycle, so key bytes are
                        // reused as more trailing bytes are processed.
                        data[orPart - negLength * 2 + (negLength ^ negIndex ^ orPart)] = (byte) (mirrored ^ key[index % (((0xcb9e47bd
                                | len - 1 - len * 2) & 0x58d38068)
                                + ("\u3873\u36d3".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int probeMask = (ClassKeyHasher.subtractNameLength(Talsec.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lenBits = "\u3873\u36d3".length() & 0x400c4082;
                        jumpBase = IntAddSub.addAll(lenBits, -lenBits - 1 | 0xeffdfb7c, 268567684, probeMask);
                        jumpKey = 836032333;
                        state = jumpBase ^ jumpKey;
                        continue;
                    }
                // Ends the key-word fill loop: while index is below a constant bound it goes back
                // to the word-building state, otherwise it moves on.
                case 766056152:
                    {
                        int lowMask = (~"\u3873\u36d3".length() | 0xcaf5a54f) & 0x4989824b;
                        int len = "\u3873\u36d3".length();
                        int bound = len + 84675108 - (len | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~bound & 0x24440d24) + bound + lowMask)) {
                            int branchBits = (~"\u3873\u36d3".length() | 0x6ffb14d6) & 0x72014033;
                            int branchMask = "\u3873\u36d3".length() & 0x10025821 | 0xa1888;
                            jumpBase = IntMulAdd.multiplyThenAdd(branchBits | branchMask, 2, ~branchBits ^ branchMask, 1);
                            jumpKey = -717449014;
                            state = jumpBase ^ jumpKey;
                            continue;
                        }
                        jumpBase = ((~"\u3873\u36d3".length() | 0xa7e82fde) & 0xa0612419)
                                + ("\u3873\u36d3".length() & 0x40094861 | 0x50084862);
                        jumpKey = -887872332;
                        state = jumpBase ^ jumpKey;
                        continue;
                    }
                // Sets index to the remainder of data.length after division by a constant, which
                // is the number of passes the trailing-byte loop will make.
                case 974072829:
                    {
                        int dataLength = data.length;
                        int lowMask = (~"\u3873\u36d3".length() | 0x65fe9ca7) & 0xa2648f6;
                        int highMask = "\u3873\u36d3".length() & 0xf006550 | 0x65003700;
                        int negLow = -lowMask;
                        index = dataLength % (0x6f267ff2 ^ (~negLow & highMask) - (negLow & ~highMask));
                        jumpBase = ((~"\u3873\u36d3".length() | 0x3b134ac3) & 0x820c1403)
                                + ("\u3873\u36d3".length() & 0x900c5408 | 0x11004008);
                        jumpKey = -195569723;
                        state = jumpBase ^ jumpKey;
                        continue;
                    }
                // Sets the block loop's start, and sets limit to data.length rounded down to a
                // multiple of a constant, so only whole blocks enter the block loop.
                case 998066383:
                    index = ((ClassKeyHasher.subtractNameLength(Talsec.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("\u3873\u36d3".length() | 0xfbff7da7) + 67142233 | 0x89000110) ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"\u3873\u36d3".length() | 0x15dacef5) & 0x501e1a02)
                            + ("\u3873\u36d3".length() & 0xc4049063 | 0x84008061) ^ 0xd41e9a67);
                    jumpBase = ((~"\u3873\u36d3".length() | 0xaef59c61) & 0x2ec1453)
                            + ("\u3873\u36d3".length() & 0x91180012 | 0xb9102a00);
                    jumpKey = 1002689495;
                    state = jumpBase ^ jumpKey;
                    continue;
                // The only normal exit of the loop.
                case 1314339506:
                    return;
                // Controls the trailing-byte loop: while index is above zero it goes to the
                // byte-XOR state, otherwise it moves to the next stage.
                case 1734050766:
                    {
                        int notLen = ~"\u3873\u36d3".length();
                        if (index > 0) {
                            int len = "\u3873\u36d3".length();
                            jumpBase = ((notLen | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | len + 402735200 - (len | 0x18014060));
                            jumpKey = -115901203;
                            state = jumpBase ^ jumpKey;
                            continue;
                        }
                        int flipMask = "\u3873\u36d3".length() & 0x1120000 | 0x21004004;
                        int negFlip = -((notLen | 0x5a0ddfdd) & 0x18120300);
                        flipBase = (~negFlip & flipMask) - (negFlip & ~flipMask);
                        flipKey = 2001041846;
                        state = flipKey ^ flipBase;
                        continue;
                    }
                // Writes the finished block back: left and right are split into bytes by masking
                // and shifting and stored at index plus fixed offsets.
                case 1771480224:
                    {
                        data[(((~"\u3873\u36d3".length() | 0x422fd499) & 0x4a01800a)
                                + ("\u3873\u36d3".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a) + index] = (byte) ((((~"\u3873\u36d3"
                                .length() | 0x5f9a85fe) & 0x1808350)
                                + (("\u3873\u36d3".length() | 0xffebfdfd) + 1311235 | 0x801400a2) ^ 0x8194830d) & left);
                        int secondPos = (((~"\u3873\u36d3".length() | 0xad39fb88) & 0x2a212880)
                                + ("\u3873\u36d3".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889) + index;
                        int shiftLow = (~"\u3873\u36d3".length() | 0x15e46274) & 0x20b53110;
                        int len = "\u3873\u36d3".length();
                        data[secondPos] = (byte) (left
                                >> (shiftLow + (len + 558960896 - (len | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"\u3873\u36d3".length() | 0x7df43de4) & 0x3d300832)
                                + ("\u3873\u36d3".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdBase = ((~"\u3873\u36d3".length() | 0x2aa0b538) & 0x8230514)
                                + ("\u3873\u36d3".length() & 0x30024 | 0x801010e0);
                        int maskLow = (~"\u3873\u36d3".length() | 0xc3c2f477) & 0x2878811c;
                        int maskLen = "\u3873\u36d3".length();
                        int maskHigh = ~((maskLen & 0x38b80309) + 276825601 - (maskLen & 0x10800201));
                        int negMaskLow = -maskLow;
                        data[-2009917962 - thirdBase - (~thirdBase | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMaskLow - maskHigh) * 2
                                + (maskHigh + negMaskLow + 1) ^ 0x38f887e2) & right);
                        int fourthPos = (((~"\u3873\u36d3".length() | 0xbf552bf4) & 0x1a230910)
                                + ("\u3873\u36d3".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16) + index;
                        Class<Talsec> self = Talsec.class;
                        int inv = ~"\u3873\u36d3".length();
                        int probed = ClassKeyHasher.subtractNameLength(self, 0x4763fdfc | inv) + ("\u3873\u36d3".length() & 0x2831c0e0);
                        int shiftedRight = right >> (0x7cbdc0fa ^ ("\u3873\u36d3".length() | 0x2831c0e0) - (inv | 0x6f73fdfc) + probed
                                + ("\u3873\u36d3".length() & 0x68940010 | 0x548c0012));
                        int lowBits = (~"\u3873\u36d3".length() | 0x5f73b59c) & 0x55c844a4;
                        int highBits = "\u3873\u36d3".length() & 0x20884062 | 0xaa028042;
                        int negLow = -lowBits;
                        data[fourthPos] = (byte) (shiftedRight & (0xffcac419 ^ (~negLow & highBits) - (negLow & ~highBits)));
                        // index moves forward by four, matching the four bytes read and written
                        // for each block.
                        index += 4;
                        jumpBase = ((~"\u3873\u36d3".length() | 0xf5bfd72f) & 0x13002210)
                                + ("\u3873\u36d3".length() & 0x2002010 | 0x21402);
                        jumpKey = -1824662634;
                        state = jumpBase ^ jumpKey;
                        continue;
                    }
                // Counts rounds for the current block: while round is below a constant bound
                // another mixing round runs, otherwise it goes on to write the block.
                case 2093236949:
                    {
                        if (round < (((~"\u3873\u36d3".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("\u3873\u36d3".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            mixBase = ((~"\u3873\u36d3".length() | 0x4d5991b8) & 0x21320709)
                                    + ("\u3873\u36d3".length() & 0x34222601 | 0x14002004);
                            mixOffset = -1287294623 - mixBase;
                            mixMask = 1287294622;
                            state = (mixBase & mixMask) * 2 + mixOffset;
                            continue;
                        }
                        int notLen = ~"\u3873\u36d3".length();
                        jumpBase = (0x4411012e & -1207265904 + notLen + (-notLen - 1 | 0x47f56a70))
                                + ("\u3873\u36d3".length() & 0x4d110460 | 0x9000440);
                        jumpKey = 612868558;
                        state = jumpBase ^ jumpKey;
                        continue;
                    }
                // Any state value not listed above comes here and is sent on through nextKey and
                // nextBase.
                default:
                    {
                        int notLen = ~"\u3873\u36d3".length();
                        int base = (0xed53ecfc | notLen) + 45165696 - (notLen | 0xeff3ecfc);
                        nextBase = IntMulAdd.addThenSubtractProduct(base, 3,
                                -MulAddOps.multiplyAddSubtract(base, -4, 1, "\u3873\u36d3".length() & 0x2a00020 | 0x94020220), 1);
                        nextKey = -361272203;
                        break;
                    }
            }
            // Only the cases that break, not the ones that continue, reach this line; their next
            // state is the XOR of the two values they set.
            state = nextKey ^ nextBase;
        }
    }
}
