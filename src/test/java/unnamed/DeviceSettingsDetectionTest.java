package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device lock, key pinning, settings and consent detections (J19-J22, J24), run from the registry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsDetectionTest {

    /** J19: ItemRemover (KeyguardChecker, SessionLoader's processPending) reports a device without a screen lock. */
    @Test
    public void j19DeviceWithoutLockIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        shadowOf(detections.context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);

        detections.modules.deviceLockCheck.processPending();

        assertEquals(1, detections.reported());
    }

    /**
     * J20: KeyStoreSetup reports when the config's pinned value no longer matches the one it pinned
     * first. (Its keystore part can't be reached: the keystore's name is hidden, KeyStore.getInstance("").)
     */
    @Test
    public void j20ChangedPinIsReported() throws Exception {
        Context context = TestHost.start(Detections.config().put("secondaryKey", "pin-1"));
        Detections detections = Detections.start(context);
        detections.modules.keyStoreSetup.initialize(context);
        assertEquals(0, detections.reported());
        String update = Detections.config().put("secondaryKey", "pin-2").toString();
        SettingsRegistry.getInstance(context).install(update, "1.0.1", context);

        detections.modules.keyStoreSetup.initialize(context);

        assertEquals(1, detections.reported());
    }

    /** J21: SecureSettingCheck (SettingsGuard) reports its secure setting turned on (its name is hidden: ""). */
    @Test
    public void j21SecureSettingOnIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        Settings.Secure.putInt(detections.context.getContentResolver(), "", 1);

        detections.modules.secureSettingCheck.initialize(detections.context);

        assertEquals(1, detections.reported());
    }

    /** J22: DeveloperSettingsCheck (SessionLoader's developerSettingsCheck.start) reports developer options turned on. */
    @Test
    public void j22DeveloperOptionsOnIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        Settings.Global.putInt(detections.context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);

        detections.modules.developerSettingsCheck.start(detections.context);

        assertEquals(1, detections.reported());
    }

    /** J24: AgentSettingsController (SessionLoader's updateEnabledState) reports a denied consent, clears its flag. */
    @Test
    public void j24DeniedConsentIsReported() throws Exception {
        Detections detections = Detections.start(TestHost.start(Detections.config()));
        new SecurePreferences(detections.context)
                .store(ConsentManager.STATE_KEY, ConsentManager.ConsentState.DENIED.name());

        detections.modules.agentSettingsController.updateEnabledState();

        assertEquals(1, detections.reported());
        assertFalse(detections.flag(PrefKeys.Flag.ENABLED));
    }
}
