package unnamed;

import android.content.Context;

/**
 * Finds the provisioning keys (ConfigKeys) for a context: they come with the installed configuration.
 */
public final class ServiceLocator {
    public static final ServiceLocator instance = new ServiceLocator();

    public ConfigKeys locate(Context context) {
        return SettingsRegistry.getInstance(context);
    }
}
