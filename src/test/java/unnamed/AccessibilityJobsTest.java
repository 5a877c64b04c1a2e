package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.zallador.talsec_security.security.api.AccessibilityProtector;
import com.zallador.talsec_security.security.api.TalsecView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J30 and J31: what an app shows is hidden from accessibility services (signal 4) while an enabled
 * service is not allowed; the config's "tokens" allow services (signal 0). Not named after TalsecView:
 * robolectric.properties' entry unnamed.Talsec is a name prefix.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityJobsTest {
    /** The threads that read the enabled services. */
    private static final Set<Thread> READERS = ConcurrentHashMap.newKeySet();

    /**
     * J30: a TalsecView in an Activity's layout is hidden while an unknown service is enabled. (Its
     * un-hiding for allowed services is not reached: the view asks for the AccessibilityManager by a
     * hidden name, "" at run time, and gets none.)
     */
    @Test
    public void j30TalsecViewIsHiddenWhileAServiceIsNotAllowed() throws Exception {
        Context context = startWithAllowed("com.example.reader");
        enable(context, "com.example.unknown");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TalsecView view = new TalsecView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, view.getImportantForAccessibility());
    }

    /**
     * J31: an AccessibilityProtector that the app resumes hears 4 while an unknown service is enabled;
     * paused, then resumed once only a service from the config's tokens is enabled, it hears 0.
     */
    @Test
    public void j31ProtectorSignalsHiddenThenShownAcrossPauseAndResume() throws Exception {
        Context context = startWithAllowed("com.example.reader");
        enable(context, "com.example.unknown");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> signals = new CopyOnWriteArrayList<>();
        AccessibilityProtector protector = new AccessibilityProtector(
                context.getSystemService(AccessibilityManager.class), activity, signals::add);

        protector.onResume();
        awaitOnMainLooper(() -> !signals.isEmpty());
        assertEquals(List.of(4), signals);

        protector.onPause();
        enable(context, "com.example.reader");
        protector.onResume();
        awaitOnMainLooper(() -> signals.contains(0));
        assertEquals(Integer.valueOf(0), signals.get(signals.size() - 1));
        protector.onPause();

        // Each pause ends the threads that polled while the protector was resumed.
        READERS.remove(Thread.currentThread());
        long deadline = System.currentTimeMillis() + 10_000;
        while (READERS.stream().anyMatch(Thread::isAlive) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(READERS.stream().anyMatch(Thread::isAlive));
    }

    private static Context startWithAllowed(String packageName) throws Exception {
        Context context = TestHost.start(new JSONObject().put("code", 1).put("tokens", new JSONArray().put(packageName)));
        SecurityFacade.getInstance(context, null);
        return context;
    }

    private static void enable(Context context, String packageName) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.applicationInfo = new ApplicationInfo();
        resolve.serviceInfo.packageName = packageName;
        resolve.serviceInfo.applicationInfo.packageName = packageName;
        AccessibilityServiceInfo service = new AccessibilityServiceInfo() {
            @Override
            public ResolveInfo getResolveInfo() {
                READERS.add(Thread.currentThread());
                return super.getResolveInfo();
            }
        };
        service.setResolveInfo(resolve);
        shadowOf(context.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(service));
    }

    /** The monitor polls on its own executor and posts the signal to the main thread. */
    private static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
