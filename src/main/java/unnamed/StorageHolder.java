/*
 * Builds an InstallIdStore and a SecureStore from one Context and exposes them through getters.
 */
package unnamed;

import android.content.Context;

public class StorageHolder {

    public final InstallIdStore secretStore;
    public final SecureStore prefStore;

    /**
     * Both stores are built eagerly, so any failure in their constructors shows up when
     * StorageHolder itself is created.
     */
    public StorageHolder(Context context) {
        this.secretStore = new InstallIdStore(context);
        this.prefStore = new SecureStore(context);
    }

    public SecureStore getPrefStore() {
        return prefStore;
    }

    public InstallIdStore getSecretStore() {
        return secretStore;
    }
}
