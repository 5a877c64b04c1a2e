package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Build;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Debugger, emulator, signature and installer detections (J14, J15, J17, J18), run from the registry. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityDetectionTest {

    /** J14: DebugDetector reports a debuggable build of the app. */
    @Test
    public void j14DebuggableAppIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        detections.context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        detections.modules.debugDetector.initialize(detections.context);

        assertEquals(1, detections.reported());
    }

    /** J15: EmulatorDetector reports a build whose hardware is unknown and sets the flag the app reads. */
    @Test
    public void j15EmulatorIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        ShadowBuild.setHardware(Build.UNKNOWN);

        detections.modules.emulatorDetector.initialize(detections.context);

        assertEquals(1, detections.reported());
        assertTrue(detections.flag(PrefKeys.Flag.PARTIAL));
    }

    /**
     * J17: SignatureIntegrityChecker reports an app whose signer is not an allowed one and sets the flag
     * the app reads. Here no signer can be allowed: the digest's name is a hidden string (""), so
     * MessageDigest finds no algorithm and every signature counts as not allowed.
     */
    @Test
    public void j17UnknownSignerIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        Context context = detections.context;
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature("3082")};

        detections.modules.signatureIntegrityChecker.initialize(context);

        assertEquals(1, detections.reported());
        assertTrue(detections.flag(PrefKeys.Flag.SIGNATURE_INVALID));
    }

    /** J18: NativeSecurityCheck reports an app installed by a store that is not on the config's list. */
    @Test
    public void j18UnlistedInstallerIsReported() throws Exception {
        Context context = TestHost.start(Detections.config()
                .put("excludedPaths", new JSONArray().put("com.android.vending")));
        Detections detections = Detections.start(context);
        shadowOf(context.getPackageManager())
                .setInstallSourceInfo(context.getPackageName(), "com.example.sideloader", "com.example.sideloader");

        detections.modules.nativeSecurityCheck.initialize(context);

        assertEquals(1, detections.reported());
    }
}
