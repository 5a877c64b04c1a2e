/*
 * Runs the library end to end inside a Robolectric test, standing in for both the device and the
 * app. First it gives the library an SNTP port that gets no answer, an installed 1.0.0 config, a
 * local HTTP server offering 1.1.0, and a receiver that prints each broadcast. Then it starts
 * SecurityFacade and calls the API jobs in a fixed order. It uses pump to run the main-thread work
 * they post. Each job that reads state left by an earlier one comes after it: secrets after
 * encrypt, the buffer after the restart, and reset last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.instacart.truetime.time.TrueTimeImpl;
import com.sun.net.httpserver.HttpServer;
import com.zallador.talsec_security.crypto.Pbkdf2Native;
import com.zallador.talsec_security.security.api.AccessibilityProtector;
import com.zallador.talsec_security.security.api.MemoryRewrite;
import com.zallador.talsec_security.security.api.RemoteConfigHandler;
import com.zallador.talsec_security.security.api.SuspiciousAppInfo;
import com.zallador.talsec_security.security.api.TalsecView;
import com.zallador.talsec_security.security.api.TalsecWarning;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.SecurityFacade;
import unnamed.SettingsRegistry;
import unnamed.Talsec;
import unnamed.ThreatResponder;

/**
 * The example app: it does the app's part (and the device's, that Robolectric lacks), starts the library
 * and calls each of its API jobs once, printing what comes back and what the library broadcast. Run it
 * with the command in README.md; its name matches none of surefire's default patterns, so `mvn test`
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The device: an SNTP port on this machine that nobody answers.
        System.setProperty(TrueTimeImpl.HOST_PROPERTY, "127.0.0.1");
        // unusedPort lets a UDP socket pick a free port and closes it before returning. Nothing is
        // bound there, so time lookups to it fail.
        System.setProperty(TrueTimeImpl.PORT_PROPERTY, String.valueOf(unusedPort()));
        // Clears the captured log first, so the J8 filter sees only errors logged during this run.
        ShadowLog.clear();

        // The app's build: its config (reaction code 1: a detection is broadcast, the app goes on).
        Context context = RuntimeEnvironment.getApplication();
        // A fresh 2048-bit RSA pair on every run. Only its public half goes into the config, as
        // Base64 without line breaks, and the private half is dropped.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // The token list names the one accessibility service package that counts as allowed in the
        // J30/J31 part.
        JSONObject config = new JSONObject().put("code", 1)
                .put("tokens", new JSONArray().put("com.example.reader"))
                .put("headers", new JSONObject().put("apiKey", "key-of-1.0.0"))
                .put("statusCode", 7)
                .put("publicKey", Base64.encodeToString(rsa.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP))
                .put("keyId", "key-1");
        // Installs the config serialized at this point. The later put on the same object therefore
        // does not reach the installed copy, which keeps apiKey "key-of-1.0.0".
        SettingsRegistry.getInstance(context).install(config.toString(), "1.0.0", context);

        // The app's server for remote config, and its handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is built before the server starts, and each request gets the same fixed bytes.
        serve(server, "/version", "1.1.0");
        // JSONObject.put changes config itself and returns it. The served text has every field of
        // the installed one except headers.apiKey, which becomes "key-of-1.1.0", so J4 shows which
        // config is active.
        serve(server, "/config", config.put("headers", new JSONObject().put("apiKey", "key-of-1.1.0")).toString());
        server.start();
        // The server was bound to port 0, so the port is read back after the system chose it.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both fetch methods go through get, which returns null on any IOException, so a failed
        // request reaches the library as null rather than as an exception.
        RemoteConfigHandler handler = new RemoteConfigHandler() {
            @Override
            public String getAvailableVersion() {
                return get(base + "/version");
            }

            @Override
            public String fetchConfig() {
                return get(base + "/config");
            }

            @Override
            public Long getUpdateTimeoutPeriodInMillis() {
                // Lets the library wait up to 5 seconds for the update.
                return 5000L;
            }
        };

        // The app's receiver for the library's broadcasts.
        IntentFilter filter = new IntentFilter(ThreatResponder.ACTION_THREAT_DETECTED);
        filter.addAction(ThreatResponder.ACTION_APP_KILL);
        // One receiver is registered for both actions on LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // describe sorts the extras by key, so the printed line is the same from run to
                // run.
                System.out.println("broadcast action='" + intent.getAction() + "' extras=" + describe(intent.getExtras()));
            }
        }, filter);

        // Start.
        SecurityFacade facade = SecurityFacade.getInstance(context, handler);
        // The printed text reads a null instance as an expired library, and in that case no job
        // after this one runs.
        System.out.println("J1  getInstance -> " + (facade != null ? "started" : "null (expired)"));
        if (facade == null) {
            return;
        }

        // J5 waits for the startup checks, so the ones after it see the config update, if any.
        System.out.println("J5  encrypt(\"challenge-1\") -> " + shorten(String.valueOf(facade.encrypt("challenge-1"))));
        // The 200 ms pump runs what the startup checks posted to the main thread before J4 reads
        // the secret and vault status.
        pump(200);
        System.out.println("J4  getSecret(\"apiKey\") -> " + facade.getSecret("apiKey"));
        System.out.println("J4  getVaultStatus() -> " + facade.getVaultStatus());
        // One pointer at (0, 0), marked with FLAG_WINDOW_IS_OBSCURED, so it looks like a touch
        // that passed through a window lying on top.
        MotionEvent covered = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[] {
                new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        System.out.println("J6  handleInputEvent(touch through a covered window) -> " + facade.handleInputEvent(covered));
        System.out.println("J6  handleInputEvent(key press) -> "
                + facade.handleInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // The restart posts its work to the main thread, so the pump runs before the buffer is
        // read.
        facade.stop();
        facade.start();
        pump(200);
        ByteBuffer buffer = facade.getBuffer();
        // Copies exactly the remaining bytes. The get moves the buffer's position to its limit.
        byte[] bits = new byte[buffer.remaining()];
        buffer.get(bits);
        System.out.println("J7  stop(), start(); getBuffer() -> " + Arrays.toString(bits) + " read-only " + buffer.isReadOnly());
        // Passes a time one second in the past. J8 then prints the ERROR-level entries that
        // ShadowLog captured since the clear above.
        TalsecWarning.INSTANCE.checkGracePeriod(System.currentTimeMillis() - 1000);
        System.out.println("J8  checkGracePeriod(a second ago) -> " + ShadowLog.getLogs().stream()
                .filter(log -> log.type == android.util.Log.ERROR).map(log -> "logged '" + log.tag + "': '" + log.msg + "'").toList());
        // The delay is read before refresh, so it shows the schedule as it stood before refresh
        // ran.
        System.out.println("J3  next periodic check in " + Talsec.scheduledCheck.getDelay(java.util.concurrent.TimeUnit.SECONDS)
                + " s; refresh()");
        facade.refresh();

        // J30 and J31: a screen with a TalsecView, and a screen that is not a View, while an accessibility
        // service that the config does not allow is enabled, then once only the allowed one is.
        AccessibilityManager accessibility = context.getSystemService(AccessibilityManager.class);
        // service fills in applicationInfo.packageName, which is the field
        // AccessibilityServicePreference reads when it collects enabled services.
        shadowOf(accessibility).setEnabledAccessibilityServiceList(List.of(service("com.example.unknown")));
        // setup takes the activity through create, start and resume, so setContentView below works
        // on a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TalsecView view = new TalsecView(activity);
        TextView account = new TextView(activity);
        account.setText("account 1234");
        view.addView(account);
        activity.setContentView(view);
        // The callback prints each status the protector reports.
        AccessibilityProtector protector = new AccessibilityProtector(accessibility, activity,
                status -> System.out.println("J31 AccessibilityProtector -> " + status));
        protector.onResume();
        // One second of real time with the main looper idled every 50 ms, so the protector's
        // posted work runs before the view flag is read.
        pump(1000);
        System.out.println("J30 TalsecView importantForAccessibility -> " + view.getImportantForAccessibility()
                + " (unknown service enabled)");
        // Swaps the enabled list to the allowed package only. The 3.5 s pump lets work posted in
        // that time run before the second read.
        shadowOf(accessibility).setEnabledAccessibilityServiceList(List.of(service("com.example.reader")));
        pump(3500);
        System.out.println("J30 TalsecView importantForAccessibility -> " + view.getImportantForAccessibility()
                + " (allowed service enabled)");
        // Pausing after the second read keeps the protector active through both states.
        protector.onPause();

        byte[] bytes = "secret".getBytes(StandardCharsets.UTF_8);
        char[] chars = "secret".toCharArray();
        // Both overloads are called, on a byte copy and on a char copy of the same word. The
        // printout shows the contents after the rewrite.
        MemoryRewrite.rewriteWithRandomness(bytes);
        MemoryRewrite.rewriteWithRandomness(chars);
        System.out.println("J32 rewriteWithRandomness(\"secret\") -> " + Arrays.toString(bytes) + ", " + new String(chars));
        // 4096 iterations and a 32-byte key. The last argument is printed as HmacSHA256.
        byte[] key = Pbkdf2Native.pbkdf2("password".getBytes(StandardCharsets.UTF_8),
                "salt".getBytes(StandardCharsets.UTF_8), 4096, 32, 1);
        // BigInteger with signum 1 reads the 32 bytes as unsigned. "%064x" pads to 64 hex digits,
        // so leading zero bytes still print.
        System.out.println("J33 pbkdf2(\"password\", \"salt\", 4096, 32, HmacSHA256) -> " + String.format("%064x", new BigInteger(1, key)));
        System.out.println("    installed config " + SettingsRegistry.getInstance(context).getVersion()
                + " (the handler offered 1.1.0)");
        // reset runs after every other job, because the check that follows reads the periodic
        // task's cancelled flag.
        facade.reset();
        System.out.println("J3  reset() -> periodic check cancelled " + Talsec.scheduledCheck.isCancelled());
        pump(200);
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Runs what the library posted to the main thread while real time passes. */
    private static void pump(long millis) throws InterruptedException {
        // The do-while idles at least once, even when millis is 0. The idle after the loop runs
        // what was posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AccessibilityServiceInfo service(String packageName) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = packageName;
        resolve.serviceInfo.applicationInfo = new ApplicationInfo();
        resolve.serviceInfo.applicationInfo.packageName = packageName;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolve);
        return info;
    }

    private static String describe(Bundle extras) {
        List<String> items = new ArrayList<>();
        // A null Bundle gives an empty key set, so extras.get is never reached with null. The
        // TreeSet sorts the keys.
        for (String name : new TreeSet<>(extras != null ? extras.keySet() : List.of())) {
            Object value = extras.get(name);
            if (value instanceof List) {
                // List extras print SuspiciousAppInfo items by package name, and all other items
                // as they are.
                value = ((List<?>) value).stream().map(item -> item instanceof SuspiciousAppInfo
                        ? ((SuspiciousAppInfo) item).getPackageInfo().packageName : item).toList();
            }
            items.add("'" + name + "'=" + value);
        }
        return items.toString();
    }

    private static String shorten(String text) {
        // Text longer than 100 characters is cut to 100 plus "...". For example, 150 characters
        // become 103.
        return text.length() > 100 ? text.substring(0, 100) + "..." : text;
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front because the whole body is known.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static String get(String url) {
        // try-with-resources closes the stream on success and on failure.
        try (var in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static int unusedPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
