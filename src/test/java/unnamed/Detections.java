package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The app's side of the detection tests: the library started as an app starts it, and a receiver of the
 * threats that ThreatResponder broadcasts (ACTION_THREAT_DETECTED, a hidden string: "" at run time).
 */
final class Detections {
    final Context context;
    final SecurityFacade facade;
    final ServiceContainer modules;
    final List<Thread> startupThreads;
    final List<Intent> threats = new CopyOnWriteArrayList<>();

    private Detections(Context context, SecurityFacade facade, List<Thread> startupThreads) {
        this.context = context;
        this.facade = facade;
        this.modules = facade.engine.moduleRegistry;
        this.startupThreads = startupThreads;
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                threats.add(intent);
            }
        }, new IntentFilter(ThreatResponder.ACTION_THREAT_DETECTED));
    }

    /** A config with reaction code 1: a detection reaches the app as a broadcast. */
    static JSONObject config() throws Exception {
        return new JSONObject().put("code", 1);
    }

    /**
     * Starts the library on the context of TestHost.start (SecurityFacade.getInstance), waits until the
     * startup thread's module passes have reached TrueTimeGuard, and only then registers the receiver:
     * LocalBroadcastManager hands a broadcast to the receivers registered when it is sent, so what the
     * startup passes reported (RootChecker and ItemRemover report on every device here) is not counted.
     * After TrueTimeGuard (which waits 4 s for its SNTP answer and finds a clean clock) the passes report
     * nothing more: what the receiver gets is what the test runs.
     */
    static Detections start(Context context) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        SecurityFacade facade = SecurityFacade.getInstance(context, null);
        List<Thread> started = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                started.add(thread);
            }
        }
        TrueTimeGuard last = facade.engine.moduleRegistry.trueTimeGuard;
        long deadline = System.currentTimeMillis() + 30_000;
        while (!hasTrueTime(last) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return new Detections(context, facade, started);
    }

    static boolean hasTrueTime(TrueTimeGuard guard) {
        try {
            return guard.getTrueTime() != null;
        } catch (kotlin.UninitializedPropertyAccessException e) {
            return false;
        }
    }

    /** Waits for the end of the threads the start began (the startup passes, the remote config). */
    void awaitStartup() throws InterruptedException {
        for (Thread thread : startupThreads) {
            thread.join(30_000);
        }
    }

    /** How many threats reached the app (delivered on the main looper) since the last call. */
    int reported() {
        shadowOf(Looper.getMainLooper()).idle();
        int count = threats.size();
        threats.clear();
        return count;
    }

    /** Whether the app reads the flag as set in SecurityFacade.getBuffer(). */
    boolean flag(PrefKeys.Flag flag) {
        return (facade.getBuffer().get(flag.index) & (1 << flag.bit)) != 0;
    }
}
