/*
 * Installs a versioned payload using an Android context, and reports its version.
 */
package unnamed;

import android.content.Context;

public interface Installer {
    void install(String payload, String version, Context context) throws Exception;

    String getVersion();
}
