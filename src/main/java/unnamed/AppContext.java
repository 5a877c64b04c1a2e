package unnamed;

import android.content.Context;

/**
 * The app's data that every event and report carries.
 */
public interface AppContext {
    ConfigKeys getStorage();

    MetricsRegistry getStore();

    String getEndpoint();

    String getSessionId();

    String getDeviceId();

    ApiDescriptor getRequestParams();

    String getUserAgent();

    /** The package that installed the app (the installer check reads it), or null. */
    static String getInstallerPackageName(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The app's version name, or null. */
    static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
