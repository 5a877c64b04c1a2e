package unnamed;

import android.content.Context;

import com.instacart.truetime.time.TrueTimeImpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for tests that start the library as an app does: a fresh process state for each
 * test (Robolectric gives each test a new Application, while the library keeps its singletons in
 * static fields), the library's config installed through its own path, a guard that refuses, and
 * records, the library's System.exit, and an SNTP server on 127.0.0.1 for the TrueTime stand-in,
 * answering the clock moved by clockOffsetMillis.
 */
final class TestHost {
    /** The exit codes that the library's code tried to end the process with. */
    static final List<Integer> REFUSED_EXITS = new CopyOnWriteArrayList<>();
    /** How far the SNTP server's answer is from this machine's clock. */
    static volatile long clockOffsetMillis;

    private static DatagramSocket sntpSocket;

    private TestHost() {
    }

    /** Prepares a fresh process state and installs config (a reaction code 0 or 1 keeps the app alive). */
    static Context start(JSONObject config) throws Exception {
        guardExit();
        startSntpServer();
        clockOffsetMillis = 0;
        if (Talsec.scheduledCheck != null) {
            Talsec.scheduledCheck.cancel(true);
        }
        if (SecurityFacade.instance != null) {
            // The previous test's heartbeat watchdog would report into this one once its heartbeat stops.
            ServiceContainer previous = SecurityFacade.instance.engine.moduleRegistry;
            // The previous test's application, with the receiver it registered, is gone: only the observer is left.
            previous.foregroundReceiver.lifecycle.removeObserver(previous.foregroundReceiver.lifecycleObserver);
            previous.broadcastReporter.stop();
            previous.securityMonitor.stop();
        }
        SecurityFacade.instance = null;
        SettingsRegistry.instance = null;
        CryptogramProvider.instance = null;
        ClientInfo.instance = null;
        KeyValueStore.instance = null;
        AccessibilityMonitor.instance = null;
        setRemoteConfig(null);
        Context context = RuntimeEnvironment.getApplication();
        SettingsRegistry.getInstance(context).install(config.toString(), "1.0.0", context);
        return context;
    }

    /** Makes RemoteConfig.Companion.getOrCreate hand out a RemoteConfig of config (none for null). */
    static void setRemoteConfig(IntegrityConfig config) throws ReflectiveOperationException {
        RemoteConfig loaded = null;
        if (config != null) {
            Constructor<RemoteConfig> constructor = RemoteConfig.class.getDeclaredConstructor(IntegrityConfig.class);
            constructor.setAccessible(true);
            loaded = constructor.newInstance(config);
        }
        Field instance = RemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, loaded);
    }

    private static synchronized void startSntpServer() throws IOException {
        if (sntpSocket == null) {
            sntpSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            Thread server = new Thread(TestHost::answerSntp, "sntp-server");
            server.setDaemon(true);
            server.start();
        }
        System.setProperty(TrueTimeImpl.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(TrueTimeImpl.PORT_PROPERTY, String.valueOf(sntpSocket.getLocalPort()));
    }

    private static void answerSntp() {
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                sntpSocket.receive(packet);
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(packet);
                TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + clockOffsetMillis);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setReferenceTime(now);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setTransmitTime(now);
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setSocketAddress(packet.getSocketAddress());
                sntpSocket.send(answer);
            } catch (IOException e) {
                // answer the next query
            }
        }
    }

    private static synchronized void guardExit() {
        if (System.getSecurityManager() instanceof ExitGuard) {
            return;
        }
        System.setSecurityManager(new ExitGuard());
    }

    /** Refuses System.exit when the library's code calls it; allows everything else. */
    private static final class ExitGuard extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                String name = frame.getClassName();
                if (!name.startsWith(TestHost.class.getName())
                        && (name.startsWith("unnamed.") || name.startsWith("com.zallador."))) {
                    REFUSED_EXITS.add(status);
                    throw new SecurityException("The library's System.exit(" + status + ") is refused in tests");
                }
            }
        }
    }
}
