package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import com.zallador.talsec_security.crypto.Pbkdf2Native;
import com.zallador.talsec_security.security.api.SuspiciousAppInfo;
import com.zallador.talsec_security.security.api.TalsecWarning;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one string decoder of each family (gaps/arith.md section 3) through the code that uses it,
 * on empty data, and checks that the state machine returns. W5 (TalsecView) runs in AccessibilityJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenStringDecodersTest {

    @Test
    public void x0ProvisioningRecordStaticInitialiserReturns() {
        assertEquals("", ProvisioningRecord.FIRST_KEY);
    }

    @Test
    public void w1TalsecWarningCheckGracePeriodReturns() {
        TalsecWarning.INSTANCE.checkGracePeriod(0L);
    }

    @Test
    public void w2StringTableStaticInitialiserReturns() {
        assertEquals("", StringTable.tokenA);
    }

    @Test
    public void w3SuspiciousAppInfoToStringReturns() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.app";
        assertTrue(new SuspiciousAppInfo(packageInfo, "reason").toString().endsWith("reason"));
    }

    // robolectric.properties instruments Pbkdf2Native, so the static block's loadLibrary is a no-op.
    @Test
    public void teaPbkdf2NativeStaticInitialiserReturns() throws Exception {
        Class.forName(Pbkdf2Native.class.getName(), true, getClass().getClassLoader());
    }
}
