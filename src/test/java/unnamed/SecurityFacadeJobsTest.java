package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.zallador.talsec_security.security.api.CryptogramResult;
import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowFullNatives;

/**
 * Jobs that run through the library as SecurityFacade and Talsec join it, with the native stand-ins.
 * Each test installs a config with reaction code 1 (a broadcast), so no detection ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityFacadeJobsTest {

    /** J5: encrypt waits for the startup checks and returns a Success cryptogram of the report. */
    @Test
    public void j5EncryptReturnsACryptogramOfTheReport() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Context context = TestHost.start(config()
                .put("publicKey", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP))
                .put("keyId", "key-1"));

        CryptogramResult result = SecurityFacade.getInstance(context, null).encrypt("challenge-1");

        assertTrue(String.valueOf(result), result instanceof CryptogramResult.Success);
        String[] parts = ((CryptogramResult.Success) result).getCryptogram().split("\\.");
        assertEquals("key-1", parts[0]);
        java.util.Base64.Decoder base64 = java.util.Base64.getUrlDecoder();
        Cipher unwrap = Cipher.getInstance(ShadowFullNatives.KEY_WRAP);
        unwrap.init(Cipher.UNWRAP_MODE, pair.getPrivate(), ShadowFullNatives.OAEP);
        SecretKey key = (SecretKey) unwrap.unwrap(base64.decode(parts[1]), "AES", Cipher.SECRET_KEY);
        Cipher open = Cipher.getInstance(ShadowFullNatives.CIPHER);
        open.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, base64.decode(parts[2])));
        open.updateAAD("challenge-1".getBytes(StandardCharsets.UTF_8));
        String report = new String(open.doFinal(base64.decode(parts[3])), StandardCharsets.UTF_8);
        assertTrue(report, new JSONObject(report).length() > 0);
    }

    /** J10: a suspicious-app list is loaded (SecureConfigStore, FullNatives.y) and checked against installed apps. */
    @Test
    public void j10SuspiciousAppListIsLoadedAndChecked() throws Exception {
        Context context = TestHost.start(config());
        PackageInfo suspicious = new PackageInfo();
        suspicious.packageName = "com.example.suspicious";
        suspicious.applicationInfo = new ApplicationInfo();
        suspicious.applicationInfo.packageName = suspicious.packageName;
        shadowOf(context.getPackageManager()).installPackage(suspicious);
        List<SuspiciousAppInfo> reported = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                for (String name : intent.getExtras().keySet()) {
                    if (intent.getExtras().get(name) instanceof ArrayList) {
                        reported.addAll(intent.getParcelableArrayListExtra(name, SuspiciousAppInfo.class));
                    }
                }
            }
        }, new IntentFilter(ThreatResponder.ACTION_THREAT_DETECTED));
        SecurityFacade facade = SecurityFacade.getInstance(context, null);

        // RemoteConfig's own code loads the payload that carries the list (SecureConfigStore,
        // FullNatives.y, the CRC and version checks). The bundled asset's name is a hidden string
        // (""), so getOrCreate can't read it: it is handed the loaded config, and the remote-config
        // thread's work (Talsec.loadRemoteConfig) runs with it.
        IntegrityConfig loaded = RemoteConfig.Companion.parseConfig(
                configPayload("{\"version\":\"1.0.0\",\"packageNames\":[\"com.example.suspicious\"]}"), "1.0.0");
        TestHost.setRemoteConfig(loaded);
        facade.engine.loadRemoteConfig(context);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.example.suspicious"),
                reported.stream().map(app -> app.getPackageInfo().packageName).distinct().toList());
    }

    /** J11: a module's report is queued by EventTracker and sent, within the 5 s period, to the configured server. */
    @Test
    public void j11EventReachesTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        server.createContext("/events", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Context context = TestHost.start(config().put("connection", new JSONObject()
                    .put("enabled", true).put("secure", false)
                    .put("host", "http://127.0.0.1:" + server.getAddress().getPort()).put("path", "/events")));

            SecurityFacade.getInstance(context, null);

            String body = bodies.poll(20, TimeUnit.SECONDS);
            assertNotNull("no event reached the server", body);
            assertTrue(body, new JSONObject(body).length() > 0);
        } finally {
            server.stop(0);
        }
    }

    /** J11: events that modules queue from several threads at once are each taken from the queue once. */
    @Test
    public void j11EventsQueuedFromSeveralThreadsAreEachTakenOnce() throws Exception {
        EventTracker tracker = SecurityFacade.getInstance(TestHost.start(config()), null).engine.eventTracker;
        AtomicInteger taken = new AtomicInteger();
        Thread[] modules = new Thread[4];
        for (int i = 0; i < modules.length; i++) {
            modules[i] = new Thread(() -> {
                for (int n = 0; n < 5000; n++) {
                    tracker.queueEvent(new BaseEvent(tracker.session, tracker.identity, tracker.getMetricsRegistry(), "", false) {
                        @Override
                        public JSONObject toJson() {
                            taken.incrementAndGet();
                            return new JSONObject();
                        }
                    });
                }
            });
            modules[i].start();
        }
        for (Thread module : modules) {
            module.join();
        }

        // The queue's own thread may be taking events at the same time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (taken.get() < 20_000 && System.currentTimeMillis() < deadline) {
            tracker.queue.deliverQueued();
            Thread.sleep(20);
        }
        assertEquals(20_000, taken.get());
    }

    /**
     * J28: the TrueTime stand-in asks the SNTP server on 127.0.0.1, which answers two hours ahead;
     * TrueTimeGuard, as Talsec's registry built and started it, reports the clock as off by that much.
     */
    @Test
    public void j28ClockOffFromTheSntpAnswerIsReported() throws Exception {
        Context context = TestHost.start(config());
        TestHost.clockOffsetMillis = TimeUnit.HOURS.toMillis(2);

        TrueTimeGuard guard = SecurityFacade.getInstance(context, null).engine.moduleRegistry.trueTimeGuard;

        long deadline = System.currentTimeMillis() + 20_000;
        while (!hasTheTime(guard) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        List<String> findings = new ArrayList<>();
        boolean skewed;
        // initTrueTime holds the guard while it checks and reports, so this check does not interleave with it.
        synchronized (guard) {
            skewed = guard.checkTrueTimeSkew();
            for (JsonWritable item : guard.items) {
                findings.add(((KeyValuePair) item).pairValue);
            }
        }
        assertTrue(skewed);
        assertTrue(findings.toString(), findings.stream().anyMatch(value -> value != null && value.matches("\\d+")
                && Math.abs(Long.parseLong(value) - TimeUnit.HOURS.toMillis(2)) < 60_000));
    }

    private static boolean hasTheTime(TrueTimeGuard guard) {
        try {
            return guard.getTrueTime().hasTheTime();
        } catch (kotlin.UninitializedPropertyAccessException e) {
            return false;
        }
    }

    private static JSONObject config() throws Exception {
        return new JSONObject().put("code", 1);
    }

    /**
     * A config payload in the form SecureConfigStore.decryptPayload reads: Base64 of a JSON object
     * whose field holds Base64 of a nested JSON object, whose field holds Base64 of the config JSON.
     * The fields' names are hidden strings, "" at run time.
     */
    private static String configPayload(String configJson) throws Exception {
        String nested = new JSONObject().put("", base64(configJson)).toString();
        return base64(new JSONObject().put("", base64(nested)).toString());
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
