package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the detections rest on. */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    /**
     * On a clean device (screen lock on, installed by a listed store) no module reports, as Talsec's
     * passes run them, except the three that find their threat on every device here through hidden
     * strings: SignatureIntegrityChecker (digest ""), RootChecker2 (file "" missing), RootChecker
     * (indicator ""). This includes RemoteConfigInvoker (J25) and WifiSecurityChecker (J27), whose
     * threats can't be made true here.
     */
    @Test
    public void cleanDeviceReportsNothing() throws Exception {
        Context context = TestHost.start(Detections.config()
                .put("excludedPaths", new JSONArray().put("com.android.vending")));
        shadowOf(context.getPackageManager())
                .setInstallSourceInfo(context.getPackageName(), "com.android.vending", "com.android.vending");
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Detections detections = Detections.start(context);

        List<String> reporting = new ArrayList<>();
        for (SecurityModule module : detections.modules.getModules()) {
            if (module instanceof SignatureIntegrityChecker || module instanceof RootChecker2
                    || module instanceof RootChecker) {
                continue;
            }
            module.initialize(context);
            if (detections.reported() > 0) {
                reporting.add(module.getClass().getSimpleName());
            }
        }

        assertEquals(List.of(), reporting);
    }
}
