package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * J2: a detection reaches the app through ThreatResponder as the configured reaction code says.
 * The detections are those of the registry that getInstance built: its active modules' on the
 * caller's thread, and ClipboardGuard's (SecurityFacade.start(), which always reports a threat) on
 * the test's thread. Ending the app is observed: TestHost refuses and records System.exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatReactionTest {
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private Context context;

    /** Back to code 0, so that the engine's work still running in the background can't end a later test. */
    @After
    public void reactWithNothing() throws Exception {
        if (context != null) {
            install(context, 0);
        }
    }

    @Test
    public void code0ReportsNothing() throws Exception {
        SecurityFacade facade = SecurityFacade.getInstance(start(0), null);

        facade.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals(List.of(), received);
        assertAppNotEnded();
    }

    @Test
    public void code1BroadcastsToTheApp() throws Exception {
        SecurityFacade facade = SecurityFacade.getInstance(start(1), null);

        facade.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(received.isEmpty());
        assertAppNotEnded();
    }

    @Test
    public void code2BroadcastsThenEndsTheAppAfter7Seconds() throws Exception {
        SecurityFacade facade = SecurityFacade.getInstance(start(2), null);

        facade.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7).minusMillis(1));
        assertFalse(received.isEmpty());
        assertAppNotEnded();

        assertThrows(SecurityException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)));
        assertAppEnded();
    }

    /**
     * Under code 3 the active modules would end the app inside getInstance, so the engine starts
     * under code 0 and the code under test is installed once the startup checks are over (the startup
     * thread ends by asking the app's handler for the update timeout); the config is read at each
     * detection. Code 3, no code at all (read as null) and an unknown code end the app at once.
     */
    @Test
    public void codes3NoneAndUnknownEndTheAppAtOnce() throws Exception {
        EngineJobsTest.AppHandler handler = new EngineJobsTest.AppHandler(1000L);
        SecurityFacade facade = SecurityFacade.getInstance(start(0), handler);
        assertTrue(handler.timeoutAsked.await(20, TimeUnit.SECONDS));

        for (JSONObject config : List.of(new JSONObject().put("code", 3), new JSONObject(), new JSONObject().put("code", 7))) {
            SettingsRegistry.getInstance(context).install(config.toString(), "1.0.0", context);
            TestHost.REFUSED_EXITS.clear();

            assertThrows(config.toString(), SecurityException.class, facade::start);
            assertAppEnded();
        }
    }

    private Context start(int code) throws Exception {
        context = TestHost.start(new JSONObject().put("code", code));
        TestHost.REFUSED_EXITS.clear();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ThreatResponder.ACTION_THREAT_DETECTED));
        return context;
    }

    private static void install(Context context, int code) throws Exception {
        SettingsRegistry.getInstance(context).install(
                new JSONObject().put("code", code).toString(), "1.0.0", context);
    }

    private static void assertAppNotEnded() {
        assertEquals(List.of(), TestHost.REFUSED_EXITS);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void assertAppEnded() {
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(List.of(0), TestHost.REFUSED_EXITS);
    }
}
