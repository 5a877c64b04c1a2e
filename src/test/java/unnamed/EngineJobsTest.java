package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import com.zallador.talsec_security.security.api.RemoteConfigHandler;
import com.zallador.talsec_security.security.api.SecretVaultResult;
import com.zallador.talsec_security.security.api.TalsecWarning;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs J1, J3, J4, J6-J9 through SecurityFacade.getInstance, and the rules they rest on. The config's
 * reaction code is 0, so detections made on the way reach the app as nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /** J1: the engine is built and started once; each part of runChecks has run or is scheduled. */
    @Test
    public void j1StartRunsTheChecksOnce() throws Exception {
        Context context = TestHost.start(config());
        TestHost.setRemoteConfig(new IntegrityConfig("1.0.0", null, null, null, null));

        SecurityFacade facade = SecurityFacade.getInstance(context, null);

        // SignatureIntegrityChecker, an active module, runs only on the caller's thread (and on refresh).
        assertTrue(flag(facade.getBuffer(), PrefKeys.Flag.SIGNATURE_INVALID));
        ScheduledFuture<?> schedule = Talsec.scheduledCheck;
        assertSame(facade, SecurityFacade.getInstance(context, null));
        assertSame(schedule, Talsec.scheduledCheck);
        assertTrue(facade.engine.cryptogramProvider.getInitLatch().await(20, SECONDS));
        await(() -> facade.engine.moduleRegistry.suspiciousAppScanner != null);
    }

    /** J3: the periodic pass is 180 s away; reset cancels it and stops both config monitors. */
    @Test
    public void j3ResetCancelsTheScheduleAndStopsTheMonitors() throws Exception {
        Context context = TestHost.start(config().put("updateTimeoutPeriodInMillis", 1000));
        TestHost.setRemoteConfig(new IntegrityConfig("1.0.0", null, null, null, null));
        SecurityFacade facade = SecurityFacade.getInstance(context, new AppHandler(1000L));
        ScheduledFuture<?> schedule = Talsec.scheduledCheck;
        long delay = schedule.getDelay(TimeUnit.SECONDS);
        assertTrue(String.valueOf(delay), delay > Talsec.DELAY_SECONDS - 10 && delay <= Talsec.DELAY_SECONDS);
        await(() -> facade.engine.monitor != null);

        facade.reset();

        assertTrue(schedule.isCancelled());
        assertTrue(((AsyncUpdateChecker) facade.engine.configMonitor).executor.isShutdown());
        assertTrue(((AsyncUpdateChecker) facade.engine.monitor).executor.isShutdown());
    }

    /** J3: refresh runs every module again on a background thread (here the active SignatureIntegrityChecker). */
    @Test
    public void j3RefreshReinitialisesTheModules() throws Exception {
        AppHandler handler = new AppHandler(1000L);
        SecurityFacade facade = SecurityFacade.getInstance(TestHost.start(config()), handler);
        // The startup thread ends by asking the handler for the update timeout; no module pass runs after it.
        assertTrue(handler.timeoutAsked.await(20, SECONDS));
        facade.store.keys.applyFlag(PrefKeys.Flag.SIGNATURE_INVALID, false);

        facade.refresh();

        await(() -> flag(facade.getBuffer(), PrefKeys.Flag.SIGNATURE_INVALID));
    }

    /**
     * J3: the periodic pass (SessionLoader, as the schedule runs it) goes through its modules: with
     * developer options turned on, DeveloperSettingsCheck's threat reaches the app from that pass, one
     * more than the same pass reports on this device without them.
     */
    @Test
    public void j3PeriodicPassRunsThroughItsModules() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        Runnable pass = detections.facade.engine.createCheckTask(detections.context);
        pass.run();
        int clean = detections.reported();
        Settings.Global.putInt(detections.context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);

        pass.run();

        assertEquals(clean + 1, detections.reported());
    }

    /** J4: a secret and the vault status are read from the config. */
    @Test
    public void j4SecretsAreReadFromTheConfig() throws Exception {
        Context context = TestHost.start(config()
                .put("headers", new JSONObject().put("apiKey", "s3cret")).put("statusCode", 200));
        SecurityFacade facade = SecurityFacade.getInstance(context, null);

        assertEquals(new SecretVaultResult.Success<>("s3cret"), facade.getSecret("apiKey"));
        assertEquals(new SecretVaultResult.Success<>(200), facade.getVaultStatus());
    }

    /** Secrets' error paths: an unknown name, no status, and a config without secrets. */
    @Test
    public void secretsMissingFromTheConfigAreErrors() throws Exception {
        Context context = TestHost.start(config().put("headers", new JSONObject().put("apiKey", "s3cret")));
        SecurityFacade facade = SecurityFacade.getInstance(context, null);

        SecretVaultResult<String> unknown = facade.getSecret("other");
        assertTrue(unknown instanceof SecretVaultResult.Error
                && ((SecretVaultResult.Error<String>) unknown).getErrorMsg().contains("other"));
        assertTrue(facade.getVaultStatus() instanceof SecretVaultResult.Error);
        SettingsRegistry.getInstance(context).install(config().toString(), "1.0.0", context);
        assertTrue(facade.getSecret("apiKey") instanceof SecretVaultResult.Error);
    }

    /** J6: a touch through an obscured window, wholly or in part, is refused; a plain one is not. */
    @Test
    public void j6InputEventVerdict() throws Exception {
        SecurityFacade facade = SecurityFacade.getInstance(TestHost.start(config()), null);

        assertFalse(facade.handleInputEvent(touch(0)));
        assertTrue(facade.handleInputEvent(touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
        assertTrue(facade.handleInputEvent(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)));
    }

    /** J7: stop and start are recorded through KeyValueStore; getBuffer is the persisted flag bits, read-only. */
    @Test
    public void j7AppSignalledActionsAndFlagBits() throws Exception {
        Context context = TestHost.start(config());
        SecurityFacade facade = SecurityFacade.getInstance(context, null);

        facade.stop();
        facade.start();

        assertEquals(1, KeyValueStore.instance.readCounter());
        assertEquals(1, KeyValueStore.instance.readSecondCounter());
        ByteBuffer buffer = facade.getBuffer();
        assertTrue(flag(new PrefKeys(new StorageHolder(context).secretStore).getBuffer(), PrefKeys.Flag.SIGNATURE_INVALID));
        assertThrows(ReadOnlyBufferException.class, () -> buffer.put(0, (byte) 0));
    }

    /** Rate limit: each of stop and start is recorded at most 10 times a day. */
    @Test
    public void appSignalledActionsAreRecordedAtMost10TimesADay() throws Exception {
        SecurityFacade facade = SecurityFacade.getInstance(TestHost.start(config()), null);

        for (int i = 0; i <= DailyCheckTask.MAX_ENTRIES; i++) {
            facade.stop();
            facade.start();
        }

        assertEquals(DailyCheckTask.MAX_ENTRIES, KeyValueStore.instance.readCounter());
        assertEquals(DailyCheckTask.MAX_ENTRIES, KeyValueStore.instance.readSecondCounter());
    }

    /** J8: the grace warning is logged once the expiry has passed, and not before. */
    @Test
    public void j8GraceWarningOnceTheExpiryHasPassed() {
        ShadowLog.clear();
        TalsecWarning.INSTANCE.checkGracePeriod(System.currentTimeMillis() + 60_000);
        assertEquals(0, errorLogs());

        TalsecWarning.INSTANCE.checkGracePeriod(System.currentTimeMillis() - 1);
        assertEquals(1, errorLogs());
    }

    /** J9: Talsec's configMonitor asks the app's handler for the available version; no version, no install. */
    @Test
    public void j9AppHandlerIsAskedForItsVersion() throws Exception {
        Context context = TestHost.start(config());
        AppHandler handler = new AppHandler(1000L);
        SecurityFacade facade = SecurityFacade.getInstance(context, handler);

        assertTrue(handler.versionAsked.await(20, SECONDS));
        assertFalse(facade.engine.configMonitor.isActive());
        assertEquals(0, handler.fetches.get());
        assertEquals("1.0.0", SettingsRegistry.getInstance(context).getVersion());
    }

    /** Update timeout: isActive waits for a pending fetch at most the handler's timeout, and not at all without one. */
    @Test
    public void updateWaitsAtMostTheHandlersTimeout() throws Exception {
        Context context = TestHost.start(config());
        AppHandler noTimeout = new AppHandler(null);
        AppHandler timeout = new AppHandler(300L);
        try {
            for (AppHandler handler : new AppHandler[] {noTimeout, timeout}) {
                handler.blocked = true;
                AsyncUpdateChecker checker = new AsyncUpdateChecker(handler, SettingsRegistry.getInstance(context), context);
                checker.start();
                assertTrue(handler.versionAsked.await(20, SECONDS));
                long begin = System.nanoTime();

                assertFalse(checker.isActive());

                long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin);
                assertFalse(checker.pendingFetch.isDone());
                assertTrue(String.valueOf(waited), handler.timeout == null ? waited < 300 : waited >= 300);
            }
        } finally {
            noTimeout.release.countDown();
            timeout.release.countDown();
        }
    }

    private static JSONObject config() throws Exception {
        return new JSONObject().put("code", 0);
    }

    private static boolean flag(ByteBuffer bits, PrefKeys.Flag flag) {
        return (bits.get(flag.index) & (1 << flag.bit)) != 0;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("not within 20 s", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static MotionEvent touch(int flags) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, flags);
    }

    private static long errorLogs() {
        return ShadowLog.getLogs().stream().filter(item -> item.type == Log.ERROR).count();
    }

    /** The app's RemoteConfigHandler: answers no version and a timeout; can hold the version question up to 5 s. */
    static final class AppHandler implements RemoteConfigHandler {
        final Long timeout;
        final CountDownLatch versionAsked = new CountDownLatch(1);
        final CountDownLatch timeoutAsked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger fetches = new AtomicInteger();
        volatile boolean blocked;

        AppHandler(Long timeout) {
            this.timeout = timeout;
        }

        @Override
        public String getAvailableVersion() {
            versionAsked.countDown();
            if (blocked) {
                try {
                    release.await(5, SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        }

        @Override
        public String fetchConfig() {
            fetches.incrementAndGet();
            return null;
        }

        @Override
        public Long getUpdateTimeoutPeriodInMillis() {
            timeoutAsked.countDown();
            return timeout;
        }
    }
}
