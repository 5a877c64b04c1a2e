package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Root and container detections (J12, J13, J16), each run from the registry as Talsec and SessionLoader run it. */
@RunWith(RobolectricTestRunner.class)
public class RootDetectionTest {

    /**
     * J12: RootChecker2's package pass finds a root manager that hides under another name by its shape
     * (2 activities, 2 services, 1 receiver, 1 provider, the root permissions, an APK of 20-40 KB) among
     * the handlers of its intent, keeps it in its cache and reports it.
     */
    @Test
    public void j12PackagePassReportsADisguisedRootManager() throws Exception {
        Context context = TestHost.start(Detections.config());
        String name = "com.example.disguised";
        File apk = new File(context.getCacheDir(), "disguised.apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(30 * 1024);
        }
        PackageInfo manager = new PackageInfo();
        manager.packageName = name;
        manager.applicationInfo = new ApplicationInfo();
        manager.applicationInfo.packageName = name;
        manager.applicationInfo.sourceDir = apk.getPath();
        manager.activities = new ActivityInfo[]{activity(name, "A"), activity(name, "B")};
        manager.services = new ServiceInfo[]{
                component(new ServiceInfo(), name, "S"), component(new ServiceInfo(), name, "T")};
        manager.receivers = new ActivityInfo[]{activity(name, "R")};
        manager.providers = new ProviderInfo[]{component(new ProviderInfo(), name, "P")};
        // The root permissions and the intent's action are hidden strings, "" at run time.
        manager.requestedPermissions = new String[]{"", "android.permission.INTERNET",
                "android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.FOREGROUND_SERVICE",
                "android.permission.POST_NOTIFICATIONS", "android.permission.REQUEST_INSTALL_PACKAGES",
                "android.permission.RECEIVE_BOOT_COMPLETED"};
        shadowOf(context.getPackageManager()).installPackage(manager);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = manager.activities[0];
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(""), handler);
        Detections detections = Detections.start(context);
        // The startup passes end with their own package pass; it must be over before the result below is set.
        detections.awaitStartup();

        // Talsec runs the package pass only when the primary pass found nothing. Here the primary pass
        // always finds root (its hidden file name "" never exists, RootChecker2.checkBinaryFile), so the
        // test gives the module the clean result a clean primary pass leaves.
        detections.modules.rootChecker2.result = new ThreatState(true, true, true);
        detections.modules.rootChecker2.runPackageCheck(context);

        assertEquals(1, detections.reported());
        assertEquals(name, detections.modules.rootChecker2.packageCache.getValue());
    }

    /**
     * J13: RootChecker reports the app as run in a virtual container. Its indicators are hidden strings
     * (""), which every files-dir path contains, so it finds one on every device here.
     */
    @Test
    public void j13ContainerCheckReportsThroughThreatResponder() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));

        detections.modules.rootChecker.initialize(detections.context);

        assertEquals(1, detections.reported());
    }

    /** J16: RootDetector (SessionLoader's rootDetector.start) reports an app process that runs as root. */
    @Test
    public void j16RootUserIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        ShadowProcess.setUid(Process.ROOT_UID);

        detections.modules.rootDetector.start(detections.context);

        assertEquals(1, detections.reported());
    }

    private static ActivityInfo activity(String packageName, String name) {
        return component(new ActivityInfo(), packageName, name);
    }

    private static <T extends android.content.pm.ComponentInfo> T component(T info, String packageName, String name) {
        info.packageName = packageName;
        info.name = packageName + "." + name;
        return info;
    }
}
