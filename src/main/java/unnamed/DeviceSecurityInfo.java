package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's security settings that go into reports (SettingsJson). The framework answers what it
 * can; the values that depend on names the library keeps hidden (packages, files, properties,
 * reflected members) are not known here and stay null, which leaves them out of the JSON.
 */
public final class DeviceSecurityInfo {
    public final Context context;

    public DeviceSecurityInfo(Context context) {
        this.context = context;
    }

    public Boolean checkRootStatus() {
        return null;
    }

    /** BiometricManager.canAuthenticate: 0 (BIOMETRIC_SUCCESS) when a biometric can be used. */
    public Integer getBiometricStatus() {
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager != null ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) : null;
    }

    public Boolean getBiometricInfo() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    public Boolean getAdbStatus() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public Boolean getPlayServicesAvailable() {
        return null;
    }

    public Boolean getPackageInstalled() {
        return null;
    }

    public Boolean getUnknownSourcesStatus() {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    public Boolean getDeveloperOptionsStatus() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    public String getBuildTags() {
        return Build.TAGS;
    }

    public String getSecurityInfoText() {
        return null;
    }

    public String getRomProperty() {
        return null;
    }

    public Boolean getRootFileStatus() {
        return null;
    }

    public Boolean getReflectiveCheckA() {
        return null;
    }

    public Boolean getReflectiveCheckB() {
        return null;
    }

    public String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }
}
