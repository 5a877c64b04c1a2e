package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** VPN, location and heartbeat detections (J23, J26, J29), run from the registry. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationTimeDetectionTest {

    /** J23: VpnChecker (SessionLoader's vpnChecker) reports an active network that is a VPN. */
    @Test
    public void j23VpnIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        ConnectivityManager connectivity = detections.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);

        detections.modules.vpnChecker.initialize(detections.context);

        assertEquals(1, detections.reported());
    }

    /**
     * J26: LocationSpoofDetector reports an installed app that asks for the mock-location permission
     * (its name is a hidden string, "" at run time). The detector lists the apps when it is built.
     */
    @Test
    public void j26MockLocationAppIsReported() throws Exception {
        Context context = TestHost.start(Detections.config());
        PackageInfo mocker = new PackageInfo();
        mocker.packageName = "com.example.fakegps";
        mocker.applicationInfo = new ApplicationInfo();
        mocker.applicationInfo.packageName = mocker.packageName;
        mocker.requestedPermissions = new String[]{""};
        shadowOf(context.getPackageManager()).installPackage(mocker);
        Detections detections = Detections.start(context);

        detections.modules.locationSpoofDetector.initialize(context);

        assertEquals(1, detections.reported());
    }

    /**
     * J29: SecurityMonitor, fed by BroadcastReporter's heartbeat through ForegroundReceiver, reports when
     * the heartbeat stops for more than 10 s (its checks run every 10 s after 15 s, on its own executor).
     */
    @Test
    public void j29StoppedHeartbeatIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        SecurityMonitor watchdog = detections.modules.securityMonitor;
        long built = watchdog.lastUpdateTime;
        // The main thread runs what ServiceContainer posted (the heartbeat, the receiver, the watchdog)
        // and delivers the heartbeats; the first one comes after 1-4.5 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (watchdog.lastUpdateTime == built && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotEquals("no heartbeat reached the watchdog", built, watchdog.lastUpdateTime);

        detections.modules.broadcastReporter.stop();

        deadline = System.currentTimeMillis() + 30_000;
        while (detections.threats.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(detections.reported() > 0);
        assertTrue(System.currentTimeMillis() - watchdog.lastUpdateTime > 10_000);
    }
}
