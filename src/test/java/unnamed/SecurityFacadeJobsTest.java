package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs that run through the library as SecurityFacade and Talsec join it, with the native stand-ins.
 * Each test installs a config with reaction code 1 (a broadcast), so no detection ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityFacadeJobsTest {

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
            return guard.getWarmupAssessmentCompleted().hasTheTime();
        } catch (kotlin.UninitializedPropertyAccessException e) {
            return false;
        }
    }

    private static JSONObject config() throws Exception {
        return new JSONObject().put("code", 1);
    }
}
