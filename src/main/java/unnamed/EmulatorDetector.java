package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Emulator check: a build that does not name its product (a fingerprint that starts with Build.UNKNOWN) or its
 * hardware (Build.HARDWARE is Build.UNKNOWN) is taken for an emulator.
 */
public class EmulatorDetector extends SettingsPageBase {

    public EmulatorDetector(EventTracker tracker, BitBuffer buffer, ThreatCallback callback) {
        super(tracker, buffer, callback);
    }

    @Override
    public void initialize(Context context) {
        apply(execute(() -> new ThreatState(!isEmulator(), true, true)));
    }

    public final boolean isEmulator() {
        boolean emulator = Build.FINGERPRINT.startsWith(Build.UNKNOWN) || Build.UNKNOWN.equals(Build.HARDWARE);
        if (emulator) {
            storeValue(DEFAULT_TAG, Build.FINGERPRINT);
        }
        return emulator;
    }
}
